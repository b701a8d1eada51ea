package app.components2;

import app.injection.ComponentContainer;
import app.injection.ComponentFactory;

import app.storage.Defaults;

public final class StaticInstanceFactory implements ComponentFactory {



    public static final StaticInstanceFactory INSTANCE = new StaticInstanceFactory();

    private StaticInstanceFactory() {}

    @Override
    public final Object create(ComponentContainer container) {
        // Ignores the container and returns whatever Defaults.getInstance() gives.
        return Defaults.getInstance();
    }
}
