/*
 * Verifies a pair of signed CMS messages from a login request and confirms the signer's identity
 * with a remote ucpid server. process checks that all eight request fields are present, pulls the
 * certificate, nonce and signing time out of both messages, requires both to be signed under 10
 * minutes ago with matching nonces, then has a local verify daemon check each signature. It then
 * requires identical certificates, sends the person-info message to the ucpid server over a
 * length-prefixed socket exchange, and requires the returned ci to equal the username. The
 * singleton keeps only the org-code map; hosts and ports are read from AuthConfiguration on each
 * call.
 */
package kr.co.zenvotro.mio;

import com.dalronia.sign.SKSignedDataInfo;
import com.dalronia.sign.SKVerifyExtInfo;
import com.dalronia.sign.SKVerifyc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import kr.co.zenvotro.mio.utils.ClientUtils;
import kr.co.zenvotro.mio.utils.RequestUtils;
import kr.co.zenvotro.mio.utils.ResponseUtils;
import kr.co.zenvotro.mio.utils.StatusUtils;
import kr.co.zenvotro.mio.utils.UCPIDResponse;
import kr.co.zenvotro.mio.utils.UCPIDResponseUtils;
import kr.co.zenvotro.mio.utils.VarUtils;

import org.apache.commons.lang3.StringUtils;

public class MydataSignVerifyWrapper {

	private static Logger logger = Logger.getLogger(MydataSignVerifyWrapper.class.getName());

	private static MydataSignVerifyWrapper instance;

	/**
	 * Maps an org code from the request to the cp code sent to the ucpid server; an org code
	 * absent from the map yields a null cp code.
	 */
	private Map<String, String> cpCodeMap;

	private MydataSignVerifyWrapper(Map<String, String> cpCodeMap) {
		this.cpCodeMap = cpCodeMap;
	}

