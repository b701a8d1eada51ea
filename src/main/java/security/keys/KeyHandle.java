/*
 * Keeps a Tink Bytes copy of key material. of requires a non-null SecretKeyAccess, and
 * getKeyLength reports the copy's byte count.
 */
package security.keys;

import com.google.crypto.tink.SecretKeyAccess;
import com.google.crypto.tink.util.Bytes;

public final class KeyHandle {
    private final Bytes material;
    
    private KeyHandle(Bytes material) {
        this.material = material;
    }
    
    public static KeyHandle of(byte[] key, SecretKeyAccess access) {
        if (access == null) throw new NullPointerException("SecretKeyAccess required");
        return new KeyHandle(Bytes.copyFrom(key));
    }
    
    public int getKeyLength() {
        return material.size();
    }
}
