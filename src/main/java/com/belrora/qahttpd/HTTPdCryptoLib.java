package com.belrora.qahttpd;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Crypto helpers of QAHTTPd.
 */
public class HTTPdCryptoLib {

  /**
   * Create an SSLServerSocketFactory from a key store file (JKS or PKCS12).
   * @param protocol SSLContext protocol, e.g. "TLS"
   * @param keyStoreFilePath path of the key store file
   * @param password password of the key store and of its private key
   * @return the SSLServerSocketFactory
   * @throws Exception if the key store can not be read or the protocol is not supported
   */
  public static SSLServerSocketFactory getSSLServerSocketFactory(String protocol, String keyStoreFilePath, String password) throws Exception {
    // KeyStore.getInstance with a file detects the store type from the file content; the password
    // also checks the store's integrity.
    KeyStore keyStore = KeyStore.getInstance(new File(keyStoreFilePath), password.toCharArray());
    return getSSLServerSocketFactory(protocol, keyStore, password);
  }

  /**
   * Create an SSLServerSocketFactory from a key store.
   * @param protocol SSLContext protocol, e.g. "TLS"
   * @param keyStore key store holding the server certificate and its private key
   * @param password password of the private key
   * @return the SSLServerSocketFactory
   * @throws Exception if the key can not be read or the protocol is not supported
   */
  public static SSLServerSocketFactory getSSLServerSocketFactory(String protocol, KeyStore keyStore, String password) throws Exception {
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    // The key store password also unlocks the private key, so both passwords must be the same.
    keyManagerFactory.init(keyStore, password.toCharArray());
    SSLContext sslContext = SSLContext.getInstance(protocol);
    // Null trust managers and a null random source make the context use the platform defaults.
    sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
    return sslContext.getServerSocketFactory();
  }
}
