package com.galnemex.server.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Signs text data with an RSA private key and verifies such signatures with the matching public
 * key (SHA256withRSA over the UTF-8 bytes of the data). Keys are passed Base64 encoded: the
 * private key in PKCS#8 form, the public key in X.509 (SubjectPublicKeyInfo) form. Signatures are
 * Base64 encoded as well.
 */
public class RSASignatureLib {

	/**
	 * Signer and verifier must use the same algorithm, or verification fails.
	 */
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	public static String signData(String privateEncodedKeyB64, String data) throws GeneralSecurityException {
		// The basic Base64 decoder rejects line breaks and other non-alphabet characters with
		// IllegalArgumentException, which is not a GeneralSecurityException.
		PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateEncodedKeyB64)));
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initSign(privateKey);
		// Both sides must sign exactly the same characters. Any change, including line endings,
		// fails verification.
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	/**
	 * Returns true only if the signature was made over exactly this data with the private key
	 * belonging to the public key.
	 */
	public static boolean verifySignature(String publicEncodedKeyB64, String data, String dataSignatureB64) throws GeneralSecurityException {
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicEncodedKeyB64)));
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initVerify(publicKey);
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		// A malformed signature can throw SignatureException instead of returning false.
		return signature.verify(Base64.getDecoder().decode(dataSignatureB64));
	}
}
