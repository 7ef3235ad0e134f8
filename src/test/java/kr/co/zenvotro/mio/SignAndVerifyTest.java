/*
 * Tests signing through the client wrapper and verifying the result. The first test signs two
 * consent elements with the certificate at index 1, then reads the certificate, serial number,
 * both nonces and the signing time back out of the CMS bytes. The second test verifies both
 * signatures of one element with the verifier wrapper and checks that the signed text comes back.
 * It then flips one bit so that verification must fail with a set message. Both tests get the
 * client through getInstance, so a certificate index means the same entry of client.getCertList()
 * in each.
 */
package kr.co.zenvotro.mio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

import kr.co.zenvotro.mio.utils.ClientUtils;
import kr.co.zenvotro.mio.utils.VarUtils;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SignAndVerifyTest {

	private final MydataSignClientWrapper client = MydataSignClientWrapper.getInstance();

	@Test
	void makeSignSignsEachElementWithTheChosenCertificate() throws Exception {
		// Index 1 picks the second entry of client.getCertList(), which the certificate and serial
		// assertions below compare against.
		JSONArray list = client.makeSign(MyData.array("MOC0000001", "MOC0000002"), 1).getJSONArray("signedDataList");

		assertEquals(2, list.length());
		// The output keeps the input order, so element 1 carries the second orgCode.
		assertEquals("MOC0000002", list.getJSONObject(1).getString("orgCode"));
		// Each signed field is base64url text of DER CMS bytes, so it is decoded before the
		// ClientUtils readers parse it.
		byte[] signedConsent = VarUtils.base64_url_decoding(list.getJSONObject(0).getString("signedConsent"));
		byte[] signedPersonInfoReq = VarUtils.base64_url_decoding(list.getJSONObject(0).getString("signedPersonInfoReq"));
		assertArrayEquals(client.getCertList().get(1).getCert().getEncoded(), ClientUtils.get_certificate_from_cms(signedConsent));
		assertEquals(((X509Certificate) client.getCertList().get(1).getCert()).getSerialNumber(), ClientUtils.get_certSerialNumber_from_cms(signedConsent));
		// The consent nonce is read back from inside the signed content, which shows that the
		// consentInfo JSON itself is what got signed.
		assertEquals(MyData.CONSENT_NONCE, ClientUtils.get_consentNonce_from_signdConsentInfo(signedConsent));
		assertEquals(MyData.UCPID_NONCE, ClientUtils.get_ucpidNonce_from_signedPersonInfoReq(signedPersonInfoReq));

		// A zone that makes the current hour 15, so a 12-hour pattern would show 03.
		TimeZone earlier = TimeZone.getDefault();
		// The offset makes the UTC hour plus the offset equal 15 mod 24. For example, UTC hour 9
		// gives (39 - 9) % 24 = 6, so GMT+6 puts local time at 15. getSigningTime_str must then
		// agree with an explicit 24-hour HH pattern in that default zone.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (39 - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24));
		try {
			assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ClientUtils.getSigningTime(signedPersonInfoReq)),
					ClientUtils.getSigningTime_str(signedPersonInfoReq));
		} finally {
			// Restoring the default zone in finally keeps the change from reaching other tests in
			// the same JVM.
			TimeZone.setDefault(earlier);
		}
		// A SEQUENCE cut short inside its first element does not parse.
		byte[] cut = { 0x30, 0x05, 0x02 };
		// Both readers give null for bytes that do not parse, rather than throwing.
		assertNull(ClientUtils.getSigningTime(cut));
		assertNull(ClientUtils.getSigningTime_str(cut));
	}

	@Test
	void verifySignReturnsTheSignedTextAndRejectsAlteredSignatures() {
		JSONObject signed = client.makeSign(MyData.array("MOC0000001"), 0).getJSONArray("signedDataList").getJSONObject(0);
		MydataSignVerifyWrapper verifier = MydataSignVerifyWrapper.getInstance(MyData.CP_CODES);

		// bplaintext is the content exactly as signed, which is UTF-8 JSON of consentInfo, so it
		// can be parsed directly.
		String consentInfo = new String(verifier.verifySign(signed.getString("signedConsent")).getDataInfo().bplaintext,
				StandardCharsets.UTF_8);
		assertEquals(MyData.CONSENT_NONCE, new JSONObject(consentInfo).getString("consentNonce"));
		// The signed PersonInfoReq is DER. Element 1 is the ucpidNonce OCTET STRING, whose raw
		// bytes equal the base64url-decoded nonce.
		ASN1Sequence personInfoReq = ASN1Sequence.getInstance(
				verifier.verifySign(signed.getString("signedPersonInfoReq")).getDataInfo().bplaintext);
		assertArrayEquals(VarUtils.base64_url_decoding(MyData.UCPID_NONCE),
				ASN1OctetString.getInstance(personInfoReq.getObjectAt(1)).getOctets());

		// The signature value is the last field of the message.
		byte[] altered = VarUtils.base64_url_decoding(signed.getString("signedConsent"));
		// XOR with 1 changes only the low bit of the last byte, so the message still parses. The
		// failure must therefore come from the signature check, with its own message.
		altered[altered.length - 1] ^= 1;
		AuthException e = assertThrows(AuthException.class, () -> verifier.verifySign(VarUtils.base64_url_encoding(altered)));
		assertEquals("sign verification failed", e.getMessage());
	}
}
