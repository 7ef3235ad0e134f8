package kr.co.zenvotro.mio.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Arrays;

import kr.co.zenvotro.mio.AuthConfiguration;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Password based key derivation and SEED decryption for .key files, and the server's
 * key-management certificate and key.
 */
public class PKCS5Utils {

	/**
	 * The parameters of the AlgorithmIdentifier that opens an EncryptedPrivateKeyInfo.
	 */
	private static ASN1Sequence getAlgorithmParameters(ASN1Sequence encryptedPrivateKeyInfo) {
		// Index 0 is the AlgorithmIdentifier and its index 1 holds the parameters. A key file of
		// another shape fails with a cast or index error.
		ASN1Sequence algorithmIdentifier = (ASN1Sequence) encryptedPrivateKeyInfo.getObjectAt(0);
		return (ASN1Sequence) algorithmIdentifier.getObjectAt(1);
	}

	/**
	 * PBES2 parameters: keyDerivationFunc { pbkdf2 OID, { salt, iterationCount } }.
	 */
	private static ASN1Sequence getPBKDF2Parameters(ASN1Sequence encryptedPrivateKeyInfo) {
		ASN1Sequence keyDerivationFunc = (ASN1Sequence) getAlgorithmParameters(encryptedPrivateKeyInfo).getObjectAt(0);
		return (ASN1Sequence) keyDerivationFunc.getObjectAt(1);
	}

	/**
	 * Old form: the parameters are { salt, iterationCount } directly.
	 */
	protected static ASN1OctetString getSalt_Old(ASN1Sequence encryptedPrivateKeyInfo) {
		return (ASN1OctetString) getAlgorithmParameters(encryptedPrivateKeyInfo).getObjectAt(0);
	}

	protected static ASN1Integer getIterationCount_Old(ASN1Sequence encryptedPrivateKeyInfo) {
		return (ASN1Integer) getAlgorithmParameters(encryptedPrivateKeyInfo).getObjectAt(1);
	}

	/**
	 * New form: the same pair sits inside PBES2's keyDerivationFunc.
	 */
	protected static ASN1OctetString getSalt_New(ASN1Sequence encryptedPrivateKeyInfo) {
		return (ASN1OctetString) getPBKDF2Parameters(encryptedPrivateKeyInfo).getObjectAt(0);
	}

	protected static ASN1Integer getIterationCount_New(ASN1Sequence encryptedPrivateKeyInfo) {
		return (ASN1Integer) getPBKDF2Parameters(encryptedPrivateKeyInfo).getObjectAt(1);
	}

	/**
	 * The IV is the parameter of the PBES2 encryptionScheme { seed-cbc OID, iv }.
	 */
	protected static ASN1OctetString getInitialVector(ASN1Sequence encryptedPrivateKeyInfo) {
		ASN1Sequence encryptionScheme = (ASN1Sequence) getAlgorithmParameters(encryptedPrivateKeyInfo).getObjectAt(1);
		return (ASN1OctetString) encryptionScheme.getObjectAt(1);
	}

	/**
	 * PBKDF1 with SHA-1 over password and salt gives a 20-byte DK. With flag 1 the SEED key is
	 * DK[0..15]; with flag 0 the IV is the first 16 bytes of SHA-1 over DK[16..19].
	 */
	protected static byte[] PBKDF1(String PWD, byte[] salt, int iterationCount, int flag) {
		try {
			// Every Java platform must provide SHA-1, so the null return below is not expected in
			// practice.
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			// The password is UTF-8 encoded, so a non-ASCII password opens only files made with
			// the same encoding.
			sha1.update(PWD.getBytes(StandardCharsets.UTF_8));
			sha1.update(salt);
			// DK = SHA1(password bytes || salt). The loop adds iterationCount - 1 more hashes, so
			// 1000 gives 1000 hashes in all, and 0 or 1 gives one.
			byte[] dk = sha1.digest();
			for (int i = 1; i < iterationCount; i++) {
				dk = sha1.digest(dk);
			}
			if (flag == 1) {
				// DK is 20 bytes; any flag but 1 yields the IV.
				return Arrays.copyOf(dk, 16);
			}
			// digest() resets the MessageDigest, so it hashes the last four bytes afresh.
			return Arrays.copyOf(sha1.digest(Arrays.copyOfRange(dk, 16, 20)), 16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * PBKDF2 with HMAC-SHA1 (the PBES2 default when no prf is given), 16-byte SEED key.
	 */
	protected static byte[] getSeed(ASN1OctetString salt, ASN1Integer iterationCount, String PWD) {
		PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator();
		// intValue keeps only the low 32 bits of a larger iteration count.
		generator.init(PWD.getBytes(StandardCharsets.UTF_8), salt.getOctets(), iterationCount.getValue().intValue());
		// 128 bits gives the 16-byte key that SEED needs.
		return ((KeyParameter) generator.generateDerivedParameters(128)).getKey();
	}

	/**
	 * SEED-CBC with PKCS#5 padding. Both key file forms and the UCPID envelope use this one
	 * cipher, so isOld does not change the decryption. A padding failure, as a wrong password
	 * gives, is printed and null is returned.
	 */
	protected static byte[] decryptWithSeed(byte[] data, byte[] seed, byte[] iv, boolean isOld) {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
		cipher.init(false, new ParametersWithIV(new KeyParameter(seed), iv));
		// For decryption this is an upper bound. doFinal strips the padding, so the copy below
		// trims to the real length.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		try {
			int len = cipher.processBytes(data, 0, data.length, out, 0);
			// Data that is not a whole number of 16-byte blocks throws DataLengthException, which
			// is not caught here.
			len += cipher.doFinal(out, len);
			return Arrays.copyOf(out, len);
		} catch (InvalidCipherTextException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The DER of the server's key-management certificate, sent as ispKmCert.
	 */
	protected static byte[] getServerPublicKey() {
		return VarUtils.getFromFile(AuthConfiguration.getConfig().getString("mio.auth.verify.server.kmCert"));
	}

	/**
	 * The server's key-management private key, which opens the UCPID envelope.
	 */
	protected static PrivateKey getServerPrivateKey() {
		byte[] keyFile = VarUtils.getFromFile(AuthConfiguration.getConfig().getString("mio.auth.verify.server.kmPri"));
		return PKCS8Utils.getPrivateKeyFromKeyFile(keyFile, VarUtils.getDecryptedPassword());
	}
}
