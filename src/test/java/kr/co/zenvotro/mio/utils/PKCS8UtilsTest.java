/*
 * Checks that PKCS8Utils opens password-protected key files in both forms. The new form uses a
 * user's signPri.key from the configured certificate folder and compares the decrypted RSA modulus
 * with the one in signCert.der. The old form is built inside the test: a PBKDF1-SHA1 key and IV,
 * SEED-CBC encryption through Bouncy Castle, and a DER wrapper holding salt, iteration count and
 * ciphertext.
 */
package kr.co.zenvotro.mio.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.co.zenvotro.mio.AuthConfiguration;
import kr.co.zenvotro.mio.exception.MydataException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class PKCS8UtilsTest {

	@Test
	void newFormKeyFileOpensWithItsPassword() throws Exception {
		// The user folder sits at TESTCA/USER/user1 under the configured certDir.
		Path userDir = Paths.get(AuthConfiguration.getConfig().getString("mio.auth.client.certDir"), "TESTCA", "USER", "user1");
		RSAPublicKey publicKey = (RSAPublicKey) CertificateFactory.getInstance("X.509")
				.generateCertificate(Files.newInputStream(userDir.resolve("signCert.der"))).getPublicKey();
		byte[] keyFile = Files.readAllBytes(userDir.resolve("signPri.key"));

		RSAPrivateKey key = (RSAPrivateKey) PKCS8Utils.getPrivateKeyFromKeyFile(keyFile,
				AuthConfiguration.getConfig().getString("mio.auth.client.key.password"));

		// Matching moduli show the decrypted key belongs to the certificate's public key, without
		// needing a signature.
		assertEquals(publicKey.getModulus(), key.getModulus());
	}

	/** Old form: PBKDF1-SHA1 DK; key = DK[0..15], IV = SHA1(DK[16..19])[0..15]; SEED-CBC. */
	@Test
	void oldFormKeyFileOpensWithItsPasswordAndNotWithAnother() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// The key pair is generated fresh on each run, so no stored old-form file is needed.
		byte[] pkcs8 = generator.generateKeyPair().getPrivate().getEncoded();
		byte[] salt = "8bytesal".getBytes(StandardCharsets.US_ASCII);
		int iterations = 1000;

		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// Hashing "old-pw" + "8bytesal" in one call equals PBKDF1's two updates, since ASCII text
		// has the same bytes in US-ASCII and UTF-8. The loop adds iterations - 1 hashes, for 1000
		// in all, as PBKDF1's loop starting at 1 does.
		byte[] dk = sha1.digest(("old-pw" + "8bytesal").getBytes(StandardCharsets.US_ASCII));
		for (int i = 1; i < iterations; i++) {
			dk = sha1.digest(dk);
		}
		// SHA-1 gives a 20-byte DK; bytes 16 to 19 are hashed again, and the first 16 bytes of
		// that digest are the IV.
		byte[] iv = Arrays.copyOf(sha1.digest(Arrays.copyOfRange(dk, 16, 20)), 16);
		Cipher seed = Cipher.getInstance("SEED/CBC/PKCS5Padding", new BouncyCastleProvider());
		seed.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(dk, 16), "SEED"), new IvParameterSpec(iv));
		byte[] encrypted = seed.doFinal(pkcs8);
		// The layout is SEQUENCE { SEQUENCE { OID, SEQUENCE { salt, iterationCount } }, OCTET
		// STRING }. This is where getSalt_Old and getIterationCount_Old read elements 0 and 1 of
		// the parameters.
		byte[] keyFile = new DERSequence(new ASN1Encodable[] {
				new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier("1.2.410.200004.1.15"),
						new DERSequence(new ASN1Encodable[] { new DEROctetString(salt), new ASN1Integer(iterations) }) }),
				new DEROctetString(encrypted) }).getEncoded();

		// getEncryptedData must give back the trailing OCTET STRING's bytes unchanged.
		assertArrayEquals(encrypted, PKCS8Utils.getEncryptedData(keyFile));
		// Compares PKCS#8 encodings byte for byte, so the whole key must survive the round trip.
		assertArrayEquals(pkcs8, PKCS8Utils.getPrivateKeyFromKeyFile(keyFile, "old-pw").getEncoded());

		// A wrong password fails the padding check (no bytes) or the PKCS#8 parse (null key).
		PrivateKey wrong = null;
		try {
			wrong = PKCS8Utils.getPrivateKeyFromKeyFile(keyFile, "wrong-pw");
		} catch (MydataException e) {
			// Any exception that is thrown must carry error code 101.
			assertEquals(101, e.getErrCode());
		}
		assertNull(wrong);
	}
}
