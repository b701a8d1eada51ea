/*
 * Shared Callable whose call does nothing and returns null; use INSTANCE, as the constructor is
 * private.
 */
package app.vision.mlkit;

import java.util.concurrent.Callable;

public final class NoOpCallable implements Callable {
    public static final NoOpCallable INSTANCE = new NoOpCallable();


    private NoOpCallable() {
    }

    @Override
    public final Object call() {
        return null;
    }
}
