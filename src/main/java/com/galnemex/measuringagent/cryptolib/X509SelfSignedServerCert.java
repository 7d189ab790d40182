/*
 * Creates a new RSA key pair and a self-signed X.509 v3 certificate for a DNS name and an optional
 * IP address, then puts both into a JKS key store that can be returned or written to a file.
 * generate must run first, because it fills the key pair and certificate fields that getKeyStore,
 * writeKeyStoreToDisk and the two getters read. Any failure except an I/O error during writing
 * prints a stack trace and ends the JVM with status 1, so callers never see those exceptions.
 */
package com.galnemex.measuringagent.cryptolib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class X509SelfSignedServerCert {
	/**
	 * Both fields stay null until generate succeeds, and each later call to generate replaces
	 * them.
	 */
	private KeyPair keypair = null;
	private X509Certificate sslServerCertificate = null;

	public X509SelfSignedServerCert() {
	}
	
	/**
	 * certCN is used twice: as the CN of the subject and issuer names, and as the first subject
	 * alternative name.
	 */
	public void generate(String certCN, String certIP) {
		try {
			ArrayList<ASN1Encodable> subjectAlternativeNameList = new ArrayList<ASN1Encodable>();
			// The dNSName entry is always present and comes first; the IP entry is added only when
			// certIP is non-null.
			subjectAlternativeNameList.add(new GeneralName(GeneralName.dNSName, certCN));

			if (certIP != null) {
				subjectAlternativeNameList.add(new GeneralName(GeneralName.iPAddress, certIP));
			}
			
			DERSequence subjectAlternativeNames = new DERSequence(subjectAlternativeNameList.toArray(new ASN1Encodable[] {}));
			SecureRandom secureRandom = new SecureRandom();
			KeyPairGenerator keypairGen = KeyPairGenerator.getInstance("RSA");
			// The same SecureRandom also supplies the key identifier and the serial number below.
			keypairGen.initialize(2048, secureRandom);
			this.keypair = keypairGen.generateKeyPair();

			// The issuer name equals the subject name, as the certificate is signed with
			// its own private key and carries the same identifier as subject and authority key id.
			X500Name issuer = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, certCN).addRDN(BCStyle.O, "Acme Labs").addRDN(BCStyle.OU, "Acme Ops")
					.build();

			X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, certCN).addRDN(BCStyle.O, "Acme Labs").addRDN(BCStyle.OU, "Acme Ops").build();

			// The 20 key identifier bytes are random and are not computed from the public key.
			byte[] id = new byte[20];
			secureRandom.nextBytes(id);

			// The serial is non-negative and drawn uniformly from 0 to 2^160 - 1.
			BigInteger serial = new BigInteger(160, secureRandom);

			// Because 86400000L is a long, 1825 * 86400000L is computed as a long, giving
			// 157,680,000,000 ms. The same product in int arithmetic would overflow.
			X509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(
					issuer,
					serial,
					new Date(System.currentTimeMillis() - 86400000L), // 1 Tag in Vergangenheit
					new Date(System.currentTimeMillis() + 1825 * 86400000L), // 5 Jahre in Zukunft
					subject, keypair.getPublic());

			// Extensions für die Selbst-Signed Authority
			// Subject und Authority Key Identifier einstellen
			certificateBuilder.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(id));
			certificateBuilder.addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(id));

			// Subject Alternative Name mit dem DNS-Namen und optional der IP-Adresse
			certificateBuilder.addExtension(Extension.subjectAlternativeName, false, subjectAlternativeNames);

			// Dieses ist ein Zertifikat einer CA
			BasicConstraints basicConstraints = new BasicConstraints(true);
			// Basic constraints is the only extension marked critical; all the others are added as
			// non-critical.
			certificateBuilder.addExtension(Extension.basicConstraints, true, basicConstraints.getEncoded());

			// Key Usage: Digitale Signatur (128) und Zertifikat Signieren (4)
			KeyUsage usage = new KeyUsage(KeyUsage.keyCertSign | KeyUsage.digitalSignature);
			certificateBuilder.addExtension(Extension.keyUsage, false, usage.getEncoded());

			// Erweiterter Key Usage
			ExtendedKeyUsage usageEx = new ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth });
			certificateBuilder.addExtension(Extension.extendedKeyUsage, false, usageEx.getEncoded());

			// Zert der CA signieren
			ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keypair.getPrivate());
			// The builder signs with the private half of the same key pair, which is what makes
			// the certificate self-signed. JcaContentSignerBuilder has no provider set, so signing
			// uses the default JCA provider.
			X509CertificateHolder holder = certificateBuilder.build(signer);
			JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
			// The Bouncy Castle provider is used only to turn the holder into a java.security
			// X509Certificate.
			converter.setProvider(new BouncyCastleProvider());
			
			X509Certificate x509 = converter.getCertificate(holder);
			this.sslServerCertificate = x509;
			
		} catch (Throwable tr) {
			tr.printStackTrace();
			// Exiting here means generate never returns with its fields only partly set.
			System.exit(1);
		}
	}
	
	/**
	 * Builds a new in-memory key store on each call, so it must follow generate. If keypair is
	 * still null, the dereference throws, and the catch turns that into a JVM exit.
	 */
	public KeyStore getKeyStore(String certPassword) {
		try {
			String keyName = "nixda";

			KeyStore ks = KeyStore.getInstance("JKS");
			// Loading with null creates an empty key store; setting entries on a store that was
			// never loaded throws KeyStoreException.
			ks.load(null, null);

			ks.setCertificateEntry(keyName + "Cert", this.sslServerCertificate);
			// The private key is stored under the alias "nixdaKey" and protected with
			// certPassword. Its chain is the single self-signed certificate, which is also stored
			// on its own under "nixdaCert".
			ks.setKeyEntry(keyName + "Key", this.keypair.getPrivate(), certPassword.toCharArray(), new Certificate[] { this.sslServerCertificate });
			
			return ks;
		}
		catch (Throwable tr) {
			tr.printStackTrace();
			System.exit(1);
			// This return is never reached after System.exit; it exists only to satisfy the
			// compiler.
			return null;
		}
	}
	
	/**
	 * Uses certPassword both as the key entry password and as the store integrity password. An
	 * IOException reaches the caller, while any other failure exits the JVM.
	 */
	public void writeKeyStoreToDisk(String filePath, String certPassword) throws IOException {

		FileOutputStream fout = null;
		
		try {
			// Creates the file, or truncates an existing one, before the key store is built.
			fout = new FileOutputStream(filePath);
			this.getKeyStore(certPassword).store(fout, certPassword.toCharArray());
		}
		catch (IOException e) {
			throw e;
		}
		catch (Throwable tr) {
			tr.printStackTrace();
			System.exit(1);
		}
		finally {
            // The stream is closed even when the store fails, though a failure other than an
            // IOException exits the JVM first.
            if (fout != null) {
            	fout.close();
            }
		}
	}

	/**
	 * Returns null if generate has not run.
	 */
	public KeyPair getKeypair() {
		return keypair;
	}

	public X509Certificate getCertificate() {
		return sslServerCertificate;
	}
}
