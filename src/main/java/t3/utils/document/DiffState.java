package t3.utils.document;

import java.util.EnumSet;
import java.util.Set;

/**
 * How a compared document or field stands against its counterpart. IDENTICAL, DIFFERING,
 * SOURCE_ONLY and TARGET_ONLY are the states of a row (a pair of documents); the others are the
 * states of the documents and fields in the trees, named by where the content is and, after it,
 * on which side the field stands. A field on the side without the content is a placeholder.
 */
public enum DiffState {
    IDENTICAL,
    DIFFERING,
    SOURCE_ONLY,
    TARGET_ONLY,
    /**
     * Content is on the source, and this is the source's node holding it.
     */
    SOURCE_ONLY_SOURCE_SIDE,
    /**
     * A placeholder on the target side for content that is on the source only.
     */
    SOURCE_ONLY_TARGET_SIDE,
    TARGET_ONLY_TARGET_SIDE,
    TARGET_ONLY_SOURCE_SIDE,
    /**
     * Present on both sides with different content, shown on the source side.
     */
    DIFFERING_SOURCE_SIDE,
    DIFFERING_TARGET_SIDE;

    /**
     * Present on both sides.
     */
    public static final Set<DiffState> IDENTICAL_OR_DIFFERING = EnumSet.of(IDENTICAL, DIFFERING,
            DIFFERING_SOURCE_SIDE, DIFFERING_TARGET_SIDE);

    /**
     * Present on one side only: the field holding the content and its placeholder.
     */
    public static final Set<DiffState> ONE_SIDE_ONLY = EnumSet.of(SOURCE_ONLY_SOURCE_SIDE,
            SOURCE_ONLY_TARGET_SIDE, TARGET_ONLY_TARGET_SIDE, TARGET_ONLY_SOURCE_SIDE);

    /**
     * Placeholders: the content is on the other side only.
     */
    public static final Set<DiffState> ONE_SIDE_OTHER_SIDE_ONLY = EnumSet.of(SOURCE_ONLY_TARGET_SIDE,
            TARGET_ONLY_SOURCE_SIDE);
}
