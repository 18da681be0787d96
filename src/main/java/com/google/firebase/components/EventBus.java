package com.google.firebase.components;

import android.support.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Delivers published events to the handlers subscribed to their type, each on its executor.
 * Events published before {@link #enablePublishingAndFlushPending()} is called are queued and
 * delivered then.
 */
class EventBus implements Publisher, Subscriber {

  /**
   * Executor used by the two-argument subscribe.
   */
  private final Executor defaultExecutor;

  /**
   * Maps event class to event handlers and the executors they are to be notified on when the
   * event occurs.
   */
  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap =
      new HashMap<>();

  EventBus(Executor defaultExecutor) {
    this.defaultExecutor = defaultExecutor;
  }

  /** Buffer storing the events until {@link #enablePublishingAndFlushPending()} is called. */
  @GuardedBy("this")
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

  /**
   * While the queue exists, events are only buffered and handlers run after
   * enablePublishingAndFlushPending() drains it. The check and add hold the same lock
   * enablePublishingAndFlushPending() uses to detach the queue, so no event is added after it
   * is taken.
   */
  @Override
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    // Dispatch runs outside the lock. Each handler is submitted separately to the executor it was
    // subscribed with.
    for (final Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
      entry.getValue().execute(() -> entry.getKey().handle((Event<Object>) event));
    }
  }

  /**
   * Returns the live entry set of a ConcurrentHashMap, so iterating it after the lock is released
   * does not throw ConcurrentModificationException. Handlers added or removed meanwhile may or may
   * not be seen.
   */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
    Map<EventHandler<Object>, Executor> handlers = handlerMap.get(event.getType());
    if (handlers == null) {
      // No handlers registered for this type.
      return Collections.emptySet();
    }
    return handlers.entrySet();
  }

  /**
   * Subscribes a handler for the given type of event
   *
   * @param type type of event the handler may be interested in
   * @param executor executor to handle the event with
   * @param handler handler to notify
   */
  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);

    // The first subscription for a type creates its map. Subscribing the same handler again
    // replaces its executor.
    if (!handlerMap.containsKey(type)) {
      handlerMap.put(type, new ConcurrentHashMap<>());
    }
    handlerMap.get(type).put((EventHandler<Object>) handler, executor);
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, defaultExecutor, handler);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);

    if (!handlerMap.containsKey(type)) {
      return;
    }
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = handlerMap.get(type);
    handlers.remove(handler);
    // Drops the type once its last handler is gone, so getHandlers(Event) returns the empty set
    // for it.
    if (handlers.isEmpty()) {
      handlerMap.remove(type);
    }
  }

  /** Enables publishing events. */
  final void enablePublishingAndFlushPending() {
    // The queue is detached under the lock and replayed outside it. With pendingEvents already
    // null, each publish dispatches directly instead of queuing again. A second call does nothing.
    Queue<Event<?>> localQueue;
    synchronized (this) {
      if (pendingEvents != null) {
        localQueue = pendingEvents;
        pendingEvents = null;
      } else {
        localQueue = null;
      }
    }
    if (localQueue != null) {
      for (Event<?> event : localQueue) {
        publish(event);
      }
    }
  }
}
