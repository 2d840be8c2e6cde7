/* Stand-in for the JvmDowngrader annotation (not Paper): the JEP a downgraded feature comes from. */
package xyz.wagyourtail.jvmdg.version;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JEP {
    int value();
}
