/* Stand-in for the JvmDowngrader annotation (not Paper): one record component; top-level so that javac can import it by this name. */
package xyz.wagyourtail.jvmdg.j16;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RecordComponents$Value {
    String name();

    Class<?> type();
}
