/*
 * Builds TCStoreRecordConverter instances that pair an optional key converter with one
 * cell-to-field converter per TCStore cell, starting either from TCStore cell definitions or from
 * record metadata. The public entry points only fill in defaults (no key, exact type matching,
 * cell names as aliases) and lead into two builders: the cell-definition builder checks aliases
 * and derives field metadata from cell types, while the record-metadata builder derives cell
 * definitions from field types and picks out the key field by name. Both end in
 * createRecordConverter0, which calls createCellToFieldConverter for each field in insertion
 * order. The ConverterMode is handed to both mapToTCType and createCellToFieldConverter, and their
 * two switches must agree, since the converter casts each cell definition to the stored type that
 * the mapping chose. The class has no fields, and every method is static.
 */
package de.jalbemex.adapters.tcstore.source.converters;

import com.terracottatech.store.Type;
import com.terracottatech.store.definition.CellDefinition;

import de.jalbemex.push.adapters.Adapters;
import de.jalbemex.util.exception.RTMIllegalArgumentException;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.functional.predicates.binary.equals.StringEquals;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.misc.CustomHashMap;
import de.jalbemex.util.records.metadata.FieldMetaData;
import de.jalbemex.util.records.metadata.RecordMetaData;
import de.jalbemex.util.records.types.JavaTypes;
import de.jalbemex.util.records.types.RTMType;

import java.sql.Time;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility methods for creating record converters between TCStore cells and record fields.
 *
 */
public class TCStoreConverterUtils
{

    /**
     * Selects how far type mapping goes; every switch in this class tests only whether the mode
     * equals ADDTL_UNSUPPORTED_TYPE_CONVERSION, so the two constants are the only distinction that
     * matters.
     */
    public enum ConverterMode
    {
        /**
         * Accepts only the seven Java types with a direct TCStore counterpart: string, byte array,
         * integer, long, boolean, character and double; mapToTCType throws for any other type in
         * this mode.
         */
        PERFECT_TYPE_MATCH,
        /**
         * Additionally stores byte, short, float, the three date and time kinds, timestamps, big
         * decimals and the primitive and string arrays in a TCStore type other than their own:
         * short as int, float as double, date, SQL date and SQL time as long milliseconds, and the
         * rest as byte arrays.
         */
        ADDTL_UNSUPPORTED_TYPE_CONVERSION
    }

    /**
     * No key and exact type matching; each cell's own name becomes its field name, and fields
     * follow the iteration order of the given set.
     */
    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(
                                                                       final Set<CellDefinition<?>> cellDefinitions)
    {
        return createRecordConverter(cellDefinitions, ConverterMode.PERFECT_TYPE_MATCH);
    }

    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(
                                                                       final Set<CellDefinition<?>> cellDefinitions,
                                                                       final ConverterMode mode)
    {
        return createRecordConverter(Optional.empty(), cellDefinitions, mode);
    }

    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(
                                                                       final Type<K> keyType,
                                                                       final Set<CellDefinition<?>> cellDefinitions)
    {
        // KeyDefinition.defaultKey turns the bare key type into a full key definition, whose name
        // is then checked against the cell aliases exactly like an explicit key name.
        return createRecordConverter(KeyDefinition.defaultKey(keyType), cellDefinitions,
                                     ConverterMode.PERFECT_TYPE_MATCH);
    }

    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(
                                                                       final Type<K> keyType,
                                                                       final Set<CellDefinition<?>> cellDefinitions,
                                                                       final ConverterMode mode)
    {
        return createRecordConverter(KeyDefinition.defaultKey(keyType), cellDefinitions, mode);
    }

    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(
                                                                       final KeyDefinition<K> keyDefinition,
                                                                       final Set<CellDefinition<?>> cellDefinitions)
    {
        // An explicit key's name is compared with every cell alias ignoring case, so a cell named
        // like the key, in any case, is rejected.
        return createRecordConverter(Optional.of(keyDefinition), cellDefinitions, ConverterMode.PERFECT_TYPE_MATCH);
    }

    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(
                                                                       final KeyDefinition<K> keyDefinition,
                                                                       final Set<CellDefinition<?>> cellDefinitions,
                                                                       final ConverterMode mode)
    {
        return createRecordConverter(Optional.of(keyDefinition), cellDefinitions, mode);
    }

