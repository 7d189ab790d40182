/*
 * Turns the bytes of a PKCS#12 keystore into key managers once, in the constructor, which can then
 * be handed to EncryptedSocket.setClientAuthKeyManagers for TLS client authentication; the getter
 * returns that same array each time.
 */
package com.galnemex.tools.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * Loads a PKCS#12 file (client certificate with its private key) and provides the key managers
 * for TLS client authentication.
 */
public class LoadPKCS12Certificate
{
    private final KeyManager[] keyManagers;

    public LoadPKCS12Certificate(byte[] pkcs12Content, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, IOException
    {
        char[] passwordChars = password.toCharArray();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A wrong password or content that is not PKCS#12 makes load throw, so no object is built.
        keyStore.load(new ByteArrayInputStream(pkcs12Content), passwordChars);

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The one password opens both the store and its private keys, so a key protected by a
        // different password fails here with UnrecoverableKeyException.
        keyManagerFactory.init(keyStore, passwordChars);
        this.keyManagers = keyManagerFactory.getKeyManagers();
    }

    public KeyManager[] getKeyManagers()
    {
        return keyManagers;
    }
}
