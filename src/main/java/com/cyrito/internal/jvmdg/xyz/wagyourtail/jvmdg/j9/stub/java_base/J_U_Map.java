/*
 * Supplies the empty Map.of as a static method.
 */
package com.cyrito.internal.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base;

import java.util.Map;

import xyz.wagyourtail.jvmdg.version.Stub;

public class J_U_Map {

    @Stub
    public static <K, V> Map<K, V> of() {
        return Map.of();
    }
}
