package security.keys;

import crypto.SecretKeyAccess;

public final class KeyHandle {
    private final KeyMaterial material;
    
    private KeyHandle(KeyMaterial material) {
        this.material = material;
    }
    
    public static KeyHandle of(byte[] key, SecretKeyAccess access) {
        // A missing access token fails fast here, before any key material is built.
        if (access == null) throw new NullPointerException("SecretKeyAccess required");
        return new KeyHandle(KeyMaterial.of(key));
    }
    
    public int getKeyLength() {
        return material.getKeyLength();
    }
}
