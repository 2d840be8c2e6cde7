/* Stand-in for the Paper API: entity kinds. */
package org.bukkit.entity;

public enum EntityType { PIG, ZOMBIFIED_PIGLIN, ZOMBIE, SKELETON, CREEPER, SPIDER, COW, IRON_GOLEM, BLAZE }
