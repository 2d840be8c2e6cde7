/*
 * Sells and hands out tiered vein-mining drills, and breaks the extra blocks when one is used.
 * open() builds a menu whose buttons carry an action tag; onClick() reads a BUY: action, charges
 * shards and gives the item built by drill(), which tags it with its cleaned tier name. onBreak()
 * reads that tier back from the held item, collects connected matching blocks with vein() and
 * breaks them, and the mining set blocks re-entry while it does. Every tier setting comes from
 * config keys under drills.tiers.<tier>.
 */
package com.cyrito.tools;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.ItemKey;
import com.cyrito.compat.ItemTags;
import com.cyrito.compat.Materials;
import com.cyrito.gui.OwnedInventory;
import com.cyrito.util.InventoryCapacity;
import com.cyrito.util.ItemUtil;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ToolManager implements Listener {
    private static final String TITLE = "SMP | Drills";
    private final CyritoPlugin plugin;
    private final ItemKey drillKey;
    private final ItemKey actionKey;
    /**
     * UUIDs of players whose extra blocks are being broken right now; onBreak returns early for
     * them, so breaks raised during a drill run never start another run.
     */
    private final Set<UUID> mining = ConcurrentHashMap.newKeySet();
    public ToolManager(CyritoPlugin plugin){this.plugin=plugin;this.drillKey=new ItemKey(plugin,"drill_tier");this.actionKey=new ItemKey(plugin,"drill_action");}

    public void open(Player player){Inventory inv=plugin.inventory(54,TITLE,false);fill(inv);inv.setItem(4,button(Material.DIAMOND_PICKAXE,"&b&lVein Miner Drills",List.of("&7Break ore veins and logs faster.","&7Your shards: &d"+plugin.economy().shards(player.getUniqueId())),"NONE"));
        // Tier buttons go in slots 20, 21 and 22, and each carries BUY:<tier>, which onClick
        // splits after the fourth character.
        int slot=20;for(String tier:List.of("basic","advanced","mythic")){inv.setItem(slot++,button(icon(tier),"&e"+title(tier)+" Drill",List.of("&7Cost: &d"+cost(tier)+" shards","&7Max blocks: &e"+maxBlocks(tier),"&aClick to buy"),"BUY:"+tier));}
        player.openInventory(inv);
    }

    /**
     * Efficiency is read from config with a default of 4 and raised to at least 1; the tag stores
     * the cleaned name, so an item made from MYTHIC reads back as mythic in tier().
     */
    public ItemStack drill(String tier){tier=clean(tier);ItemStack item=ItemUtil.named(icon(tier),1,"&b"+title(tier)+" Drill",List.of("&7Vein mines matching ores and logs.","&7Max blocks: &e"+maxBlocks(tier),"&8Drill tier: "+tier));item.addUnsafeEnchantment(BukkitCompat.efficiency(),Math.max(1,plugin.getConfig().getInt("drills.tiers."+tier+".efficiency",4)));ItemMeta meta=item.getItemMeta();ItemTags.setString(meta,drillKey,tier);item.setItemMeta(meta);return item;}
    /**
     * Anything that does not fit into the inventory is dropped at the player's location instead of
     * being lost.
     */
    public void give(Player player,String tier){plugin.platform().playerNow(player,()->{player.getInventory().addItem(drill(tier)).values().forEach(item->player.getWorld().dropItemNaturally(player.getLocation(),item));plugin.msg(player,"&aGave &e"+title(tier)+" Drill&a.");});}

    /**
     * When the vein holds only one block there is nothing to add and the normal break stands;
     * otherwise every other block goes through BukkitCompat.breakBlock, and the reported total
     * adds one for the event's own block, so 9 successful extra breaks report 10.
     */
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true) public void onBreak(BlockBreakEvent event){if(event.isCancelled()||mining.contains(event.getPlayer().getUniqueId()))return;Player player=event.getPlayer();ItemStack tool=BukkitCompat.hand(player.getInventory());String tier=tier(tool);if(tier==null||!plugin.getConfig().getBoolean("drills.enabled",true))return;Material material=event.getBlock().getType();if(!veinMaterial(material))return;int max=maxBlocks(tier);Set<Block> blocks=vein(event.getBlock(),material,max);if(blocks.size()<=1)return;mining.add(player.getUniqueId());try{int broken=0;for(Block block:blocks){if(block.equals(event.getBlock())) continue;if(BukkitCompat.breakBlock(player,block)) broken++;}plugin.msg(player,"&bDrill mined &e"+(broken+1)+" &bblocks.");}finally{mining.remove(player.getUniqueId());}}

    /**
     * Space is checked before shards are taken, so a full inventory never costs shards; reopening
     * the menu afterwards refreshes the shard balance shown in the header.
     */
    @EventHandler public void onClick(InventoryClickEvent event){if(!OwnedInventory.buttonClick(event)||!( event.getWhoClicked() instanceof Player player)||!OwnedInventory.title(event.getView()).equals(TITLE))return;event.setCancelled(true);ItemStack item=event.getCurrentItem();if(item==null||!item.hasItemMeta())return;String action=ItemTags.getString(item.getItemMeta(),actionKey);if(action==null||!action.startsWith("BUY:"))return;String tier=action.substring(4);ItemStack reward=drill(tier);if(!InventoryCapacity.fits(player,reward,reward.getAmount())){plugin.msg(player,"&cMake inventory space before buying a drill.");return;}int cost=cost(tier);if(!plugin.economy().takeShards(player.getUniqueId(),cost)){plugin.msg(player,"&cYou need &d"+cost+" shards &cto buy that drill.");return;}player.getInventory().addItem(reward);plugin.msg(player,"&aPurchased &e"+title(tier)+" Drill&a.");open(player);}

    // breadth-first search over the six direct neighbours, limited to max blocks
    private Set<Block> vein(Block start,Material material,int max){Set<Block> found=new HashSet<>();ArrayDeque<Block> queue=new ArrayDeque<>();queue.add(start);while(!queue.isEmpty()&&found.size()<max){Block block=queue.removeFirst();if(!found.add(block))continue;for(BlockFace face:BlockFace.values())if(Math.abs(face.getModX())+Math.abs(face.getModY())+Math.abs(face.getModZ())==1){Block next=block.getRelative(face);if(plugin.platform().owns(next.getLocation())&&next.getType()==material&&!found.contains(next))queue.add(next);}}return found;}
    @SuppressWarnings("deprecation")private void damage(ItemStack tool,int amount){if(tool.getType().getMaxDurability()>0)tool.setDurability((short)(tool.getDurability()+Math.max(1,amount)));}
    /**
     * Matches by enum name, so names such as IRON_ORE or CRIMSON_STEM are accepted along with the
     * older LOG and LOG_2, without naming any constant directly.
     */
    private boolean veinMaterial(Material material){String name=material.name();return name.endsWith("_ORE")||name.endsWith("_LOG")||name.equals("LOG")||name.equals("LOG_2")||name.endsWith("_STEM")||name.equals("ANCIENT_DEBRIS");}
    /**
     * Returns null for empty hands and untagged items, which is how onBreak tells a drill apart
     * from any other tool.
     */
    private String tier(ItemStack item){return item==null||BukkitCompat.air(item.getType())||!item.hasItemMeta()?null:ItemTags.getString(item.getItemMeta(),drillKey);}
    private int cost(String tier){return plugin.getConfig().getInt("drills.tiers."+clean(tier)+".cost-shards",500);}
    /**
     * Clamped to the range 2 to 512, with a default of 16; a configured 1000 becomes 512 and 0
     * becomes 2.
     */
    private int maxBlocks(String tier){return Math.max(2,Math.min(512,plugin.getConfig().getInt("drills.tiers."+clean(tier)+".max-blocks",16)));}
    private Material icon(String tier){return ItemUtil.material(plugin.getConfig().getString("drills.tiers."+clean(tier)+".material"),Material.DIAMOND_PICKAXE);}
    /**
     * Every slot first gets a glass pane tagged NONE, and open() then overwrites the header and
     * tier slots.
     */
    private void fill(Inventory inv){ItemStack glass=button(Materials.GRAY_STAINED_GLASS_PANE," ",List.of(),"NONE");for(int i=0;i<inv.getSize();i++)inv.setItem(i,glass);}    private ItemStack button(Material material,String name,List<String> lore,String action){return plugin.button(material,name,lore,actionKey,action);} 
    /**
     * Null becomes basic; otherwise the text is lower-cased and stripped to letters, digits,
     * underscore and hyphen, so "Mythic!" becomes mythic and the config paths stay well formed.
     */
    private String clean(String input){return input==null?"basic":input.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]","");}
    /**
     * Turns underscores and hyphens into spaces, then capitalises the first letter after each
     * space, so super-mythic gives Super Mythic.
     */
    private String title(String key){String lower=clean(key).replace('_',' ').replace('-',' ');StringBuilder out=new StringBuilder();boolean cap=true;for(char c:lower.toCharArray()){if(cap&&Character.isLetter(c)){out.append(Character.toUpperCase(c));cap=false;}else out.append(c);if(c==' ')cap=true;}return out.toString();}
}
