/*
 * Holds an immutable barcode format bitmask and an executor, built through the nested builder,
 * which ORs format constants into one int. Equality and hashing compare both values, so two option
 * sets with the same flags and executor match.
 */
package app.barcode2;

import java.util.concurrent.Executor;

import com.google.android.gms.common.internal.Objects;

public class BarcodeScannerOptions {

    private final int formatFlags;
    private final Executor executor;

    /**
     * Package-private, so code outside the package gets instances only through the builder.
     */
    BarcodeScannerOptions(int formatFlags, Executor executor) {
        this.formatFlags = formatFlags;
        this.executor = executor;
    }

    public final int getFormatFlags() {
        return formatFlags;
    }

    public final Executor getExecutor() {
        return executor;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BarcodeScannerOptions)) {
            return false;
        }
        BarcodeScannerOptions that = (BarcodeScannerOptions) obj;
        // The executors are compared with a null-safe equality helper, so two options that both
        // lack an executor are equal.
        return formatFlags == that.formatFlags && Objects.equal(executor, that.executor);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(formatFlags, executor);
    }

    public static class BarcodeScannerOptionsBuilder {
        private int formatFlags = 0;
        private Executor executor;

        /**
         * The first format replaces any earlier flags instead of adding to them, and the varargs
         * are ORed in. For example, setFormat(1, 2, 4) gives 7, and a later setFormat(8) resets it
         * to 8.
         */
        public BarcodeScannerOptionsBuilder setFormat(
                int barcodeFormat, int... barcodeFormats) {
            this.formatFlags = barcodeFormat;
            // A null varargs array, as from an explicit null argument, leaves only the first
            // format.
            if (barcodeFormats != null) {
                for (int format : barcodeFormats) {
                    this.formatFlags |= format;
                }
            }
            return this;
        }

        /**
         * Builds a {@link BarcodeScannerOptions} object.
         *
         * @return The constructed {@link BarcodeScannerOptions} object
         */
        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formatFlags, executor);
        }
    }
}
