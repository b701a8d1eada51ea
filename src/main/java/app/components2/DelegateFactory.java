package app.components2;

import app.injection.ComponentContainer;
import app.injection.ComponentFactory;

import app.holders.ModelHolder;

import app.storage.ModelStorage;

public final class DelegateFactory implements ComponentFactory {



    public static final DelegateFactory INSTANCE = new DelegateFactory();

    private DelegateFactory() {}

    @Override
    public final Object create(ComponentContainer container) {
        // Builds a new ModelHolder on each call from the container's ModelStorage.
        return new ModelHolder(container.get(ModelStorage.class));
    }
}
