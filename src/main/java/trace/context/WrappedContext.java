package trace.context;

import io.opencensus.trace.ContextHandle;

/**
 * The implementation of {@link ContextHandle} by using the classes in {@code io.grpc}.
 */
class WrappedContext implements ContextHandle {

  private final io.grpc.Context delegate;

  public WrappedContext(io.grpc.Context delegate) {
    this.delegate = delegate;
  }

  @Override
  public void detach(ContextHandle toAttach) {
    // Only handles created by this class are accepted. Any other ContextHandle throws
    // ClassCastException.
    WrappedContext wrapped = (WrappedContext) toAttach;
    delegate.detach(wrapped.delegate);
  }

  @Override
  public ContextHandle attach() {
    return new WrappedContext(delegate.attach());
  }

  io.grpc.Context getDelegate() {
    return delegate;
  }
}
