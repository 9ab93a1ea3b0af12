// Stand-in for Fabric API's event (host API; not the real Fabric API).
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * A list of listeners and an invoker that calls them. The invoker is built once over the live
 * list, so listeners registered later are seen too.
 */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    private Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
    }

    /** The factory turns the listener list into one callback with the event's combining rule. */
    public static <T> Event<T> create(Function<List<T>, T> invokerFactory) {
        // Fabric's Event has no create method, and real events come from
        // EventFactory.createArrayBacked, given a listener array.
        return new Event<>(invokerFactory);
    }

    public void register(T listener) { listeners.add(listener); }

    /** The callback the host fires: it runs the registered listeners. */
    public T invoker() { return invoker; }
}
