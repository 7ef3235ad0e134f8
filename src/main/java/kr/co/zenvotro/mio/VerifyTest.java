/*
 * Signs the sample data through SignTest, takes signedPersonInfoReq from the first signedDataList
 * entry and sends it directly to the ucpid server, without the checks that process performs.
 */
package kr.co.zenvotro.mio;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerifyTest {
	public static void main(String[] args) throws Exception {
		JSONObject signResult = SignTest.makeSign();
		if (signResult == null) {
			System.out.println("no signing certificate found");
			return;
		}
		
		String signdata = signResult.getJSONArray("signedDataList").getJSONObject(0).getString("signedPersonInfoReq");
		
		// Keys are org codes; processSignedPersonInfoReq looks up MOC9999999, which is passed as
		// orgCode below.
		Map<String, String> cpCodeMap = new HashMap<String, String>();
		cpCodeMap.put("ZWAACP0000", "C0123456789A");
		cpCodeMap.put("MOC9999999", "C0123456789A");

		MydataSignVerifyWrapper instance = MydataSignVerifyWrapper.getInstance(cpCodeMap);
		
		System.out.println("####################### verify signature by dalronia verifyd ##########################");
	    
	    System.out.println("####################### processing ucpid request ##########################");
		String txId = "MD_MydataCODE_ISP000CODE_AMG300CODE_CA0000CODE_YYMMDDHHMMSS_1624947315821_C0123456789A";
	    
		// Only the ZXAACP0000 CA code reaches the server; a failed request or a non-ok status ends
		// the run with AuthException.
		instance.processSignedPersonInfoReq("ZXAACP0000", "MOC9999999", signdata, txId);
	}
}
