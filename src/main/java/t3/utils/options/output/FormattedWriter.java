package t3.utils.options.output;

import java.io.IOException;

import t3.utils.SerializedDocument;

/**
 * Lays serialized documents out in a text output as the encoding profile says: one per line.
 */
public class FormattedWriter {
    private final TextOutput output;

    public FormattedWriter(EncodingProfile profile, TextOutput output) {
        this.output = output;
    }

    public void writeDocument(SerializedDocument document) throws IOException {
        output.write(document.getJson());
        // Every document ends with a line break, including the last one.
        output.newLine();
    }

    /**
     * Writes what is still held back; a layout of one document per line holds nothing back.
     */
    public void flush() throws IOException {
    }
}
