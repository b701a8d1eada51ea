package trace.context;

import trace.ContextHandle;

/**
 * The implementation of {@link ContextHandle} by using the classes in {@code propagation}.
 */
class WrappedContext implements ContextHandle {

  private final propagation.Context delegate;

  public WrappedContext(propagation.Context delegate) {
    this.delegate = delegate;
  }

  @Override
  public void attach(ContextHandle toAttach) {
    // Only handles created by this class are accepted. Any other ContextHandle throws
    // ClassCastException.
    WrappedContext wrapped = (WrappedContext) toAttach;
    delegate.attach(wrapped.delegate);
  }

  @Override
  public ContextHandle fork() {
    return new WrappedContext(delegate.fork());
  }

  propagation.Context getDelegate() {
    return delegate;
  }
}
