package com.belrora.qahttpd;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class initializes and runs encryption and decryption using a AES key<br>
 * <br>
 * Encryption and decryption can use a static IV (initialization vector) or use a new IV for each data block.<br>
 * Using a new IV for each data block will increase security.
 * If static IV is disabled, the IV is transmitted in front of the encrypted data.<br>
 */
public class QAHTTPdSymmetricEncryptionProcessor {
	private static final int IV_SIZE = 16; // 128-Bit AES; A IV (initialization vector) has always the same size as the effective block size of the chiper
	private SecureRandom secureRandom;
	private SecretKey secretKey = null;
	private boolean useStaticIV = false;
	private IvParameterSpec staticIvParameterSpec = null;
	
	/**
	 * Constructor will initialize a new symmetric AES encryption / decryption key.
	 * @param useStaticIV Use a static AES Initialization Vector. <b>WARNING:</b> Setting useStaticIV to <b>TRUE</b> will reduce encryption security.
	 */
	public QAHTTPdSymmetricEncryptionProcessor(boolean useStaticIV) {
		this.secureRandom = new SecureRandom();
		this.useStaticIV = useStaticIV;
		
		KeyGenerator generator = null;
		try {
			generator = KeyGenerator.getInstance("AES");
		} catch( Throwable tr ) {
			tr.printStackTrace();
			// Without an AES KeyGenerator the process exits, since no key can be made.
			System.exit(1);
		}
		// A 256-bit key; the key lives only in this instance, so data encrypted here can be
		// decrypted only by the same instance.
		generator.init(256, this.secureRandom);
		this.secretKey = generator.generateKey();
		
		if(useStaticIV) {
			// Prepare random IV Vector for Cipher
			byte[] rndIV = new byte[IV_SIZE];
			this.secureRandom.nextBytes(rndIV);
			this.staticIvParameterSpec = new IvParameterSpec(rndIV);
		}
	}
	
	/**
	 * Encrypt data
	 * @param data Data to encrypt
	 * @return Data encrypted
	 * @throws Exception
	 */
	public byte[] encrypt(byte[] data)throws Exception {
		
		IvParameterSpec ivParameterSpec;
		
		// With a static IV, equal plaintexts give equal ciphertexts under this key.
		if(this.useStaticIV) {
			ivParameterSpec = this.staticIvParameterSpec;
		} else {
			// Prepare random IV Vector for Cipher
			byte[] rndIV = new byte[IV_SIZE];
			this.secureRandom.nextBytes(rndIV);
			ivParameterSpec = new IvParameterSpec(rndIV);
		}
		
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");		
		cipher.init(Cipher.ENCRYPT_MODE, this.secretKey, ivParameterSpec);
		
		byte[] encrypted = cipher.doFinal(data);
		
		if(this.useStaticIV) {
			return encrypted;
		} else {
			// Output layout is IV followed by ciphertext; for 3 input bytes PKCS5 padding gives 16
			// bytes of ciphertext, so 32 bytes are returned.
			byte[] ivAndEncryptedData = new byte[IV_SIZE + encrypted.length];
			System.arraycopy(ivParameterSpec.getIV(), 0, ivAndEncryptedData, 0, IV_SIZE);
			System.arraycopy(encrypted, 0, ivAndEncryptedData, IV_SIZE, encrypted.length);
			return ivAndEncryptedData;
		}
	}
	
	/**
	 * Decrypt data
	 * @param data Data to decrypt
	 * @return Decrypted data
	 * @throws Exception
	 */
	public byte[] decrypt(byte[] data) throws Exception {
		
		IvParameterSpec ivParameterSpec;
		byte[] encryptedBytes;
		
		if(this.useStaticIV) {
			ivParameterSpec = this.staticIvParameterSpec;
			encryptedBytes = data;
		} else {
			// Get IV from input data
			byte[] rndIV = new byte[IV_SIZE];
			// Input shorter than IV_SIZE bytes makes this copy throw; decrypt expects exactly the
			// layout that encrypt produces.
			System.arraycopy(data, 0, rndIV, 0, IV_SIZE);
			ivParameterSpec = new IvParameterSpec(rndIV);
			
			// Extract data
			int encryptedSize = data.length - IV_SIZE;			
			encryptedBytes = new byte[encryptedSize];
			System.arraycopy(data, IV_SIZE, encryptedBytes, 0, encryptedSize);
		}
		
		// Decrypt
		Cipher cipherDecrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipherDecrypt.init(Cipher.DECRYPT_MODE, this.secretKey, ivParameterSpec);
		// A wrong key, IV or damaged padding makes doFinal throw.
		return cipherDecrypt.doFinal(encryptedBytes);
	}
	
	public static void main(String[] args) {			
		try {
			QAHTTPdSymmetricEncryptionProcessor symmetricEncrypt = new QAHTTPdSymmetricEncryptionProcessor(false);
			
			String testString = "ABC";
			
			byte[] encryptedData = symmetricEncrypt.encrypt(testString.getBytes("UTF-8"));
			System.out.println(HTTPdUtils.bytesToHex(encryptedData));
									
			byte[] decryptedData = symmetricEncrypt.decrypt(encryptedData );
			System.out.println(new String(decryptedData, "UTF-8"));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
}
