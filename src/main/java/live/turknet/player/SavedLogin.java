/*
 * Keeps one login of two or three strings, both in memory and encrypted in private
 * SharedPreferences, with the keys held in the Android keystore. save puts the values in current
 * first, then encrypts them as a JSON array with AES-GCM. On API 23 and later the AES key lives in
 * the keystore; older devices get a fresh software AES key on every save, stored RSA-wrapped under
 * "wrapped_key". read returns the in-memory copy if there is one, otherwise picks the key path by
 * whether "wrapped_key" exists. clear drops all three layers, and every entry point is
 * synchronized on the instance.
 */
package live.turknet.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;

final class SavedLogin {
    private static final String AES = "AES/GCM/NoPadding";
    private static final String AES_ALIAS = "turk-live-tv-login-aes";
    private static final String RSA = "RSA/ECB/PKCS1Padding";
    private static final String RSA_ALIAS = "turk-live-tv-login-rsa";

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Aliases depend on the preferences name, so instances with different names neither share nor
     * delete each other's keys.
     */
    private final String aesAlias, rsaAlias;
    /**
     * Last values saved in this object; null after construction and after clear, which makes read
     * fall back to the stored ciphertext. read does not fill it after decrypting.
     */
    private String[] current;

    SavedLogin(Context context) { this(context, "saved_login"); }

    SavedLogin(Context context, String name) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Example: name "tv" gives "turk-live-tv-login-aes-tv", while the default "saved_login"
        // keeps the bare "turk-live-tv-login-aes".
        String suffix = "saved_login".equals(name) ? "" : "-" + name;
        aesAlias = AES_ALIAS + suffix;
        rsaAlias = RSA_ALIAS + suffix;
    }

    synchronized void save(String first, String second) {
        save(first, second, null);
    }

    synchronized void save(String first, String second, String optional) {
        // Set before any crypto, so even if every step below fails the values stay readable
        // through read for this object's lifetime.
        current = optional == null ? new String[]{first, second} : new String[]{first, second, optional};
        try {
            KeyStore store = loadStore();
            SharedPreferences.Editor editor = preferences.edit();
            // Position matters: read takes elements 0, 1 and 2 and treats a length above two as
            // the optional value being present.
            JSONArray credentials = new JSONArray().put(first).put(second);
            if (optional != null) credentials.put(optional);
            byte[] plain = credentials.toString().getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance(AES);
            SecretKey key;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!store.containsAlias(aesAlias)) {
                    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    generator.init(new KeyGenParameterSpec.Builder(aesAlias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
                    generator.generateKey();
                }
                key = (SecretKey) store.getKey(aesAlias, null);
                // read chooses the keystore AES key only when "wrapped_key" is absent, so a
                // wrapped key left by the other path must go or it would be used against this
                // ciphertext.
                editor.remove("wrapped_key");
            } else {
                if (!store.containsAlias(rsaAlias)) {
                    Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
                    // The generated RSA certificate is valid from now for 25 years.
                    end.add(Calendar.YEAR, 25);
                    KeyPairGenerator generator = KeyPairGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                    generator.initialize(new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(rsaAlias).setStartDate(start.getTime()).setEndDate(end.getTime())
                            .setSerialNumber(BigInteger.ONE)
                            .setSubject(new X500Principal("CN=Turk Live TV")).build());
                    generator.generateKeyPair();
                }
                // Pre-M path: a new 128-bit AES key is made on every save, so the wrapped key and
                // the ciphertext are always replaced together.
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
                generator.init(128);
                key = generator.generateKey();
                Cipher wrapper = Cipher.getInstance(RSA);
                // Wrapping uses the certificate's public key; only the keystore private key under
                // rsaAlias can unwrap it in read.
                wrapper.init(Cipher.WRAP_MODE, store.getCertificate(rsaAlias).getPublicKey());
                editor.putString("wrapped_key", encoded(wrapper.wrap(key)));
            }
            // No IV is passed, so the cipher picks one; it is read back with getIV and stored so
            // read can rebuild the GCMParameterSpec.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The IV, the ciphertext and any wrapped-key change go out in one edit, applied
            // asynchronously.
            editor.putString("iv", encoded(cipher.getIV()))
                    .putString("ciphertext", encoded(cipher.doFinal(plain))).apply();
        } catch (GeneralSecurityException | IOException | RuntimeException ignored) {
            // Persistence is best-effort; the values stay available in memory.
        }
    }

    synchronized String[] read() {
        // Returns a copy so callers cannot change the cached array.
        if (current != null) return current.clone();
        String ciphertext = preferences.getString("ciphertext", null);
        String iv = preferences.getString("iv", null);
        // Returns null when nothing has been stored, or when only one of the two entries exists.
        if (ciphertext == null || iv == null) return null;
        try {
            KeyStore store = loadStore();
            SecretKey key;
            String wrapped = preferences.getString("wrapped_key", null);
            if (wrapped == null) {
                key = (SecretKey) store.getKey(aesAlias, null);
            } else {
                Cipher wrapper = Cipher.getInstance(RSA);
                wrapper.init(Cipher.UNWRAP_MODE, store.getKey(rsaAlias, null));
                key = (SecretKey) wrapper.unwrap(decoded(wrapped), KeyProperties.KEY_ALGORITHM_AES,
                        Cipher.SECRET_KEY);
            }
            Cipher cipher = Cipher.getInstance(AES);
            // The 128-bit tag length must match the tag produced by save's encryption, or doFinal
            // fails authentication.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, decoded(iv)));
            JSONArray values = new JSONArray(new String(cipher.doFinal(decoded(ciphertext)),
                    StandardCharsets.UTF_8));
            // Three or more elements yield three values; anything past the third is ignored.
            return values.length() > 2
                    ? new String[]{values.getString(0), values.getString(1), values.getString(2)}
                    : new String[]{values.getString(0), values.getString(1)};
        } catch (GeneralSecurityException | IOException | JSONException | RuntimeException ignored) {
            // A missing key, a failed GCM check or malformed JSON all look the same to callers as
            // having no saved login.
            return null;
        }
    }

    synchronized void clear() {
        current = null;
        // This clears every entry in this preferences file, not only the three this class writes.
        preferences.edit().clear().apply();
        try {
            KeyStore store = loadStore();
            store.deleteEntry(aesAlias);
            store.deleteEntry(rsaAlias);
        } catch (GeneralSecurityException | IOException | RuntimeException ignored) {
            // The encrypted credentials are already gone.
        }
    }

    private static KeyStore loadStore() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded with a null parameter before any alias can be queried.
        store.load(null);
        return store;
    }

    /**
     * NO_WRAP output has no line breaks; decoded uses the same flag so the round trip matches.
     */
    private static String encoded(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    private static byte[] decoded(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }
}
