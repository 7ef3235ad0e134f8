/*
 * Recovers an RSA private key from an encrypted .key file. The file bytes are parsed as a DER
 * sequence: element 1 holds the encrypted key octets, and element 0 starts with an algorithm OID.
 * isOldVersionKeyFile checks that OID to pick the old or new scheme, which decides how PKCS5Utils
 * reads the salt and iteration count, derives the seed and IV, and decrypts. genPrivateKeyObj then
 * turns the decrypted bytes into a PrivateKey, while getEncryptedData reads element 1 on its own
 * after the empty and size checks.
 */
package kr.co.zenvotro.mio.utils;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import kr.co.zenvotro.mio.exception.ErrorCode;
import kr.co.zenvotro.mio.exception.MydataException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;

public class PKCS8Utils {
	
	/**
	 * .key 파일에서 암호화된 데이터를 가져온다.
	 * @param keyFile
	 * @return encrypted data
	 */
	protected static byte[] getEncryptedData(byte[] keyFile) {
		
		// Stays null, and null is returned, when VarUtils.isValidSize does not accept index 1 for
		// the sequence.
		byte[] encryptedData = null;
		ASN1Sequence seq = ASN1Sequence.getInstance(keyFile);
		
		String errorMsg = "your .key file's structure is invalid.";
		
		if(VarUtils.isEmpty(seq)) {
			throw new MydataException("converting byte to sequence is failed.",  ErrorCode.ERROR_IN_BYTE_TO_SEQUENCE);
		}
		
		if(VarUtils.isValidSize(seq, 1, errorMsg)) {
			
			// Element 1 is the encrypted data; a non-octet-string element fails with
			// ClassCastException.
			DEROctetString keyOctetString = (DEROctetString) seq.getObjectAt(1);
			
			if(VarUtils.isEmpty(keyOctetString)){
				throw new MydataException(errorMsg, ErrorCode.INVALID_STRUCTURE);
			}
			
			encryptedData = keyOctetString.getOctets();
		}
		
		return encryptedData;
	}
	
	/**
	 * create PrivateKey Object
	 * @param byte_prikey
	 * @return private key object
	 */
	private static PrivateKey genPrivateKeyObj(byte[] byte_prikey) {
		
		PrivateKey privateKey = null;
		
		// An array that VarUtils.isEmpty treats as empty is rejected here with
		// PARAMETER_EMPTY_IN_FUNCTION before any key spec is built.
		if(VarUtils.isEmpty(byte_prikey)) {
			throw new MydataException("privateKey's byte value is empty in converting to PrivateKey Object.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		}
		
		PKCS8EncodedKeySpec keySpec=  new PKCS8EncodedKeySpec(byte_prikey);
		
		// The bytes must be a plain PKCS#8 encoding of an RSA key. If KeyFactory rejects them or
		// RSA is unavailable, the stack trace is printed and null is returned instead of throwing,
		// so the caller receives a null key.
		try {
			KeyFactory keyFactory   =   KeyFactory.getInstance("RSA");
			privateKey = keyFactory.generatePrivate(keySpec);
		}catch(InvalidKeySpecException e){
			e.printStackTrace();
		}catch(NoSuchAlgorithmException e){
			e.printStackTrace();
		}
		
		return privateKey;
	}
	
	/**
	 * True only when element 0 of the key info is a sequence whose first item is an OID exactly
	 * equal to the string below. Element 0 must be a sequence and its first item an OID, else the
	 * casts throw ClassCastException.
	 */
	private static boolean isOldVersionKeyFile(ASN1Sequence encryptedPrivateKeyInfo) {
		
		boolean isOld = false;
		
		if(VarUtils.isEmpty(encryptedPrivateKeyInfo)) {
			throw new MydataException("converting byte to sequence is failed in getting private key from key file.",  ErrorCode.ERROR_IN_BYTE_TO_SEQUENCE);
		}
		
		if(VarUtils.isValidSize(encryptedPrivateKeyInfo, 0, "your .key file structure is invalid.")){
			
			ASN1Sequence step1 = (ASN1Sequence) encryptedPrivateKeyInfo.getObjectAt(0);
			ASN1ObjectIdentifier algorithmIdentifier = (ASN1ObjectIdentifier) step1.getObjectAt(0);
			
			if("1.2.410.200004.1.15".equals(algorithmIdentifier.getId())){
				isOld = true;
			}
		}
		return isOld;
	}
	
	/**
	 * PWD goes unchanged into key derivation in both schemes. The old scheme derives the IV from
	 * the password like the seed, while the new scheme reads the IV from the file itself.
	 */
	public static PrivateKey getPrivateKeyFromKeyFile(byte[] keyFile, String PWD) {
			
			if(VarUtils.isEmpty(keyFile)) {
				throw new MydataException(".key file is empty in extracting private key from .key file.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
			}
			
			DEROctetString encryptedData = null;
			ASN1OctetString salt = null;		
			ASN1Integer iterationCount = null;
			byte[] initVector = null;
			
			//transfer byte to ASN1 form
			ASN1Sequence encryptedPrivateKeyInfo = ASN1Sequence.getInstance(keyFile);
			
			//get encrypteData from privateKeyInfo
			encryptedData = (DEROctetString) encryptedPrivateKeyInfo.getObjectAt(1);
			
			boolean isOld = isOldVersionKeyFile(encryptedPrivateKeyInfo);
			
			//get salt and iterationCount
			if(isOld) {
				salt = PKCS5Utils.getSalt_Old(encryptedPrivateKeyInfo);
				iterationCount = PKCS5Utils.getIterationCount_Old(encryptedPrivateKeyInfo);
			}
			else {
				salt = PKCS5Utils.getSalt_New(encryptedPrivateKeyInfo);
				iterationCount = PKCS5Utils.getIterationCount_New(encryptedPrivateKeyInfo);
			}
							
			// These checks run only after all three values are read, so an element 1 that is not
			// an octet string has already failed at the cast above with ClassCastException.
			if(VarUtils.isEmpty(salt)){
				throw new MydataException("salt value is empty in getting privateKey from ecnryptedData.",  ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
			}
			
			if(VarUtils.isEmpty(iterationCount)){
				throw new MydataException("iterationCount value is empty in getting privateKey from encryptedData.",  ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
			}
			
			if(VarUtils.isEmpty(encryptedData)){
				throw new MydataException("encryptedData value is empty in getting privateKey from ecryptedData.",  ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
			}
			
			// generate seed, iv from salt and iterationCount
			byte[] seed = null;
			
			// In the old scheme the seed and IV both come from PBKDF1 with the same salt and
			// count; only the last argument (1 for seed, 0 for IV) differs.
			if(isOld) {
				seed = PKCS5Utils.PBKDF1(PWD, salt.getOctets(), iterationCount.getValue().intValue(), 1);
				initVector = PKCS5Utils.PBKDF1(PWD, salt.getOctets(), iterationCount.getValue().intValue(), 0);
			}
			else {
				seed = PKCS5Utils.getSeed(salt, iterationCount, PWD);
				initVector = PKCS5Utils.getInitialVector(encryptedPrivateKeyInfo).getOctets();
			}
			
			// decrypt data with seed, iv
			byte[] toBeDecrypted = encryptedData.getOctets();
			// isOld is passed on so decryption follows the same scheme that produced the seed and
			// IV above.
			byte[] byte_prikey = PKCS5Utils.decryptWithSeed(toBeDecrypted, seed, initVector, isOld);
				
			PrivateKey privateKey = genPrivateKeyObj(byte_prikey);
					
			return privateKey;
	}

		
}
