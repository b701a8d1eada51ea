/*
 * Backs the OpenCensus ContextManager with gRPC contexts: handles are WrappedContext instances
 * around an io.grpc.Context, and span reads and writes go through SpanContextKeys on the unwrapped
 * context.
 */
package trace.context;

import io.opencensus.trace.ContextHandle;
import io.opencensus.trace.ContextManager;
import io.opencensus.trace.Span;

/** The default implementation of {@link ContextManager}. */
public class DefaultContextManager implements ContextManager {

  /**
   * Casts, so a handle not produced by wrap throws ClassCastException.
   */
  private static io.grpc.Context unwrap(ContextHandle context) {
    return ((WrappedContext) context).getDelegate();
  }

  private static ContextHandle wrap(io.grpc.Context context) {
    return new WrappedContext(context);
  }

  @Override
  public Span getValue(ContextHandle context) {
    return SpanContextKeys.getSpan(unwrap(context));
  }

  @Override
  public ContextHandle currentContext() {
    // Returns the context currently attached to this thread.
    return wrap(io.grpc.Context.current());
  }

  @Override
  public ContextHandle withValue(ContextHandle context, Span span) {
    return wrap(SpanContextKeys.withSpan(unwrap(context), span));
  }

  protected DefaultContextManager() {}
}
