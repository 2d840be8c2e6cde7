/*
 * Abstract adapter for java/lang/Record that requires subclasses to define toString, hashCode and
 * equals themselves.
 */
package com.cyrito.internal.jvmdg.xyz.wagyourtail.jvmdg.j16.stub.java_base;

import xyz.wagyourtail.jvmdg.version.Adapter;
import xyz.wagyourtail.jvmdg.version.JEP;

@Adapter("Ljava/lang/Record;")
@JEP(395)
public abstract class J_L_Record {

    @Override
    public abstract String toString();

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object obj);
}
