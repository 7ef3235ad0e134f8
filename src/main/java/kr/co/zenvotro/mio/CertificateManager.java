package kr.co.zenvotro.mio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kr.co.zenvotro.mio.utils.PKCS7Utils;
import kr.co.zenvotro.mio.utils.PKCS8Utils;
import kr.co.zenvotro.mio.utils.VarUtils;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the user certificates with their keys, and signs MyData consent requests with one of them.
 */
public class CertificateManager {

	/** The userAgreeInfo names in the bit order of PersonInfoReq's BIT STRING. */
	private static final String[] USER_AGREE_INFO = { "realName", "gender", "nationalInfo", "birthDate", "ci" };

	/**
	 * Each folder under the configured certificate folder that holds signCert.der and signPri.key
	 * gives one entry; the list is sorted by path, so an index names the same certificate each
	 * run.
	 */
	public static List<CertificateAndKey> getUserCertificateAndKeyList() throws CertificateException {
		String certDir = AuthConfiguration.getConfig().getString("mio.auth.client.certDir");
		// One password is used for every signPri.key that is found.
		String password = AuthConfiguration.getConfig().getString("mio.auth.client.key.password");
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		List<CertificateAndKey> certList = new ArrayList<CertificateAndKey>();

		try (Stream<Path> paths = Files.walk(Paths.get(certDir))) {
			// Path.endsWith compares whole name elements, so only a file named exactly
			// signCert.der matches. Sorting by full path means adding or removing a folder shifts
			// every index after it.
			List<Path> certFiles = paths.filter(p -> p.endsWith("signCert.der")).sorted().collect(Collectors.toList());
			for (Path certFile : certFiles) {
				Path dir = certFile.getParent();
				// A file that is not a certificate throws CertificateException straight out,
				// ending the load.
				Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(Files.readAllBytes(certFile)));
				// The key must sit in the same folder as its certificate; a missing key file is an
				// IOException and fails the whole list.
				PrivateKey privKey = PKCS8Utils.getPrivateKeyFromKeyFile(Files.readAllBytes(dir.resolve("signPri.key")), password);
				certList.add(new CertificateAndKey(cert, privKey, dir.toString()));
			}
		} catch (IOException e) {
			// Any read failure ends the load, and no partial list is returned.
			throw new CertificateException("failed to read certificates in " + certDir, e);
		}
		return certList;
	}

	/**
	 * Signs each element's consentInfo JSON text as signedConsent and its ucpidRequestInfo, as a
	 * PersonInfoReq, as signedPersonInfoReq; the result keeps the order of the input.
	 */
	public static JSONObject cmsSignForMyData(JSONArray myDataJsonArr, CertificateAndKey certAndKey) {
		JSONArray signedDataList = new JSONArray();
		try {
			byte[] certificate = certAndKey.getCert().getEncoded();
			for (int i = 0; i < myDataJsonArr.length(); i++) {
				JSONObject myData = myDataJsonArr.getJSONObject(i);
				// The signature covers exactly these toString bytes, with org.json's key order.
				// The verifier must take the text out of the signed message rather than rebuild
				// it.
				byte[] consentInfo = myData.getJSONObject("consentInfo").toString().getBytes(StandardCharsets.UTF_8);
				byte[] personInfoReq = getPersonInfoReq(myData.getJSONObject("ucpidRequestInfo"));

				JSONObject signedData = new JSONObject();
				signedData.put("orgCode", myData.getString("orgCode"));
				// Both signatures use one certificate; process rejects a pair whose certificates
				// differ.
				signedData.put("signedPersonInfoReq", sign(certAndKey.getPrivKey(), personInfoReq, certificate));
				signedData.put("signedConsent", sign(certAndKey.getPrivKey(), consentInfo, certificate));
				signedDataList.put(signedData);
			}
		} catch (CertificateEncodingException | IOException e) {
			// Checked failures become the unchecked AuthException, which carries only the message.
			throw new AuthException("failed to make signed data: " + e.getMessage());
		}
		return new JSONObject().put("signedDataList", signedDataList);
	}

	private static String sign(PrivateKey privateKey, byte[] data, byte[] certificate) throws IOException {
		return VarUtils.base64_url_encoding(PKCS7Utils.makeSignedData(privateKey, data, certificate, 1).getEncoded());
	}

	/**
	 * PersonInfoReq ::= SEQUENCE { userAgreement UTF8String, ucpidNonce OCTET STRING,
	 * userAgreeInfo BIT STRING, ispUrlInfo PrintableString }
	 */
	private static byte[] getPersonInfoReq(JSONObject ucpidRequestInfo) throws IOException {
		JSONObject userAgreeInfo = ucpidRequestInfo.getJSONObject("userAgreeInfo");
		// Bit 0 is the most significant bit of one byte, and a name that is absent or not true
		// counts as not agreed. Example: realName and ci alone give 0x80 | 0x08 = 0x88.
		int agreed = 0;
		for (int bit = 0; bit < USER_AGREE_INFO.length; bit++) {
			if (userAgreeInfo.optBoolean(USER_AGREE_INFO[bit])) {
				agreed |= 0x80 >> bit;
			}
		}

		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERUTF8String(ucpidRequestInfo.getString("userAgreement")));
		v.add(new DEROctetString(VarUtils.base64_url_decoding(ucpidRequestInfo.getString("ucpidNonce"))));
		v.add(new DERBitString(agreed));
		v.add(new DERPrintableString(ucpidRequestInfo.getString("ispUrlInfo")));
		// The field order is the ASN.1 order; readers take ucpidNonce at index 1.
		return new DERSequence(v).getEncoded();
	}

}
