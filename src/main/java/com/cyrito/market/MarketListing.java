/*
 * One stored listing, rebuilt from market.yml: price is the total for the whole stack.
 */
package com.cyrito.market;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public record MarketListing(String id, UUID owner, String ownerName, ItemStack item, double price, String type,
                            long createdAt, long expiresAt) {
}
