/*
 * Stand-in for the host query engine's API, which is not rebuilt here: the name, type and flags of a field.
 */
package de.jalbemex.util.records.metadata;

import de.jalbemex.util.records.types.JavaTypes;
import de.jalbemex.util.records.types.RTMType;

public interface FieldMetaData {

    String getName();

    String getSource();

    String getSchema();

    RTMType getRTMType();

    default JavaTypes.Type getJavaType() {
        return getRTMType() == null ? null : getRTMType().getJavaType();
    }

    boolean isNullable();

    boolean isCaseSensitive();
}
