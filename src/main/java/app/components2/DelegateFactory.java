package app.components2;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import com.google.mlkit.common.internal.model.zzg;

import com.google.mlkit.common.sdkinternal.MlKitContext;

public final class DelegateFactory implements ComponentFactory {



    public static final DelegateFactory INSTANCE = new DelegateFactory();

    private DelegateFactory() {}

    @Override
    public final Object create(ComponentContainer container) {
        // Builds a new zzg, the custom remote model manager, on each call from the container's MlKitContext.
        return new zzg(container.get(MlKitContext.class));
    }
}
