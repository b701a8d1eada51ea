/*
 * Singleton ComponentFactory supplying MlKitThreadPool objects, the type WrappedProviderFactory
 * requests through a provider; the private constructor leaves INSTANCE as the only instance.
 */
package app.components2;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import com.google.mlkit.common.sdkinternal.MlKitThreadPool;

public final class SimpleInstanceFactory implements ComponentFactory {



    public static final SimpleInstanceFactory INSTANCE = new SimpleInstanceFactory();

    private SimpleInstanceFactory() {}

    /**
     * Needs nothing from the container; every call returns a fresh MlKitThreadPool.
     */
    @Override
    public final Object create(ComponentContainer container) {
        return new MlKitThreadPool();
    }
}