    /**
     * An empty Optional builds a converter with no key converter at all.
     */
    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(
                                                                       final Optional<KeyDefinition<K>> keyDefinition,
                                                                       final Set<CellDefinition<?>> cellDefinitions)
    {
        // Cell names are used as aliases unchanged, so two cells whose names differ only in case
        // fail the alias check; the AutoResolveNameClashes variants rename such cells instead of
        // failing.
        return createRecordConverter(keyDefinition, cellDefinitionsToAliasMap(cellDefinitions),
                                     ConverterMode.PERFECT_TYPE_MATCH);
    }

    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(
                                                                       final Optional<KeyDefinition<K>> keyDefinition,
                                                                       final Set<CellDefinition<?>> cellDefinitions,
                                                                       final ConverterMode mode)
    {
        return createRecordConverter(keyDefinition, cellDefinitionsToAliasMap(cellDefinitions), mode);
    }

    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(
                                                                       final Optional<KeyDefinition<K>> keyDefinition,
                                                                       final Map<CellDefinition<?>, String> cellDefinitions)
    {
        return createRecordConverter(keyDefinition, cellDefinitions, ConverterMode.PERFECT_TYPE_MATCH);
    }

    /**
     * Maps each cell definition to its own name, keeping the set's iteration order so that field
     * order follows the set.
     */
    private static Map<CellDefinition<?>, String> cellDefinitionsToAliasMap(final Set<CellDefinition<?>> cellDefinitions)
    {
        return cellDefinitions
                      .stream()
                      .collect(toLinkedHashMap(cd -> cd,
                                               CellDefinition::name));
    }

    /**
     * Works like Collectors.toMap but collects into a LinkedHashMap, so the result keeps stream
     * encounter order, which later becomes field and converter order; a repeated key throws
     * IllegalStateException instead of being merged.
     */
    private static <T, K, V> Collector<T, ?, Map<K, V>> toLinkedHashMap(final Function<T, K> keyMapper,
                                                                        final Function<T, V> valueMapper)
    {
        return Collectors.toMap(keyMapper,
                                valueMapper,
                                (u, v) -> {
                                    throw new IllegalStateException(String.format("Duplicate key %s", u));
                                },
                                LinkedHashMap::new);
    }

    /**
     * Main builder for cell definitions: each cell becomes field metadata named by its alias, with
     * the RTM type derived from the cell's TCStore type, and the map's iteration order fixes the
     * order of the cell converters.
     */
    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(
                                                                       final Optional<KeyDefinition<K>> keyDefinition,
                                                                       final Map<CellDefinition<?>, String> cellDefinitions,
                                                                       final ConverterMode mode)
    {
        // Runs first so that alias clashes fail before any field metadata or converter is created.
        assertValidAliases(keyDefinition,
                           cellDefinitions);

        final Map<FieldMetaData, CellDefinition<?>> cellDefinitionsByFieldMetaData = cellDefinitions.entrySet()
                                                                                                    .stream()
                                                                                                    .map(e -> {
                                                                                                        final CellDefinition<?> cellDefinition = e.getKey();
                                                                                                        // mapToRTMType throws for a cell type outside the
                                                                                                        // seven directly mapped TCStore types, so one
                                                                                                        // unsupported cell fails the whole build.
                                                                                                        final RTMType rtmType = mapToRTMType(cellDefinition.type(),
                                                                                                                                             mode);
                                                                                                        // The field is named by the alias, not the cell
                                                                                                        // name; the last flag is set only for string and
                                                                                                        // character fields, e.g. a STRING cell aliased price
                                                                                                        // gives a field price with it set, while an INT cell
                                                                                                        // gives it cleared.
                                                                                                        final FieldMetaData toAdd = Adapters.createFieldMetaData(e.getValue(),
                                                                                                                                                                 rtmType,
                                                                                                                                                                 true,
                                                                                                                                                                 rtmType.equals(RTMType.STRING)
                                                                                                                                                                         || rtmType.equals(RTMType.CHARACTER));
                                                                                                        return new AbstractMap.SimpleEntry<>(toAdd,
                                                                                                                                             cellDefinition);
                                                                                                    })
                                                                                                        .collect(toLinkedHashMap(Map.Entry::getKey,
                                                                                                                                 Map.Entry::getValue));
        // No key field metadata and no user-defined-type generator are passed, so a key's values
        // pass through unchanged and its RTM type comes from its TCStore type.
        return createRecordConverter0(keyDefinition,
                                      null,
                                      cellDefinitionsByFieldMetaData,
                                      mode,
                                      null);
    }

