/*
 * Derives an AES key from a pass phrase and salt once, in Builder.build, and keeps it with the IV.
 * encrypt and decrypt each use that same key and IV, so a backup can only be read with the same
 * pass phrase, salt and IV. Build must come after withDefaults, because build reads all three
 * values.
 */
package crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of backup files: AES/CBC with PKCS5 padding, keyed by PBKDF2 from a pass phrase and a
 * salt, with a fixed IV.
 */
public class CryptoConfig {

    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    private CryptoConfig(SecretKeySpec key, IvParameterSpec iv) {
        this.key = key;
        this.iv = iv;
    }

    public byte[] encrypt(byte[] plain) throws GeneralSecurityException {
        // Each call gets a new Cipher, so calls share no cipher state.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        return cipher.doFinal(plain);
    }

    public byte[] decrypt(byte[] encrypted) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        // A wrong key or IV usually surfaces here as a padding failure, thrown as a
        // GeneralSecurityException.
        return cipher.doFinal(encrypted);
    }

    public static class Builder {

        private String passPhrase;
        private String salt;
        private byte[] iv;

        public Builder withDefaults(String passPhrase, String salt, byte[] iv) {
            this.passPhrase = passPhrase;
            this.salt = salt;
            this.iv = iv;
            return this;
        }

        /** Derives the 256-bit AES key; the IV must be 16 bytes. */
        public CryptoConfig build() {
            try {
                // Runs 1000 PBKDF2 rounds for a 256-bit key. If withDefaults was not called first,
                // passPhrase is null and this line throws an uncaught NullPointerException.
                PBEKeySpec spec = new PBEKeySpec(passPhrase.toCharArray(),
                        salt.getBytes(StandardCharsets.UTF_8), 1000, 256);
                byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                        .generateSecret(spec).getEncoded();
                // IvParameterSpec does not check the IV's length; an IV that is not 16 bytes fails
                // later, when a cipher is initialised with it.
                return new CryptoConfig(new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            } catch (GeneralSecurityException e) {
                // Checked crypto errors become unchecked ones, so callers of build need no throws
                // clause.
                throw new IllegalStateException(e);
            }
        }
    }
}
