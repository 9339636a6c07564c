/*
 * Keeps non-empty strings; a null element throws NullPointerException and a non-String throws
 * ClassCastException.
 */
package app.main;

import java.util.function.Predicate;

public final class NonEmptyStringFilter implements Predicate {

    public NonEmptyStringFilter() {
    }

    @Override
    public final boolean test(Object obj) {
        String it = (String) obj;
        return !it.isEmpty();
    }
}
