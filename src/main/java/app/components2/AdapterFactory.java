package app.components2;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import com.google.mlkit.common.sdkinternal.Cleaner;
import com.google.mlkit.common.sdkinternal.CloseGuard;

public final class AdapterFactory implements ComponentFactory {



    public static final AdapterFactory INSTANCE = new AdapterFactory();

    private AdapterFactory() {}

    @Override
    public final Object create(ComponentContainer container) {
        // Wraps the Cleaner from the container, so Cleaner must be registered there.
        return new CloseGuard.Factory(container.get(Cleaner.class));
    }
}
