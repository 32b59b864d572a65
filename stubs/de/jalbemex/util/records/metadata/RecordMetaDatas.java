/*
 * Stand-in for the host query engine's API, which is not rebuilt here: the record metadata of an operator node.
 */
package de.jalbemex.util.records.metadata;

import de.jalbemex.util.log.Messages;
import de.jalbemex.util.metadata.CompositeMetaData;
import de.jalbemex.util.metadata.MetaDataException;
import de.jalbemex.util.metadata.MetaDataProvider;

public final class RecordMetaDatas {

    /** The metadata key of a node's record metadata. */
    public static final String RECORD_META_DATA = "RECORD_META_DATA";

    private RecordMetaDatas() {
    }

    public static RecordMetaData getRecordMetaData(MetaDataProvider<? extends CompositeMetaData<Object, Object>> provider) {
        Object recordMetaData = provider.getMetaData().get(RECORD_META_DATA);
        if (recordMetaData == null) {
            throw new MetaDataException(Messages.noI18N("no " + RECORD_META_DATA + " in " + provider));
        }
        return (RecordMetaData) recordMetaData;
    }
}
