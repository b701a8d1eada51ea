/*
 * Singleton ComponentFactory producing ModelPaths, reachable only through INSTANCE because the
 * constructor is private; the container it is given must be able to supply MlKitContext.
 */
package app.components2;

import app.models.ModelPaths;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import com.google.mlkit.common.sdkinternal.MlKitContext;

public final class ProvidedAdapterFactory implements ComponentFactory {



    public static final ProvidedAdapterFactory INSTANCE = new ProvidedAdapterFactory();

    private ProvidedAdapterFactory() {}

    /**
     * Builds a new ModelPaths on each call from the container's MlKitContext.
     */
    @Override
    public final Object create(ComponentContainer container) {
        return new ModelPaths(container.get(MlKitContext.class));
    }
}
