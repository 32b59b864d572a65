/*
 * Turns a relational sub-query node into a lazily evaluated pull source backed by a TC Store
 * record stream. translate translates the node's first child into a stream supplier and collects
 * the mapping nodes beneath it, then defers the rest to computePullData, which runs when the pull
 * source asks for data. computePullData writes the cell definitions and a formatted query into the
 * node metadata, builds the explain plan, opens the stream and, if mappings were found, wraps it
 * in MappedPullData with their composed record function.
 */
package de.jalbemex.adapters.tcstore.source.translation;

import com.terracottatech.store.definition.CellDefinition;

import de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation;
import de.jalbemex.adapters.tcstore.source.translation.operators.OperatorTranslation;
import de.jalbemex.onc.adapters.IntraPullSource;
import de.jalbemex.onc.adapters.MappedPullData;
import de.jalbemex.onc.adapters.PullData;
import de.jalbemex.onc.adapters.PullSource;
import de.jalbemex.onc.adapters.StreamPullData;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;
import de.jalbemex.relational.query.operators.Aggregations;
import de.jalbemex.relational.query.operators.Mappings;
import de.jalbemex.relational.query.operators.Sources;
import de.jalbemex.relational.translation.rtm.operators.MappingTranslation;
import de.jalbemex.util.functional.functions.unary.UnaryFunction;
import de.jalbemex.util.metadata.CompositeMetaData;
import de.jalbemex.util.misc.RTMCollections;
import de.jalbemex.util.records.data.Record;
import de.jalbemex.util.records.metadata.RecordMetaDatas;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCStoreExternalSubQueryTranslator<K extends Comparable<K>>
{

   private static final Logger LOGGER = LoggerFactory.getLogger(TCStoreExternalSubQueryTranslator.class);

   /**
    * Metadata key for the Java declarations of the dataset's cell definitions.
    */
   public static final String TCSTORE_STREAM_QUERY_CELL_DEFINITIONS = "TCSTORE_STREAM_QUERY_CELL_DEFINITIONS";

   public static final String TCSTORE_STREAM_QUERY = "TCSTORE_STREAM_QUERY";

   /**
    * Metadata key for the TC Store query plan, written only when the stream is closed with plan
    * explaining on.
    */
   public static final String TCSTORE_STREAM_QUERY_PLAN = "TCSTORE_STREAM_QUERY_PLAN";

   /**
    * The child is translated at once, but no stream is opened until the pull source calls the
    * supplier; the simplified explain string is taken now and stays null when the query is not
    * explained.
    */
   public static <K extends Comparable<K>> PullSource translate(Node node, TranslationContext<K> ctx)
   {

      TranslationResult<Supplier<Stream<Record>>> translationResult = OperatorTranslation.translateOperator(node.getChild(0), ctx);
      final CompositeMetaData<Object, Object> metaData = node.getMetaData();

      final String simplifiedString = ctx.isExplainQuery() ? Nodes.toSimplifiedString(node) : null;
      final List<Node> mappingsToReplace = findMappingsBottomUp(node);
      return new IntraPullSource.DefaultIntraPullSource(RecordMetaDatas.getRecordMetaData(node), (Supplier<PullData>) () -> computePullData(translationResult, metaData, simplifiedString, mappingsToReplace, ctx),
               true,
               false);
   }

   /**
    * Each call rewrites the metadata entries and opens a new stream from the translation supplier.
    */
   private static <K extends Comparable<K>> PullData computePullData(TranslationResult<Supplier<Stream<Record>>> translationResult,
                                                                     final CompositeMetaData<Object, Object> metaData, final String simplifiedString,
                                                                     List<Node> mappingsToReplace,
                                                                     TranslationContext<K> ctx)
   {
      final String queryString = translationResult.getExpressionString();
      // Each definition becomes one declaration line, joined by newlines, with a leading newline
      // and a trailing semicolon plus two newlines; the set's iteration order decides line order.
      metaData.put(TCSTORE_STREAM_QUERY_CELL_DEFINITIONS, ctx.cellDefinitions().stream().map(TCStoreExternalSubQueryTranslator::toString).collect(Collectors.joining("\n", "\n", ";\n\n")));
      metaData.put(TCSTORE_STREAM_QUERY, formatQuery(queryString));

      if (ctx.isExplainQuery())
      {
         // The RTM part of the plan is set before the stream opens; the TC part is only read back
         // in close.
         ctx.setRtmQueryPlan("Translated the SQL sub-query \n" + simplifiedString + "\n\n into the following TC Store stream query: \n" + metaData.get(TCSTORE_STREAM_QUERY_CELL_DEFINITIONS) + "\n" + metaData.get(TCSTORE_STREAM_QUERY)
                  + ";");
      }

      // Overriding close moves plan reporting to after the stream has run; if super.close throws,
      // nothing is recorded or printed.
      final StreamPullData result = new StreamPullData(translationResult.getTranslation().get())
      {
         @Override
         public void close() throws Exception
         {
            super.close();
            // Also true when the whole query is explained, because isExplainTCQueryPlan includes
            // explainQuery.
            if (ctx.isExplainTCQueryPlan())
            {
               metaData.put(TCSTORE_STREAM_QUERY_PLAN, "\n" + ctx.getTcQueryPlan());
            }
            if (ctx.isExplainQuery())
            {
               // Falls back to standard output when info logging is off, so an explain request
               // always shows the plan.
               if (LOGGER.isInfoEnabled())
               {
                  LOGGER.info(ctx.getQueryPlan());  // NOSONAR
               }
               else
               {
                  System.out.println(ctx.getQueryPlan()); //NOSONAR
               }
            }
         }
      };

      if (mappingsToReplace.isEmpty())
      {
         return result;
      }
      UnaryFunction<Record, Record> mappingFunction = null;

      // The list holds the deepest mapping first; the first function starts the chain and each
      // later one is joined as f.compose(accumulated).
      for (final Node mapping : mappingsToReplace)
      {

         final UnaryFunction<Record, Record> f = MappingTranslation.buildMappingFunction(mapping, ctx.translationOptions().getSystem().getTranslator(), ctx.translationOptions());
         if (mappingFunction == null)
         {
            mappingFunction = f;
         }
         else
         {
            mappingFunction = f.compose(mappingFunction);
         }
      }

      return new MappedPullData(result,mappingFunction);
   }

   /**
    * Breadth-first walk from the sub-query root, root included, collecting mapping nodes; addFirst
    * reverses visit order so deeper mappings come first. It does not descend below aggregation or
    * source nodes. Example: mapping M1 over mapping M2 over a source gives [M2, M1].
    */
   final static List<Node> findMappingsBottomUp(final Node subQuery)
   {
      final Queue<Node> nodesToProcess = RTMCollections.newLinkedList(subQuery);
      final LinkedList<Node> result = new LinkedList<>();
      while (!nodesToProcess.isEmpty())
      {
         Node node = nodesToProcess.poll();
         if (Mappings.TYPE_CHECK.apply(node))
         {
            result.addFirst(node);
         }
         if (!Aggregations.TYPE_CHECK.apply(node) && !Sources.TYPE_CHECK.apply(node))
         {
            RTMCollections.addAll(nodesToProcess, node.getChildren());
         }
      }
      return result;
   }

   /**
    * Renders a cell definition as a Java declaration, using the typed definition class for known
    * types and the generic define call with the Type enum name otherwise.
    */
   public static String toString(final CellDefinition<?> c)
   {
      switch (c.type().asEnum())
      {
         case BOOL:

            return "BoolCellDefinition " + ExpressionTranslation.getCellIdentifier(c) + " = CellDefinition.defineBool(\"" + c.name() + "\");";

         case INT:

            return "IntCellDefinition " + ExpressionTranslation.getCellIdentifier(c) + " = CellDefinition.defineInt(\"" + c.name() + "\");";

         case LONG:

            return "LongCellDefinition " + ExpressionTranslation.getCellIdentifier(c) + " = CellDefinition.defineLong(\"" + c.name() + "\");";

         case DOUBLE:

            return "DoubleCellDefinition " + ExpressionTranslation.getCellIdentifier(c) + " = CellDefinition.defineDouble(\"" + c.name() + "\");";

         case STRING:

            return "StringCellDefinition " + ExpressionTranslation.getCellIdentifier(c) + " = CellDefinition.defineString(\"" + c.name() + "\");";

         case CHAR:

            return "CharCellDefinition " + ExpressionTranslation.getCellIdentifier(c) + " = CellDefinition.defineChar(\"" + c.name() + "\");";

         case BYTES:

            return "BytesCellDefinition " + ExpressionTranslation.getCellIdentifier(c) + " = CellDefinition.defineBytes(\"" + c.name() + "\");";

         default:

            return "CellDefinition<?> " + ExpressionTranslation.getCellIdentifier(c) + " = CellDefinition.define(\"" + c.name() + "\", Type." + c.type().asEnum().name() + ");";

      }

   }

   /**
    * Collapses whitespace runs to one space and tracks parenthesis depth outside quotes; a comma
    * or dot starts a new line indented three spaces per depth only when the depth changed at the
    * previous character. Example: "a.b(x).c" becomes "a.b(x)", newline, ".c"; "f(g(x),y)" becomes
    * "f(g(x),", newline, three spaces, "y)".
    */
   private static String formatQuery(String query)
   {
      final StringBuilder sb = new StringBuilder();
      query = query.replaceAll("\\s+", " ");
      int level = 0;
      int lastLevel = 0;
      boolean inString = false;
      for (int i = 0; i < query.length(); i++)
      {
         final char c = query.charAt(i);
         switch (c)
         {
            case '(':
               if (!inString)
               {
                  // lastLevel keeps the depth before the change, so the next comma or dot sees a
                  // difference.
                  lastLevel = level++;
               }
               sb.append("(");
               break;
            case ')':
               sb.append(")");
               if (!inString)
               {
                  lastLevel=level--;
               }
               break;
            case ',':
               sb.append(",");
               indent(sb, "", level, lastLevel,level!=lastLevel);
               lastLevel = level;
               break;
            case '.':
               indent(sb, Character.toString(c), level, lastLevel,level!=lastLevel);
               lastLevel = level;
               break;
            case '"':
            // Either quote character toggles string mode; setting lastLevel on every plain
            // character keeps commas and dots inside strings on the same line.
            case '\'':
                inString = !inString;
                sb.append(c);
                lastLevel=level;
               break;
            default:
               sb.append(c);
               lastLevel=level;
               break;
         }
      }
      return sb.toString();
   }

   private static boolean indent(final StringBuilder sb, final String s, final int level, final int lastLevel,final boolean indent)
   {
      if (indent)
      {
         sb.append("\n");
         for (int i = 0; i < level; i++)
         {
            sb.append("   ");
         }
      }
      sb.append(s);
      return indent;
   }

}
