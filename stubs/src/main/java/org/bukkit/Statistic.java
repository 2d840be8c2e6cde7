/* Stand-in for the Paper API: tracked player statistics (PLAY_ONE_MINUTE counts ticks). */
package org.bukkit;

public enum Statistic { PLAY_ONE_MINUTE }
