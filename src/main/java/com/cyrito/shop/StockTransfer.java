/*
 * Plans a move of matching items from one inventory array to another, working only on cloned
 * arrays so the caller's inventories stay unchanged until it applies the returned plan.
 */
package com.cyrito.shop;

import com.cyrito.compat.BukkitCompat;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;

/**
 * plan returns empty for a null or air stock, an amount outside 1 to 2304, too few matching items
 * in source, or too little room in destination. It takes from source slots in order, then tops up
 * similar destination stacks to the max stack size, then fills empty or air slots. For amount 10
 * with source stacks of 6 and 8, the first slot becomes null and the second 4; a destination stack
 * of 60 with max 64 gains 4, and the other 6 go into the first empty slot.
 */
public final class StockTransfer{public record Plan(ItemStack[] source,ItemStack[] destination){}public static Optional<Plan> plan(ItemStack[] source,ItemStack[] destination,ItemStack stock,int amount){if(stock==null||BukkitCompat.air(stock.getType())||amount<1||amount>2304)return Optional.empty();ItemStack[] nextSource=copy(source),nextDestination=copy(destination);int needed=amount;for(int i=0;i<nextSource.length&&needed>0;i++){var item=nextSource[i];if(item==null||!item.isSimilar(stock))continue;int remove=Math.min(needed,item.getAmount());needed-=remove;item.setAmount(item.getAmount()-remove);if(item.getAmount()==0)nextSource[i]=null;}if(needed>0)return Optional.empty();int remaining=amount;for(var item:nextDestination){if(item==null||!item.isSimilar(stock))continue;int add=Math.min(remaining,Math.max(0,stock.getMaxStackSize()-item.getAmount()));item.setAmount(item.getAmount()+add);remaining-=add;}for(int i=0;i<nextDestination.length&&remaining>0;i++)if(nextDestination[i]==null||BukkitCompat.air(nextDestination[i].getType())){int add=Math.min(remaining,stock.getMaxStackSize());nextDestination[i]=stock.clone();nextDestination[i].setAmount(add);remaining-=add;}return remaining==0?Optional.of(new Plan(nextSource,nextDestination)):Optional.empty();}public static ItemStack[] copy(ItemStack[] items){var copy=new ItemStack[items.length];for(int i=0;i<items.length;i++)copy[i]=items[i]==null?null:items[i].clone();return copy;}public static int count(ItemStack[] items,ItemStack template){int total=0;for(var item:items)if(item!=null&&item.isSimilar(template))total+=item.getAmount();return total;}}
