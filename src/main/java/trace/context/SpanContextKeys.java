package trace.context;

import io.grpc.Context;
import io.opencensus.internal.Utils;
import io.opencensus.trace.BlankSpan;
import io.opencensus.trace.Span;

/**
 * {@code Context.key}s used in OpenCensus internal implementation.
 */
@Deprecated
public final class SpanContextKeys {

  /**
   * Default key used for propagating {@link Span} with {@link Context}.
   */
  private static final Context.Key<Span> spanKey =
      Context.key("opencensus-trace-span-key");

  /**
   * Returns the current {@link Span} from the provided {@code Context}; or {@link
   * BlankSpan#INSTANCE} if no {@link Span} is associated with {@code context}.
   *
   * @param context the {@code Context} to look for {@code Span} in.
   * @return the current {@code Span} or {@link BlankSpan#INSTANCE}.
   */
  public static Span getSpan(Context context) {
    Span span = spanKey.get(Utils.checkNotNull(context, "context"));
    // A missing span yields BlankSpan.INSTANCE instead of null, so callers need no null check.
    return span == null ? BlankSpan.INSTANCE : span;
  }

  /**
   * Returns a {@code Context} with the provided span set.
   *
   * @param context the {@code Context} to associate the given span with.
   * @param span    the {@code Span} to be associated with the {@code Context}.
   * @return A new {@code Context} with {@code span} bound to it. All the other key-value bindings
   * of {@code context} are copied over to the new object.
   */
  public static Context withSpan(Context context, Span span) {
    // spanKey is the only key used by both getSpan and withSpan, so a span stored here is read
    // back there through the same lookup.
    return Utils.checkNotNull(context, "context").withValue(spanKey, span);
  }
}
