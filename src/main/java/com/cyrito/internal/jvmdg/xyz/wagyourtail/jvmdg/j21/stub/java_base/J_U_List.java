/*
 * Supplies List.getFirst as a static method; an empty list fails in get(0).
 */
package com.cyrito.internal.jvmdg.xyz.wagyourtail.jvmdg.j21.stub.java_base;

import java.util.List;

import xyz.wagyourtail.jvmdg.version.Stub;

public class J_U_List {

    @Stub
    public static <E> E getFirst(List<E> self) {
        return self.get(0);
    }
}
