package t3.utils.settings.export;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a CSV export: one per field path, in this order, under a header line.
 */
public class ExportFormatOptions {
    /**
     * The list order is the column order. It starts empty.
     */
    public List<String> fields = new ArrayList<>();
}
