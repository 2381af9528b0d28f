package t3.dataman.actions.shell;

/**
 * The text a shell command gave back, with a code: 0 when the command ran to its end, -1 when
 * the shell stopped before it did.
 */
public class DataResult {
    private final String text;
    private final int code;

    /**
     * Code 0 comes only from output read up to the marker. Every -1 means the shell was not
     * running or ended first.
     */
    public DataResult(String text, int code) {
        this.text = text;
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "DataResult{code=" + code + ", text='" + text + "'}";
    }
}