    /**
     * Rejects two alias problems under the same message id: an alias equal to the key name
     * ignoring case, checked only when a key is present, and two or more cells whose aliases match
     * once upper-cased.
     */
    private static <K extends Comparable<K>> void assertValidAliases(final Optional<KeyDefinition<K>> keyDefinition,
                                                                     final Map<CellDefinition<?>, String> cellDefinitions)
    {
        if (keyDefinition.isPresent()) {
            final KeyDefinition<K> kd = keyDefinition.get();
            cellDefinitions.values()
                             .stream()
                             .filter(alias -> kd.name()
                                                   .equalsIgnoreCase(alias))
                             .findAny()
                             .ifPresent(alias -> {
                                 throw new RTMIllegalArgumentException(Messages.newMessage(Messages.msgId("WEPRME2003"),
                                                                                           new Object[] {alias}));
                             });
        }
        // Groups cells by upper-cased alias; e.g. aliases price and PRICE both land under PRICE,
        // giving a list of two cell definitions.
        final Map<String, List<CellDefinition<?>>> frequencies = cellDefinitions.entrySet()
                                                                                .stream()
                                                                                .collect(Collectors.groupingBy(e -> e.getValue()
                                                                                                                         .toUpperCase(),
                                                                                                               Collectors.mapping(Map.Entry::getKey,
                                                                                                                                  Collectors.toList())));

        // Keeps only groups with more than one cell; an empty result means every alias is unique
        // ignoring case.
        final Map<String, List<CellDefinition<?>>> ambiguousCells = frequencies.entrySet()
                                                                               .stream()
                                                                               .filter(e -> e.getValue()
                                                                                                 .size() > 1)
                                                                               .collect(Collectors.toMap(Map.Entry::getKey,
                                                                                                         Map.Entry::getValue));
        // The message lists every clashing cell as its upper-cased alias, an arrow, then the
        // cell's name and type, all joined by commas, so each member of each clash is named.
        if (!ambiguousCells.isEmpty()) {
            throw new RTMIllegalArgumentException(Messages.newMessage(Messages.msgId("WEPRME2003"),
                                                                      new Object[] {ambiguousCells
                                                                                    .entrySet()
                                                                                    .stream()
                                                                                    .flatMap(e -> e
                                                                                                  .getValue()
                                                                                                  .stream()
                                                                                                  .map(cd -> e.getKey() + " -> ("
                                                                                                             + cd.name() + ", "
                                                                                                             + cd.type() + ")"))
                                                                                    .collect(Collectors.joining(", "))}));
        }
    }

    /**
     * Like createRecordConverter, but cell names that clash ignoring case are renamed instead of
     * rejected; the four-argument variant holds the renaming rule.
     */
    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverterAutoResolveNameClashes(
                                                                       final Set<CellDefinition<?>> cellDefinitions)
    {
        return createRecordConverterAutoResolveNameClashes(Optional.empty(),
                                                           cellDefinitions,
                                                           ConverterMode.PERFECT_TYPE_MATCH);
    }

    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverterAutoResolveNameClashes(
                                                                       final Set<CellDefinition<?>> cellDefinitions,
                                                                       final ConverterMode mode)
    {
        return createRecordConverterAutoResolveNameClashes(Optional.empty(),
                                                           cellDefinitions,
                                                           mode);
    }

    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverterAutoResolveNameClashes(
                                                                       final KeyDefinition<K> keyDefinition,
                                                                       final Set<CellDefinition<?>> cellDefinitions)
    {
        return createRecordConverterAutoResolveNameClashes(Optional.of(keyDefinition),
                                                           cellDefinitions,
                                                           ConverterMode.PERFECT_TYPE_MATCH);
    }

    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverterAutoResolveNameClashes(
                                                                       final KeyDefinition<K> keyDefinition,
                                                                       final Set<CellDefinition<?>> cellDefinitions,
                                                                       final ConverterMode mode)
    {
        return createRecordConverterAutoResolveNameClashes(Optional.of(keyDefinition),
                                                           cellDefinitions,
                                                           mode);
    }

    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverterAutoResolveNameClashes(
                                                                       final Optional<KeyDefinition<K>> keyDefinition,
                                                                       final Set<CellDefinition<?>> cellDefinitions)
    {
        return createRecordConverterAutoResolveNameClashes(keyDefinition,
                                                           cellDefinitions,
                                                           ConverterMode.PERFECT_TYPE_MATCH);
    }

