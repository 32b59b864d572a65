/*
 * Holds one translated operator as a lazy stream plus a lazy query string, in one of two forms: a
 * stream of store records or a stream of value lists. Handlers extend a child's record-stream
 * form. The top level calls mapToRecords to turn either form into this library's records.
 */
package de.jalbemex.adapters.tcstore.source.translation.operators;

import de.jalbemex.adapters.tcstore.source.converters.TCStoreRecordConverter;
import de.jalbemex.relational.query.Node;
import de.jalbemex.util.records.data.ArrayRecord;
import de.jalbemex.util.records.data.Record;
import de.jalbemex.util.records.metadata.RecordMetaData;
import de.jalbemex.util.records.metadata.RecordMetaDatas;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public abstract class OperatorTranslationResult<K extends Comparable<K>> {

  /**
   * The node this result belongs to. The list form reads this node's record metadata to learn how
   * many columns to emit.
   */
  final Node logicalOperator;
  /**
   * Kept as a supplier so the text is assembled only on demand. Handlers prefix their own step
   * with the child's text.
   */
  final Supplier<String> queryString;

  protected OperatorTranslationResult(final Supplier<String> queryString, final Node logicalOperator) {
    this.queryString = queryString;
    this.logicalOperator = logicalOperator;
  }

  /**
   * Lets callers check the form before casting to the record-stream class.
   */
  public abstract boolean isRecordStream();

  public abstract Supplier<Stream<Record>> mapToRecords(final TCStoreRecordConverter<K> recordConverter);

  static <K extends Comparable<K>> OperatorTranslationResult<K> newRecordStreamResult(final Supplier<Stream<com.terracottatech.store.Record<K>>> recordStream,
                                                                                      final Supplier<String> queryString,
                                                                                      final Node logicalOperator) {
    return new RecordStreamResult<>(recordStream, queryString, logicalOperator);
  }

  static <K extends Comparable<K>> OperatorTranslationResult<K> newListStreamResult(final Supplier<Stream<List<Object>>> listStream,
                                                                                    final Supplier<String> queryString,
                                                                                    final Node logicalOperator) {
    return new ListStreamResult<>(listStream, queryString, logicalOperator);
  }

  /**
   * Carries each row as a list of raw values, read by column position.
   */
  static final class ListStreamResult<K extends Comparable<K>> extends OperatorTranslationResult<K> {

    final Supplier<Stream<List<Object>>> listStream;

    private ListStreamResult(final Supplier<Stream<List<Object>>> listStream,
                             final Supplier<String> queryString,
                             final Node logicalOperator) {
      super(queryString, logicalOperator);
      this.listStream = listStream;
    }

    @Override
    public boolean isRecordStream() {
      return false;
    }

    @Override
    public Supplier<Stream<Record>> mapToRecords(final TCStoreRecordConverter<K> serializer) {
      // The metadata is read once, when the supplier is created, not once per row. Each list must
      // hold at least as many items as the metadata has fields, because items are read by index
      // from 0 to size minus one. Any extra items are dropped.
      final RecordMetaData recordMetaData = RecordMetaDatas.getRecordMetaData(logicalOperator);
      return () -> listStream.get()
          .map(l -> new ArrayRecord(
              IntStream.range(0, recordMetaData.getSize()).mapToObj(i -> {
                final Object val = l.get(i);
                // An Optional item is unwrapped, and an empty one becomes null. For example, the
                // row [Optional.of(3), Optional.empty(), "x"] becomes 3, null, "x".
                return val instanceof Optional ? ((Optional) val).orElse(null) : val;
              }).toArray()));
    }
  }

  /**
   * The record form. Every shown handler casts its child result to this class and reads the
   * supplier field directly.
   */
  static final class RecordStreamResult<K extends Comparable<K>> extends OperatorTranslationResult<K> {
    Supplier<Stream<com.terracottatech.store.Record<K>>> recordStreamSupplier;

    private RecordStreamResult(final Supplier<Stream<com.terracottatech.store.Record<K>>> recordStream,
                               final Supplier<String> queryString,
                               final Node logicalOperator) {
      super(queryString, logicalOperator);
      this.recordStreamSupplier = recordStream;
    }

    @Override
    public boolean isRecordStream() {
      return true;
    }

    @Override
    public Supplier<Stream<Record>> mapToRecords(TCStoreRecordConverter<K> recordConverter) {
      // Each call pulls a fresh store stream and converts each record as it passes.
      return () -> recordStreamSupplier.get().map(recordConverter::convertRecord);
    }
  }

}
