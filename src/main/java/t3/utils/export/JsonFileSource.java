package t3.utils.export;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import t3.utils.data.DocumentConverter;
import t3.utils.document.Document;
import t3.utils.document.DocumentSource;

/**
 * The documents of a JSON file (UTF-8) for an import: one document per line, or an array of
 * documents. Extended JSON ({"$oid": ...}, {"$date": ...}) and shell forms (ObjectId("...")) are
 * read; blank lines are passed over.
 */
public class JsonFileSource implements DocumentSource {
    private final BufferedReader reader;
    /**
     * The documents of an array, which is read whole; null for a file of lines.
     */
    private Iterator<?> array;
    private long arraySize;
    private String nextLine;

    public JsonFileSource(Path file) throws IOException {
        reader = Files.newBufferedReader(file, StandardCharsets.UTF_8);
        String first = readNonBlankLine();
        // Only the first non-blank line decides the format: a leading '[' makes the whole rest of
        // the file one array.
        if (first != null && first.trim().startsWith("[")) {
            StringBuilder text = new StringBuilder(first);
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append('\n').append(line);
            }
            // The file is fully read, so the reader is closed now; close() closes it again, which
            // a BufferedReader allows.
            reader.close();
            // BasicDBObject.parse reads a document, so the array is wrapped as a field. Its
            // elements must be documents, or the cast in next fails.
            List<?> documents = (List<?>) BasicDBObject.parse("{\"documents\": " + text + "}").get("documents");
            array = documents.iterator();
            arraySize = documents.size();
        } else {
            nextLine = first;
        }
    }

    private String readNonBlankLine() throws IOException {
        String line = reader.readLine();
        while (line != null && line.trim().isEmpty()) {
            line = reader.readLine();
        }
        return line;
    }

    /**
     * Known for an array only.
     */
    @Override
    public Optional<Long> count() {
        // A file of lines is read one line ahead, so its total is never known in advance.
        return array != null ? Optional.of(arraySize) : Optional.empty();
    }

    @Override
    public boolean hasNext() {
        return array != null ? array.hasNext() : nextLine != null;
    }

    @Override
    public Document next() {
        if (array != null) {
            return DocumentConverter.toDocument((DBObject) array.next(), "");
        }
        // Each line must hold one whole document. Parsing happens before reading ahead, so a parse
        // failure leaves nextLine unchanged.
        DBObject object = BasicDBObject.parse(nextLine);
        try {
            nextLine = readNonBlankLine();
        } catch (IOException e) {
            // next cannot throw a checked exception, so the read failure is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
        return DocumentConverter.toDocument(object, "");
    }

    @Override
    public void close() throws Exception {
        reader.close();
    }
}