    /**
     * Assigns every cell a unique alias and then hands the cell-to-alias map to the main builder;
     * cells whose names are unique ignoring case keep them, and clashing cells get their TCStore
     * type name as suffix.
     */
    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverterAutoResolveNameClashes(
                                                                       final Optional<KeyDefinition<K>> keyDefinition,
                                                                       final Set<CellDefinition<?>> cellDefinitions,
                                                                       final ConverterMode mode)
    {
        // Key equality comes from StringEquals.CASE_INSENSITIVE_INSTANCE; the alias check run
        // afterwards compares aliases ignoring case, so the names chosen here must be unique in
        // that sense.
        final Map<String, CellDefinition<?>> aliases = CustomHashMap.newInstance(StringEquals.CASE_INSENSITIVE_INSTANCE);
        // The key is rebuilt from its name and type; this rebuilt instance is the one registered
        // in the alias map, excluded from renaming, removed at the end and passed on to the
        // builder.
        final Optional<KeyDefinition<K>> newKeyDefinition = keyDefinition.map(kd -> new KeyDefinition<K>(kd.name(),
                                                                                                         kd.type()));
        // Registering the key first reserves its name, so no renamed cell can take it, and the key
        // itself is never renamed.
        newKeyDefinition.ifPresent(kd -> aliases.put(kd.name(),
                                                     kd));

        // names that clash case-insensitively get a type suffix, padded with '_' until unique
        Stream.concat(newKeyDefinition
                                      .map(Stream::of)
                                      .orElse(Stream.empty()),
                      cellDefinitions.stream())
                .collect(Collectors.groupingBy(cd -> cd.name()
                                                          .toUpperCase(),
                                               Collectors.toList()))
                .entrySet()
                .stream()
                .sorted(Comparator.comparing(e -> e.getValue()
                                                          .size()))
                .forEach(e -> {
                    // The groups are handled smallest first, so every name that clashes with
                    // nothing is reserved before any suffixed alias is chosen, and a suffixed
                    // alias that equals such a name is padded rather than overwriting it.
                    final List<CellDefinition<?>> cellDefs = e.getValue();
                    if (e.getValue()
                          .size() == 1) {
                        // A name unique ignoring case is kept as is; for the key's own
                        // single-member group this simply puts the key again under the same name.
                        final CellDefinition<?> cellDefinition = cellDefs.get(0);
                        aliases.put(cellDefinition.name(),
                                    cellDefinition);
                    }
                    else {
                        // In a clashing group every member except the key gets a suffix, so the
                        // key keeps its plain name and every cell sharing that name ignoring case
                        // is renamed, even one that differs from it only in case.
                        cellDefs.stream()
                                .filter(cd -> newKeyDefinition
                                                              .map(kd -> !kd.equals(cd))
                                                              .orElse(true))
                                .forEach(cd -> {
                                    // Example: cells price of type DOUBLE and Price of type STRING
                                    // become price_DOUBLE and Price_STRING; the suffix is the
                                    // TCStore type's enum name, so two clashing cells of the same
                                    // type share a base alias and the later one is padded.
                                    String alias = cd.name() + "_" + cd.type()
                                                                    .asEnum()
                                                                    .name();
                                    // Padding wraps the alias in underscores until it is free: if
                                    // a cell is already named price_DOUBLE, the renamed price
                                    // becomes _price_DOUBLE_, and one more clash gives
                                    // __price_DOUBLE__.
                                    while (aliases.containsKey(alias)) {
                                        alias = "_" + alias + "_";
                                    }
                                    aliases.put(alias,
                                                cd);
                                });
                    }
                });
        // The key's entry is dropped once renaming is done, and only if its name still maps to the
        // key instance, so the inverted map below holds cells only.
        newKeyDefinition.ifPresent(kd -> aliases.remove(kd.name(),
                                                        kd));

        // Inverts the map to cell to alias; each cell was put under exactly one alias above.
        final Map<CellDefinition<?>, String> aliasesInv = aliases.entrySet()
                                                                 .stream()
                                                                 .collect(toLinkedHashMap(Map.Entry::getValue,
                                                                                          Map.Entry::getKey));

        // Re-reads the aliases in the caller's set order, so fields come out in cell order rather
        // than in the size order used for renaming.
        final Map<CellDefinition<?>, String> aliasesOrdered = cellDefinitions.stream()
                                                                             .collect(toLinkedHashMap(cd -> cd,
                                                                                                      aliasesInv::get));

        // The renamed aliases still go through assertValidAliases in the main builder, so any
        // clash the renaming left would be rejected there.
        return createRecordConverter(newKeyDefinition,
                                     aliasesOrdered,
                                     mode);
    }

    /**
     * No key, exact type matching, and each cell named after its field.
     */
    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(final RecordMetaData recordMetaData)
    {
        return createRecordConverter(recordMetaData,
                                     Optional.empty(),
                                     Collections.emptyMap(),
                                     ConverterMode.PERFECT_TYPE_MATCH);
    }

    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(final RecordMetaData recordMetaData,
                                                                                           final ConverterMode mode)
    {
        return createRecordConverter(recordMetaData,
                                     Optional.empty(),
                                     Collections.emptyMap(),
                                     mode);
    }

    /**
     * The map renames cells by field name; fields missing from it keep their own name as cell
     * name.
     */
    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(final RecordMetaData recordMetaData,
                                                                                           final Map<String, String> cellNamesByFieldNames)
    {
        return createRecordConverter(recordMetaData,
                                     Optional.empty(),
                                     cellNamesByFieldNames,
                                     ConverterMode.PERFECT_TYPE_MATCH);
    }

    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(final RecordMetaData recordMetaData,
                                                                                           final Map<String, String> cellNamesByFieldNames,
                                                                                           final ConverterMode mode)
    {
        return createRecordConverter(recordMetaData,
                                     Optional.empty(),
                                     cellNamesByFieldNames,
                                     mode);
    }

