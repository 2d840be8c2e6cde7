/*
 * Stores each player's key balances, at most one pending crate opening per player, and the next
 * automatic keyall time in one YAML file. A pending opening moves through set states: open takes a
 * key and stores the choices as "choice", beginClaim records the selected index as "claiming", and
 * finish, finishAccountReward or resolve then clears it. Reads use the in-memory data, and every
 * write goes through update.
 */
package com.cyrito.crates;

import com.cyrito.util.SafeYaml;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Transactional ledger for ready reward keys and the next automatic keyall drop. */
public final class KeyLedger {
  /**
   * Limit checks are written as balance > MAX_KEYS - amount so the sum is never computed; for
   * example, balance 999_999_999 and amount 2 gives 999_999_998, which is below the balance, so
   * the grant is rejected.
   */
  public static final long MAX_KEYS = 1_000_000_000L;
  private final File file; private YamlConfiguration data;
  /**
   * The data loaded here is replaced only after a later save succeeds.
   */
  public KeyLedger(File file) { this.file=file; data=SafeYaml.load(file); }
  /**
   * Dots are YAML path separators, and this pattern excludes them, so a type always stays a single
   * key under ".keys".
   */
  public static boolean validType(String type){return type!=null&&type.matches("[a-z0-9_-]{1,48}");}
  private String root(UUID p){return "players."+p;}
  /**
   * Bukkit's getLong returns 0 for a missing path, so an unknown player or type reads as an empty
   * balance.
   */
  public long balance(UUID p,String type){return data.getLong(root(p)+".keys."+type); }
  public long nextKeyAll(){return data.getLong("next-keyall");}
  /**
   * The view is shallow, so the choices value is the stored list itself; an empty map means no
   * opening is pending.
   */
  public Map<String,Object> pending(UUID p){ConfigurationSection s=data.getConfigurationSection(root(p)+".pending"); return s==null?Map.of():Collections.unmodifiableMap(s.getValues(false));}
  public void grant(Collection<UUID> players,String type,long amount)throws IOException{grant(players,type,amount,null);}
  /**
   * Duplicates collapse in the set, so a player listed twice is credited once. Every limit check
   * runs before update, so either every player is credited or none are, and a given nextKeyAll is
   * saved in the same write.
   */
  public void grant(Collection<UUID> players,String type,long amount,Long nextKeyAll)throws IOException{if(!validType(type)||amount<1||amount>MAX_KEYS)throw new IllegalArgumentException("Invalid key type or amount");Set<UUID>unique=new HashSet<>(players);for(var id:unique)if(balance(id,type)>MAX_KEYS-amount)throw new IllegalArgumentException("Key balance limit reached");update(copy->{for(var id:unique)copy.set(root(id)+".keys."+type,balance(id,type)+amount);if(nextKeyAll!=null)copy.set("next-keyall",nextKeyAll);});} 
  public void schedule(long next)throws IOException{update(copy->copy.set("next-keyall",next));}
  /**
   * This refuses when 0 or more than 7 choices are given, when an opening is already pending, or
   * when the balance is below 1. The key is taken and the pending entry written in one save, and
   * callers must pass back the random id.
   */
  public boolean open(UUID p,String type,List<Map<String,Object>>choices)throws IOException{if(!validType(type)||choices.isEmpty()||choices.size()>7||!pending(p).isEmpty()||balance(p,type)<1)return false;update(copy->{copy.set(root(p)+".keys."+type,balance(p,type)-1);var base=root(p)+".pending";copy.set(base+".id",UUID.randomUUID().toString());copy.set(base+".type",type);copy.set(base+".state","choice");copy.set(base+".choices",choices);});return true;}
  /**
   * The caller must echo the id from open, the state must be "choice", and the index must fall
   * inside the stored list. Setting recovery-version to 1 is what makes accountReward accept the
   * claim.
   */
  public boolean beginClaim(UUID p,String id,int index)throws IOException{var pending=pending(p);if(!id.equals(pending.get("id"))||!"choice".equals(pending.get("state"))||!(pending.get("choices")instanceof List<?>choices)||index<0||index>=choices.size())return false;update(copy->{copy.set(root(p)+".pending.state","claiming");copy.set(root(p)+".pending.selected",index);copy.set(root(p)+".pending.recovery-version",1);});return true;}

  /** Returns players with a claiming account reward that can still be recovered. */
  public List<UUID> recoverableClaims(){ConfigurationSection players=data.getConfigurationSection("players");if(players==null)return List.of();return players.getKeys(false).stream().map(UUID::fromString).filter(id->!accountReward(id).isEmpty()).toList();}

  /** Derives only current account rewards from raw YAML; corrupt or versionless states remain inert. */
  public Map<?,?>accountReward(UUID player){var pending=pending(player);if(!"claiming".equals(pending.get("state"))||!(pending.get("recovery-version")instanceof Number version)||version.intValue()!=1||!(pending.get("selected")instanceof Number selected)||!(pending.get("choices")instanceof List<?>choices)||selected.intValue()<0||selected.intValue()>=choices.size()||!(choices.get(selected.intValue())instanceof Map<?,?>reward)||reward.containsKey("item"))return Map.of(); return reward;}
  /**
   * Only a selected reward with no "item" entry qualifies. If key-type is set, a missing
   * key-amount becomes 0 and fails the amount check; if key-type is absent, no keys are added and
   * the pending entry is only cleared.
   */
  public boolean finishAccountReward(UUID p,String id)throws IOException{var reward=accountReward(p);if(reward.isEmpty()||!id.equals(pending(p).get("id")))return false;String type=(String)reward.get("key-type");long amount=reward.get("key-amount")instanceof Number n?n.longValue():0;if(type!=null&&(!validType(type)||amount<1||amount>MAX_KEYS||balance(p,type)>MAX_KEYS-amount))throw new IllegalArgumentException("Key reward would exceed the account limit");update(c->{if(type!=null)c.set(root(p)+".keys."+type,balance(p,type)+amount);c.set(root(p)+".pending",null);});return true;}
  /**
   * This clears a claiming entry whose id matches and credits nothing.
   */
  public boolean finish(UUID p,String id)throws IOException{var pending=pending(p);if(!id.equals(pending.get("id"))||!"claiming".equals(pending.get("state")))return false;update(copy->copy.set(root(p)+".pending",null));return true;}
  /**
   * Unlike finish, this checks no id. With refund set, it returns one key of the pending type and
   * is refused when that would pass MAX_KEYS.
   */
  public boolean resolve(UUID p,boolean refund)throws IOException{var pending=pending(p);if(!"claiming".equals(pending.get("state")))return false;String type=String.valueOf(pending.get("type"));if(refund&&balance(p,type)>=MAX_KEYS)throw new IllegalArgumentException("Key balance limit reached");update(c->{if(refund)c.set(root(p)+".keys."+type,balance(p,type)+1);c.set(root(p)+".pending",null);});return true;}
  /**
   * Reloading the serialized text gives a detached copy, so the mutation cannot touch the live
   * data. If SafeYaml.save throws, data still holds the previous state.
   */
  private void update(Consumer<YamlConfiguration>mutation)throws IOException{var copy=new YamlConfiguration();try{copy.loadFromString(data.saveToString());}catch(Exception e){throw new IOException("Cannot snapshot key data",e);}mutation.accept(copy);SafeYaml.save(copy,file);data=copy;}
}
