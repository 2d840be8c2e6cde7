/*
 * Supplies Set.of as a static method; duplicate elements fail as they do in Set.of.
 */
package com.cyrito.internal.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base;

import java.util.Set;

import xyz.wagyourtail.jvmdg.version.Stub;

public class J_U_Set {

    @Stub
    @SafeVarargs
    public static <E> Set<E> of(E... elements) {
        return Set.of(elements);
    }
}
