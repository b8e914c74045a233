// Stand-in for Fabric API's event holder: a list of callbacks and an invoker that calls them all.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    /** The combiner turns the (live) list of callbacks into the one callback that calls them in order. */
    public Event(Function<List<T>, T> combiner) {
        this.invoker = combiner.apply(Collections.unmodifiableList(listeners));
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}
