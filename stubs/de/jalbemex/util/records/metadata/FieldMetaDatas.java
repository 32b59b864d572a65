/*
 * Stand-in for the host query engine's API, which is not rebuilt here: the field metadata of an expression node.
 */
package de.jalbemex.util.records.metadata;

import de.jalbemex.util.log.Messages;
import de.jalbemex.util.metadata.CompositeMetaData;
import de.jalbemex.util.metadata.MetaDataException;
import de.jalbemex.util.metadata.MetaDataProvider;

public final class FieldMetaDatas {

    /** The metadata key of a node's field metadata. */
    public static final String FIELD_META_DATA = "FIELD_META_DATA";

    private FieldMetaDatas() {
    }

    public static FieldMetaData getFieldMetaData(MetaDataProvider<? extends CompositeMetaData<Object, Object>> provider) {
        Object fieldMetaData = provider.getMetaData().get(FIELD_META_DATA);
        if (fieldMetaData == null) {
            throw new MetaDataException(Messages.noI18N("no " + FIELD_META_DATA + " in " + provider));
        }
        return (FieldMetaData) fieldMetaData;
    }
}
