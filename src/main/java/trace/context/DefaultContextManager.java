package trace.context;

import trace.ContextHandle;
import trace.ContextManager;
import trace.Span;

/** The default implementation of {@link ContextManager}. */
public class DefaultContextManager implements ContextManager {

  private static propagation.Context unwrap(ContextHandle context) {
    // Requires a handle produced by wrap. Other ContextHandle types throw ClassCastException.
    return ((WrappedContext) context).getDelegate();
  }

  private static ContextHandle wrap(propagation.Context context) {
    return new WrappedContext(context);
  }

  @Override
  public Span getSpan(ContextHandle context) {
    return SpanContextKeys.getSpan(unwrap(context));
  }

  @Override
  public ContextHandle currentContext() {
    // Always returns the root, never a per-thread current context. A span set with withSpan is
    // visible only through the handle that call returns.
    return wrap(propagation.Context.root());
  }

  @Override
  public ContextHandle withSpan(ContextHandle context, Span span) {
    return wrap(SpanContextKeys.withSpan(unwrap(context), span));
  }

  protected DefaultContextManager() {}
}
