/* Stand-in for the Paper API: sounds a player can be played. */
package org.bukkit;

public enum Sound { UI_BUTTON_CLICK, BLOCK_NOTE_BLOCK_PLING }
