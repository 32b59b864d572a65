/*
 * Tests the XML form of record metadata. A round trip must keep the metadata equal and escape
 * markup characters. Malformed input must be refused with coded messages.
 */
package de.jalbemex.adapters.tcstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.jalbemex.push.adapters.Adapters;
import de.jalbemex.util.records.metadata.DefaultFieldMetaData;
import de.jalbemex.util.records.metadata.RecordMetaData;
import de.jalbemex.util.records.types.RTMType;

import org.junit.Test;

public class RecordMetaDataHelpersTest {

    @Test
    public void xmlRoundTripKeepsTheMetaData() {
        // The first field's name and its second string contain &, < and >, so escaping is
        // exercised; the second field is built through the plain factory method.
        RecordMetaData rmd = Adapters.createRecordMetaData(
                new DefaultFieldMetaData("a&b<c>", "src & co", "", RTMType.STRING, true, true),
                Adapters.createFieldMetaData("n", RTMType.BIG_DECIMAL, false, false));

        String xml = RecordMetaDataHelpers.recordMetaDataToXML(rmd);

        // The name must appear with &, < and > written as entities inside its name element.
        assertTrue(xml, xml.contains("<name>a&amp;b&lt;c&gt;</name>"));
        // Reading the XML back must give metadata equal to the original, field by field.
        assertEquals(rmd, RecordMetaDataHelpers.recordMetaDataFromXML(xml));
    }

    @Test
    public void malformedXmlIsRefused() {
        // A field element that has a name, nullable and case-sensitive, but no type element.
        String noType = "<recordMetaData><fieldMetaData><name>n</name><nullable>true</nullable>"
                + "<case-sensitive>true</case-sensitive></fieldMetaData></recordMetaData>";
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> RecordMetaDataHelpers.recordMetaDataFromXML(noType));
        // The message starts with the outer code WEPRME1961 and names the missing type element
        // with WEPRME1983.
        assertTrue(e.getMessage(), e.getMessage().startsWith("WEPRME1961") && e.getMessage().contains("WEPRME1983: type"));

        // A document that declares a DOCTYPE with an entity is refused under the same outer code.
        String doctype = "<!DOCTYPE r [<!ENTITY x \"y\">]><recordMetaData/>";
        e = assertThrows(IllegalArgumentException.class, () -> RecordMetaDataHelpers.recordMetaDataFromXML(doctype));
        assertTrue(e.getMessage(), e.getMessage().startsWith("WEPRME1961"));
    }
}
