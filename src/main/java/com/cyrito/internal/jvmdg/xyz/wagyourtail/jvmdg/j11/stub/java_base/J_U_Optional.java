/*
 * Supplies Optional.isEmpty as a static method that takes the receiver as its first argument.
 */
package com.cyrito.internal.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base;

import java.util.Optional;

import xyz.wagyourtail.jvmdg.version.Stub;

public class J_U_Optional {

    @Stub
    public static boolean isEmpty(Optional<?> self) {
        return !self.isPresent();
    }
}