    /**
     * The string names the record field that becomes the key; the match is exact and
     * case-sensitive, and that field gets no cell of its own.
     */
    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(final RecordMetaData recordMetaData,
                                                                                           final String keyDefinition)
    {
        return createRecordConverter(recordMetaData,
                                     Optional.of(keyDefinition),
                                     Collections.emptyMap(),
                                     ConverterMode.PERFECT_TYPE_MATCH);
    }

    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(final RecordMetaData recordMetaData,
                                                                                           final String keyDefinition,
                                                                                           final ConverterMode mode)
    {
        return createRecordConverter(recordMetaData,
                                     Optional.of(keyDefinition),
                                     Collections.emptyMap(),
                                     mode);
    }

    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(final RecordMetaData recordMetaData,
                                                                                           final String keyDefinition,
                                                                                           final Map<String, String> cellNamesByFieldNames)
    {
        return createRecordConverter(recordMetaData,
                                     Optional.of(keyDefinition),
                                     cellNamesByFieldNames,
                                     ConverterMode.PERFECT_TYPE_MATCH);
    }

    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(final RecordMetaData recordMetaData,
                                                                                           final String keyDefinition,
                                                                                           final Map<String, String> cellNamesByFieldNames,
                                                                                           final ConverterMode mode)
    {
        return createRecordConverter(recordMetaData,
                                     Optional.of(keyDefinition),
                                     cellNamesByFieldNames,
                                     mode);
    }

    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(final RecordMetaData recordMetaData,
                                                                                           final Optional<String> keyDefinition,
                                                                                           final Map<String, String> cellNamesByFieldNames)
    {
        return createRecordConverter(recordMetaData,
                                     keyDefinition,
                                     cellNamesByFieldNames,
                                     ConverterMode.PERFECT_TYPE_MATCH);
    }

    /**
     * Walks the fields once in record order, splitting off the key field by name and defining one
     * cell per other field, whose TCStore type mapToTCType picks under the given mode; the key
     * definition is then built from the key field's mapped type.
     */
    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(final RecordMetaData recordMetaData,
                                                                                           final Optional<String> keyDefinition,
                                                                                           final Map<String, String> cellNamesByFieldNames,
                                                                                           final ConverterMode mode)
    {
        // Insertion order here becomes the order of the cell converters in the finished converter.
        final Map<FieldMetaData, CellDefinition<?>> mapFieldMetaDataCellDefinitions = new LinkedHashMap<>();
        final Set<String> fieldNames = new HashSet<>();
        // The lambda below may only capture effectively final locals, so the key type and key
        // field are held in AtomicReferences; typeRef also marks that the key field was seen,
        // since it is set at most once.
        final AtomicReference<Type<K>> typeRef = new AtomicReference<Type<K>>();
        final AtomicReference<FieldMetaData> keyFieldRef = new AtomicReference<>();
        recordMetaData.forEach(fmd -> {
            // The key match is exact and case-sensitive; with no key name given, every field
            // becomes a cell.
            if (keyDefinition.map(name -> fmd.getName()
                                             .equals(name))
                             .orElse(false)) {
                // An RTM type with no TCStore counterpart under the mode throws inside
                // mapToTCType, for the key as for every cell.
                final Type<K> tcType = (Type<K>) mapToTCType(fmd.getRTMType(),
                                                             mode);
                // A second field with the key's name fails compareAndSet because typeRef is
                // already set, so a record with two such fields is rejected.
                if (!typeRef.compareAndSet(null,
                                           tcType)) {
                    throw new RTMIllegalArgumentException(Messages.newMessage(Messages.msgId("WEPRME2005"),
                                                                              new Object[] {fmd.getName(),
                                                                                            recordMetaData}));
                }
                keyFieldRef.set(fmd);
            }
            else {
                // Only non-key field names are tracked, so a repeated name among the cell fields
                // is rejected before a cell is defined for it.
                if (!fieldNames.add(fmd.getName())) {
                    throw new RTMIllegalArgumentException(Messages.newMessage(Messages.msgId("WEPRME1992"),
                                                                              new Object[] {fmd.getName()}));
                }
                // Example: with the map {amount: AMT}, field amount gets cell AMT while field note
                // keeps cell note.
                final String cellName = cellNamesByFieldNames.getOrDefault(fmd.getName(),
                                                                           fmd.getName());
                mapFieldMetaDataCellDefinitions.put(fmd,
                                                    CellDefinition.define(cellName,
                                                                          mapToTCType(fmd.getRTMType(),
                                                                                      mode)));
            }
        });
        // A key name was given but no field had it, so typeRef is still null; fail here rather
        // than build a key definition without a type.
        if (keyDefinition.isPresent() && typeRef.get() == null) {
            throw new RTMIllegalArgumentException(Messages.newMessage(Messages.msgId("WEPRME2006"),
                                                                      new Object[] {keyDefinition,
                                                                                    recordMetaData}));
        }
        // Unlike the cell-definition builder, the key field's metadata is passed on, so the key
        // keeps the field's RTM type and its values are converted to it.
        return createRecordConverter0(keyDefinition.map(name -> new KeyDefinition<>(name,
                                                                                    typeRef.get())),
                                      keyFieldRef.get(),
                                      mapFieldMetaDataCellDefinitions,
                                      mode,
                                      null);
    }

