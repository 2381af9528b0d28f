/*
 * Reuses LikePattern's regex building, with '*' and '?' as the many- and single-character
 * wildcards, and compiles the result with no Pattern flags.
 */
package t3.utils.sqlmongo;

import java.util.regex.Pattern;

public class GlobPattern extends LikePattern {
    public GlobPattern(String pattern, Character escape_character) {
        super(pattern, escape_character, false);
        multiWildcard = '*';
        singleWildcard = '?';
    }

    @Override
    public Pattern toPattern() {
        return Pattern.compile(buildRegex());
    }

}
