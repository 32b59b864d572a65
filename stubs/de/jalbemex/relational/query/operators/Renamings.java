/*
 * Stand-in for the host query engine's API, which is not rebuilt here: renaming operators; the root of a plan names the query and holds its SQL text.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.relational.query.Node;

public final class Renamings {

    private static final String TABLE_NAME = "TABLE_NAME";
    private static final String QUERY_STRING = "QUERY_STRING";

    private Renamings() {
    }

    public static Object getTableName(Node renaming) {
        return renaming.getMetaData().get(TABLE_NAME);
    }

    public static Object getQueryString(Node renaming) {
        return renaming.getMetaData().get(QUERY_STRING);
    }

    public static Node renaming(Node input, String tableName, String queryString) {
        return Operators.operator("RENAMING", input).with(TABLE_NAME, tableName).with(QUERY_STRING, queryString);
    }
}
