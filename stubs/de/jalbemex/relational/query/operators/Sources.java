/*
 * Stand-in for the host query engine's API, which is not rebuilt here: source operators.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.relational.query.Node;
import de.jalbemex.util.functional.predicates.unary.UnaryPredicate;
import de.jalbemex.util.misc.Pair;
import de.jalbemex.util.records.metadata.RecordMetaData;
import de.jalbemex.util.records.metadata.RecordMetaDatas;
import de.jalbemex.util.records.types.JavaTypes;

public final class Sources {

    public static final UnaryPredicate<Node> TYPE_CHECK = n -> "SOURCE".equals(Operators.getType(n));

    private static final String SOURCE_NAME = "SOURCE_NAME";
    private static final String SOURCE_PARAMETERS = "SOURCE_PARAMETERS";

    private Sources() {
    }

    public static String getSourceName(Node source) {
        return (String) source.getMetaData().get(SOURCE_NAME);
    }

    @SuppressWarnings("unchecked")
    public static Pair<JavaTypes.Type[], Object[]> getSourceFactoryParametersWithTypes(Node source) {
        return (Pair<JavaTypes.Type[], Object[]>) source.getMetaData().get(SOURCE_PARAMETERS);
    }

    /** A source of the given name and record metadata, instantiated with the given parameters. */
    public static Node source(String name, RecordMetaData recordMetaData, JavaTypes.Type[] parameterTypes, Object[] parameters) {
        return new Node("SOURCE").with(SOURCE_NAME, name).with(RecordMetaDatas.RECORD_META_DATA, recordMetaData)
                .with(SOURCE_PARAMETERS, Pair.newInstance(parameterTypes, parameters));
    }
}
