/*
 * Supplies String.isBlank as a static method that takes the receiver as its first argument.
 */
package com.cyrito.internal.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base;

import xyz.wagyourtail.jvmdg.version.Stub;

public class J_L_String {

    @Stub
    public static boolean isBlank(String self) {
        return self.isBlank();
    }
}
