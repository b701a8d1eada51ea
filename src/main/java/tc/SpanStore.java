/*
 * Keeps a set of span names and defines SpanCounts, a value type holding sample counts keyed by
 * latency and by error code. SpanStoreImpl, created through the package-private create(), merges
 * names into a HashSet guarded by the set's own lock.
 */
package tc;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import io.opencensus.internal.Utils;
import io.opencensus.trace.Status;

public abstract class SpanStore {

    protected SpanStore() {}

    static SpanStore create() {
        return new SpanStoreImpl();
    }

    @Deprecated
    public abstract void addSpanNames(Collection<String> spanNames);

    public abstract static class SpanCounts {

        SpanCounts() {}

        public abstract Map<Object, Integer> getNumbersOfLatencySampledSpans();
        public abstract Map<Status.CanonicalCode, Integer> getNumbersOfErrorSampledSpans();

        /**
         * Rejects null maps, then copies each one into a new HashMap wrapped as unmodifiable, so
         * later changes to the caller's maps do not show through.
         */
        public static SpanCounts create(Map<Object, Integer> numbersOfLatencySampledSpans, Map<Status.CanonicalCode, Integer> numbersOfErrorSampledSpans) {
            final Map<Object, Integer> latencySamples = Collections.unmodifiableMap(new HashMap<Object, Integer>(Utils.checkNotNull(numbersOfLatencySampledSpans, "numbersOfLatencySampledSpans")));
            final Map<Status.CanonicalCode, Integer> errorSamples = Collections.unmodifiableMap(new HashMap<Status.CanonicalCode, Integer>(Utils.checkNotNull(numbersOfErrorSampledSpans, "numbersOfErrorSampledSpans")));

            return new AutoValue_SpanStore_SpanCounts(latencySamples, errorSamples);
        }

    }

    private static final class SpanStoreImpl extends SpanStore {

        private static final SpanCounts EMPTY_COUNTS = SpanCounts.create(Collections.<Object, Integer>emptyMap(), Collections.<Status.CanonicalCode, Integer>emptyMap());

        private final Set<String> spanNames;

        private SpanStoreImpl() {
            this.spanNames = new HashSet<>();
        }

        @Override
        public void addSpanNames(Collection<String> spanNamesToMerge) {
            Utils.checkNotNull(spanNamesToMerge, "spanNames");

            // Locking the set itself stops concurrent callers from corrupting the HashSet;
            // duplicate names collapse because it is a set.
            synchronized (spanNames) {
                spanNames.addAll(spanNamesToMerge);
            }
        }
    }

}