	/**
	 * Only the map from the first call is kept; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static MydataSignVerifyWrapper getInstance(Map<String, String> cpCodeMap) {
		synchronized (MydataSignVerifyWrapper.class) {
			if (instance == null) {
				instance = new MydataSignVerifyWrapper(cpCodeMap);
			}
			return instance;
		}
	}

	/**
	 * Returns a copy of requestMap plus a consentInfo entry holding the verified consent
	 * plaintext; every failed check throws AuthException instead of returning.
	 */
	public Map<String, String> process(Map<String, String> requestMap) {

		String caCode = requestMap.get("ca_code");
		String orgCode = requestMap.get("org_code");
		String signedPersonInfoReq = requestMap.get("signed_person_info_req");
		String ucpidNonce = requestMap.get("ucpid_nonce");
		// The signed consent arrives under the password key, and the ci under the username key.
		String signedConsent = requestMap.get("password");
		String consentNonce = requestMap.get("consent_nonce");
		String txId = requestMap.get("tx_id");
		String ci = requestMap.get("username");

		if (caCode == null) {
			throw new AuthException("[ca_code] not found in request");
		}
		if (orgCode == null) {
			throw new AuthException("[org_code] not found in request");
		}
		if (signedPersonInfoReq == null) {
			throw new AuthException("[signed_person_info_req] not found in request");
		}
		if (ucpidNonce == null) {
			throw new AuthException("[ucpid_nonce] not found in request");
		}
		if (signedConsent == null) {
			throw new AuthException("[password] not found in request");
		}
		if (consentNonce == null) {
			throw new AuthException("[consent_nonce] not found in request");
		}
		if (txId == null) {
			throw new AuthException("[tx_id] not found in request");
		}
		if (ci == null) {
			throw new AuthException("[username] not found in request");
		}

		// extract certificate, nonce and signing time from both CMS
		byte[] signedPersonInfoReqDecoded = VarUtils.base64_url_decoding(signedPersonInfoReq);
		// Both messages arrive as URL-safe base64 and are decoded once here for the field
		// extraction that follows.
		byte[] signedPersonInfoReqCert = ClientUtils.get_certificate_from_cms(signedPersonInfoReqDecoded);
		String ucpidNonceInCms = ClientUtils.get_ucpidNonce_from_signedPersonInfoReq(signedPersonInfoReqDecoded);
		Date signedPersonInfoReqSigningTime = ClientUtils.getSigningTime(signedPersonInfoReqDecoded);

		byte[] signedConsentDecoded = VarUtils.base64_url_decoding(signedConsent);
		byte[] signedConsentCert = ClientUtils.get_certificate_from_cms(signedConsentDecoded);
		String consentNonceInCms = ClientUtils.get_consentNonce_from_signdConsentInfo(signedConsentDecoded);
		Date signedConsentSigningTime = ClientUtils.getSigningTime(signedConsentDecoded);

		// both signing times must be less than 10 minutes before now
		Date now = new Date();
		// getDateDiff truncates, so a signing time 9 minutes 59 seconds old gives 9 and passes,
		// while exactly 10 minutes gives 10 and fails; a signing time in the future gives zero or
		// a negative value and also passes.
		long diffMinutes = MydataSignVerifyWrapper.getDateDiff(signedPersonInfoReqSigningTime, now, TimeUnit.MINUTES);
		if (diffMinutes >= 10) {
			throw new AuthException("signingtime in signedPersonInfoReq is expired");
		}
		diffMinutes = MydataSignVerifyWrapper.getDateDiff(signedConsentSigningTime, now, TimeUnit.MINUTES);
		if (diffMinutes >= 10) {
			throw new AuthException("signingtime in signedConsent is expired");
		}

		// The request nonce is known to be non-null here, so a null nonce extracted from the CMS
		// fails the comparison.
		if (!StringUtils.equals(ucpidNonce, ucpidNonceInCms)) {
			throw new AuthException("[ucpid_nonce] does not match");
		}

		if (!StringUtils.equals(consentNonce, consentNonceInCms)) {
			throw new AuthException("[consent_nonce] does not match");
		}

		// The result of this first call is discarded, because verifySign never returns on failure;
		// reaching the next line means the signature verified.
		this.verifySign(signedPersonInfoReq);
		SKVerifyResult verifyResultSignedConsent = this.verifySign(signedConsent);

		String consentInfo;

		try {
			// bplaintext is the consent content the daemon extracted during verification, decoded
			// here as UTF-8.
			consentInfo = new String(verifyResultSignedConsent.getDataInfo().bplaintext, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AuthException("failed to get consentInfo in CMS");
		}

		// Arrays.compare returns 0 when both certificate byte arrays hold the same bytes, tying
		// both messages to one signing certificate.
		if (Arrays.compare(signedPersonInfoReqCert, signedConsentCert) != 0) {
			throw new AuthException("certificates in signedPersonInfoReq and signedConsent must be equal");
		}

		// The network round trip runs only after every local check has passed.
		UCPIDResponse ucpidResponse = this.processSignedPersonInfoReq(caCode, orgCode, signedPersonInfoReq, txId);

		if (!StringUtils.equals(ci, ucpidResponse.getCi())) {
			throw new AuthException("ci is not equals to that from ucpidResponse");
		}

		HashMap<String, String> ret = new HashMap<String, String>();

		// All raw request values, including password and username, are copied into the result
		// before consentInfo is added.
		ret.putAll(requestMap);
		ret.put("consentInfo", consentInfo);

		return ret;
	}

	/**
	 * Builds a ucpid request from the decoded signed person-info message, a fresh nonce and this
	 * server's signing certificate read from the configured file, sends it, and returns the parsed
	 * response only when the status is ok and the nonce comes back unchanged.
	 */
	public UCPIDResponse processSignedPersonInfoReq(String caCode, String orgCode, String signedPersonInfoReq,
			String txId) {

		byte[] signedPersonInfoReqDecoded = VarUtils.base64_url_decoding(signedPersonInfoReq);

		String signCertPath = AuthConfiguration.getConfig().getString("mio.auth.verify.server.signCert");

		byte[] certificate = VarUtils.getFromFile(signCertPath);

		// A new random nonce per request lets the response be tied to this request by the nonce
		// check below.
		Random r = new SecureRandom();
		byte[] nonceBytes = new byte[16];
		r.nextBytes(nonceBytes);
		String ucpIdNonce = VarUtils.base64_url_encoding(nonceBytes);

		String cpCode = cpCodeMap.get(orgCode);
		// The transaction id is sent as the cp request number.
		String cpRequestNumber = txId;

		// Only the ZXAACP0000 CA code is sent to a server; any other code falls through to the
		// final throw.
		if ("ZXAACP0000".equals(caCode)) {
			String serverIp = AuthConfiguration.getConfig().getString("mio.auth.verify.ucpidserver.host", "203.0.113.10");
			int serverPort = AuthConfiguration.getConfig().getInt("mio.auth.verify.ucpidserver.port", 8098);
			byte[] UCPIDRequest = RequestUtils.getUCPIDRequest(ucpIdNonce, cpCode, cpRequestNumber, certificate, signedPersonInfoReqDecoded, 1);

			// The request and the response are both also written to standard output as standard
			// base64.
			System.out.println("UCPIDRequest  >>> " + Base64.getEncoder().encodeToString(UCPIDRequest));
			logger.info("request to ucpid server is started.");

			// An I/O error with the server throws the same "ucpid request fail" as below.
			byte[] bUCPIDResponse = request2UCPID(UCPIDRequest, serverIp, serverPort);

			System.out.println("UCPIDResponse <<< " + Base64.getEncoder().encodeToString(bUCPIDResponse) );
			logger.info("request to ucpid server is successfully done.");

			// The status is read from the raw response before the full response is parsed.
			String status = ResponseUtils.getStatusCode(bUCPIDResponse);

			if (StatusUtils.isOk(status)) {
				UCPIDResponse ucpidResponse = ResponseUtils.getInstance(bUCPIDResponse);

				logger.info(UCPIDResponseUtils.responseToString(ucpidResponse));

				// A response carrying any other nonce is rejected even with an ok status.
				if (!StringUtils.equals(ucpIdNonce, ucpidResponse.getUcpidNonce())) {
					throw new AuthException("ucpidNonce in response is not equal to nonce at request");
				}

				return ucpidResponse;
			}
			else {
				// A non-ok status is only logged; control then reaches the throw below.
				logger.info("your UCPIDResponse is invalid. your error code is \"" + status + "\"");
			}
		}

		throw new AuthException("ucpid request fail");
	}

	/**
	 * Sends the signed data to the local verify daemon with opcode 58 and returns the filled-in
	 * data and certificate details when the daemon returns 0; 1, logged as a verification failure,
	 * and any other code, logged as a call failure, both end in AuthException.
	 */
	public SKVerifyResult verifySign(String signedData) {
		String daemonIp = AuthConfiguration.getConfig().getString("mio.auth.verify.skverifyd.host", "127.0.0.1");
		int daemonPort = AuthConfiguration.getConfig().getInt("mio.auth.verify.skverifyd.port", 7800);
		if(signedData ==null){
			throw new IllegalArgumentException("signedData is null");
		}else{
			// The input is URL-safe base64; it is re-encoded as padded standard base64, so '-' and
			// '_' become '+' and '/', and sent to the daemon as those bytes.
			signedData = Base64.getEncoder().encodeToString(Base64.getUrlDecoder().decode(signedData));
		}

		SKVerifyc verifyc = new SKVerifyc();
		SKVerifyExtInfo ext = new SKVerifyExtInfo();

		SKSignedDataInfo dataInfo = new SKSignedDataInfo();
		dataInfo.opcode = 58; // 검증 + 원문 추출
		dataInfo.signed_data = signedData.getBytes();

		// The daemon fills dataInfo and ext in place, and the returned result holds those same
		// instances.
		int re = verifyc.verifySignExt(daemonIp, daemonPort, dataInfo, ext);

		if (re == 0) {
			SKVerifyResult result = new SKVerifyResult();
			result.setDataInfo(dataInfo);
			result.setExtInfo(ext);
			logger.info("OPcode\t\t\t\t: " + dataInfo.opcode + "번 [");

			logger.info("버전\t\t\t\t: " + ext.Version + "\n");
			logger.info("시리얼\t\t\t\t" + ": " + ext.Serial + "\n");
			logger.info("발급자 DN\t\t\t" + ": " + ext.Issuer + "\n");
			logger.info("인증서 DN\t\t\t" + ": " + ext.Subject + "\n");
			logger.info("유효기간 시작\t\t" + ": " + ext.From + "\n");
			logger.info("유효기간 끝\t\t\t" + ": " + ext.To + "\n");
			logger.info("정책등급(OID)\t\t" + ": " + ext.policy + "\n");
			logger.info("LDAP 위치\t\t\t" + ": " + ext.distributionPoints + "\n");
			logger.info("기관키 식별자(hex)\t" + ": " + ext.authorityKeyId + "\n");
			logger.info("개인키 식별자(hex)\t" + ": " + ext.subjectKeyId + "\n");
			logger.info("공개키(hex)\t\t\t" + ": " + ext.publicKey + "\n");
			logger.info("인증서 상태\t\t\t" + ": " + dataInfo.status_flag + "\n");

			try {
				// The signer DN and both plaintext forms are decoded only for logging; an
				// unsupported charset is printed and the result is still returned.
				String dn = new String(dataInfo.signer_bdn, "euc-kr");
				logger.info("서명자 DN\t\t\t    : " + dn + "\n");
				String verify_plaintext = new String(dataInfo.plaintext, "euc-kr");
				logger.info("원문(euc-kr)\t\t\t\t\t    \t: " + verify_plaintext + "\n");
				verify_plaintext = new String(dataInfo.bplaintext, "UTF-8");
				logger.info("원문(UTF-8)\t\t\t\t\t    \t: " + verify_plaintext + "\n");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return result;
		} else if (re == 1) {
			logger.info("OPcode\t\t\t\t\t    : " + dataInfo.opcode + "번 [");
			logger.info("검증 실패\n");
			try {
				// Only the daemon's error message and return code are logged; the method then
				// falls through to the throw.
				logger.info("에러 메세지\t\t    : " + new String(dataInfo.berrmsg, "euc-kr") + "\n");
				logger.info("리턴 값\t\t\t\t    : " + re);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			logger.info("OPcode\t\t\t\t\t    : " + dataInfo.opcode + "번 [");
			logger.info("함수 실패\n");
			logger.info("리턴 값\t\t\t\t    : " + re);
		}

		throw new AuthException("sign verification failed");
	}

	/**
	 * Opens one socket per request, writes a 4-byte big-endian length followed by the request
	 * bytes, then reads a 4-byte length and exactly that many response bytes. Any IOException,
	 * including a failed connect or an early end of stream, becomes AuthException, and the socket
	 * is closed in finally in both cases.
	 */
	private static byte[] request2UCPID(byte[] UCPIDRequest, String serverIp, int serverPort) {
		// ucpid 서버에 전송
		Socket socket = null;

		DataInputStream reader = null;
		DataOutputStream writer = null;

		byte[] UCPIDResponse = null;

		try {
			socket = new Socket(serverIp, serverPort);

			if (socket != null && socket.isConnected()) {
				writer = new DataOutputStream(socket.getOutputStream());
				if (writer != null) {
					writer.writeInt(UCPIDRequest.length);
					writer.write(UCPIDRequest, 0, UCPIDRequest.length);
					writer.flush();
				}

				reader = new DataInputStream(socket.getInputStream());
				if (reader != null) {
					int readInt = reader.readInt();
					UCPIDResponse = readBytes(reader, readInt);
				}
			}

		} catch (IOException e) {
			// Errors are printed, then reported as the failed ucpid request.
			e.printStackTrace();
			throw new AuthException("ucpid request fail");
		}

		finally {
			try {
				if (socket != null) {
					// Closing the socket also closes both of its streams.
					socket.close();
				}

				if (writer != null) {
					writer.close();
				}

				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return UCPIDResponse;
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192, because one read may return fewer
	 * bytes than asked. For example, length 20000 takes at least three reads, of up to 8192, 8192
	 * and 3616 bytes. A negative length is rejected, a stream that ends early throws EOFException,
	 * and length 0 returns an empty array without reading.
	 */
	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("invalid response length: " + length);
		}
		// The initial capacity is capped at 8192, so a large declared length does not allocate
		// memory up front; the buffer grows only as bytes arrive.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buf = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Get a diff between two dates
	 * 
	 * @param oldest   the older date
	 * @param newest   the newer date
	 * @param timeUnit the unit in which you want the diff
	 * @return the diff value, in the provided unit
	 */
	private static long getDateDiff(Date oldest, Date newest, TimeUnit timeUnit) {
		// Positive when newest is later; convert truncates, so 599999 ms becomes 9 minutes.
		long diffInMillies = newest.getTime() - oldest.getTime();
		return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
	}

}
