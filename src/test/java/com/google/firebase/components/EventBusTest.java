/*
 * Checks that EventBus holds events published before enablePublishingAndFlushPending and delivers
 * them on the flush, by event type. A handler subscribed with its own executor runs through that
 * executor, and one subscribed without an executor gets the bus's default. An unsubscribed handler
 * receives nothing more.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class EventBusTest {

  @Test
  public void queuesUntilEnabledThenDeliversByTypeOnItsExecutor() {
    List<String> log = new ArrayList<>();
    Executor direct = Runnable::run;
    // Logs before running each task, so "tagged" just before a payload shows that the delivery
    // went through this executor.
    Executor tagged = r -> { log.add("tagged"); r.run(); };
    EventBus bus = new EventBus(direct);
    EventHandler<String> strings = e -> log.add("s:" + e.getPayload());
    bus.subscribe(String.class, tagged, strings);
    bus.subscribe(Integer.class, e -> log.add("i:" + e.getPayload()));

    bus.publish(new Event<>(String.class, "early"));
    assertEquals(0, log.size());

    bus.enablePublishingAndFlushPending();
    assertEquals(Arrays.asList("tagged", "s:early"), log);

    bus.publish(new Event<>(Integer.class, 7));
    bus.unsubscribe(String.class, strings);
    bus.publish(new Event<>(String.class, "late"));
    assertEquals(Arrays.asList("tagged", "s:early", "i:7"), log);
  }
}
