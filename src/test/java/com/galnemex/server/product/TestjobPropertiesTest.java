/*
 * Signs test job properties with a fresh RSA key pair of 2048 bits, writes them to a directory and
 * verifies the signature on copies loaded from the file and rebuilt from JSON. Changing the
 * description keeps the signature valid, while changing the number of concurrent users breaks it.
 * A public key from another pair does not verify the signature.
 */
package com.galnemex.server.product;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eclipsesource.json.Json;

/**
 * The signature of test job properties, with a key pair made here (the agent's check with the
 * portal's key is not touched).
 */
public class TestjobPropertiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void signatureMadeWithKeyPairVerifiesUntilSignedFieldChanges() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		// Both keys are passed as Base64 text of their standard encoded forms.
		String privateKeyB64 = Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
		String publicKeyB64 = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());

		File testjobDirectory = tmp.newFolder();
		TestjobProperties signed = new TestjobProperties(testjobDirectory);
		signed.setProperty(TestjobProperties.KEY_TESTJOB_TYPE, "load test");
		signed.setProperty(TestjobProperties.KEY_LOCAL_TESTJOB_ID, "17");
		signed.setProperty(TestjobProperties.KEY_TESTJOB_CONCURRENT_USERS, "50");
		signed.setProperty(TestjobProperties.KEY_TESTJOB_MAX_TEST_DURATION, "300");
		// Signs after the four properties are set, so their values are what gets signed.
		signed.setSignature(privateKeyB64);
		signed.writeFile();

		// Loaded from the written file, so the check covers the stored signature and not the
		// in-memory object.
		TestjobProperties loaded = new TestjobProperties(testjobDirectory);
		assertTrue(loaded.verifySignature(publicKeyB64));
		assertTrue(new TestjobProperties(Json.parse(loaded.getAsJsonObject().toString()).asObject()).verifySignature(publicKeyB64));
		// Verification still succeeds after this change, so the description is outside the signed
		// fields.
		loaded.setProperty(TestjobProperties.KEY_TESTJOB_DESCRIPTION, "not signed");
		assertTrue(loaded.verifySignature(publicKeyB64));
		loaded.setProperty(TestjobProperties.KEY_TESTJOB_CONCURRENT_USERS, "51");
		assertFalse(loaded.verifySignature(publicKeyB64));

		KeyPairGenerator otherGenerator = KeyPairGenerator.getInstance("RSA");
		otherGenerator.initialize(2048);
		String otherPublicKeyB64 = Base64.getEncoder().encodeToString(otherGenerator.generateKeyPair().getPublic().getEncoded());
		// Loaded again from the file, so the in-memory change to 51 plays no part; only the key
		// differs.
		assertFalse(new TestjobProperties(testjobDirectory).verifySignature(otherPublicKeyB64));
	}
}
