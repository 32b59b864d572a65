/*
 * Stand-in for the host query engine's API, which is not rebuilt here: the Java types of field values.
 */
package de.jalbemex.util.records.types;

import java.math.BigDecimal;

public final class JavaTypes {

    private JavaTypes() {
    }

    public enum Type {
        STRING(String.class), BYTE_ARRAY(byte[].class), INTEGER(Integer.class), LONG(Long.class),
        BOOLEAN(Boolean.class), CHARACTER(Character.class), DOUBLE(Double.class), BYTE(Byte.class),
        SHORT(Short.class), FLOAT(Float.class), SQL_TIME(java.sql.Time.class), SQL_DATE(java.sql.Date.class),
        SQL_TIMESTAMP(java.sql.Timestamp.class), BIG_DECIMAL(BigDecimal.class), DATE(java.util.Date.class),
        INT_ARRAY(int[].class), LONG_ARRAY(long[].class), DOUBLE_ARRAY(double[].class),
        STRING_ARRAY(String[].class), BOOLEAN_ARRAY(boolean[].class), USER_DEFINED(Object.class);

        private final Class<?> javaClass;

        Type(Class<?> javaClass) {
            this.javaClass = javaClass;
        }

        public Class<?> getJavaClass() {
            return javaClass;
        }
    }
}
