package com.cyrito.gui;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Players with an active AFK reward session, shared by the movement and reward listeners. */
public final class AfkSessions { private AfkSessions(){} public static final Set<UUID> ACTIVE = new HashSet<>(); }
