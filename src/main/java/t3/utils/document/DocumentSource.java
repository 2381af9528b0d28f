package t3.utils.document;

import java.util.Optional;

/**
 * Documents read one after another for an import, e.g. from a file.
 */
public interface DocumentSource extends AutoCloseable {

    /**
     * The number of documents, when it is known beforehand.
     */
    Optional<Long> count();

    /**
     * count may be empty, so loop on hasNext rather than on a count.
     */
    boolean hasNext();

    Document next();

    @Override
    void close() throws Exception;
}
