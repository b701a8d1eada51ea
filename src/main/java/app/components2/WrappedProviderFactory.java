package app.components2;

import app.injection.ComponentContainer;
import app.injection.ComponentFactory;

import app.storage.LoadQueries;
import app.storage.QueryProvider;

public final class WrappedProviderFactory implements ComponentFactory {



    public static final WrappedProviderFactory INSTANCE = new WrappedProviderFactory();

    private WrappedProviderFactory() {}

    @Override
    public final Object create(ComponentContainer container) {
        // Passes a provider, not an instance, so this call does not itself fetch LoadQueries from
        // the container.
        return new QueryProvider(container.getProvider(LoadQueries.class));
    }
}
