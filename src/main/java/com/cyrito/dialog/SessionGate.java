/*
 * Keeps one random token per viewer, and opening a new screen replaces the previous token, so
 * actions from an older screen no longer match.
 */
package com.cyrito.dialog;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Single-use token per player for the screen most recently opened. */
public final class SessionGate {
  private final Map<UUID,UUID> screens=new ConcurrentHashMap<>();
  public UUID open(UUID viewer){UUID token=UUID.randomUUID();screens.put(viewer,token);return token;}
  /**
   * Succeeds only when the actor is the viewer and the token is the current one. The token is
   * removed at once, so a repeated click returns false.
   */
  public boolean consume(UUID viewer,UUID actor,UUID token){return viewer.equals(actor)&&screens.remove(viewer,token);}
  public void close(UUID viewer){screens.remove(viewer);} public void clear(){screens.clear();}
}
