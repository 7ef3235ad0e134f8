/*
 * Groups static helpers for the signing and verification code: conversion between URL-safe and
 * standard Base64, whole-file reads and writes, null-or-empty checks for strings, byte arrays and
 * several Bouncy Castle and JDK security types, lowercase hex encoding, and size checks on ASN.1
 * collections. Settings come from AuthConfiguration. getSignPrivateKey chains these helpers: it
 * reads the key path and password, loads the file with getFromFile and hands the bytes to
 * PKCS8Utils. Missing input and bad structure surface as MydataException, while I/O and encoding
 * errors are printed and turned into null or default results.
 */
package kr.co.zenvotro.mio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import kr.co.zenvotro.mio.AuthConfiguration;
import kr.co.zenvotro.mio.exception.ErrorCode;
import kr.co.zenvotro.mio.exception.MydataException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;

public class VarUtils {
	/**
	 * Produces standard Base64 text, not bytes. URL-safe characters are mapped back, '.' and '~'
	 * are dropped, and padding is restored, e.g. "YQ" becomes "YQ==".
	 */
	public static String get_data_for_CMSVerify(String encoded_data) {
		String result = encoded_data;
		result = convert_char_url_to_base(result);
		result = base64_padding(result);
		
		return result;
	}

	/**
	 * The character mapping must run before padding, because dropping '.' or '~' changes the
	 * length that base64_padding measures; the padded text is then decoded with parseBase64Binary.
	 */
	public static byte[] base64_url_decoding(String encoded_data) {
		encoded_data = convert_char_url_to_base(encoded_data);
		encoded_data = base64_padding(encoded_data);
		byte[] result = DatatypeConverter.parseBase64Binary(encoded_data);
		
		return result;
	}
	
	/**
	 * printBase64Binary output already has a length divisible by four, so the padding step changes
	 * nothing and the result keeps its '=' characters; only '+' and '/' are replaced.
	 */
	public static String base64_url_encoding(byte[] data) {
		String base64_encoded = DatatypeConverter.printBase64Binary(data);
		base64_encoded = base64_padding(base64_encoded);
		base64_encoded = convert_char_base_to_url(base64_encoded);
		
		return base64_encoded;
	}
	
