package app.models;

import app.logger.TagLogger;

import app.storage.ModelStorage;

public class ModelPaths {

    private static final TagLogger log = new TagLogger("ModelFileHelper", "");
    public static final String translateModelsDir = String.format("com.google.mlkit.%s.models", "translate");
    public static final String customModelsDir = String.format("com.google.mlkit.%s.models", "custom");
    static final String baseModelsDir = String.format("com.google.mlkit.%s.models", "base");

    private final ModelStorage modelStorage;

    /**
     * Each directory name follows com.google.mlkit.<kind>.models, so "translate" gives
     * com.google.mlkit.translate.models.
     */
    public ModelPaths(ModelStorage modelStorage) {
        this.modelStorage = modelStorage;
    }

}