    /**
     * Takes TCStore types from a parallel array where entry i is the type of field i, so the array
     * must hold at least as many entries as the record has fields; types are used as given, the
     * mode is exact matching, and the generator supplies converters for user-defined fields.
     */
    public static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter(
                                                                       final RecordMetaData recordMetaData,
                                                                       final Type<?>[] tcStoreTypes,
                                                                       final String keyColumn,
                                                                       final BiFunction<CellDefinition<?>, FieldMetaData, CellToFieldConverter<?, ?, K>> udtConverterGenerator)
    {
        final Map<FieldMetaData, CellDefinition<?>> cellMappings = new LinkedHashMap<>();
        Optional<KeyDefinition<K>> keyDefinition = Optional.empty();
        for (int i = 0; i < recordMetaData.getSize(); ++i) {
            final FieldMetaData fmd = recordMetaData.getFieldMetaData(i);
            // The key match is case-sensitive; the key field gets a key definition and no cell,
            // and no key field metadata is passed on, so key values are used unconverted.
            if (fmd.getName().equals(keyColumn)) {
                keyDefinition = Optional.of(new KeyDefinition<>(fmd.getName(),
                                                                 (Type<K>)tcStoreTypes[i]));
            }
            else {
                cellMappings.put(fmd,
                                 CellDefinition.define(fmd.getName(),
                                                       tcStoreTypes[i]));
            }
        }
        return createRecordConverter0(keyDefinition,
                                      null,
                                      cellMappings,
                                      ConverterMode.PERFECT_TYPE_MATCH,
                                      udtConverterGenerator);
    }

    /**
     * The key converter's field metadata uses the flags false and true, unlike the cell fields,
     * which get true. Where the key's field is given, the key keeps that field's type and is
     * converted to it as a cell of that field would be.
     */
    private static <K extends Comparable<K>> TCStoreRecordConverter<K> createRecordConverter0(
                                                                       final Optional<KeyDefinition<K>> keyDefinition,
                                                                       final FieldMetaData keyFieldMetaData,
                                                                       final Map<FieldMetaData, CellDefinition<?>> cellMappings,
                                                                       final ConverterMode mode,
                                                                       final BiFunction<CellDefinition<?>, FieldMetaData, CellToFieldConverter<?, ?, K>> udtConverterGenerator)
    {
        // With no key field, as in the cell-definition builder and the type-array builder, the
        // key's RTM type is derived from its TCStore type under the mode and its values pass
        // through unchanged.
        final Optional<KeyConverter<K>> keyConverter = keyDefinition.map(cellDefinition -> new KeyConverter<>(cellDefinition,
                                                                                                              Adapters.createFieldMetaData(cellDefinition.name(),
                                                                                                                                           keyFieldMetaData == null ? mapToRTMType(cellDefinition.type(),
                                                                                                                                                                                   mode)
                                                                                                                                                                    : keyFieldMetaData.getRTMType(),
                                                                                                                                           false,
                                                                                                                                           true),
                                                                                                              keyFieldMetaData == null ? Function.identity()
                                                                                                                                       : keyToField(TCStoreConverterUtils.<K> createCellToFieldConverter(keyFieldMetaData,
                                                                                                                                                                               cellDefinition,
                                                                                                                                                                               mode,
                                                                                                                                                                               null))));
        // One converter per mapping, in map order; the mode and the generator apply alike to every
        // field.
        final CellToFieldConverter<?, ?, K>[] cellConverters = cellMappings
                                                                            .entrySet()
                                                                            .stream()
                                                                            .map(entry -> createCellToFieldConverter(entry.getKey(),
                                                                                                                     entry.getValue(),
                                                                                                                     mode,
                                                                                                                     udtConverterGenerator))
                                                                            .toArray(CellToFieldConverter[]::new);
        return TCStoreRecordConverter.<K> newInstance(keyConverter,
                                                      cellConverters);
    }

