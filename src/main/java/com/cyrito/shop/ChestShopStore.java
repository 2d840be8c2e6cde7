/*
 * Persists chest shops and their trade records in one YAML file, keeps the loaded configuration in
 * memory and reads from it directly. Every write goes through update, which changes a reparsed
 * copy and saves it before replacing the in-memory state. A trade moves through three calls in
 * order. prepare records it as prepared; delivering requires that state and stores inventory
 * snapshots; finish sets the final state and prunes old settled trades.
 */
package com.cyrito.shop;

import com.cyrito.util.SafeYaml;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

public final class ChestShopStore {
    private final File file;
    /**
     * Replaced as a whole by update only after a successful save, so a failed write leaves the
     * previous state readable.
     */
    private YamlConfiguration data;
    public ChestShopStore(File file){this.file=file;data=SafeYaml.load(file);}
    /**
     * Builds each shop by calling shop on every key directly under the shops section, and returns
     * an empty list when that section is absent.
     */
    public Collection<Shop> shops(){var section=data.getConfigurationSection("shops");if(section==null)return List.of();return section.getKeys(false).stream().map(this::shop).toList();}
    /**
     * Returns null for a null id, for anything other than 36 characters of lowercase hex digits
     * and dashes, or when no section exists at that path. The item is cloned so callers can change
     * the returned stack without touching the stored one.
     */
    public Shop shop(String id){if(id==null||!id.matches("[0-9a-f-]{36}"))return null;var section=data.getConfigurationSection(shopPath(id));if(section==null)return null;return new Shop(id,UUID.fromString(section.getString("owner")),UUID.fromString(section.getString("world")),section.getInt("x"),section.getInt("y"),section.getInt("z"),section.getString("mode"),section.getItemStack("item").clone(),section.getInt("amount"),section.getDouble("price"),section.getString("revision"),section.getBoolean("paused"));}
    /**
     * Writes every record field under shops.<id> and overwrites any values already stored for that
     * id.
     */
    public void create(Shop shop) throws IOException{update(copy->{var p=shopPath(shop.id());copy.set(ownerKey(p),shop.owner().toString());copy.set(worldKey(p),shop.world().toString());copy.set(xKey(p),shop.x());copy.set(yKey(p),shop.y());copy.set(zKey(p),shop.z());copy.set(modeKey(p),shop.mode());copy.set(itemKey(p),shop.item());copy.set(amountKey(p),shop.amount());copy.set(priceKey(p),shop.price());copy.set(revisionKey(p),shop.revision());copy.set(pausedKey(p),shop.paused());});}
    /**
     * Besides price and paused, stores a new random revision, so a revision read before this edit
     * no longer equals the stored one.
     */
    public void edit(String id,double price,boolean paused) throws IOException{update(copy->{copy.set(shopPricePath(id),price);copy.set(shopPausedPath(id),paused);copy.set(shopRevisionPath(id),UUID.randomUUID().toString());});}
    public void remove(String id) throws IOException{update(copy->copy.set(shopPath(id),null));}
    /**
     * Each map is a copy of one trade's top-level values with its key added under id, so changing
     * a map does not alter the stored data.
     */
    public List<Map<String,Object>> history(){var trades=data.getConfigurationSection("trades");if(trades==null)return List.of();return trades.getKeys(false).stream().map(k->{Map<String,Object> m=new LinkedHashMap<>(trades.getConfigurationSection(k).getValues(false));m.put("id",k);return m;}).toList();}
    /**
     * Scans the whole trade history on each call, and a trade counts only while its state is
     * prepared or delivering.
     */
    public boolean pending(String shopId){return history().stream().anyMatch(t->shopId.equals(t.get("shop"))&&unresolved(t));}
    public static boolean unresolved(Map<String,Object> t){return Set.of("prepared","delivering").contains(t.get("state"));}
    /**
     * Generates a random trade id and records the shop, the parties, the shop's current price and
     * amount and the current time with state prepared. It returns the id for the later delivering
     * and finish calls.
     */
    public String prepare(Shop shop,UUID customer,UUID payer,UUID payee) throws IOException{var id=UUID.randomUUID().toString();update(copy->{copy.createSection(tradePath(id),Map.of("shop",shop.id(),"customer",customer.toString(),"owner",shop.owner().toString(),"payer",payer.toString(),"payee",payee.toString(),"price",shop.price(),"amount",shop.amount(),"time",System.currentTimeMillis(),"state","prepared"));copy.set(tradeRecoveryVersionPath(id),1);});return id;}
    /**
     * Checks the in-memory state before writing and throws unless it is prepared, so a trade can
     * enter delivering only once.
     */
    public void delivering(String id,org.bukkit.inventory.ItemStack[] customerBefore,org.bukkit.inventory.ItemStack[] stockBefore,org.bukkit.inventory.ItemStack[] customerAfter,org.bukkit.inventory.ItemStack[] stockAfter) throws IOException{if(!"prepared".equals(data.getString(tradeStatePath(id))))throw new IllegalStateException("Trade is not prepared");update(copy->{String path=tradePath(id);copy.set(stateKey(path),"delivering");copy.set(customerBeforeKey(path),Arrays.asList(customerBefore));copy.set(stockBeforeKey(path),Arrays.asList(stockBefore));copy.set(customerAfterKey(path),Arrays.asList(customerAfter));copy.set(stockAfterKey(path),Arrays.asList(stockAfter));});}
    // Drops the inventory snapshots and keeps only the newest 500 settled trades
    public void finish(String id,String state) throws IOException{update(copy->{copy.set(tradeStatePath(id),state);for(var key:List.of("customer-before","stock-before","customer-after","stock-after"))copy.set(tradeSnapshotPath(id,key),null);var trades=copy.getConfigurationSection("trades");if(trades==null)return;var done=trades.getKeys(false).stream().filter(k->!Set.of("prepared","delivering").contains(trades.getString(stateKey(k)))).sorted(Comparator.comparingLong(k->trades.getLong(timeKey(k)))).toList();for(int i=0;i<done.size()-500;i++)copy.set(tradePath(done.get(i)),null);});}
    // Applies the mutation to a copy and only swaps it in once it has been saved
    private void update(java.util.function.Consumer<YamlConfiguration> mutation) throws IOException{var next=new YamlConfiguration();try{next.loadFromString(data.saveToString());}catch(Exception ex){throw new IOException("Cannot snapshot chest shop data",ex);}mutation.accept(next);SafeYaml.save(next,file);data=next;}
    private static String shopPath(String id){return "shops."+id;}
    private static String tradeStatePath(String id){return "trades."+id+".state";}
    private static String tradeSnapshotPath(String id,String key){return "trades."+id+"."+key;}
    private static String tradePath(String id){return "trades."+id;}
    /**
     * These suffix helpers append to whatever path they are given: finish passes bare trade keys
     * relative to the trades section, while delivering passes the full trades.<id> path.
     */
    private static String timeKey(String trade){return trade+".time";}
    private static String stateKey(String trade){return trade+".state";}
    private static String customerBeforeKey(String trade){return trade+".customer-before";}
    private static String stockBeforeKey(String trade){return trade+".stock-before";}
    private static String customerAfterKey(String trade){return trade+".customer-after";}
    private static String stockAfterKey(String trade){return trade+".stock-after";}
    private static String tradeRecoveryVersionPath(String id){return "trades."+id+".recovery-version";}
    private static String shopPricePath(String id){return "shops."+id+".price";}
    private static String shopPausedPath(String id){return "shops."+id+".paused";}
    private static String shopRevisionPath(String id){return "shops."+id+".revision";}
    private static String ownerKey(String path){return path+".owner";}
    private static String worldKey(String path){return path+".world";}
    private static String xKey(String path){return path+".x";}
    private static String yKey(String path){return path+".y";}
    private static String zKey(String path){return path+".z";}
    private static String modeKey(String path){return path+".mode";}
    private static String itemKey(String path){return path+".item";}
    private static String amountKey(String path){return path+".amount";}
    private static String priceKey(String path){return path+".price";}
    private static String revisionKey(String path){return path+".revision";}
    private static String pausedKey(String path){return path+".paused";}
    /**
     * Mirrors the fields stored under shops.<id>; item is a mutable ItemStack, so the record is
     * not deeply immutable.
     */
    public record Shop(String id,UUID owner,UUID world,int x,int y,int z,String mode,org.bukkit.inventory.ItemStack item,int amount,double price,String revision,boolean paused){}
}
