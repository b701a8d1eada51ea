/*
 * Value class behind SpanStore.SpanCounts.create. The constructor keeps the latency and error
 * count maps by reference, and each getter returns that same map instance, so any later change the
 * caller makes to a map shows through this object.
 */
package tc;

import java.util.Map;

import io.opencensus.trace.Status;

/** The value class behind SpanStore.SpanCounts.create: holds the two maps it is given. */
final class AutoValue_SpanStore_SpanCounts extends SpanStore.SpanCounts {

    /**
     * Keyed by Object, so any kind of latency bucket key fits.
     */
    private final Map<Object, Integer> numbersOfLatencySampledSpans;
    private final Map<Status.CanonicalCode, Integer> numbersOfErrorSampledSpans;

    AutoValue_SpanStore_SpanCounts(Map<Object, Integer> numbersOfLatencySampledSpans, Map<Status.CanonicalCode, Integer> numbersOfErrorSampledSpans) {
        this.numbersOfLatencySampledSpans = numbersOfLatencySampledSpans;
        this.numbersOfErrorSampledSpans = numbersOfErrorSampledSpans;
    }

    @Override
    public Map<Object, Integer> getNumbersOfLatencySampledSpans() {
        return numbersOfLatencySampledSpans;
    }

    @Override
    public Map<Status.CanonicalCode, Integer> getNumbersOfErrorSampledSpans() {
        return numbersOfErrorSampledSpans;
    }
}
