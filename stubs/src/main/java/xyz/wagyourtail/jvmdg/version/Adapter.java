/* Stand-in for the JvmDowngrader annotation (not Paper): names the JDK type a class adapts. */
package xyz.wagyourtail.jvmdg.version;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Adapter {
    String value();
}
