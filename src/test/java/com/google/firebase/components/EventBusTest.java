package com.google.firebase.components;

import static org.junit.Assert.assertEquals;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * zzh, the component runtime's event bus: queued until enablePublishingAndFlushPending(), then
 * delivered directly.
 */
public class EventBusTest {

    @Test
    public void queuesUntilStartedThenDelivers() {
        zzh bus = new zzh(Runnable::run);
        List<Object> seen = new ArrayList<>();
        EventHandler<String> handler = event -> seen.add(event.getPayload());
        bus.subscribe(String.class, handler);
        bus.subscribe(Integer.class, event -> seen.add(event.getPayload()));

        bus.publish(new Event<>(String.class, "a"));
        bus.publish(new Event<>(Integer.class, 1));
        bus.publish(new Event<>(String.class, "b"));
        assertEquals(0, seen.size());

        bus.enablePublishingAndFlushPending();
        assertEquals(Arrays.asList("a", 1, "b"), seen);
        // A second start replays nothing.
        bus.enablePublishingAndFlushPending();
        assertEquals(3, seen.size());

        bus.publish(new Event<>(String.class, "c"));
        assertEquals("c", seen.get(3));
        // A type nobody listens to goes nowhere.
        bus.publish(new Event<>(Long.class, 2L));
        assertEquals(4, seen.size());

        bus.unsubscribe(String.class, handler);
        bus.publish(new Event<>(String.class, "d"));
        bus.publish(new Event<>(Integer.class, 3));
        assertEquals(Arrays.asList("a", 1, "b", "c", 3), seen);
    }
}
