/* Stand-in for the JvmDowngrader annotation (not Paper): the nest members recorded on a downgraded host class. */
package xyz.wagyourtail.jvmdg.j11;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NestMembers {
    Class<?>[] value();
}
