/*
 * Keeps the ML Kit model directory names and the MlKitContext it is given; the constructor only
 * stores that context.
 */
package app.models;

import com.google.android.gms.common.internal.GmsLogger;

import com.google.mlkit.common.sdkinternal.MlKitContext;

public class ModelPaths {

    private static final GmsLogger log = new GmsLogger("ModelFileHelper", "");
    /**
     * Each name fills one pattern with a model kind; "translate" gives
     * "com.google.mlkit.translate.models".
     */
    public static final String translateModelsDir = String.format("com.google.mlkit.%s.models", "translate");
    public static final String customModelsDir = String.format("com.google.mlkit.%s.models", "custom");
    static final String baseModelsDir = String.format("com.google.mlkit.%s.models", "base");

    private final MlKitContext modelStorage;

    public ModelPaths(MlKitContext modelStorage) {
        this.modelStorage = modelStorage;
    }

}
