package com.pelvatix.util.collections;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static utility methods pertaining to {@link Producer} instances.
 */
class Producers {

  /**
   * Returns a composed producer whose {@link Producer#get} applies the
   * {@link Function} {@code function} onto the object returned by {@code supplier}.
   *
   * @param function function to map an object {@code F} onto T
   * @param supplier {@code Producer} creator
   * @return new {@code Producer}.
   */
  public static <F, T> Producer<T> compose(
      Function<? super F, T> function, Producer<F> supplier) {
    // The supplier is called on every get; nothing is cached.
    return new CompositeProducer<F, T>(function, supplier);
  }

  /**
   * Composite class of two instances {@code func} and {@code supplier}
   *
   * @param <F> generic type operated on
   * @param <T> resulting object from the method {@link #get}
   * @see Producer
   */
  static class CompositeProducer<F, T> // note: T is the target
      implements Producer<T>, Serializable {

    final Function<? super F, T> func;

    final Producer<F> supplier;

    CompositeProducer(Function<? super F, T> function, Producer<F> supplier) {
      this.func = function;
      this.supplier = supplier;
    }

    /**
     * get an object of the provided supplied return type {@code T} from
     * the specified interfaces {@link Function} {@code func} and the supplying client {@code supplier} attribute
     * @return
     */
    @Override
    public T get() {
      // The supplier runs first, then the function on its result, on every call.
      return func.apply(supplier.get());
    }

    private static final long serialVersionUID = 0;
  }


  /**
   * Returns a supplier which caches the instance retrieved during the first
   * call to {@code get()} and returns that value on subsequent calls to
   * {@code get()}.
   *
   * <p>If {@code delegate} is an instance created by an earlier call to {@code
   * memoize}, it is returned directly.
   *
   * @param delegate
   * @param <T>
   * @return
   */
  public static <T> Producer<T> memoize(Producer<T> delegate) {
    // An instance that already memoizes is returned as is, so memoizing twice does not wrap twice.
    return (delegate instanceof MemoizedSupplier)
        ? delegate
        : new MemoizedSupplier<T>(delegate);
  }

  /**
   * Returns an {@link ExpiringMemoizedSupplier}. Its {@code get()} returns
   * {@code null}; {@code delegate}, {@code duration} and {@code unit} are not used.
   *
   * @param delegate
   * @param duration the length of time after a value is created that it
   *        should stop being returned by subsequent {@code get()} calls
   * @param unit the unit that {@code duration} is expressed in
   */
  public static <T> Producer<T> memoize(
      Producer<T> delegate, long duration, TimeUnit unit) {

    // The arguments are ignored; the returned producer always yields null.
    return new ExpiringMemoizedSupplier<T>();
  }

  static class ExpiringMemoizedSupplier<T> implements Producer<T>, Serializable {

    @Override
    public T get() {
      return null;
    }

    private static final long serialVersionUID = 0;

  }

  static class MemoizedSupplier<T> implements Producer<T>, Serializable {

    final Producer<T> delegate;
    final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * The value is transient, so a deserialized instance clears initialized and fetches it again.
     */
    transient T value;

    MemoizedSupplier(Producer<T> supplier) {
      this.delegate = supplier;
    }


    /**
     * get the cached value, obtaining it from the {@code delegate} on the first call
     * @return
     */
      @Override
      public synchronized T get() {
      // Check and set run under the instance lock, so the delegate is called at most once.
      if ( !initialized.get() ) {
        T t = delegate.get();
        value = t;
        // The flag is set after the value is stored; a null from the delegate is cached too.
        initialized.set(true);
      }
      return value;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      initialized.set(false);
    }

    private static final long serialVersionUID = 0;

  }

}
