package app.components2;

import app.models.ModelPaths;

import app.injection.ComponentContainer;
import app.injection.ComponentFactory;

import app.storage.ModelStorage;

public final class ProvidedAdapterFactory implements ComponentFactory {



    public static final ProvidedAdapterFactory INSTANCE = new ProvidedAdapterFactory();

    /**
     * Private constructor; INSTANCE is the only instance.
     */
    private ProvidedAdapterFactory() {}

    /**
     * Builds a new ModelPaths on each call from the container's ModelStorage.
     */
    @Override
    public final Object create(ComponentContainer container) {
        return new ModelPaths(container.get(ModelStorage.class));
    }
}
