package com.google.firebase.components;

import androidx.annotation.GuardedBy;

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
 * Publishes events to subscribers. Each subscriber can specify which executor a particular event
 * is dispatched to.
 *
 * <p>Events published before {@link #zza()} is called are queued and delivered when it is called.
 */
class zzh implements Publisher, Subscriber {

  /**
   * Maps each event type to all the handlers that can handle the event along with the executor in
   * which the handler should be called on.
   */
  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> zza =
      new HashMap<>();

  /**
   * A non-null queue means delivery is not enabled yet, so publish() queues instead of
   * dispatching. zza() sets it to null once and nothing restores it.
   */
  @GuardedBy("this")
  private Queue<Event<?>> zzb = new ArrayDeque<>();

  private final Executor zzc;

  zzh(Executor defaultExecutor) {
    this.zzc = defaultExecutor;
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      if (zzb != null) {
        zzb.add(event);
        return;
      }
    }
    // The lookup takes the lock, but dispatch does not, so executors never run while holding this.
    // Iterating the ConcurrentHashMap view stays valid while other threads subscribe or
    // unsubscribe.
    for (Map.Entry<EventHandler<Object>, Executor> entry : zza(event)) {
      entry
          .getValue()
          .execute(
              () -> {
                entry.getKey().handle((Event<Object>) event);
              });
    }
  }

  /** Returns all known subscribers for an event type to publish an event to. */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> zza(Event<?> event) {
    Map<EventHandler<Object>, Executor> handlers = zza.get(event.getType());
    if (handlers == null) {
      return Collections.emptySet();
    }
    // This returns the live entry view, not a snapshot. A publish in progress may or may not see
    // handlers changed after this returns.
    return handlers.entrySet();
  }

  /**
   * Subscribes to the given event type on a given {@link Executor}. Events of the event types will
   * be delivered to the handler on the Executor provided.
   *
   * <p>If the handler used to subscribe previously had a different executor, then the new executor
   * provided will override the existing executor.
   *
   * @param type The event type to subscribe to receiving.
   * @param executor An {@link Executor} in which the handler should handle events on
   * @param handler a handler for events
   * @param <T> the event type that the handler processes
   */
  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!zza.containsKey(type)) {
      zza.put(type, new ConcurrentHashMap<>());
    }
    // Subscribing the same handler again replaces its executor, so each handler receives an event
    // at most once per type.
    zza.get(type).put((EventHandler<Object>) handler, executor);
  }

  /**
   * Subscribes to the given event type using the default {@link Executor} given to the
   * constructor.
   *
   * @param type The event type to subscribe to receiving.
   * @param handler a handler for events
   * @param <T> the event type that the handler processes
   */
  @Override
  public <T> void subscribe(final Class<T> type, EventHandler<? super T> handler) {
    this.subscribe(type, zzc, handler);
  }

  /**
   * Unsubscribes a certain handler for events of a given type.
   *
   * <p>If the provided handler was never subscribed, this method does nothing.
   *
   * @param type The event type to unsubscribe from receiving.
   * @param handler the handler to unsubscribe for events
   * @param <T> the event type that the handler processes
   */
  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    if (!zza.containsKey(type)) {
      return;
    }

    Map<EventHandler<Object>, Executor> handlers = zza.get(type);
    handlers.remove(handler);
    // An empty map is dropped, so a type key exists only while it has at least one handler.
    if (handlers.isEmpty()) {
      zza.remove(type);
    }
  }

  /**
   * Enables the delivery of published events and publishes all events queued so far. Only the
   * first call has an effect.
   */
  final void zza() {
    Queue<Event<?>> oldPending = null;
    synchronized (this) {
      if (zzb != null) {
        // The queue is swapped out under the lock, so only the first call drains it.
        oldPending = zzb;
        zzb = null;
      }
    }

    if (oldPending != null) {
      // zzb is already null here, so these re-publishes dispatch directly. Events published
      // concurrently by other threads may be delivered before the remaining queued ones.
      for (Event<?> event : oldPending) {
        publish(event);
      }
    }
  }
}
