/*
 * Tests that captured shell output is parsed into result parts in their order. Consecutive
 * documents form one Documents part, a top-level array forms an Array part, and runs of other
 * lines form Text parts. One output covers ObjectId, quoted keys with escaped quotes, ISODate,
 * Long, nested arrays and objects, and a trailing block that fails to parse.
 */
package t3.utils.shell.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import t3.dataman.actions.shell.DataResult;
import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.CustomDocument;
import t3.utils.document.Field;

class ShellTextParserTest {

    @Test
    void documentsArraysAndTextOfOneOutputBecomePartsInTheirOrder() {
        String output = "switched to db shop\n"
                + "{\n"
                + "  _id: ObjectId(\"6b1db5e0bb857ab89f05283d\"),\n"
                + "  'full name': 'Ann \\'A\\'',\n"
                + "  born: ISODate(\"2001-02-03T04:05:06.007Z\"),\n"
                + "  visits: Long(\"5000000000\"),\n"
                + "  tags: [ 'x', \"y\" ], address: { city: 'Oslo', zip: null }\n"
                + "}\n"
                + "{ a: 1.5 }\n"
                + "[ { a: 1, _id: ObjectId(\"6b1db5cd0622641172c4ffd1\") }, 2, 'three' ]\n"
                + "{ not a document\n"
                + "Type \"it\" for more";
        ShellCommand command = new ShellCommand("db.c.find()", null, 1, false);
        // The output is wrapped with 0 and parsed together with the command it belongs to.
        List<?> parts = ShellTextParser.parseShellText(new DataResult(output, 0), command);

        assertEquals(List.of("Text", "Documents", "Array", "Text"), parts.stream().map(p -> ((ShellResultPart) p).getType()).collect(Collectors.toList()));
        assertEquals("switched to db shop", ((ProcessTextResult) parts.get(0)).getText());
        // A line that opens with a brace but does not parse falls back to text, and it joins the
        // next line in the last Text part.
        assertEquals("{ not a document\nType \"it\" for more", ((ProcessTextResult) parts.get(3)).getText());

        List<?> documents = ((StaticDocumentCollection) parts.get(1)).getDocuments();
        CustomDocument first = (CustomDocument) documents.get(0);
        assertEquals(new ObjectId("6b1db5e0bb857ab89f05283d"), first.getField("_id").getValue());
        assertEquals("Ann 'A'", first.getField("full name").getValue());
        // 981173106007 ms after the epoch is 2001-02-03T04:05:06.007Z.
        assertEquals(new Date(981173106007L), first.getField("born").getValue());
        // Long("5000000000") becomes a long, since the value is larger than any int.
        assertEquals(5000000000L, first.getField("visits").getValue());
        // Array elements are named by their index in brackets.
        assertEquals("y", first.getField("tags").getField("[1]").getValue());
        assertEquals("Oslo", first.getField("address").getField("city").getValue());
        assertEquals(1.5, ((CustomDocument) documents.get(1)).getField("a").getValue());

        ArrayField array = (ArrayField) ((StaticArrayCollection) parts.get(2)).getArrayField();
        // The top-level array has an empty name, and its elements are a document, a number and a
        // string.
        assertEquals("", array.getName());
        assertEquals(List.of("[0]", "[1]", "[2]"), array.getFields().stream().map(Field::getName).collect(Collectors.toList()));
        assertEquals(1, ((ContainerField) array.getField("[0]")).getField("a").getValue());
        assertEquals("three", array.getField("[2]").getValue());
    }
}
