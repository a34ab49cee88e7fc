/*
 * Pairs one handler-and-executor map entry with one event as a Runnable, so the event can be
 * queued on that executor; the constructor is private, so instances come from of.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map.Entry;
import java.util.concurrent.Executor;

final class zzi implements Runnable {
    private final Entry<EventHandler<Object>, Executor> entry;
    private final Event<?> event;

    private zzi(Entry<EventHandler<Object>, Executor> entry, Event<?> event) {
        this.entry = entry;
        this.event = event;
    }

    /**
     * The Runnable that hands the event to the entry's handler on the entry's executor.
     */
    static Runnable of(Entry<EventHandler<Object>, Executor> entry, Event<?> event) {
        return new zzi(entry, event);
    }

    @SuppressWarnings("unchecked")
    public final void run() {
        // The unchecked cast lets the handler take any event type; handling happens on whatever
        // thread runs this.
        this.entry.getKey().handle((Event<Object>) this.event);
    }
}
