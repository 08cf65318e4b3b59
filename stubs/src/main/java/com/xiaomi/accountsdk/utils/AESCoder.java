// Stand-in for the vendor account SDK class com.xiaomi.accountsdk.utils.AESCoder: AES/CBC/PKCS5Padding
// with the Base64-decoded session security as key and the key's first 16 bytes as IV; Base64 text.
package com.xiaomi.accountsdk.utils;

import com.xiaomi.accountsdk.request.CipherException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCoder implements CryptCoder {
    private final byte[] mKey;

    /** A missing or malformed key is reported by encrypt/decrypt, not here. */
    public AESCoder(String key) {
        byte[] k = null;
        try {
            k = key == null ? null : Base64.getDecoder().decode(key);
        } catch (IllegalArgumentException e) {
            // left null
        }
        mKey = k != null && (k.length == 16 || k.length == 24 || k.length == 32) ? k : null;
    }

    @Override
    public String encrypt(String plain) throws CipherException {
        byte[] out = run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(out);
    }

    @Override
    public String decrypt(String encoded) throws CipherException {
        byte[] in;
        try {
            in = Base64.getDecoder().decode(encoded.trim());
        } catch (IllegalArgumentException e) {
            throw new CipherException("not Base64 text", e);
        }
        return new String(run(Cipher.DECRYPT_MODE, in), StandardCharsets.UTF_8);
    }

    private byte[] run(int mode, byte[] data) throws CipherException {
        if (mKey == null) {
            throw new CipherException("no valid AES key");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(mKey, "AES"), new IvParameterSpec(Arrays.copyOf(mKey, 16)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CipherException("AES failed", e);
        }
    }
}
