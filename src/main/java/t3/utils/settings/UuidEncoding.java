package t3.utils.settings;

/**
 * The byte order legacy UUIDs (binary subtype 3) are read and written in.
 */
public enum UuidEncoding {
    /**
     * Settings store name(), and an unknown name reads back as JAVA_LEGACY. The label is display
     * text only.
     */
    CSHARP_LEGACY(".NET/C# Legacy"),
    JAVA_LEGACY("Java Legacy"),
    PYTHON_LEGACY("Python Legacy"),
    STANDARD("Unspecified (raw bytes)");

    private final String label;

    UuidEncoding(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
