package de.jalbemex.adapters.tcstore.source.converters;

import com.terracottatech.store.definition.CellDefinition;

import de.jalbemex.push.adapters.Adapters;
import de.jalbemex.util.records.data.ArrayRecord;
import de.jalbemex.util.records.data.Record;
import de.jalbemex.util.records.metadata.FieldMetaData;
import de.jalbemex.util.records.metadata.RecordMetaData;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Converts TCStore <code>Record</code>s to RTM records: the key field comes first, if there is one, then one field per
 * cell converter, in the converters' order.
 *
 * @param <K> The record key type
 */
public final class TCStoreRecordConverter<K extends Comparable<K>> {

    /**
     * When empty, records have no key field and every field index comes from the cell converters
     * alone.
     */
    private final Optional<KeyConverter<K>> keyConverter;
    private final CellToFieldConverter<?, ?, K>[] cellConverters;
    private final RecordMetaData recordMetaData;

    private TCStoreRecordConverter(final Optional<KeyConverter<K>> keyConverter, final CellToFieldConverter<?, ?, K>[] cellConverters) {
        this.keyConverter = keyConverter;
        this.cellConverters = cellConverters;
        // The key field comes first. For example, a key and two cell converters give three fields,
        // with the cells at indices 1 and 2.
        this.recordMetaData = Adapters.createRecordMetaData(Stream.concat(keyConverter.map(KeyConverter::getKeyFieldMetadata).stream(),
                                                                          Arrays.stream(cellConverters).map(CellToFieldConverter::getFieldMetaData))
                                                                  .toArray(FieldMetaData[]::new));
    }

    public static <K extends Comparable<K>> TCStoreRecordConverter<K> newInstance(final Optional<KeyConverter<K>> keyConverter,
                                                                                 final CellToFieldConverter<?, ?, K>[] cellConverters) {
        return new TCStoreRecordConverter<>(keyConverter, cellConverters);
    }

    public RecordMetaData getRecordMetaData() {
        return recordMetaData;
    }

    /** @return the definitions of the cells, in field order, without the key */
    public Set<CellDefinition<?>> getCellDefinitions() {
        // The set keeps the converters' order. Two converters with the same cell definition show
        // up only once here, even though they give two fields.
        return Arrays.stream(cellConverters).map(CellToFieldConverter::getCellDefinition).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Optional<CellDefinition<K>> getKeyCellDefinition() {
        return keyConverter.map(KeyConverter::getKeyCellDefinition);
    }

    /** @return the definition of the cell converted to the field of the given name; empty for the key and unknown names */
    public Optional<CellDefinition<?>> getCellDefinitionByFieldName(final String fieldName) {
        // Only cell converters are searched, so the key's field name gives empty. If two
        // converters share a field name, the first one wins.
        return Arrays.stream(cellConverters).filter(c -> c.getFieldMetaData().getName().equals(fieldName)).findFirst()
                     .map(CellToFieldConverter::getCellDefinition);
    }

    public boolean isKeyField(final String fieldName) {
        // Always false when there is no key converter.
        return keyConverter.map(k -> k.getKeyFieldMetadata().getName().equals(fieldName)).orElse(false);
    }

    public Record convertRecord(final com.terracottatech.store.Record<K> record) {
        // The values must come in the same order as the metadata built in the constructor: the key
        // first, then the cells.
        return new ArrayRecord(Stream.concat(keyConverter.map(k -> k.convertKey(record)).stream(),
                                             Arrays.stream(cellConverters).map(c -> c.convertCell(record)))
                                     .toArray());
    }
}
