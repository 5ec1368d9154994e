/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.parser;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The predicate keywords ("-name") that scripts may use in conditions. */
public class ParserConfig {
    private static final Set<String> keywords = Collections.synchronizedSet(new HashSet<String>());

    public static void addKeyword(String keyword) {
        keywords.add(keyword);
    }

    /** Asked by the parser: is "-name" a registered keyword? */
    public static boolean isKeyword(String keyword) {
        return keywords.contains(keyword);
    }
}
