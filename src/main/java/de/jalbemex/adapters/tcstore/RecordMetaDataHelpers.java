package de.jalbemex.adapters.tcstore;

import de.jalbemex.push.adapters.Adapters;
import de.jalbemex.util.exception.RTMIllegalArgumentException;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.DefaultFieldMetaData;
import de.jalbemex.util.records.metadata.FieldMetaData;
import de.jalbemex.util.records.metadata.RecordMetaData;
import de.jalbemex.util.records.types.RTMType;
import de.jalbemex.util.records.types.UserDefinedTypeRegistry;

import java.io.ByteArrayInputStream;
import java.util.Optional;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Utility class for converting a {@link RecordMetaData} object to XML and vice versa.
 */
public class RecordMetaDataHelpers {

    /**
     * Converts the given {@link RecordMetaData} object to its XML string representation.
     *
     * @param rmd the given <code>RecordMetaData</code> object
     * @return the string representation of the supplied <code>RecordMetaData</code> object
     */
    public static String recordMetaDataToXML(RecordMetaData rmd) {

        // The builder is local to each call, so concurrent calls share nothing; the output is a
        // single root element with one fieldMetaData block per field, in iteration order.
        StringBuffer sb = new StringBuffer();

        sb.append("<recordMetaData>\n");
        for (FieldMetaData fmd : rmd) {
            sb.append("\t<fieldMetaData>\n");
            // Name, source and schema are escaped so that values holding &, < or > survive the
            // round trip through the parser; quotes need no escaping because only element text is
            // written.
            sb.append("\t\t<name>" + escapeXml(fmd.getName()) + "</name>\n");
            // Source and schema are written only when present, and the reader maps an absent
            // element back to null, so null is preserved while an empty string stays an empty
            // string.
            if (fmd.getSource() != null)
                sb.append("\t\t<source>" + escapeXml(fmd.getSource()) + "</source>\n");
            if (fmd.getSchema() != null)
                sb.append("\t\t<schema>" + escapeXml(fmd.getSchema()) + "</schema>\n");
            // The type is written by name only, unescaped; reading it back resolves the name
            // through RTMType.getByName, so user defined types need the same registry on both
            // sides.
            sb.append("\t\t<type>" + fmd.getRTMType().getName() + "</type>\n");
            // Booleans are written as "true" or "false", which is what Boolean.parseBoolean
            // expects on the way back.
            sb.append("\t\t<nullable>" + fmd.isNullable() + "</nullable>\n");
            sb.append("\t\t<case-sensitive>" + fmd.isCaseSensitive() + "</case-sensitive>\n");
            sb.append("\t</fieldMetaData>\n");
        }
        sb.append("</recordMetaData>");

        return sb.toString();
    }

