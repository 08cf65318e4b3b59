// Stand-in for the vendor account SDK interface com.xiaomi.accountsdk.utils.CryptCoder: a text cipher.
package com.xiaomi.accountsdk.utils;

import com.xiaomi.accountsdk.request.CipherException;

public interface CryptCoder {
    String encrypt(String plain) throws CipherException;

    String decrypt(String encoded) throws CipherException;
}
