/*
 * Singleton ComponentFactory, reachable only through INSTANCE because the constructor is private,
 * whose create builds the RemoteModelManager registration for CustomRemoteModel. It hands over the
 * container's provider for zzg rather than a zzg instance, so zzg is obtained through that
 * provider.
 */
package app.components2;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import com.google.firebase.inject.Provider;
import com.google.mlkit.common.internal.model.zzg;

import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.common.model.CustomRemoteModel;

public final class ChildSetFactory implements ComponentFactory {



    public static final ChildSetFactory INSTANCE = new ChildSetFactory();

    private ChildSetFactory() {}

    @Override
    public final Object create(ComponentContainer container) {
        // Contributes one key pairing CustomRemoteModel with a zzg provider; SetInjectedFactory
        // gathers such keys.
        return new RemoteModelManager.RemoteModelManagerRegistration((Class) CustomRemoteModel.class, (Provider) container.getProvider(zzg.class));
    }
}
