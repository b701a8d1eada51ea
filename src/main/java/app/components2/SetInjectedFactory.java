/*
 * Singleton ComponentFactory that builds the RemoteModelManager from registrations that other
 * factories contribute, such as ChildSetFactory's entry for CustomRemoteModel.
 */
package app.components2;

import java.util.Set;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import com.google.mlkit.common.model.RemoteModelManager;

public final class SetInjectedFactory implements ComponentFactory {



    public static final SetInjectedFactory INSTANCE = new SetInjectedFactory();

    private SetInjectedFactory() {}

    /**
     * Gathers every RemoteModelManagerRegistration registered in the container into one set for the adapter.
     */
    @Override
    public final Object create(ComponentContainer container) {
        // Supporting another model type means contributing another registration to this set, not
        // editing this factory.
        Set<RemoteModelManager.RemoteModelManagerRegistration> set = container.setOf(RemoteModelManager.RemoteModelManagerRegistration.class);
        return new RemoteModelManager(set);
    }
}
