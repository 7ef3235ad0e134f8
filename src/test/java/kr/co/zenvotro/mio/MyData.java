package kr.co.zenvotro.mio;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Consent request arrays as a MyData client hands them to makeSign. */
class MyData {

	/**
	 * Carried as text inside consentInfo and compared with the string that the signature gives
	 * back.
	 */
	static final String CONSENT_NONCE = "QUJDREVGR0hJSktMTU5PUA==";

	/**
	 * Base64url-decoded into the OCTET STRING of PersonInfoReq; tests compare against this text or
	 * its bytes.
	 */
	static final String UCPID_NONCE = "MTIzNDU2Nzg5MDEyMzQ1Ng==";

	/** Every test hands the verifier this map: it keeps the one it is first given. */
	static final Map<String, String> CP_CODES = Map.of("MOC9999999", "C0123456789A");

	/**
	 * Every orgCode gets one element with the same nonces, so only orgCode tells the elements
	 * apart.
	 */
	static String array(String... orgCodes) {
		JSONArray array = new JSONArray();
		for (String orgCode : orgCodes) {
			JSONObject consent = new JSONObject().put("purpose", "통합계좌 마이데이터 서비스 제공")
					.put("snd_org_code", orgCode).put("scheduled", true);
			// realName and ci are true, gender is false and the rest are absent, so the agreement
			// bits are 0x88.
			JSONObject agree = new JSONObject().put("realName", true).put("gender", false).put("ci", true);
			array.put(new JSONObject().put("orgCode", orgCode)
					.put("consentInfo", new JSONObject().put("consent", consent).put("consentNonce", CONSENT_NONCE))
					.put("ucpidRequestInfo", new JSONObject().put("ispUrlInfo", "www.isp.example")
							.put("ucpidNonce", UCPID_NONCE).put("userAgreeInfo", agree)
							.put("userAgreement", "본인확인 요청에 동의합니다.")));
		}
		return array.toString();
	}
}
