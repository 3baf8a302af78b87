package com.pelvatix.util.eventing;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Stores the {@link PipeAction} subscriptions of watched objects by event type.
 * Subscriptions are found through {@link SubscriptionFinder} on the methods
 * annotated with {@link Subscribe}.
 *
 *
 */
public class EventPipe implements Closeable {

    /**
     * Keys are event types; each list holds the actions for that type.
     */
    private final ConcurrentHashMap<Class<?>, ArrayList<PipeAction>>
        subscribersByType = new ConcurrentHashMap<Class<?>, ArrayList<PipeAction>>();

    private final ReadWriteLock subscribersByTypeLock = new ReentrantReadWriteLock();
    private final SubscriptionFinder finder = new SubscriptionFinder();

    private ThreadLocal<Boolean> isDispatching = new ThreadLocal<Boolean>() {
      @Override
      protected Boolean initialValue() {
        return false;
      }
    };

    public EventPipe() {
    }

  /**
   * Watch/Observe an object for subscriptions. This will identify those
   * methods which are annotated with the {@link Subscribe} annotation and
   * saves each method reflection for future use.
   *
   * Subscriptions are stored by event type.
   *
   * @param watcher the observer on this pipe
   *
   * @throws NullPointerException if the param {@code watcher} was not set/defined
   */
  public void watch(Object watcher)  {
    // Reflection runs before the lock is taken, keeping the locked section short.
    final HashMap<Class<?>, ArrayList<PipeAction>> map = finder.findAll(watcher);

    subscribersByTypeLock.writeLock().lock();
    try {
      // Each found list is appended to the list already stored for its type, so earlier
      // subscribers of the same event types are kept.
      for ( Class<?> type : map.keySet() ) {
        ArrayList<PipeAction> existing = subscribersByType.get(type);
        if ( existing == null ) {
          subscribersByType.put(type, map.get(type));
        } else {
          existing.addAll(map.get(type));
        }
      }
    }
    finally {
      subscribersByTypeLock.writeLock().unlock();
    }
  }

  /**
   * Removes the subscriptions of the given target; other watchers of the
   * same event types keep theirs.
   *
   * This method shares the requirements of {@link #watch(Object)}.
   *
   * @param target object to re-reflectively analyze
   *
   * @throws NullPointerException if expected parameres were not set
   */
  public void unwatch(Object target) {
    final HashMap<Class<?>, ArrayList<PipeAction>>
      map = finder.findAll(target);

    subscribersByTypeLock.writeLock().lock();
    try {

      Set<Class<?>> keys = map.keySet();
      Iterator<Class<?>> iter = keys.iterator();

      Class<?> kt = null;

      while ( iter.hasNext() ) {
        kt = iter.next();
        ArrayList<PipeAction> actions = subscribersByType.get(kt);
        if ( actions == null ) {
          continue;
        }
        Iterator<PipeAction> paIter = actions.iterator();
        while ( paIter.hasNext() ) {
          // Only the actions of the given target are removed; other watchers keep theirs.
          if ( paIter.next().getTarget() == target ) {
            paIter.remove();
          }
        }
        if ( actions.isEmpty() ) {
          subscribersByType.remove(kt);
        }
      }
    }
    finally {
      subscribersByTypeLock.writeLock().unlock();
    }
  }

  /**
   * Accepts an {@code eventObject} for the pipe. No subscriber is invoked.
   *
   * @param eventObject the event to run
   */
  public void post(Object eventObject) {
    Class<?> cls = eventObject.getClass();
  }

  /**
   * Only InvocationTargetException is caught; the RuntimeException from invoke reaches the caller.
   */
  void dispatch(Object eventObject, PipeAction wrapper) {
    try {
      wrapper.invoke(eventObject);
    } catch ( InvocationTargetException e ) {
      e.printStackTrace();
    }
  }

  @Override
  public void close() throws IOException {
    subscribersByTypeLock.writeLock().lock();
    try {
      subscribersByType.clear();
    } finally {
      subscribersByTypeLock.writeLock().unlock();
    }
  }

  static class EventWithSubscriber {
    final PipeAction action;
    final Object target;

    public EventWithSubscriber(Object eventObject, PipeAction action) {
      this.target = eventObject;
      this.action = action;
    }
  }
}