    /**
     * Escapes the characters which would otherwise break the XML text content.
     */
    private static String escapeXml(Object text) {
        // The ampersand must be replaced first; otherwise the entities produced for < and > would
        // be escaped a second time, turning "<" into "&amp;lt;". A null argument becomes the text
        // "null".
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Parses a {@link RecordMetaData} object from its XML string representation.
     *
     * @param rmdAsXML the XML string representation of the <code>RecordMetaData</code> object
     * @return the parsed <code>RecordMetaData</code> object
     */
    public static RecordMetaData recordMetaDataFromXML(String rmdAsXML) {
        // Without a registry only built in type names resolve, because the empty registry is used
        // for lookups.
        return recordMetaDataFromXML(rmdAsXML, UserDefinedTypeRegistry.EmptyTypeRegistry.DEFAULT_INSTANCE);
    }

    /**
     * Parses a {@link RecordMetaData} object from its XML string representation, using the given {@link UserDefinedTypeRegistry type registry}
     * for resolving user defined types.
     *
     * @param rmdAsXML the XML string representation of the <code>RecordMetaData</code> object
     * @param typeRegistry the <code>UserDefinedTypeRegistry</code> object which should be used for lookup of user defined types
     * @return the parsed <code>RecordMetaData</code> object
     */
    public static RecordMetaData recordMetaDataFromXML(String rmdAsXML, UserDefinedTypeRegistry typeRegistry) {

        // Any failure while parsing or converting, including a missing child element, is rethrown
        // as an illegal argument exception carrying the input text and the cause message.
        try {
            // A new factory per call keeps the feature setting below from leaking into other users
            // of the factory.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Harden for XXE attack (external entity injection)
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            // Parsing fails on any input that contains a DOCTYPE declaration, because the feature
            // above disallows it.
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The bytes are decoded as UTF-8, matching the encoding used to produce them; a null
            // input fails here and is wrapped by the catch below.
            Document doc = db
                    .parse(new ByteArrayInputStream(rmdAsXML.getBytes("UTF-8")));

            return recordMetaDataFromXML(doc, typeRegistry);
        }
        catch (Exception e) {
            throw new RTMIllegalArgumentException(Messages.newMessage(Messages.msgId("WEPRME1961"), new Object[] {rmdAsXML, e.getMessage()}), e);
        }
    }

    /**
     * Parses a {@link RecordMetaData} object from its XML representation, given as {@link Document XML object model}.
     *
     * @param document the XML object model representation of the <code>RecordMetaData</code> object
     * @return the parsed <code>RecordMetaData</code> object
     */
    public static RecordMetaData recordMetaDataFromXML(Document document) {
        return recordMetaDataFromXML(document, UserDefinedTypeRegistry.EmptyTypeRegistry.DEFAULT_INSTANCE);
    }

    /**
     * Parses a {@link RecordMetaData} object from its XML representation, given as {@link Document XML object model}, using the given {@link UserDefinedTypeRegistry type registry}
     * for resolving user defined types.
     *
     * @param document the XML object model representation of the <code>RecordMetaData</code> object
     * @param typeRegistry the <code>UserDefinedTypeRegistry</code> object which should be used for lookup of user defined types
     * @return the parsed <code>RecordMetaData</code> object
     */
    public static RecordMetaData recordMetaDataFromXML(Document document, UserDefinedTypeRegistry typeRegistry) {

        // Field elements are collected from the whole document in document order regardless of
        // nesting, so field order follows the order in which they were written; a document without
        // any yields an empty metadata object.
        NodeList elements = document.getElementsByTagName("fieldMetaData");

        FieldMetaData[] fmds = new FieldMetaData[elements.getLength()];

        for (int i = 0; i < elements.getLength(); i++)
            fmds[i] = fieldMetaDataFromXML((Element) elements.item(i), typeRegistry);

        return Adapters.createRecordMetaData(fmds);
    }

    /**
     * Name, type, nullable and case-sensitive are required; source and schema are optional and
     * become null when absent.
     */
    private static FieldMetaData fieldMetaDataFromXML(Element e, UserDefinedTypeRegistry typeRegistry) {

        String name = getChildElementText(e, "name").orElseThrow(missingElementExceptionSupplier("name"));
        String source = getChildElementText(e, "source").orElse(null);
        String schema = getChildElementText(e, "schema").orElse(null);

        // Missing elements raise an illegal state exception through the supplier below.
        RTMType type = RTMType.getByName(getChildElementText(e, "type").orElseThrow(missingElementExceptionSupplier("type")), typeRegistry);
        // Boolean.parseBoolean returns false for any text other than "true", ignoring case, so a
        // malformed flag silently reads as false.
        boolean nullable = Boolean.parseBoolean(getChildElementText(e, "nullable").orElseThrow(missingElementExceptionSupplier("nullable")));
        boolean caseSensitive = Boolean.parseBoolean(getChildElementText(e, "case-sensitive").orElseThrow(missingElementExceptionSupplier("case-sensitive")));

        return new DefaultFieldMetaData(name, source, schema, type, nullable, caseSensitive);
    }

    /**
     * Only the first matching descendant is used, and the search covers all descendants, not just
     * direct children.
     */
    private static Optional<String> getChildElementText(Element parent, String childName) {
        NodeList children = parent.getElementsByTagName(childName);
        if (children.getLength() > 0)
            return Optional.of(children.item(0).getTextContent());

        return Optional.empty();
    }

    /**
     * A supplier is returned so the message is built only when the element is actually missing.
     */
    private static Supplier<IllegalStateException> missingElementExceptionSupplier(String elementName) {
        return () -> new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1983"), new Object[] {elementName}));
    }
}
