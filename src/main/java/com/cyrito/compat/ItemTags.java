/*
 * Reads and writes string and byte tags on item meta using one of three mechanisms, chosen by two
 * flags computed once at class load. When the persistent data container type exists, calls go to
 * ModernItemTags. When only the item tag type exists, custom reflects into the meta's custom tag
 * container. Otherwise the meta's private unhandledTags map is edited directly, and values are
 * kept in a compound under "PublicBukkitValues". Every reflective failure surfaces as the
 * IllegalStateException from failure.
 */
package com.cyrito.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemTags {
    /**
     * Every method checks PDC before CUSTOM, so the custom container is used only when the item
     * tag type exists and the persistent data container does not.
     */
    private static final boolean PDC = available("org.bukkit.persistence.PersistentDataContainer");
    private static final boolean CUSTOM = available("org.bukkit.inventory.meta.tags.ItemTagType");

    private ItemTags() {}

    /**
     * Loads the class without initializing it, so probing runs no static code. LinkageError is
     * caught too, so a class that exists but cannot be linked counts as absent.
     */
    public static boolean available(String name) {
        try {
            Class.forName(name, false, ItemTags.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    public static String getString(ItemMeta meta, ItemKey key) {
        if (PDC) {
            return ModernItemTags.getString(meta, key);
        }
        if (CUSTOM) {
            return (String) custom(meta, key, "STRING", "getCustomTag", null);
        }
        // On the raw path, the compound is asked for the key with type argument 8 before any plain
        // entry stored under the key's string is consulted.
        Object compound = tags(meta).get("PublicBukkitValues");
        if (compound != null && (Boolean) BukkitCompat.call(compound, "hasKeyOfType", new Class<?>[]{String.class, int.class}, key.toString(), 8)) {
            return (String) BukkitCompat.call(compound, "getString", new Class<?>[]{String.class}, key.toString());
        }
        Object tag = tags(meta).get(key.toString());
        if (tag == null) return null;
        try {
            // A plain entry is read by returning the first non-static String field declared on its
            // class. getDeclaredFields guarantees no order, and null is returned when no such
            // field exists.
            for (Field field : tag.getClass().getDeclaredFields()) {
                if (field.getType() != String.class || Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                return (String) field.get(tag);
            }
        } catch (ReflectiveOperationException e) {
            throw failure(e);
        }
        return null;
    }

    public static void setString(ItemMeta meta, ItemKey key, String value) {
        if (PDC) {
            ModernItemTags.setString(meta, key, value);
        } else if (CUSTOM) {
            custom(meta, key, "STRING", "setCustomTag", value);
        } else {
            // The compound is cloned or newly made rather than edited in place, then put back.
            // Removing the plain entry afterwards leaves the key stored only inside the compound.
            Object compound = copyCompound(meta);
            BukkitCompat.call(compound, "setString", new Class<?>[]{String.class, String.class}, key.toString(), value);
            tags(meta).put("PublicBukkitValues", compound);
            tags(meta).remove(key.toString());
        }
    }

    public static boolean hasByte(ItemMeta meta, ItemKey key) {
        if (PDC) {
            return ModernItemTags.hasByte(meta, key);
        }
        if (CUSTOM) {
            return (Boolean) custom(meta, key, "BYTE", "hasCustomTag", null);
        }
        Object compound = tags(meta).get("PublicBukkitValues");
        // && binds tighter than ||, so the string check runs whenever the compound test fails,
        // including when no compound exists. A string value of "1" then counts as a byte.
        return compound != null && (Boolean) BukkitCompat.call(compound, "hasKeyOfType", new Class<?>[]{String.class, int.class}, key.toString(), 1)
                || "1".equals(getString(meta, key));
    }

    public static void setByte(ItemMeta meta, ItemKey key, byte value) {
        if (PDC) {
            ModernItemTags.setByte(meta, key, value);
        } else if (CUSTOM) {
            custom(meta, key, "BYTE", "setCustomTag", value);
        } else {
            Object compound = copyCompound(meta);
            BukkitCompat.call(compound, "setByte", new Class<?>[]{String.class, byte.class}, key.toString(), value);
            tags(meta).put("PublicBukkitValues", compound);
            tags(meta).remove(key.toString());
        }
    }

    private static Object copyCompound(ItemMeta meta) {
        Object existing = tags(meta).get("PublicBukkitValues");
        if (existing != null) return BukkitCompat.call(existing, "clone");
        try {
            // The revision is whatever follows "org.bukkit.craftbukkit." in the server class's
            // package, so package org.bukkit.craftbukkit.R yields class
            // net.minecraft.server.R.NBTTagCompound.
            String revision = Bukkit.getServer().getClass().getPackage().getName().substring("org.bukkit.craftbukkit.".length());
            return Class.forName(compoundClassName(revision)).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw failure(e);
        }
    }

    /**
     * A null value selects the two-argument form of operation (key, type), which reads and
     * has-checks use. Any other value selects the three-argument form with an Object parameter.
     * kind names a static field of the item tag type, here STRING or BYTE.
     */
    private static Object custom(ItemMeta meta, ItemKey key, String kind, String operation, Object value) {
        try {
            Class<?> namespacedKey = Class.forName("org.bukkit.NamespacedKey");
            Class<?> tagType = Class.forName("org.bukkit.inventory.meta.tags.ItemTagType");
            Object id = namespacedKey.getConstructor(String.class, String.class).newInstance(key.namespace(), key.key());
            Object type = tagType.getField(kind).get(null);
            Object container = BukkitCompat.call(meta, "getCustomTagContainer");
            return value == null
                    ? BukkitCompat.call(container, operation, new Class<?>[]{namespacedKey, tagType}, id, type)
                    : BukkitCompat.call(container, operation, new Class<?>[]{namespacedKey, tagType, Object.class}, id, type, value);
        } catch (ReflectiveOperationException e) {
            throw failure(e);
        }
    }

    /**
     * getDeclaredField ignores inherited fields, so the loop climbs superclasses until one
     * declares unhandledTags. The live map is returned, so puts and removes change the meta
     * itself. If no class declares the field, the NoSuchFieldException is caught by the outer try
     * and wrapped.
     */
    private static Map<String, Object> tags(ItemMeta meta) {
        try {
            Class<?> type = meta.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField("unhandledTags");
                    field.setAccessible(true);
                    return (Map<String, Object>) field.get(meta);
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
            throw new NoSuchFieldException("CraftMetaItem.unhandledTags");
        } catch (ReflectiveOperationException e) {
            throw failure(e);
        }
    }

    private static IllegalStateException failure(Exception e) {
        return new IllegalStateException("This server cannot preserve custom item tags", e);
    }

    private static String compoundClassName(String revision) {
        return "net.minecraft.server." + revision + ".NBTTagCompound";
    }
}
