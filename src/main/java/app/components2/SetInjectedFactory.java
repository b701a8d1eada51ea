package app.components2;

import java.util.Set;

import app.injection.ComponentContainer;
import app.injection.ComponentFactory;

import app.documents.DocumentsAdapter;

public final class SetInjectedFactory implements ComponentFactory {



    public static final SetInjectedFactory INSTANCE = new SetInjectedFactory();

    private SetInjectedFactory() {}

    /**
     * Gathers every DocumentsAdapter.Key registered in the container into one set for the adapter.
     */
    @Override
    public final Object create(ComponentContainer container) {
        Set<DocumentsAdapter.Key> set = container.setOf(DocumentsAdapter.Key.class);
        return new DocumentsAdapter(set);
    }
}
