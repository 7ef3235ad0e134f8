/*
 * Exercises the verifier's UCPID request and its full request processing against a UCPID server
 * stub that runs once for the whole class. signed() makes a signed element for org MOC9999999 with
 * the chosen certificate, and ucpid() sends its signedPersonInfoReq. request() builds the map that
 * process reads, where the signed consent travels under "password" and the CI under "username".
 * Each rejection case changes one thing in an otherwise valid request, so the expected message
 * names that one check.
 */
package kr.co.zenvotro.mio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import kr.co.zenvotro.mio.utils.UCPIDResponse;
import kr.co.zenvotro.mio.utils.VarUtils;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ucpid.UCPIDServerStub;

class UcpidAndProcessTest {

	private static ServerSocket ucpidServer;

	/**
	 * Uses the same CP_CODES map as every other test, since the verifier keeps the first map it is
	 * handed.
	 */
	private final MydataSignVerifyWrapper verifier = MydataSignVerifyWrapper.getInstance(MyData.CP_CODES);

	@BeforeAll
	static void startUcpidServer() throws IOException {
		ucpidServer = UCPIDServerStub.start();
	}

	@AfterAll
	static void stopUcpidServer() throws IOException {
		ucpidServer.close();
	}

	/**
	 * certId indexes the client's certificate list. Indexes 0 and 1 give different certificates,
	 * which the mismatch case relies on.
	 */
	private static JSONObject signed(int certId) {
		return MydataSignClientWrapper.getInstance().makeSign(MyData.array("MOC9999999"), certId)
				.getJSONArray("signedDataList").getJSONObject(0);
	}

	private UCPIDResponse ucpid(String caCode, String signedPersonInfoReq) {
		// "tx-1" goes out as the request number and comes back from the response as
		// getCpRequestNumber.
		return verifier.processSignedPersonInfoReq(caCode, "MOC9999999", signedPersonInfoReq, "tx-1");
	}

	/**
	 * The two signed fields can come from different elements, so one test can pair certificates
	 * that do not match.
	 */
	private Map<String, String> request(JSONObject personInfoReqSigned, JSONObject consentSigned, String ci) {
		Map<String, String> request = new HashMap<String, String>();
		request.put("ca_code", "ZXAACP0000");
		request.put("org_code", "MOC9999999");
		request.put("signed_person_info_req", personInfoReqSigned.getString("signedPersonInfoReq"));
		request.put("ucpid_nonce", MyData.UCPID_NONCE);
		request.put("password", consentSigned.getString("signedConsent"));
		request.put("consent_nonce", MyData.CONSENT_NONCE);
		request.put("tx_id", "tx-1");
		request.put("username", ci);
		return request;
	}

	private void assertFails(String message, Map<String, String> request) {
		assertEquals(message, assertThrows(AuthException.class, () -> verifier.process(request)).getMessage());
	}

	@Test
	void ucpidRequestReturnsTheSignersIdentity() {
		UCPIDResponse response = ucpid("ZXAACP0000", signed(0).getString("signedPersonInfoReq"));

		// The CP code returned matches the value CP_CODES maps to org MOC9999999.
		assertEquals("C0123456789A", response.getCpCode());
		assertEquals("tx-1", response.getCpRequestNumber());
		assertEquals("Test user1", response.getRealName());
		assertNotNull(response.getCi());
	}

	@Test
	void ucpidRequestFailsForAnotherCaARefusedRequestOrNoServer() throws IOException {
		String signedPersonInfoReq = signed(0).getString("signedPersonInfoReq");
		byte[] altered = VarUtils.base64_url_decoding(signedPersonInfoReq);
		altered[altered.length - 1] ^= 1;

		// The same signed request is refused under a different CA code, and an altered signature
		// is refused under the right one. Both surface as the same message.
		assertEquals("ucpid request fail", assertThrows(AuthException.class, () -> ucpid("ZXAACP0001", signedPersonInfoReq)).getMessage());
		assertEquals("ucpid request fail",
				assertThrows(AuthException.class, () -> ucpid("ZXAACP0000", VarUtils.base64_url_encoding(altered))).getMessage());

		int closedPort;
		// Binding port 0 lets the system pick a free port. The try block closes the socket,
		// leaving nothing listening there, so a connection to it fails.
		try (ServerSocket free = new ServerSocket(0)) {
			closedPort = free.getLocalPort();
		}
		// The verifier must read the port from configuration on each request for this case to
		// reach the closed port.
		AuthConfiguration.getConfig().setProperty("mio.auth.verify.ucpidserver.port", closedPort);
		try {
			assertEquals("ucpid request fail", assertThrows(AuthException.class, () -> ucpid("ZXAACP0000", signedPersonInfoReq)).getMessage());
		} finally {
			// Restores the stub's real port in finally so later tests still reach the server.
			AuthConfiguration.getConfig().setProperty("mio.auth.verify.ucpidserver.port", ucpidServer.getLocalPort());
		}
	}

	@Test
	void processReturnsTheRequestWithItsConsentInfo() {
		JSONObject signed = signed(0);
		// The CI comes from a real UCPID round trip so that process's CI comparison can pass.
		String ci = ucpid("ZXAACP0000", signed.getString("signedPersonInfoReq")).getCi();

		// One signed element supplies both fields, so the certificates and nonces agree.
		Map<String, String> result = verifier.process(request(signed, signed, ci));

		assertEquals("tx-1", result.get("tx_id"));
		assertEquals(MyData.CONSENT_NONCE, new JSONObject(result.get("consentInfo")).getString("consentNonce"));
	}

	@Test
	void processRejectsARequestThatDoesNotHoldTogether() {
		JSONObject signed = signed(0);
		String ci = ucpid("ZXAACP0000", signed.getString("signedPersonInfoReq")).getCi();

		Map<String, String> missing = request(signed, signed, ci);
		missing.remove("tx_id");
		assertFails("[tx_id] not found in request", missing);
		Map<String, String> otherUcpidNonce = request(signed, signed, ci);
		// Sends the consent nonce as the ucpid_nonce, so only that comparison fails.
		otherUcpidNonce.put("ucpid_nonce", MyData.CONSENT_NONCE);
		assertFails("[ucpid_nonce] does not match", otherUcpidNonce);
		Map<String, String> otherConsentNonce = request(signed, signed, ci);
		otherConsentNonce.put("consent_nonce", MyData.UCPID_NONCE);
		assertFails("[consent_nonce] does not match", otherConsentNonce);
		// signed(1) signs the consent with the second certificate while the PersonInfoReq keeps
		// the first.
		assertFails("certificates in signedPersonInfoReq and signedConsent must be equal", request(signed, signed(1), ci));
		// Appending one character is enough to make the CI differ from the response's.
		assertFails("ci is not equals to that from ucpidResponse", request(signed, signed, ci + "x"));
	}
}
