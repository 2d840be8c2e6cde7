/* Stand-in for the Paper API: a working inventory of slots owned by a holder. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.bukkit.entity.HumanEntity;

public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(InventoryHolder holder, int size, String title) {
        if (size < 0) throw new IllegalArgumentException("Negative inventory size " + size);
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }

    public String getTitle() { return title; }

    public int getSize() { return slots.length; }

    // Slots that addItem fills and the storage contents cover: 0 up to this count.
    protected int storageSize() { return slots.length; }

    // Returns the stored stack itself, so changing it changes the slot, as Bukkit's mirrors do.
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public ItemStack[] getContents() { return range(0, slots.length); }

    public void setContents(ItemStack[] items) { fill(0, slots.length, items); }

    public ItemStack[] getStorageContents() { return range(0, storageSize()); }

    public void setStorageContents(ItemStack[] items) { fill(0, storageSize(), items); }

    private ItemStack[] range(int from, int to) {
        ItemStack[] items = new ItemStack[to - from];
        for (int i = from; i < to; i++) items[i - from] = getItem(i);
        return items;
    }

    private void fill(int from, int to, ItemStack[] items) {
        if (items.length > to - from) throw new IllegalArgumentException("Too many items: " + items.length + " for " + (to - from) + " slots");
        for (int i = from; i < to; i++) setItem(i, i - from < items.length ? items[i - from] : null);
    }

    // Tops up similar stacks first, then uses empty slots; what does not fit is returned by argument index.
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            // A null entry in items is skipped here and the rest are still added, whereas Bukkit's
            // addItem rejects a null item with an IllegalArgumentException.
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) continue;
            int max = Math.min(64, item.getMaxStackSize()), remaining = item.getAmount();
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                ItemStack slot = getItem(i);
                if (slot == null || !slot.isSimilar(item) || slot.getAmount() >= max) continue;
                int moved = Math.min(remaining, max - slot.getAmount());
                slot.setAmount(slot.getAmount() + moved);
                remaining -= moved;
            }
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                if (getItem(i) != null) continue;
                ItemStack stack = item.clone();
                stack.setAmount(Math.min(remaining, max));
                slots[i] = stack;
                remaining -= stack.getAmount();
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(n, rest);
            }
        }
        return leftover;
    }

    public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }

    public void addViewer(HumanEntity viewer) { if (!viewers.contains(viewer)) viewers.add(viewer); }

    public void removeViewer(HumanEntity viewer) { viewers.remove(viewer); }

    public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }

    @Override public String toString() { return "Inventory{" + title + ", " + slots.length + " slots}"; }
}
