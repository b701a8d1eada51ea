/*
 * Exposes a factory for a store holding one SpanStore, created once in the constructor and
 * returned by every getSpanStore call.
 */
package tc;

public abstract class SampleStore {

    public static SampleStore create() {
        return new SampleStoreImpl();
    }

    public abstract SpanStore getSpanStore();

    private static final class SampleStoreImpl extends SampleStore {

        private final SpanStore spanStore;

        private SampleStoreImpl() {
            this.spanStore = SpanStore.create();
        }

        @Override
        public SpanStore getSpanStore() {
            return spanStore;
        }
    }

}
