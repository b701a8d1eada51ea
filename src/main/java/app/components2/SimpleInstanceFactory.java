package app.components2;

import app.injection.ComponentContainer;
import app.injection.ComponentFactory;

import app.storage.LoadQueries;

public final class SimpleInstanceFactory implements ComponentFactory {



    public static final SimpleInstanceFactory INSTANCE = new SimpleInstanceFactory();

    private SimpleInstanceFactory() {}

    /**
     * Needs nothing from the container; every call returns a fresh LoadQueries.
     */
    @Override
    public final Object create(ComponentContainer container) {
        return new LoadQueries();
    }
}
