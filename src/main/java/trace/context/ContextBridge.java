package trace.context;

import java.util.logging.Level;
import java.util.logging.Logger;

import io.opencensus.internal.Provider;
import io.opencensus.trace.ContextHandle;
import io.opencensus.trace.ContextManager;
import io.opencensus.trace.Span;

/** Provides access to the most updated state of {@link ContextHandle} and {@link Span}. */
public class ContextBridge {
  private static final Logger logger = Logger.getLogger(ContextBridge.class.getName());
  /**
   * The manager is chosen once, at class initialization. Every static method delegates to it for
   * the life of the class loader.
   */
  private static final ContextManager manager =
      loadManager(ContextManager.class.getClassLoader());

  /**
   * Get current {@link ContextHandle}.
   *
   * @return The {@link ContextHandle} managed by this manager.
   */
  public static ContextHandle currentContext() {
    return manager.currentContext();
  }

  /**
   * Get the {@link Span} from a {@link ContextHandle}.
   *
   * @param context The {@link ContextHandle}.
   * @return The {@link Span} stored in this {@link ContextHandle}.
   */
  public static Span getSpan(ContextHandle context) {
    return manager.getValue(context);
  }

  /**
   * Fetches an immutable {@link ContextManager} registered in the code path.
   *
   * @param classLoader The class loader for lazy load.
   * @return The registered immutable {@link ContextManager}.
   */
  private static ContextManager loadManager(ClassLoader classLoader) {
    try {
      // initialize=true runs the shim's static initializers. The class must be visible to the
      // loader that loaded ContextManager.
      Class<?> contextClass =
          Class.forName(
              "io.opentelemetry.opencensusshim.OpenTelemetryContextManager",
              true,
              classLoader);
      // Only ClassNotFoundException falls back. Any other failure escapes static initialization as
      // ExceptionInInitializerError.
      return Provider.createInstance(contextClass, ContextManager.class);
    } catch (ClassNotFoundException e) {
      // Logged at FINE, so the fallback is silent at the default INFO level.
      logger.log(
          Level.FINE,
          "Couldn't load full implementation for OpenTelemetry context manager, now loading"
              + " original implementation.",
          e);
      return new DefaultContextManager();
    }
  }

  /**
   * Return a {@link ContextHandle} holding the specified {@link Span}.
   *
   * @param context The base {@link ContextHandle}.
   * @param span The {@link Span} to set.
   * @return A new {@link ContextHandle} instance with all the same key/values as {@code context} plus
   *     the provided {@link Span}.
   */
  public static ContextHandle withSpan(ContextHandle context, Span span) {
    return manager.withValue(context, span);
  }

  private ContextBridge() {}
}
