/*
 * Supplies List.of as static methods, for zero to seven elements.
 */
package com.cyrito.internal.jvmdg.xyz.wagyourtail.jvmdg.j9.stub.java_base;

import java.util.List;

import xyz.wagyourtail.jvmdg.version.Stub;

public class J_U_List {

    @Stub
    public static <E> List<E> of() {
        return List.of();
    }

    @Stub
    public static <E> List<E> of(E e1) {
        return List.of(e1);
    }

    @Stub
    public static <E> List<E> of(E e1, E e2) {
        return List.of(e1, e2);
    }

    @Stub
    public static <E> List<E> of(E e1, E e2, E e3) {
        return List.of(e1, e2, e3);
    }

    @Stub
    public static <E> List<E> of(E e1, E e2, E e3, E e4) {
        return List.of(e1, e2, e3, e4);
    }

    @Stub
    public static <E> List<E> of(E e1, E e2, E e3, E e4, E e5) {
        return List.of(e1, e2, e3, e4, e5);
    }

    @Stub
    public static <E> List<E> of(E e1, E e2, E e3, E e4, E e5, E e6) {
        return List.of(e1, e2, e3, e4, e5, e6);
    }

    @Stub
    public static <E> List<E> of(E e1, E e2, E e3, E e4, E e5, E e6, E e7) {
        return List.of(e1, e2, e3, e4, e5, e6, e7);
    }
}
