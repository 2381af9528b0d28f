package t3.utils.document;

/**
 * A document as the program shows and edits it. The connection manager only names the type; its
 * members come with the parts that read and write documents.
 */
public class CustomDocument {
}
