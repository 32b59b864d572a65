/*
 * Stand-in for the store client API, which no registry here serves: the seven cell and key types.
 */
package com.terracottatech.store;

/** A cell or key type of the store, with the JDK class of its values. */
public final class Type<T> {

    /** The type constants as an enum, for switching on them. */
    public enum Enum { BOOL, BYTES, CHAR, DOUBLE, INT, LONG, STRING }

    public static final Type<Boolean> BOOL = new Type<>(Enum.BOOL, Boolean.class);
    public static final Type<byte[]> BYTES = new Type<>(Enum.BYTES, byte[].class);
    public static final Type<Character> CHAR = new Type<>(Enum.CHAR, Character.class);
    public static final Type<Double> DOUBLE = new Type<>(Enum.DOUBLE, Double.class);
    public static final Type<Integer> INT = new Type<>(Enum.INT, Integer.class);
    public static final Type<Long> LONG = new Type<>(Enum.LONG, Long.class);
    public static final Type<String> STRING = new Type<>(Enum.STRING, String.class);

    private final Enum asEnum;
    private final Class<T> jdkType;

    private Type(Enum asEnum, Class<T> jdkType) {
        this.asEnum = asEnum;
        this.jdkType = jdkType;
    }

    public Enum asEnum() {
        return asEnum;
    }

    public Class<T> getJDKType() {
        return jdkType;
    }

    @Override
    public String toString() {
        return asEnum.name();
    }
}
