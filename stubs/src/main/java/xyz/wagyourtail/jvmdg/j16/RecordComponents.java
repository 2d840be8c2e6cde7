/* Stand-in for the JvmDowngrader annotation (not Paper): the components of a record downgraded to a class. */
package xyz.wagyourtail.jvmdg.j16;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RecordComponents {
    RecordComponents$Value[] value();
}
