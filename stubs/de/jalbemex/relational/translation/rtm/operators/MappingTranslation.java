/*
 * Stand-in for the host query engine's API, which is not rebuilt here: the host's evaluation of a mapping. Only the
 * projection of fields by name is rebuilt here.
 */
package de.jalbemex.relational.translation.rtm.operators;

import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.relational.translation.QueryTranslator;
import de.jalbemex.util.functional.functions.unary.UnaryFunction;
import de.jalbemex.util.records.data.ArrayRecord;
import de.jalbemex.util.records.data.Record;
import de.jalbemex.util.records.metadata.RecordMetaData;
import de.jalbemex.util.records.metadata.RecordMetaDatas;

import java.util.Arrays;
import java.util.stream.IntStream;

public final class MappingTranslation {

    private MappingTranslation() {
    }

    /** Maps a record of the mapping's input to the mapping's fields, each a field of the input. */
    public static UnaryFunction<Record, Record> buildMappingFunction(Node mapping, QueryTranslator<?> translator, QueryTranslator.TranslationOptions options) {
        RecordMetaData input = RecordMetaDatas.getRecordMetaData(mapping.getChild(0));
        int[] indexes = Nodes.streamNodes(mapping, "MAPPING->MAPPING_").map(Fields::getFieldName)
                .mapToInt(name -> IntStream.range(0, input.getSize()).filter(i -> input.getFieldMetaData(i).getName().equals(name)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no field " + name)))
                .toArray();
        return record -> new ArrayRecord(Arrays.stream(indexes).mapToObj(record::get).toArray());
    }
}
