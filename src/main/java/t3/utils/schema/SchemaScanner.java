package t3.utils.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import t3.utils.connman.Connection;
import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.CustomDocument;
import t3.utils.document.Field;
import t3.utils.document.FieldType;

/**
 * Infers the schema of a collection from its documents. For each field path the schema tells the
 * types seen there, in how many documents and in what share of them, and, in sample mode, up to
 * five distinct sample values:
 *
 * <pre>
 * documents: 3
 * fields:
 *   name:         String: {count: 2, share: 0.667, samples: ["a", "b"]}, Int32: {count: 1, share: 0.333, ...}
 *   address:      Object: {count: 1, share: 0.333}
 *   address.city: String: {...}
 *   tags:         Array: {...}
 *   tags[]:       String: {...}       the elements of the arrays
 * </pre>
 *
 * Subclasses read the documents from a database.
 */
public abstract class SchemaScanner
{
    static final String DOCUMENTS = "documents";
    static final String FIELDS = "fields";
    static final String COUNT = "count";
    static final String SHARE = "share";
    static final String SAMPLES = "samples";
    /**
     * At most this many distinct values are kept per path and type. Once five are kept, later
     * values are dropped even if new.
     */
    static final int MAX_SAMPLES = 5;

    /**
     * Set when the last scan has ended, however it ended.
     */
    public volatile boolean scanComplete = false;

    /**
     * Scans at most scanSize documents (all for 0) and hands the schema to the callback.
     */
    public abstract void scan(Connection connection, String database, String collection, int scanSize, boolean addSamples, SchemaScanListener callback);

    /**
     * Merges the start documents, then each document read, into one schema that the callback gets
     * after every merge.
     */
    public abstract void liveScan(Connection connection, String database, String collection, boolean addSamples, LiveSchemaScanListener liveCallback, Collection startDocuments, int startRetries);

    public abstract void cancel();

    /**
     * Each element must be a CustomDocument, or the cast fails. An empty collection gives an empty
     * schema with no documents field.
     */
    public static CustomDocument buildSchema(Collection documents, boolean sampleMode)
    {
        CustomDocument schema = new CustomDocument();
        for (Object document : documents) {
            mergeIntoSchema(schema, (CustomDocument) document, sampleMode);
        }
        return schema;
    }

    public static void mergeIntoSchema(CustomDocument schema, CustomDocument document, boolean sampleMode)
    {
        // A path and type count once per document, however often they occur in it (in arrays).
        Map<String, Map<FieldType, List<Object>>> seen = new LinkedHashMap<>();
        // Top-level field names are the root paths.
        for (Field field : document.getFields()) {
            collect(field.getName(), field, seen);
        }
        // The count before this document plus one; a new schema starts from 0.
        int documents = count(schema, DOCUMENTS) + 1;
        put(schema, new Field(DOCUMENTS, FieldType.INT32, documents));
        ContainerField fields = container(schema, FIELDS);
        // seen is a LinkedHashMap, so new paths and types get their nodes in the order they were
        // first met.
        seen.forEach((path, types) -> {
            ContainerField pathNode = container(fields, path);
            types.forEach((type, values) -> {
                ContainerField typeNode = container(pathNode, type.getDisplayName());
                // count is 0 for a new type node, so a type's first document gives 1.
                setCount(typeNode, count(typeNode, COUNT) + 1, documents);
                if (sampleMode) {
                    addSamples(typeNode, type, values);
                }
            });
        });
        // One more document changes the share of every type seen so far.
        for (Field pathNode : fields.getFields()) {
            // Updates every type node, including those absent from this document. For example, a
            // type seen in 2 of 3 documents shows 0.667, and after a 4th document without it shows
            // 0.5.
            for (Field typeNode : ((ContainerField) pathNode).getFields()) {
                setCount((ContainerField) typeNode, count((ContainerField) typeNode, COUNT), documents);
            }
        }
    }

    private static void collect(String path, Field field, Map<String, Map<FieldType, List<Object>>> seen)
    {
        // Arrays and embedded documents are counted under their own path and type too, before
        // their contents.
        seen.computeIfAbsent(path, p -> new LinkedHashMap<>()).computeIfAbsent(field.getType(), t -> new ArrayList<>()).add(field.getValue());
        if (field instanceof ArrayField) {
            for (Field element : ((ArrayField) field).getFields()) {
                // Element names are left out of the path, so all elements merge under path[].
                // Nested arrays go under path[][].
                collect(path + "[]", element, seen);
            }
        } else if (field instanceof ContainerField) {
            for (Field child : ((ContainerField) field).getFields()) {
                // Embedded fields get dotted paths, for example address.city.
                collect(path + "." + child.getName(), child, seen);
            }
        }
    }

    private static void setCount(ContainerField typeNode, int count, int documents)
    {
        put(typeNode, new Field(COUNT, FieldType.INT32, count));
        // Rounds to three decimals: 2 of 3 gives round(666.67) / 1000 = 0.667. documents is at
        // least 1 here.
        put(typeNode, new Field(SHARE, FieldType.DOUBLE, Math.round(1000.0 * count / documents) / 1000.0));
    }

    private static void addSamples(ContainerField typeNode, FieldType type, List<Object> values)
    {
        for (Object value : values) {
            // Embedded documents and arrays have no value of their own: their fields have paths.
            if (value == null) {
                continue;
            }
            // Created on the first non-null value, so a type with only null values has no samples
            // field.
            ArrayField samples = (ArrayField) find(typeNode, SAMPLES);
            if (samples == null) {
                samples = new ArrayField(SAMPLES);
                typeNode.addField(samples);
            }
            List<Field> kept = samples.getFields();
            // Duplicates are detected with equals against the values already kept.
            if (kept.size() < MAX_SAMPLES && kept.stream().noneMatch(sample -> value.equals(sample.getValue()))) {
                // Samples are named by position, [0] to [4].
                samples.addField(new Field("[" + kept.size() + "]", type, value));
            }
        }
    }

    private static Field find(ContainerField parent, String name)
    {
        for (Field field : parent.getFields()) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    private static int count(ContainerField parent, String name)
    {
        Field field = find(parent, name);
        // A field that is not there counts as 0. Any stored Number is read as an int.
        return field == null ? 0 : ((Number) field.getValue()).intValue();
    }

    /**
     * Fields hold their value for good, so a new value replaces the field, in its place.
     */
    private static void put(ContainerField parent, Field field)
    {
        List<Field> fields = parent.getFields();
        Field old = find(parent, field.getName());
        if (old == null) {
            fields.add(field);
        } else {
            fields.set(fields.indexOf(old), field);
        }
    }

    /**
     * Finds the child or creates it. The cast fails if a field of that name exists but is not a
     * container.
     */
    private static ContainerField container(ContainerField parent, String name)
    {
        Field field = find(parent, name);
        if (field == null) {
            field = new ContainerField(name, FieldType.OBJECT);
            parent.addField(field);
        }
        return (ContainerField) field;
    }
}
