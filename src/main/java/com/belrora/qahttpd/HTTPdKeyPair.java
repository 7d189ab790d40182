package com.belrora.qahttpd;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

/**
 * Internal EC key pair (P-256) of the server. It signs and verifies the authenticated session ids.
 * A twin server created with the same key pair accepts the same session ids.
 */
public class HTTPdKeyPair {

  private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";

  /**
   * Fixed at construction; the private key is used only by sign.
   */
  private final KeyPair keyPair;

  /**
   * Generates a new key pair.
   */
  public HTTPdKeyPair() {
    try {
      KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
      // "secp256r1" is the standard name of the P-256 curve.
      keyPairGenerator.initialize(new ECGenParameterSpec("secp256r1"));
      keyPair = keyPairGenerator.generateKeyPair();
    }
    catch (GeneralSecurityException ex) {
      throw new RuntimeException("Unable to generate internal key pair", ex);
    }
  }

  /**
   * Sign data with the private key.
   * @param data the data
   * @return the signature
   */
  protected byte[] sign(byte[] data) throws GeneralSecurityException {
    // A new Signature object per call, since these objects keep state; concurrent calls then share
    // nothing.
    Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
    signature.initSign(keyPair.getPrivate());
    signature.update(data);
    return signature.sign();
  }

  /**
   * Verify a signature of data with the public key.
   * @param data the data
   * @param signatureBytes the signature
   * @return true if the signature is valid
   */
  protected boolean verify(byte[] data, byte[] signatureBytes) throws GeneralSecurityException {
    Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
    signature.initVerify(keyPair.getPublic());
    signature.update(data);
    // ECDSA signatures of the same data differ from call to call, so a signature can only be
    // checked this way, not compared by its bytes.
    return signature.verify(signatureBytes);
  }
}
