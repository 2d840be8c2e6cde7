/*
 * Builds the plugin's chest-inventory menus and routes clicks on them back to per-slot actions.
 * Each menu is a Screen, an inventory holder whose slot numbers map to Runnables; display opens it
 * and records it as the player's current screen in a shared map. The click listener cancels every
 * interaction with a Screen inventory and runs a slot's action only for the owner's current
 * screen, and most actions then build and display the next menu. Menu texts for settings come from
 * dialogs.yml, and market and order menus show 36 entries per page, with Previous and Next at
 * slots 45 and 53.
 */
package com.cyrito.dialog;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.Materials;
import com.cyrito.compat.Views;
import com.cyrito.config.Branding;
import com.cyrito.features.ServerFeatures;
import com.cyrito.market.BulkOrder;
import com.cyrito.market.MarketListing;
import com.cyrito.util.Text;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class InventoryMenus implements PlayerMenus {
    /**
     * screens holds at most one Screen per player; a menu whose Screen is no longer the mapped
     * value ignores clicks. yml is replaced only after a new file passes validation.
     */
    private final CyritoPlugin plugin; private final Map<UUID, Screen> screens=new ConcurrentHashMap<>(); private YamlConfiguration yml;
    /**
     * The Screen is its own holder, so listeners recognise menu inventories by holder type. The
     * inventory is assigned after construction because createInventory needs the holder first.
     * Actions are keyed by raw slot, which matches top-inventory slots.
     */
    private static final class Screen implements InventoryHolder { final UUID owner; final Map<Integer, Runnable> actions=new HashMap<>(); Inventory inventory; Screen(UUID o){owner=o;} public Inventory getInventory(){return inventory;}}
    /**
     * Loads dialogs.yml at construction, so an invalid file makes the constructor throw.
     */
    public InventoryMenus(CyritoPlugin plugin){this.plugin=plugin; reload();}
    /**
     * Copies the bundled default when the file is missing and parses it into a fresh config. A
     * parse failure is rethrown as IllegalArgumentException, and the previous yml stays in place
     * because it is only assigned at the end.
     */
    @Override public void reload(){ File file=new File(plugin.getDataFolder(), "dialogs.yml"); if(!file.exists()) plugin.saveResource("dialogs.yml",false); var y=new YamlConfiguration(); try{y.load(file);}catch(Exception e){throw new IllegalArgumentException("Invalid dialogs.yml",e);}
        // Every category's settings list must name an entry of ServerFeatures.SETTINGS; the first
        // unknown one aborts the whole reload.
        for(var c:CATEGORIES) for(String setting:y.getStringList("categories."+c+".settings")) if(!ServerFeatures.SETTINGS.contains(setting)) throw new IllegalArgumentException("Unknown setting: "+setting);
        // Clearing screens makes menus that are still open inert, since click requires the screen
        // to be the mapped one.
        yml=y; screens.clear();}
    @Override public void shutdown(){screens.clear();}
    /**
     * Looks up the customized text, strips every angle-bracket tag and then expands branding; if
     * menuText returns "<b>Shop</b>", "Shop" is what gets expanded.
     */
    private String plain(String raw){ return Branding.expand(plugin.customization().menuText(raw).replaceAll("<[^>]*>", ""), plugin.getConfig()); }
    /**
     * Ordinary screens always have six rows, 54 slots, so slots 0 to 53 are valid; main sizes its
     * inventory separately.
     */
    private Screen screen(Player player,String title){var s=new Screen(player.getUniqueId()); s.inventory=Bukkit.createInventory(s,54,BukkitCompat.inventoryTitle(plain(title))); return s;}
    /**
     * Each lore argument goes through plain and is split on newlines, so "Money: 5\nShards: 2"
     * becomes two lore lines, each prefixed with &7; the name gets &e.
     */
    private ItemStack item(Material mat,String name,String...lore){var i=new ItemStack(mat);var m=i.getItemMeta();m.setDisplayName(Text.color("&e"+plain(name)));m.setLore(Arrays.stream(lore).flatMap(l->Arrays.stream(plain(l).split("\n"))).map(l->Text.color("&7"+l)).toList());i.setItemMeta(m);return i;}
    /**
     * Places the icon and registers its action in the same slot; items set with setItem alone, as
     * in notice, do nothing when clicked.
     */
    private void button(Screen s,int slot,Material mat,String name,Runnable action,String...lore){s.inventory.setItem(slot,item(mat,name,lore)); s.actions.put(slot,action);} 
    /**
     * Without cyrito.use nothing opens and no screen is recorded; the screen is registered only
     * after it is opened.
     */
    private void display(Player player,Screen s){if(!player.hasPermission("cyrito.use")) return; player.openInventory(s.inventory); screens.put(player.getUniqueId(),s);} 
    /**
     * Back always sits at slot 49 and reopens main. command and help close the menu first, then
     * run the command as the player or send the hint.
     */
    private void back(Screen s, Player player){button(s,49,Material.ARROW,"Back",()->main(player));} private void command(Player player,String command){player.closeInventory(); player.performCommand(command);} private void help(Player player,String text){player.closeInventory(); plugin.msg(player,"&e"+text);}

    // Only the owner's current screen reacts; the action runs on the player's scheduler once the screen is still open.
    @EventHandler(priority=EventPriority.HIGHEST) public void click(InventoryClickEvent e){var holder=Views.top(e.getView()).getHolder(); if(!(holder instanceof Screen s)) return; e.setCancelled(true); if(!(e.getWhoClicked() instanceof Player player)||!player.getUniqueId().equals(s.owner) || screens.get(s.owner)!=s) return; var action=s.actions.get(e.getRawSlot()); if(action==null) return; screens.remove(s.owner); plugin.platform().player(player,()->{if(player.isOnline()&&player.hasPermission("cyrito.use")&&Views.top(player.getOpenInventory()).getHolder()==s){player.closeInventory(); action.run();}});} 
    /**
     * Drags into or over a menu are cancelled. Close uses the two-argument remove, so it drops the
     * mapping only while it still points at that exact screen, leaving a newer screen registered.
     * Quit drops whatever the player had.
     */
    @EventHandler(priority=EventPriority.HIGHEST) public void drag(InventoryDragEvent e){if(Views.top(e.getView()).getHolder() instanceof Screen) e.setCancelled(true);} @EventHandler public void close(InventoryCloseEvent e){var holder=e.getInventory().getHolder(); if(holder instanceof Screen s)screens.remove(s.owner,s);} @EventHandler public void quit(PlayerQuitEvent e){screens.remove(e.getPlayer().getUniqueId());}

    /**
     * The book at slot 22 is display-only; Back is the only action.
     */
    public void notice(Player player,String title,String text){var s=screen(player,title);s.inventory.setItem(22,item(Material.BOOK,title,text));back(s,player);display(player,s);} 
    /**
     * By the time a or b runs, the click handler has already closed the menu, so each runnable
     * must open any follow-up menu itself.
     */
    public void confirm(Player player,String title,String text,Runnable a,Runnable b){var s=screen(player,title); s.inventory.setItem(13,item(Material.BOOK,title,text));button(s,30,Materials.LIME_CONCRETE,"Confirm",a);button(s,32,Materials.RED_CONCRETE,"Cancel",b);display(player,s);} 
    /**
     * The preview is cloned so the menu slot does not share the caller's stack; Cancel only
     * closes.
     */
    public void confirmItem(Player player,String title,ItemStack preview,String details,Runnable yes){var s=screen(player,title); s.inventory.setItem(13,preview.clone()); s.inventory.setItem(22,item(Material.PAPER,"Transaction",details)); button(s,30,Materials.LIME_CONCRETE,"Confirm",yes);button(s,32,Materials.RED_CONCRETE,"Cancel",player::closeInventory); display(player,s);} 

    /**
     * The main menu uses the configured row count and the server name as its title instead of
     * screen(). Visibility is checked when building and again when clicking, and %player% becomes
     * the player's name. Close is placed last, so it overwrites any button configured for the same
     * slot.
     */
    public void main(Player player){var s=new Screen(player.getUniqueId()); s.inventory=Bukkit.createInventory(s,plugin.customization().rows()*9,BukkitCompat.inventoryTitle(Text.color(plugin.serverName()))); for(var button:plugin.customization().buttons()){ if(!button.visible(player))continue; button(s,button.slot(),button.icon(),button.label(),()-> {if(button.visible(player))command(player,button.command().replace("%player%",player.getName()));},button.lore().toArray(String[]::new)); } button(s,plugin.customization().closeSlot(),Material.BARRIER,"Close",player::closeInventory);display(player,s);} 
    /**
     * The index order fixes each category's slot (19 to 24) and its icon; reload and category also
     * use this list.
     */
    private static final List<String> CATEGORIES=List.of("chat","notifications","pvp","visuals","privacy","scoreboard");
    public void settings(Player player){var s=screen(player,yml.getString("settings-title","Settings"));
        // Index-aligned with CATEGORIES; both have six entries.
        var icons=new Material[]{Materials.WRITABLE_BOOK, Materials.BELL,Material.IRON_SWORD,Materials.SPYGLASS,Material.IRON_DOOR,Materials.OAK_SIGN};
        // The label falls back to the category key, and the description falls back to an empty
        // string.
        for(int i=0;i<CATEGORIES.size();i++){var c=CATEGORIES.get(i); button(s,19+i,icons[i],yml.getString("categories."+c+".label",c),()->category(player,c),yml.getString("categories."+c+".description",""));}
        back(s,player);display(player,s);} 
    /**
     * Unknown categories are ignored. Setting buttons fill slots from 10 upward in config order,
     * and their icons reflect each setting's state when the menu is built.
     */
    public void category(Player player,String cat){if(!CATEGORIES.contains(cat)) return; var s=screen(player,yml.getString("categories."+cat+".label",cat)); int i=10; for(var key:yml.getStringList("categories."+cat+".settings")){var enabled=plugin.economy().setting(player.getUniqueId(),key); button(s,i++,enabled?Materials.LIME_DYE:Materials.GRAY_DYE,yml.getString("labels."+key,key),()->{
            // Night vision cannot be toggled without premium; the category is reopened so the
            // unchanged state is shown.
            if(key.equals("night_vision")&&!plugin.economy().premium(player)){plugin.msg(player,"&cNight vision requires premium."); category(player,cat);return;}
            // The value is re-read at click time and negated, rather than taken from the captured
            // enabled flag. Night vision is reapplied after every toggle, whatever the key, and
            // reopening the category refreshes the icons.
            plugin.economy().setSettings(player.getUniqueId(),Map.of(key,!plugin.economy().setting(player.getUniqueId(),key))); plugin.menus().applyNightVision(player); category(player,cat);},
            enabled?"Enabled - click to disable":"Disabled - click to enable"); } button(s,49,Material.ARROW,"Settings",()->settings(player));display(player,s);} 
    /**
     * Other players' profiles open only when public_profile is on. The stats are joined with
     * newlines, so item() shows them as separate lore lines.
     */
    public void profile(Player player,Player target){ if(!player.equals(target)&&!plugin.economy().setting(target.getUniqueId(),"public_profile")){notice(player,"Profile","This player has a private profile.");return;} var id=target.getUniqueId(); notice(player,target.getName(),"Money: "+Text.money(plugin.economy().money(id))+"\nShards: "+plugin.economy().shards(id)+"\nKills: "+plugin.economy().stat(id,"kills")+"\nDeaths: "+plugin.economy().stat(id,"deaths")); }
    /**
     * Homes are sorted by name and capped at 45 so they fit slots 0 to 44, ahead of the button at
     * 45. A click asks for confirmation; cancelling returns to the homes menu.
     */
    public void homes(Player player){var s=screen(player,"Homes");int i=0;for(String name:plugin.economy().homeNames(player.getUniqueId()).stream().sorted().limit(45).toList()){button(s,i++,Materials.RED_BED,name,()->confirm(player,name,"Teleport to this home?",()->plugin.travel().teleport(player,plugin.economy().home(player.getUniqueId(),name)),()->homes(player)),"Delete with /delhome "+name);}button(s,45,Materials.WRITABLE_BOOK,"Set a home",()->help(player,"/sethome <name>"));back(s,player);display(player,s);} 
    /**
     * Up to 36 friends come first, then up to 9 requests continue from the next index. With 3
     * friends, requests occupy slots 3 to 11, and all entries stay below slot 45.
     */
    public void friends(Player player){var s=screen(player,"Friends");int i=0;for(UUID id:plugin.extensions().friends(player.getUniqueId()).stream().limit(36).toList()){button(s,i++,Materials.PLAYER_HEAD,plugin.economy().playerName(id),()->confirm(player,"Remove friend?","Remove "+plugin.economy().playerName(id)+"?",()->{plugin.extensions().removeFriend(player,id);friends(player);},()->friends(player)));}for(var requester:plugin.extensions().friendRequests(player).stream().limit(9).toList()){button(s,i++,Materials.LIME_DYE,"Accept "+requester.getName(),()->{plugin.extensions().friend(player,new String[]{"accept",requester.getName()});friends(player);});}button(s,45,Materials.WRITABLE_BOOK,"Add Friend",()->help(player,"/friend add <player>"));back(s,player);display(player,s);} 
    /**
     * Solo buttons sit at slots 11, 13 and 15, with queue buttons directly below at 29, 31 and 33;
     * the dimension name is passed as the rtp argument.
     */
    public void travel(Player player){var s=screen(player,"Random Teleport");String[]dimensions={"overworld","nether","end"};Material[]icons={Materials.GRASS_BLOCK,Material.NETHERRACK,Materials.END_STONE};for(int i=0;i<dimensions.length;i++){String dim=dimensions[i];button(s,11+i*2,icons[i],dim+" solo",()->command(player,"rtp "+dim));button(s,29+i*2,icons[i],dim+" paired queue",()->command(player,"rtp queue "+dim));}button(s,45,Material.PAPER,"Queue status",()->notice(player,"RTP Status",plugin.travel().rtp().status(player)));button(s,53,Material.BARRIER,"Leave queue",()->command(player,"rtp leave"));back(s,player);display(player,s);} 

    public void listings(Player player,String mode,String query,int requestedPage,boolean owned){
        // The material name must contain the query, ignoring case, so an empty query keeps
        // everything. Listings are ranked by price per item: 100 for a stack of 4 ranks as 25.
        var all=(owned?plugin.market().ownedListings(player.getUniqueId(),mode):plugin.market().listings(mode)).stream().filter(l->l.item().getType().name().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))).sorted(Comparator.comparingDouble(l->l.price()/l.item().getAmount())).toList();
        // The requested page is clamped to 0 through the last page. With 37 listings the last page
        // is 36/36 = 1, so a request for 5 shows page 1; with no listings it is page 0.
        int page=Math.min(Math.max(requestedPage,0),Math.max(0,(all.size()-1)/36));
        var s=screen(player,(mode.equals("auction")?"Auction House":"Player Market")+" - "+(page+1));
        // The listing's item is cloned so price and seller lore can be added without altering the
        // listing. Its action returns to this same clamped page.
        int i=0; for(var l:all.stream().skip(page*36L).limit(36).toList()){var shown=l.item().clone();var meta=shown.getItemMeta();var lore=meta.hasLore()?new ArrayList<>(meta.getLore()):new ArrayList<String>();lore.add(Text.color("&a"+Text.money(l.price())+" &7Seller: "+l.ownerName()));meta.setLore(lore);shown.setItemMeta(meta);s.inventory.setItem(i,shown);s.actions.put(i++,()->listing(player,l,false,()->listings(player,mode,query,page,owned)));}
        // Next appears only when entries remain beyond this page, (page+1)*36 < size. The
        // ownership toggle resets the query and page, and the help command depends on whether mode
        // is auction.
        if(page>0)button(s,45,Material.ARROW,"Previous",()->listings(player,mode,query,page-1,owned));if((page+1)*36<all.size())button(s,53,Material.ARROW,"Next",()->listings(player,mode,query,page+1,owned));button(s,46,Material.CHEST,owned?"All listings":"My listings / returns",()->listings(player,mode,"",0,!owned));button(s,47,Materials.WRITABLE_BOOK,"List held item",()->help(player,"/"+(mode.equals("auction")?"ah":"market")+" list <price>"));back(s,player);display(player,s);
    }
    /**
     * The combat tag for Quick Buy is checked again on confirm, since it may start after the menu
     * opened. Owners reclaim and others buy; back runs after either, but not after a combat
     * refusal.
     */
    private void listing(Player player,MarketListing l,boolean quick,Runnable back){ confirmItem(player,l.owner().equals(player.getUniqueId())?"Reclaim Listing":"Buy Listing",l.item(),"Seller: "+l.ownerName()+"\nTotal: "+Text.money(l.price()),()->{ if(quick&&plugin.travel().tagged(player)){plugin.msg(player,"&cQuick Buy is unavailable during combat.");return;} if(l.owner().equals(player.getUniqueId())) plugin.market().reclaim(player,l.id()); else plugin.menus().buyListing(player,l.id()); back.run();});}
    // Cheapest listing per material, by price per item.
    public void quickBuy(Player player,int requestedPage,ItemStack template){if(plugin.travel().tagged(player)){plugin.msg(player,"&cQuick Buy is unavailable during combat.");return;} Map<Material,MarketListing>best=new LinkedHashMap<>(); plugin.market().listings("auction").stream().filter(l->!l.owner().equals(player.getUniqueId())).filter(l->template==null?!l.item().hasItemMeta():l.item().isSimilar(template)).sorted(Comparator.comparingDouble(l->l.price()/l.item().getAmount())).forEach(l->best.putIfAbsent(l.item().getType(),l)); int page=Math.min(Math.max(requestedPage,0),Math.max(0,(best.size()-1)/36)); var s=screen(player,"Quick Buy - "+(page+1)); int i=0; for(var l:best.values().stream().skip(page*36L).limit(36).toList()){button(s,i++,l.item().getType(),l.item().getType().name(),()->listing(player,l,true,()->quickBuy(player,page,template)),Text.money(l.price()/l.item().getAmount())+"/item",Text.money(l.price())+" total for "+l.item().getAmount());} if(page>0)button(s,45,Material.ARROW,"Previous",()->quickBuy(player,page-1,template)); if((page+1)*36<best.size())button(s,53,Material.ARROW,"Next",()->quickBuy(player,page+1,template)); button(s,46,Material.HOPPER,"Match held item",()->{var held=BukkitCompat.hand(player.getInventory()); if(BukkitCompat.air(held.getType()))notice(player,"Quick Buy","Hold an item first."); else quickBuy(player,0,held.clone());}); back(s,player); display(player,s);} 
    /**
     * Orders are ranked by price each, highest first, and paginated like listings. The owner's
     * click closes and claims; anyone else's delivers. Either way, the same page reopens
     * afterwards.
     */
    public void orders(Player player,int requestedPage,boolean owned){var all=plugin.market().orders().stream().filter(o->!owned||o.owner().equals(player.getUniqueId())).sorted(Comparator.comparingDouble(BulkOrder::priceEach).reversed()).toList();int page=Math.min(Math.max(requestedPage,0),Math.max(0,(all.size()-1)/36));var s=screen(player,"Orders - "+(page+1));int i=0;for(var o:all.stream().skip(page*36L).limit(36).toList()){button(s,i++,o.material(),o.material().name()+(o.exact()?" (exact)":""),()->confirmItem(player,o.owner().equals(player.getUniqueId())?"Close and Claim":"Deliver Items",o.item(),"Remaining: "+o.remaining()+"\nPrice each: "+Text.money(o.priceEach()),()->{if(o.owner().equals(player.getUniqueId()))plugin.menus().claimOrder(player,o.id());else plugin.menus().deliverOrder(player,o.id());orders(player,page,owned);}),"Buyer: "+o.ownerName(),Text.money(o.priceEach())+" each");}if(page>0)button(s,45,Material.ARROW,"Previous",()->orders(player,page-1,owned));if((page+1)*36<all.size())button(s,53,Material.ARROW,"Next",()->orders(player,page+1,owned));button(s,46,Materials.WRITABLE_BOOK,"Create order",()->help(player,"/orders create <material> <amount> <priceEach>"));button(s,47,Material.HOPPER,"Order exact held item",()->help(player,"/orders hand <amount> <priceEach>"));button(s,48,Material.CHEST,owned?"All orders":"My orders / claims",()->orders(player,0,!owned));back(s,player);display(player,s);} 
    /**
     * Selling the held item or the inventory reopens this menu afterwards. Exact and shulker sales
     * go through heldSale, which compares the held item again on confirm.
     */
    public void sell(Player player){var s=screen(player,"Sell");button(s,10,Material.GOLD_INGOT,"Sell held item",()->{plugin.menus().sellHand(player);sell(player);});button(s,12,Material.CHEST,"Sell inventory",()->confirm(player,"Sell Inventory?","Sells supported plain items in your storage slots.",()->{plugin.menus().sellAll(player);sell(player);},()->sell(player)));button(s,14,Material.DIAMOND,"Sell exact held item",()->heldSale(player,false));button(s,16,Materials.SHULKER_BOX,"Sell shulker contents",()->heldSale(player,true));button(s,31,Material.BOOK,"Sell history",()->plugin.extensions().history(player));back(s,player);display(player,s);}
    // The sale only goes through if the held item is unchanged when confirmed.
    private void heldSale(Player player,boolean shulker){var held=BukkitCompat.hand(player.getInventory()).clone();if(BukkitCompat.air(held.getType())){notice(player,"Sell","Hold an item first.");return;}confirmItem(player,shulker?"Sell Shulker Contents?":"Sell Exact Item?",held,shulker?"Keeps the box and protected custom items.":"Only matching orders may buy this exact item.",()->{if(!held.equals(BukkitCompat.hand(player.getInventory()))){plugin.msg(player,"&cYour held item changed.");return;}command(player,shulker?"sell shulker":"sell exact");});} }
