package app.components2;

import app.injection.ComponentContainer;
import app.injection.ComponentFactory;

import app.holders.ModelHolder;

import app.documents.DocumentsAdapter;
import app.documents.Marker;

public final class ChildSetFactory implements ComponentFactory {



    public static final ChildSetFactory INSTANCE = new ChildSetFactory();

    private ChildSetFactory() {}

    @Override
    public final Object create(ComponentContainer container) {
        // Contributes one key pairing Marker with a ModelHolder provider; SetInjectedFactory
        // gathers such keys.
        return new DocumentsAdapter.Key(Marker.class, container.getProvider(ModelHolder.class));
    }
}
