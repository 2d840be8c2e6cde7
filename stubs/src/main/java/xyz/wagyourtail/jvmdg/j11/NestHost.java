/* Stand-in for the JvmDowngrader annotation (not Paper): the nest host recorded on a downgraded nested class. */
package xyz.wagyourtail.jvmdg.j11;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NestHost {
    Class<?> value();
}
