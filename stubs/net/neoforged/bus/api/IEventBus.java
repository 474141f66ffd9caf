// Stand-in for NeoForge's IEventBus: listeners by event type; post calls each listener the event is an instance of.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** An object registers its instance @SubscribeEvent methods, a Class its static ones. */
    void register(Object target);

    /** The event type is read from the consumer (method reference or lambda) with typetools. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    <T extends Event> T post(T event);

    /** Drops every listener (a new game starts with an empty bus). */
    void clear();
}
