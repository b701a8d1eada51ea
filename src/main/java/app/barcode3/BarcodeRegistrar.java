package app.barcode3;

import components.ComponentContainer;
import components.ComponentFactory;

import common.ModelStorage;

/**
 * A stateless singleton factory, so every caller shares INSTANCE.
 */
public final class BarcodeRegistrar implements ComponentFactory {
    public static final BarcodeRegistrar INSTANCE = new BarcodeRegistrar();

    private BarcodeRegistrar() {
    }

    @Override // components.ComponentFactory
    public final Object createComponent(ComponentContainer componentContainer) {
        // Builds a new object on every call, using the container's ModelStorage.
        return new com.google.mlkit.vision.barcode.internal.e_2(componentContainer.get(ModelStorage.class));
    }
}
