package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class zzh implements Publisher, Subscriber {
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap<>();
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();
    private final Executor defaultExecutor;

    /**
     * Events published before enablePublishingAndFlushPending() runs are buffered rather than
     * delivered; this executor is used for subscribers that don't supply one.
     */
    zzh(Executor executor) {
        this.defaultExecutor = executor;
    }

    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized(this) {
            // While pendingEvents is non-null, publish only enqueues. After it is nulled, events go
            // straight to handlers. Dispatch happens outside the lock, so handlers never run while
            // this monitor is held.
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }

        for (Entry<EventHandler<Object>, Executor> entry : this.getHandlers(event)) {
            entry.getValue().execute(zzi.of(entry, event));
        }

    }

    /**
     * The handler set is fetched under the lock. It is a live view of a ConcurrentHashMap, so
     * iterating it tolerates concurrent subscribe or unsubscribe calls. A type with no handlers
     * yields an empty set, so publishing it does nothing.
     */
    private synchronized Set<Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.handlerMap.get(event.getType());
        return handlers == null ? Collections.emptySet() : handlers.entrySet();
    }

    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        // Subscribing the same handler twice for one type replaces its executor, because the
        // handler is the map key. It does not add a second delivery.
        if (!this.handlerMap.containsKey(type)) {
            this.handlerMap.put(type, new ConcurrentHashMap<>());
        }

        ((ConcurrentHashMap)this.handlerMap.get(type)).put(handler, executor);
    }

    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        this.subscribe(type, this.defaultExecutor, handler);
    }

    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        if (this.handlerMap.containsKey(type)) {
            ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.handlerMap.get(type);
            handlers.remove(handler);
            // Dropping the emptied per-type map keeps handlerMap from holding types that no longer
            // have handlers.
            if (handlers.isEmpty()) {
                this.handlerMap.remove(type);
            }
        }

    }

    /**
     * Swapping pendingEvents to null under the lock makes this a one-time drain; later calls find
     * null and do nothing. Replayed events go through publish, which now dispatches directly in
     * FIFO order instead of re-queuing.
     */
    final void enablePublishingAndFlushPending() {
        Queue<Event<?>> queue;
        synchronized(this) {
            if (this.pendingEvents != null) {
                queue = this.pendingEvents;
                this.pendingEvents = null;
            } else {
                queue = null;
            }
        }

        if (queue != null) {
            for (Event<?> event : queue) {
                this.publish(event);
            }
        }

    }
}
