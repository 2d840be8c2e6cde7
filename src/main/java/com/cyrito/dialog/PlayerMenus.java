/*
 * Declares every menu the plugin can show a player; it also extends Listener, so an implementation
 * can handle events. reload and shutdown manage the implementation, confirm dialogs run the given
 * callbacks, and market screens take category, search, page and ownership filters.
 */
package com.cyrito.dialog;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

/** Player-menu contract. */
public interface PlayerMenus extends Listener {
  void reload(); void shutdown();
  void notice(Player p,String title,String text);
  void confirm(Player p,String title,String text,Runnable yes,Runnable no);
  void confirmItem(Player p,String title,ItemStack item,String text,Runnable yes);
  void main(Player p); void settings(Player p); void travel(Player p); void category(Player p,String key);
  void profile(Player viewer,Player target); void homes(Player p); void friends(Player p);
  void listings(Player p,String category,String search,int page,boolean mine); void quickBuy(Player p,int page,ItemStack match);
  void orders(Player p,int page,boolean mine); void sell(Player p);
}
