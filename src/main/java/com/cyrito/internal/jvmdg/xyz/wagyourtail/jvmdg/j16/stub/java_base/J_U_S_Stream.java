/*
 * Supplies Stream.toList as a static method that takes the receiver as its first argument.
 */
package com.cyrito.internal.jvmdg.xyz.wagyourtail.jvmdg.j16.stub.java_base;

import java.util.List;
import java.util.stream.Stream;

import xyz.wagyourtail.jvmdg.version.Stub;

public class J_U_S_Stream {

    @Stub
    public static <T> List<T> toList(Stream<T> self) {
        return self.toList();
    }
}
