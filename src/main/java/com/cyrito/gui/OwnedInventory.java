/*
 * Marks inventories the plugin creates by making an OwnedInventory their holder, so listeners can
 * recognize them from any view's top inventory. The factory builds the holder first, passes it to
 * Bukkit.createInventory, then stores the result back on the holder. The storage flag decides
 * whether clicks and drags are cancelled. The canonical title lets callers identify a menu even
 * when its displayed title differs. Drag blocking only happens once Guard is registered as a
 * listener.
 */
package com.cyrito.gui;

import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.Views;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;

/** Custom holder used to recognize plugin inventories. */
public final class OwnedInventory implements InventoryHolder {
    private Inventory inventory;
    private boolean storage;
    private final String canonicalTitle;
    /**
     * The inventory field is filled in after construction because the holder must already exist
     * when it is passed to createInventory.
     */
    private OwnedInventory(boolean storage, String canonicalTitle){this.storage=storage; this.canonicalTitle=canonicalTitle;}

    public static Inventory menu(int size, String title){return create(size,title,false);}
    public static Inventory storage(int size, String title){return create(size,title,true);}
    /**
     * The canonical and displayed titles are the same here.
     */
    private static Inventory create(int size, String title, boolean storage){return create(size,title,title,storage);}
    public static Inventory create(int size, String canonicalTitle, String displayedTitle, boolean storage) {
        OwnedInventory h=new OwnedInventory(storage,canonicalTitle);
        h.inventory = Bukkit.createInventory(h, size, BukkitCompat.inventoryTitle(displayedTitle));
        return h.inventory;
    }
    /**
     * Returns an empty string instead of null for inventories held by anything else.
     */
    public static String title(InventoryView view){ return Views.top(view).getHolder() instanceof OwnedInventory h ? h.canonicalTitle : ""; }
    @Override public Inventory getInventory(){ return inventory; }

    /** Cancels clicks in non-storage menus and reports whether the click hit the top inventory. */
    public static boolean buttonClick(InventoryClickEvent event){
        InventoryHolder holder = Views.top(event.getView()).getHolder();
        if(!(holder instanceof OwnedInventory h)) return false;
        // Storage inventories let items move, but their clicks are still reported below.
        if(!h.storage) event.setCancelled(true);
        // Raw slots below the top inventory's size belong to the top inventory. For a 27-slot
        // menu, raw slot 30 lies in the player inventory and gives false. Negative raw slots from
        // clicks outside the window also give false.
        return event.getRawSlot()>=0 && event.getRawSlot()<Views.top(event.getView()).getSize();
    }

    /**
     * LOWEST priority runs before other handlers, so they already see the drag as cancelled in
     * non-storage menus.
     */
    public static class Guard implements Listener { @EventHandler(priority=EventPriority.LOWEST) public void drag(InventoryDragEvent e){ InventoryHolder h=Views.top(e.getView()).getHolder(); if(h instanceof OwnedInventory oi && !oi.storage) e.setCancelled(true); } }
}
