/*
 * Supplies ML Kit's barcode component to a Firebase component container. The shared INSTANCE is
 * registered as the factory, and each create call reads the container's MlKitContext and wraps it
 * in a new zzi object.
 */
package app.barcode3;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import com.google.mlkit.common.sdkinternal.MlKitContext;

public final class BarcodeRegistrar implements ComponentFactory {
    public static final BarcodeRegistrar INSTANCE = new BarcodeRegistrar();

    private BarcodeRegistrar() {
    }

    @Override // ComponentFactory
    public final Object create(ComponentContainer componentContainer) {
        // Builds a new object on every call, using the container's MlKitContext.
        return new com.google.mlkit.vision.barcode.internal.zzi(componentContainer.get(MlKitContext.class));
    }
}
