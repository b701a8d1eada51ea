package app.components2;

import app.injection.ComponentContainer;
import app.injection.ComponentFactory;

import app.storage.Defaults;
import app.storage.DefaultsWrapper;

public final class AdapterFactory implements ComponentFactory {



    public static final AdapterFactory INSTANCE = new AdapterFactory();

    private AdapterFactory() {}

    @Override
    public final Object create(ComponentContainer container) {
        // Wraps the Defaults from the container, so Defaults must be registered there.
        return new DefaultsWrapper(container.get(Defaults.class));
    }
}
