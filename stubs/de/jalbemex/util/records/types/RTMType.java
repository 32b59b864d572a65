/*
 * Stand-in for the host query engine's API, which is not rebuilt here: the field types, one for each built-in Java type.
 */
package de.jalbemex.util.records.types;

public enum RTMType {
    STRING(JavaTypes.Type.STRING), BYTE_ARRAY(JavaTypes.Type.BYTE_ARRAY), INTEGER(JavaTypes.Type.INTEGER),
    LONG(JavaTypes.Type.LONG), BOOLEAN(JavaTypes.Type.BOOLEAN), CHARACTER(JavaTypes.Type.CHARACTER),
    DOUBLE(JavaTypes.Type.DOUBLE), BYTE(JavaTypes.Type.BYTE), SHORT(JavaTypes.Type.SHORT), FLOAT(JavaTypes.Type.FLOAT),
    SQL_TIME(JavaTypes.Type.SQL_TIME), SQL_DATE(JavaTypes.Type.SQL_DATE), SQL_TIMESTAMP(JavaTypes.Type.SQL_TIMESTAMP),
    BIG_DECIMAL(JavaTypes.Type.BIG_DECIMAL), DATE(JavaTypes.Type.DATE), INT_ARRAY(JavaTypes.Type.INT_ARRAY),
    LONG_ARRAY(JavaTypes.Type.LONG_ARRAY), DOUBLE_ARRAY(JavaTypes.Type.DOUBLE_ARRAY),
    STRING_ARRAY(JavaTypes.Type.STRING_ARRAY), BOOLEAN_ARRAY(JavaTypes.Type.BOOLEAN_ARRAY);

    private final JavaTypes.Type javaType;

    RTMType(JavaTypes.Type javaType) {
        this.javaType = javaType;
    }

    /** The built-in type of this name; the empty registry of this stand-in knows no other. */
    public static RTMType getByName(String name, UserDefinedTypeRegistry typeRegistry) {
        return valueOf(name);
    }

    /** True for the integral and floating point types and BIG_DECIMAL. */
    public static boolean isNumericType(RTMType type) {
        return type == BYTE || type == SHORT || type == INTEGER || type == LONG || type == FLOAT || type == DOUBLE || type == BIG_DECIMAL;
    }

    public String getName() {
        return name();
    }

    public JavaTypes.Type getJavaType() {
        return javaType;
    }
}
