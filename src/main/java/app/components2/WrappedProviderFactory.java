package app.components2;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import com.google.mlkit.common.sdkinternal.MlKitThreadPool;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;

public final class WrappedProviderFactory implements ComponentFactory {



    public static final WrappedProviderFactory INSTANCE = new WrappedProviderFactory();

    private WrappedProviderFactory() {}

    @Override
    public final Object create(ComponentContainer container) {
        // Passes a provider, not an instance, so this call does not itself fetch MlKitThreadPool from
        // the container.
        return new ExecutorSelector(container.getProvider(MlKitThreadPool.class));
    }
}
