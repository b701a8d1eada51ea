/*
 * Singleton ComponentFactory supplying the Cleaner, which AdapterFactory fetches from the
 * container to build a CloseGuard.Factory; the private constructor leaves INSTANCE as the only
 * instance.
 */
package app.components2;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import com.google.mlkit.common.sdkinternal.Cleaner;

public final class StaticInstanceFactory implements ComponentFactory {



    public static final StaticInstanceFactory INSTANCE = new StaticInstanceFactory();

    private StaticInstanceFactory() {}

    @Override
    public final Object create(ComponentContainer container) {
        // Ignores the container and returns whatever Cleaner.create() gives.
        return Cleaner.create();
    }
}
