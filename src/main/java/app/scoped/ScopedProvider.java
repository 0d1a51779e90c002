package app.scoped;

import javax.inject.Provider;

/**
 * A {@link Provider} decorator that calls its delegate once and caches the result.
 */
public final class ScopedProvider<T> implements Provider<T> {

  private static final Object UNINITIALIZED = new Object();

  private volatile Provider<T> delegate;

  private volatile Object value = UNINITIALIZED;

  private ScopedProvider(Provider<T> delegate) {
    this.delegate = delegate;
  }

  /**
   * Throws only when a value was already stored and differs by identity from the new one;
   * otherwise returns current unchanged.
   */
  public static Object checkResult(Object previous, Object current) {
    if (previous != UNINITIALIZED && previous != current) {
      throw new IllegalStateException("Scoped provider was invoked recursively returning "
          + "different results: " + previous + " & " + current + ". This is likely due "
          + "to a circular dependency.");
    }
    return current;
  }

  public static <P extends Provider<T>, T> Provider<T> of(P delegate) {
    Checks.checkNotNull(delegate);
    // An existing ScopedProvider is returned as is, so caching never stacks.
    return delegate instanceof ScopedProvider
        ? delegate
        : new ScopedProvider<T>(delegate);
  }

  @Override public T get() {
    Object reference = value;
    if (reference == UNINITIALIZED) {
      synchronized (this) {
        // Re-read under the lock, because another thread may have stored the value after the
        // unlocked check.
        reference = value;
        if (reference == UNINITIALIZED) {
          // The delegate runs first, so a value stored by a recursive call is what gets checked.
          reference = delegate.get();
          value = checkResult(value, reference);
          // Cleared after the first call, so the delegate's get() runs at most once.
          delegate = null;
        }
      }
    }
    @SuppressWarnings("unchecked") // This cast is safe unless there is some sort of circular scope.
    T result = (T) reference;
    return result;
  }
}
