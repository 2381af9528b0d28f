package t3.utils.options.output;

import java.io.IOException;

/**
 * Where a formatted writer puts its text.
 */
public interface TextOutput {

    void write(String text) throws IOException;

    /**
     * The line break used is left to the implementation.
     */
    void newLine() throws IOException;
}
