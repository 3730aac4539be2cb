/*
 * Stand-in for androidx.security.crypto's MasterKey (Google's repository is not reachable here).
 * The hardware keystore is a device, so the generated AES-256 key is kept in a private preferences
 * file of its own.
 */
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class MasterKey {
    private static final String KEY_PREFS = "__master_key_stand_in__";

    public enum KeyScheme { AES256_GCM }

    final SecretKey key;

    private MasterKey(SecretKey key) {
        this.key = key;
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setKeyScheme(KeyScheme scheme) {
            return this;
        }

        public MasterKey build() throws java.security.GeneralSecurityException {
            SharedPreferences store = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
            String saved = store.getString("key", null);
            if (saved == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                saved = Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
                store.edit().putString("key", saved).commit();
            }
            return new MasterKey(new SecretKeySpec(Base64.getDecoder().decode(saved), "AES"));
        }
    }
}