	/**
	 * Sizes the buffer from available() and fills it with one read call. An I/O failure is printed
	 * and yields null, while a null or empty path throws MydataException.
	 */
	public static byte[] getFromFile(String path) {
		byte[] result = null;
		FileInputStream fis = null;

		if (!isEmpty(path)) {
			try {
				File file = new File(path);
				fis = new FileInputStream(file);
				result = new byte[fis.available()];

				fis.read(result);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			throw new MydataException(
					"path value is empty in getting from properties file.", ErrorCode.EMPTY_VALUE_IN_PROPERTIES);
		}

		return result;
	}

	/**
	 * Expects flat object text such as {"a":"1","b":"2"}, which yields a→1 and b→2, because every
	 * key and value loses one character at each end. A comma inside a value splits the entry, text
	 * after a second colon is dropped, and an entry without a colon throws
	 * ArrayIndexOutOfBoundsException. Duplicate keys keep the last value.
	 */
	protected static Map<String, String> jStr2Map(String json) {
		Map<String, String> result = new HashMap<String, String>();
		
		// delete first '{' and end '}' and split by comma 
		String[] strArray = deleteFirstEnd(json).split(",");

		for (String entry : strArray) {
			String[] kv = entry.split(":");
			String key = deleteFirstEnd(kv[0]);
			String value = deleteFirstEnd(kv[1]);
			result.put(key, value);
		}

		return result;
	}

	/**
	 * Removes the last character before the first so that index 0 still points at the original
	 * first character. Strings shorter than two characters throw StringIndexOutOfBoundsException.
	 */
	private static String deleteFirstEnd(String str) {
		StringBuffer sb = new StringBuffer(str);

		sb.deleteCharAt(str.length() - 1);
		sb.deleteCharAt(0);

		return sb.toString();
	}

	/**
	 * Null and "" count as empty; a string of spaces does not.
	 */
	protected static boolean isEmpty(String target) {
		boolean result = true;

		if (target != null && target.length() > 0) {
			result = false;
		}

		return result;
	}

	protected static boolean isEmpty(ASN1Sequence target) {
		boolean result = true;

		if (target != null && target.size() > 0) {
			result = false;
		}

		return result;
	}

	protected static boolean isEmpty(ASN1OctetString target) {
		if (target != null && target.getOctets().length > 0) {
			return false;
		}
		return true;
	}

	/**
	 * Zero and negative values also count as empty, e.g. 0 or -5 gives true and 1 gives false.
	 */
	protected static boolean isEmpty(ASN1Integer target) {
		if (target != null && target.getValue().intValue() > 0) {
			return false;
		}
		return true;
	}

	protected static boolean isEmpty(byte[] target) {
		if (target != null && target.length > 0) {
			return false;
		}
		return true;
	}

	/**
	 * An encoding failure is printed and the identifier is treated as empty.
	 */
	protected static boolean isEmpty(AuthorityKeyIdentifier AKI) {
		try {
			if (AKI == null || AKI.getEncoded().length <= 0) {
				return true;
			}
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * A CertificateEncodingException is printed and the certificate counts as empty.
	 */
	protected static boolean isEmpty(X509Certificate certificate) {
		boolean result = true;

		try {
			if (certificate != null && certificate.getEncoded().length > 0) {
				result = false;
			}
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}

	protected static boolean isEmpty(PrivateKey privateKey) {
		boolean result = true;

		if (privateKey != null && privateKey.getEncoded().length > 0) {
			result = false;
		}

		return result;
	}

	protected static boolean isEmpty(DERBitString target) {
		boolean result = true;

		if (target != null && target.getBytes().length > 0) {
			result = false;
		}

		return result;
	}

	protected static boolean isEmpty(ASN1TaggedObject target) {
		boolean result = true;

		try {
			if (target != null && target.getEncoded().length > 0) {
				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Creates the file or overwrites it. I/O failures are printed, not thrown, so the caller gets
	 * no sign that the write failed.
	 */
	protected static void writeToFile(byte[] data, String path) {
		FileOutputStream fos = null;

		try {
			File file = new File(path);
			fos = new FileOutputStream(file);

			fos.write(data);
			fos.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the password before checking the path. An empty path throws MydataException, and a
	 * null returned by getFromFile after an I/O error is passed to PKCS8Utils unchanged.
	 */
	protected static PrivateKey getSignPrivateKey() {
		byte[] bPrivateKey = null;
		PrivateKey privateKey = null;
		
		String path = AuthConfiguration.getConfig().getString("mio.auth.verify.server.signPri");
		String password = getDecryptedPassword();
		
		if (isEmpty(path)) {
			throw new MydataException("signPri's path value is empty in properties file.", ErrorCode.EMPTY_VALUE_IN_PROPERTIES);
		}
		
		bPrivateKey = getFromFile(path);
		privateKey = PKCS8Utils.getPrivateKeyFromKeyFile(bPrivateKey, password);

		return privateKey;
	}
	
	/**
	 * Casts each byte straight to a char with no charset. Bytes 0 to 127 keep their code point,
	 * while negative bytes sign-extend, e.g. (byte)0x80 becomes U+FF80 rather than U+0080.
	 */
	protected static String byte_to_string(byte[] arr) {
		StringBuilder sb = new StringBuilder();

		for (byte b : arr) {
			char ch = (char) b;
			sb.append(ch);
		}

		return sb.toString();
	}
	
	/**
	 * Masking with 0xff gives negative bytes two digits, e.g. -1 gives "ff". Values 0 to 15 get a
	 * leading "0", so every byte takes exactly two lowercase characters, e.g. 10 gives "0a".
	 */
	protected static String encode(byte[] bytes) {
		StringBuffer hexString = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {

			if (bytes[i] <= 0xF && bytes[i] >= 0) {
				hexString.append("0" + Integer.toHexString(bytes[i] & 0xff));
			} else {
				hexString.append(Integer.toHexString(bytes[i] & 0xff));
			}
		}

		return hexString.toString();
	}
	
	/**
	 * Returns the configured value exactly as read; this method applies no transformation.
	 */
	protected static String getDecryptedPassword(){
		String password = AuthConfiguration.getConfig().getString("mio.auth.verify.server.key.password");
		
		return password;
	}
	
	/* AES Decrypt - CBC, key taken from the local MAC address */
	private static byte[] aesDecrypt(byte[] encrypted_data) {
		byte[] result = (byte[]) null;
		byte[] iv = {0x26, (byte) 0x8d, 0x66, (byte) 0xa7, 0x35, (byte) 0xa8, 0x1a, (byte) 0x81, 0x6f, (byte) 0xba, (byte) 0xd9, (byte) 0xfa, 0x36, 0x16, 0x25, 0x01};
		String macAddr = getMacAddr().substring(0, 16);
		SecretKeySpec key = new SecretKeySpec(macAddr.getBytes(), "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		Cipher cipher;
		
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
			result = cipher.doFinal(encrypted_data);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static String getMacAddr(){
		String result = "";
		
		try {
			InetAddress ip = InetAddress.getByName(getLocalServerIP());
			NetworkInterface network = NetworkInterface.getByInetAddress(ip);
			byte[] mac = network.getHardwareAddress();
			StringBuilder sb = new StringBuilder();
			
			for (int i = 0; i < mac.length; i++) {
				sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-"
						: ""));
			}
			result = sb.toString();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private static String getLocalServerIP() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			
			while( en.hasMoreElements() ) {
				NetworkInterface netIf = en.nextElement();
				Enumeration<InetAddress> ipAddr = netIf.getInetAddresses();
				
				while( ipAddr.hasMoreElements() ) {
					InetAddress inetAddress = ipAddr.nextElement();
					
					if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
						String ip = inetAddress.getHostAddress().toString();
						return ip;
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Pads by the length remainder: 2 gets "==" and 3 gets "=", while 0 and 1 are left alone, e.g.
	 * "YWJ" becomes "YWJ=".
	 */
	private static String base64_padding(String encoded_data){
		StringBuffer sb = new StringBuffer(encoded_data);
		
		switch (sb.length() % 4) {
		case 2:
			sb.append("==");
			break;
		case 3:
			sb.append("=");
			break;
		}
		
		return sb.toString();
	}
	
	/**
	 * Maps '-' to '+' and '_' to '/', then removes every '.' and '~'.
	 */
	private static String convert_char_url_to_base(String encoded_data){
		String result = encoded_data;
		result = result.replace("-", "+");
		result = result.replace("_", "/");
		result = result.replace(".", "");
		result = result.replace("~", "");
	
		return result;
	}
	
	private static String convert_char_base_to_url(String base64_encoded_data){
		String result = base64_encoded_data;
		result = result.replace("+", "-");
		result = result.replace("/", "_");
		
		return result;
	}
	
	/**
	 * Passes only when the sequence holds strictly more than size elements, e.g. size 2 needs at
	 * least 3. Otherwise it throws MydataException with INVALID_STRUCTURE, so it never returns
	 * false.
	 */
	protected static boolean isValidSize(ASN1Sequence sequence, int size, String errorMsg){
		boolean result = false;
		
		if (sequence.size() > size) {
			result = true;
		} else {
			throw new MydataException(errorMsg, ErrorCode.INVALID_STRUCTURE);
		}
			
		return result;
	}
	
	/**
	 * Applies the same strictly-greater rule to an ASN1Set.
	 */
	protected static boolean isValidSize(ASN1Set set, int size, String errorMsg){
		boolean result = false;
		
		if (set.size() > size) {
			result = true;
		} else {
			throw new MydataException(errorMsg, ErrorCode.INVALID_STRUCTURE);
		}
			
		return result;
	}
}
