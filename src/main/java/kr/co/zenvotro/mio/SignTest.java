/*
 * Command-line check that signs a fixed sample consent and person-info JSON array with the first
 * loaded certificate and prints the result. makeSign returns that JSON so VerifyTest can reuse it,
 * or null when no certificate is loaded. getInstance loads the certificate list on first use and
 * throws AuthException if loading fails.
 */
package kr.co.zenvotro.mio;

import java.util.List;

import org.json.JSONObject;

public class SignTest {
	public static void main(String[] args) throws Exception {
		makeSign();
	}

	public static JSONObject makeSign() throws Exception {
		MydataSignClientWrapper clientWrapper = MydataSignClientWrapper.getInstance();

		List<CertificateAndKey> certAndKeys = clientWrapper.getCertList();

		// An empty certificate list is not an error here; nothing more is printed and the method
		// returns null.
		if (certAndKeys.size() > 0) {
			System.out.println(certAndKeys.get(0).toString());

			// The array holds one object with consentInfo, which carries consentNonce, along with
			// orgCode and ucpidRequestInfo, which carries ucpidNonce; both nonces are fixed sample
			// values.
			String data = "[\r\n"
					+ "  {\r\n" + "    \"consentInfo\": {\r\n" + "      \"consent\": {\r\n"
					+ "        \"cycle\": {\r\n" + "          \"add_cycle\": \"1/d\",\r\n"
					+ "          \"fnd_cycle\": \"1/w\"\r\n" + "        },\r\n"
					+ "        \"end_date\": \"20221231235959\",\r\n"
					+ "        \"holding_period\": \"20221231235959\",\r\n"
					+ "        \"purpose\": \"통합계좌 마이데이터 서비스 제공\",\r\n"
					+ "        \"rcv_org_code\": \"MOC1234567\",\r\n" + "        \"scheduled\": true,\r\n"
					+ "        \"snd_org_code\": \"MOC9999999\",\r\n" + "        \"target_info\": [\r\n"
					+ "          {\r\n" + "            \"asset_list\": [\r\n" + "              {\r\n"
					+ "                \"asset\": \"all_asset\"\r\n" + "              }\r\n"
					+ "            ],\r\n" + "            \"scope\": \"invest.list\"\r\n"
					+ "          }\r\n" + "        ]\r\n" + "      },\r\n"
					+ "      \"consentNonce\": \"QUJDREVGR0hJSktMTU5PUA==\"\r\n" + "    },\r\n"
					+ "    \"orgCode\": \"ZWAACP0000\",\r\n" + "    \"ucpidRequestInfo\": {\r\n"
					+ "      \"ispUrlInfo\": \"www.isp.example\",\r\n"
					+ "      \"ucpidNonce\": \"12345678901234\",\r\n" + "      \"userAgreeInfo\": {\r\n"
					+ "        \"birthDate\": true,\r\n" + "        \"ci\": true,\r\n"
					+ "        \"gender\": true,\r\n" + "        \"nationalInfo\": true,\r\n"
					+ "        \"realName\": true\r\n" + "      },\r\n"
					+ "      \"userAgreement\": \"본인확인 이용약관:본인확인 요청에 동의합니다.\"\r\n"
					+ "    }\r\n" + "  }\r\n" + "]";

			System.out.println("###################### generated signatures ########################");
			
			// Index 0 selects the same certificate printed above.
			JSONObject signResult = clientWrapper.makeSign(data, 0);
			// toString(4) pretty-prints the result with four-space indentation.
			System.out.println(signResult.toString(4));
			
			return signResult;
		}
		return null;
	}
}
