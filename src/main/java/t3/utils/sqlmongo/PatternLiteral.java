/*
 * Literal holding a compiled java.util.regex.Pattern built from SQL LIKE, REGEXP or GLOB text.
 * LIKE and GLOB go through the pattern translators with an optional single-character escape, while
 * REGEXP compiles its text directly.
 */
package t3.utils.sqlmongo;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PatternLiteral extends Literal {
    protected PatternLiteral(Pattern pattern) {
        super(pattern);
    }

    public static PatternLiteral fromLike(String like, String escape_character) {
        if (escape_character != null) {
            // ESCAPE must be exactly one character: ESCAPE '!' is accepted, while ESCAPE '' or
            // '!!' throws.
            if (escape_character.length() != 1) throw new IllegalArgumentException("ESCAPE should be a single character");
            return new PatternLiteral(new LikePattern(like, escape_character.charAt(0), true).toPattern());
        }
        else {
            return new PatternLiteral(new LikePattern(like, true).toPattern());
        }
    }

    public static PatternLiteral fromRegexp(String regexp, String escape_character) throws PatternSyntaxException {
        // Any ESCAPE clause is refused. The text is compiled as a Java regex, so an invalid one
        // throws PatternSyntaxException.
        if (escape_character != null) throw new IllegalArgumentException("REGEXP with ESCAPE clause is not supported");

        return new PatternLiteral(Pattern.compile(regexp));
    }

    public static PatternLiteral fromGlob(String glob, String escape_character) {
        if (escape_character != null) {
            if (escape_character.length() != 1) throw new IllegalArgumentException("ESCAPE should be a single character");
            return new PatternLiteral(new GlobPattern(glob, escape_character.charAt(0)).toPattern());
        }
        else {
            return new PatternLiteral(new GlobPattern(glob, null).toPattern());
        }
    }

}
