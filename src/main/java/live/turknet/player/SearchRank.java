/*
 * Normalises text for search and ranks how well a query matches a title, with lower ranks being
 * better. normalize lowercases, splits accented letters into base letter plus mark, drops the
 * marks, folds a few Arabic letter variants and turns every run of non-letters and non-digits into
 * one space. score expects both arguments already passed through normalize, because it compares
 * them directly and splits words on single spaces.
 */
package live.turknet.player;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

// Accent and Arabic letter folding plus prefix, contiguous and per-token near matches.
final class SearchRank {
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern BREAKS = Pattern.compile("[^\\p{L}\\p{N}]+");

    private SearchRank() {}

    static String normalize(String value) {
        // Lowercasing with Locale.ROOT keeps the result the same on every device. NFKD then splits
        // a letter such as "É" into "e" plus a combining mark, which the next step removes.
        String clean = Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFKD);
        clean = MARKS.matcher(clean).replaceAll("");
        clean = clean.replace("\u0640", "").replace('\u0649', '\u064A')
                .replace('\u0629', '\u0647').replace('\u0671', '\u0627');
        // For example, "  Foo--Bar! " becomes "foo bar".
        return BREAKS.matcher(clean).replaceAll(" ").trim();
    }

    // Lower is better, -1 means no search match at all. Ranks: exact, starts with,
    // every word present somewhere, and every word close to a word of the title.
    static int score(String query, String title) {
        // An empty query matches every title at the best rank.
        if (query.isEmpty()) return 0;
        if (title.equals(query)) return 0;
        if (title.startsWith(query)) return 1;
        String[] titleWords = title.split(" ");
        String[] queryWords = query.split(" ");
        // The rank starts at 2 and takes the worst rank of any word, so a word-by-word match never
        // beats a whole-title prefix. For example, the query "new sprt" against "news sport" gives
        // "new" rank 2 and "sprt" rank 4, so the result is 4.
        int result = 2;
        for (String queryWord : queryWords) {
            int wordResult = 5;
            for (String titleWord : titleWords) {
                // A prefix is the best rank a word can get, so the scan stops.
                if (titleWord.startsWith(queryWord)) { wordResult = 2; break; }
                if (titleWord.contains(queryWord)) { wordResult = Math.min(wordResult, 3); continue; }
                // Words shorter than three characters must appear literally.
                if (queryWord.length() >= 3 && titleWord.length() >= 3 && near(queryWord, titleWord))
                    wordResult = Math.min(wordResult, 4);
            }
            if (wordResult == 5) return -1;
            result = Math.max(result, wordResult);
        }
        return result;
    }

    /**
     * True when the strings differ by at most one edit: a substitution, an insertion or deletion,
     * or a swap of two adjacent characters. On a mismatch it moves ahead only in the longer
     * string, or in both when the lengths are equal.
     */
    private static boolean near(String a, String b) {
        if (Math.abs(a.length() - b.length()) > 1) return false;
        int i = 0;
        int j = 0;
        int distance = 0;
        while (i < a.length() && j < b.length()) {
            if (a.charAt(i) == b.charAt(j)) {
                i++;
                j++;
                continue;
            }
            if (++distance > 1) return false;
            // For example, "sprot" against "sport" fails at index 2, then the crossed characters
            // match and both indexes skip the pair, counting one edit.
            if (a.length() == b.length() && i + 1 < a.length()
                    && a.charAt(i) == b.charAt(j + 1) && a.charAt(i + 1) == b.charAt(j)) {
                i += 2;
                j += 2;
                continue;
            }
            if (a.length() >= b.length()) i++;
            if (b.length() >= a.length()) j++;
        }
        // Leftover tail characters count as edits. For example, "news" against "new" ends with i=3
        // and j=3, giving 0+1+0=1.
        return distance + (a.length() - i) + (b.length() - j) <= 1;
    }
}
