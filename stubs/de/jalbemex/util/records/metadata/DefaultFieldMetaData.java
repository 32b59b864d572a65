/*
 * Stand-in for the host query engine's API, which is not rebuilt here: field metadata as values; equal when all attributes are.
 */
package de.jalbemex.util.records.metadata;

import de.jalbemex.util.records.types.RTMType;

import java.util.Objects;

public class DefaultFieldMetaData implements FieldMetaData {

    private final String name;
    private final String source;
    private final String schema;
    private final RTMType type;
    private final boolean nullable;
    private final boolean caseSensitive;

    public DefaultFieldMetaData(String name, String source, String schema, RTMType type, boolean nullable, boolean caseSensitive) {
        this.name = name;
        this.source = source;
        this.schema = schema;
        this.type = type;
        this.nullable = nullable;
        this.caseSensitive = caseSensitive;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    public RTMType getRTMType() {
        return type;
    }

    @Override
    public boolean isNullable() {
        return nullable;
    }

    @Override
    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DefaultFieldMetaData)) {
            return false;
        }
        DefaultFieldMetaData f = (DefaultFieldMetaData) o;
        return Objects.equals(name, f.name) && Objects.equals(source, f.source) && Objects.equals(schema, f.schema)
                && type == f.type && nullable == f.nullable && caseSensitive == f.caseSensitive;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, source, schema, type, nullable, caseSensitive);
    }

    @Override
    public String toString() {
        return name + " " + type + (nullable ? "" : " NOT NULL");
    }
}
