/*
 * Builds a read-only copy of the given handler list in the same order, rejecting a null or empty
 * list and any null element with IllegalArgumentException.
 */
package app.main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable list of native capability handlers, kept in the supplied order.
 */
public final class NativeCapabilityRegistry {
    public final List<NativeCapabilityHandler> handlers;

    public NativeCapabilityRegistry(List list) {
        if (list == null || list.isEmpty()) {
            throw new IllegalArgumentException("At least one native capability handler is required.");
        }
        // Copying detaches handlers from the caller's list, so later changes to it are not seen; a
        // null element aborts the constructor before anything is stored.
        ArrayList createdList = new ArrayList(list.size());
        for (NativeCapabilityHandler handler : (List<NativeCapabilityHandler>) list) {
            if (handler == null) {
                throw new IllegalArgumentException("Native capability handler is required.");
            }
            createdList.add(handler);
        }
        this.handlers = Collections.unmodifiableList(createdList);
    }
}
