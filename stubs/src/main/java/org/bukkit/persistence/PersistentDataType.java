/* Stand-in for the Paper API: how a value maps onto a stored primitive. */
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<P> getPrimitiveType();

    P toPrimitive(C complex);

    C fromPrimitive(P primitive);

    /* A type whose stored value is the value itself. */
    final class Primitive<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        Primitive(Class<T> type) { this.type = type; }

        public Class<T> getPrimitiveType() { return type; }

        public T toPrimitive(T complex) { return complex; }

        public T fromPrimitive(T primitive) { return primitive; }
    }
}
