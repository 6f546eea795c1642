/*
 * Provides a static comparator over content rating strings, driven by a fixed ordered list.
 */
package app.lifecycle;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * g orders ad content ratings from G to MA; null and unknown ratings come before G.
 */
public final class nl {
    public static final List<String> RATINGS = Arrays.asList("G", "PG", "T", "MA");

    /**
     * Compares list positions: "T" against "PG" is 2 against 1, so the result is positive. Two
     * unlisted ratings both give -1 and tie.
     */
    public static final Comparator<String> g =
            (first, second) -> Integer.compare(RATINGS.indexOf(first), RATINGS.indexOf(second));
}
