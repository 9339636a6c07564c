package util;

import java.util.Collection;
import java.util.Collections;

/**
 * Adds several elements to a collection in one call.
 */
public final class SetUtils {
    private SetUtils() {
    }

    @SafeVarargs
    public static <T> boolean addAll(Collection<? super T> collection, T... elements) {
        return Collections.addAll(collection, elements);
    }
}