    /**
     * A key is converted to its field's type as the cell converter converts a cell value; the
     * natively stored types pass through unchanged.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <K extends Comparable<K>> Function<K, ?> keyToField(final CellToFieldConverter<?, ?, K> converter)
    {
        return converter instanceof AbstractTypeConvertingCellToFieldConverter ? ((AbstractTypeConvertingCellToFieldConverter) converter)::toRTMField
                                                                              : Function.identity();
    }

     /**
      * Picks the converter from the field's Java type: the seven natively stored types get a
      * DefaultCellToFieldConverter, and each remaining case returns its own converter only under
      * ADDTL_UNSUPPORTED_TYPE_CONVERSION, otherwise falling through to the next case. Each cast on
      * the cell definition relies on mapToTCType having chosen that same stored type for the
      * field, so the two switches must be changed together.
      */
     static <K extends Comparable<K>> CellToFieldConverter<?, ?, K> createCellToFieldConverter(
                                                                      final FieldMetaData fieldMetaData,
                                                                      final CellDefinition<?> cellDefinition,
                                                                      final ConverterMode mode,
                                                                      final BiFunction<CellDefinition<?>, FieldMetaData, CellToFieldConverter<?, ?, K>> udtConverterGenerator)
    {
        final RTMType rtmType = fieldMetaData
                                             .getRTMType();
        switch (rtmType.getJavaType()) {
        case STRING:
        case BYTE_ARRAY:
        case INTEGER:
        case LONG:
        case BOOLEAN:
        case CHARACTER:
        case DOUBLE:
            return new DefaultCellToFieldConverter<>(cellDefinition,
                                                     fieldMetaData);
        case BYTE:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                // The first function turns the stored value into the field value, the second does
                // the reverse; only the first byte of the stored array is read, so {7, 9} reads as
                // 7 and an empty array throws ArrayIndexOutOfBoundsException.
                return new TypeConvertingCellToFieldConverter<Byte, byte[]>((CellDefinition<byte[]>) cellDefinition,
                                                                            fieldMetaData, value -> value[0],
                                                                            value -> new byte[] {value});
            }
        case SHORT:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                // Reading narrows the stored int to short: 300 stays 300, but 70000 reads as 4464
                // because only the low 16 bits are kept.
                return new TypeConvertingCellToFieldConverter<Short, Integer>((CellDefinition<Integer>) cellDefinition,
                                                                              fieldMetaData,
                                                                              Integer::shortValue,
                                                                              Integer::valueOf);
            }
        case FLOAT:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                // Reading narrows the stored double to float, so digits beyond float precision are
                // lost: a stored 0.1 reads back as the float nearest to 0.1.
                return new TypeConvertingCellToFieldConverter<Float, Double>((CellDefinition<Double>) cellDefinition,
                                                                             fieldMetaData, Double::floatValue,
                                                                             Double::valueOf);
            }
        case SQL_TIME:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                // The stored long is read as milliseconds since the epoch and wrapped in a Time,
                // and writing stores getTime; the SQL date and plain date cases below work the
                // same way on a long cell.
                return new TypeConvertingCellToFieldConverter<Time, Long>((CellDefinition<Long>) cellDefinition,
                                                                          fieldMetaData,
                                                                          Time::new,
                                                                          Date::getTime);
            }
        case SQL_DATE:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return new TypeConvertingCellToFieldConverter<java.sql.Date, Long>((CellDefinition<Long>) cellDefinition,
                                                                                   fieldMetaData,
                                                                                   java.sql.Date::new,
                                                                                   Date::getTime);
            }
        case SQL_TIMESTAMP:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                // Timestamps, big decimals and the four array types are all kept in a byte-array
                // cell through BytesConvertingCellToFieldConverter.
                return new BytesConvertingCellToFieldConverter<>((CellDefinition<byte[]>) cellDefinition,
                                                                       fieldMetaData);
            }
        case BIG_DECIMAL:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return new BytesConvertingCellToFieldConverter<>((CellDefinition<byte[]>) cellDefinition,
                                                                       fieldMetaData);
            }
        case DATE:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return new TypeConvertingCellToFieldConverter<Date, Long>((CellDefinition<Long>) cellDefinition,
                                                                          fieldMetaData,
                                                                          Date::new,
                                                                          Date::getTime);
            }
        case INT_ARRAY:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return new BytesConvertingCellToFieldConverter<>((CellDefinition<byte[]>) cellDefinition,
                                                                       fieldMetaData);
            }
        case LONG_ARRAY:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return new BytesConvertingCellToFieldConverter<>((CellDefinition<byte[]>) cellDefinition,
                                                                       fieldMetaData);
            }
        case DOUBLE_ARRAY:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return new BytesConvertingCellToFieldConverter<>((CellDefinition<byte[]>) cellDefinition,
                                                                       fieldMetaData);
            }
        case STRING_ARRAY:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return new BytesConvertingCellToFieldConverter<>((CellDefinition<byte[]>) cellDefinition,
                                                                       fieldMetaData);
            }
        case BOOLEAN_ARRAY:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return new BytesConvertingCellToFieldConverter<>((CellDefinition<byte[]>) cellDefinition,
                                                                       fieldMetaData);
            }
        case USER_DEFINED:
            if (udtConverterGenerator != null) {
                try {
                    // The generator makes the converter for user-defined types; any exception it
                    // throws is rethrown as RTMIllegalStateException with the original as cause
                    // and the same message id as an unsupported type.
                    return udtConverterGenerator.apply(cellDefinition,
                                                       fieldMetaData);
                }
                catch (final Exception e) {
                    throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1990"),
                                                                           new Object[] {rtmType,
                                                                                         mode}),
                                                       e);
                }
            }
        default:
            break;
        }
        // Reached when no case returned a converter, such as a user-defined type with no generator
        // or a conditional type outside ADDTL_UNSUPPORTED_TYPE_CONVERSION.
        throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1990"),
                                                               new Object[] {rtmType,
                                                                             mode}));
    }

    public static RTMType mapToRTMType(final Type<?> type)
    {
        return mapToRTMType(type,
                            ConverterMode.PERFECT_TYPE_MATCH);
    }

    /**
     * Maps a TCStore cell type to its RTM type: each of the seven TCStore types listed has exactly
     * one counterpart, and any other type throws RTMIllegalArgumentException.
     */
    public static RTMType mapToRTMType(final Type<?> type,
                                       final ConverterMode mode)
    {
        switch (type.asEnum()) {
        case STRING:
            return RTMType.STRING;
        case BOOL:
            return RTMType.BOOLEAN;
        case BYTES:
            return RTMType.BYTE_ARRAY;
        case CHAR:
            return RTMType.CHARACTER;
        case DOUBLE:
            return RTMType.DOUBLE;
        case INT:
            return RTMType.INTEGER;
        case LONG:
            return RTMType.LONG;
        default:
            throw new RTMIllegalArgumentException(Messages.newMessage(Messages.msgId("WEPRME1984"),
                                                                      new Object[] {type}));
        }
    }

    /**
     * Exact-match variant, so only the seven natively stored types map without throwing.
     */
    public static Type<?> mapToTCType(final RTMType rtmType)
    {
        return mapToTCType(rtmType,
                           ConverterMode.PERFECT_TYPE_MATCH);
    }

    /**
     * Reverses mapToRTMType for the seven native types; under ADDTL_UNSUPPORTED_TYPE_CONVERSION
     * the other listed Java types map to the wider or byte-array TCStore type that
     * createCellToFieldConverter casts to. Without that mode each conditional case falls through
     * to the final throw, an RTMIllegalStateException rather than the RTMIllegalArgumentException
     * of mapToRTMType.
     */
    public static Type<?> mapToTCType(final RTMType rtmType,
                                      final ConverterMode mode)
    {
        final JavaTypes.Type type = rtmType.getJavaType();
        switch (type) {
        case BYTE_ARRAY:
            return Type.BYTES;
        case INTEGER:
            return Type.INT;
        case LONG:
            return Type.LONG;
        case CHARACTER:
            return Type.CHAR;
        case BOOLEAN:
            return Type.BOOL;
        case DOUBLE:
            return Type.DOUBLE;
        case STRING:
            return Type.STRING;
        case BYTE:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return Type.BYTES;
            }
        case SHORT:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return Type.INT;
            }
        case FLOAT:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return Type.DOUBLE;
            }
        case BIG_DECIMAL:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return Type.BYTES;
            }
        case DATE:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return Type.LONG;
            }
        case SQL_DATE:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return Type.LONG;
            }
        case SQL_TIME:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return Type.LONG;
            }
        case SQL_TIMESTAMP:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return Type.BYTES;
            }
        case INT_ARRAY:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return Type.BYTES;
            }
        case LONG_ARRAY:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return Type.BYTES;
            }
        case DOUBLE_ARRAY:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return Type.BYTES;
            }
        case STRING_ARRAY:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return Type.BYTES;
            }
        case BOOLEAN_ARRAY:
            if (mode.equals(ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION)) {
                return Type.BYTES;
            }
        // USER_DEFINED and any type not listed land here in every mode, so the record-metadata
        // builder throws for a user-defined field.
        default:
            break;
        }
        throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1985"),
                                                               new Object[] {type}));
    }
}
