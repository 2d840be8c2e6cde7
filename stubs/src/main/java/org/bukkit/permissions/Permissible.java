/* Stand-in for the Paper API: something that can hold permissions. */
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);

    boolean isOp();
}
