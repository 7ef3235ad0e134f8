/*
 * Lazily builds one shared signer holding the certificate list fetched once from
 * CertificateManager, and signs a JSON array with the certificate chosen by its list index.
 */
package kr.co.zenvotro.mio;

import java.security.cert.CertificateException;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MydataSignClientWrapper {

	private static Logger logger = Logger.getLogger(MydataSignClientWrapper.class.getName());

	private static MydataSignClientWrapper instance;

	private List<CertificateAndKey> certList;

	private MydataSignClientWrapper(List<CertificateAndKey> certList) {
		this.certList = certList;
	}

	public static MydataSignClientWrapper getInstance() {
		// Check and create both run under the class lock, so concurrent first calls load the list
		// once; a failed load leaves instance null, so a later call tries again.
		synchronized (MydataSignClientWrapper.class) {
			if (instance == null) {
				try {
					instance = new MydataSignClientWrapper(CertificateManager.getUserCertificateAndKeyList());
				} catch (CertificateException e) {
					e.printStackTrace();
					throw new AuthException("failed to get certificate list");
				}
			}
			return instance;
		}
	}

	public List<CertificateAndKey> getCertList() {
		return certList;
	}

	public JSONObject makeSign(String jsonData, int certId) {
		// The text must parse as a JSON array; an object or invalid text makes JSONArray throw.
		JSONArray myDataJsonArr = new JSONArray(jsonData);

		// An index outside the list throws IndexOutOfBoundsException here, so the null check below
		// only catches a null element stored in the list.
		CertificateAndKey cert = certList.get(certId);

		if (cert == null) {
			throw new AuthException("certificate index [" + certId + "] not exist");
		}
		return CertificateManager.cmsSignForMyData(myDataJsonArr, cert);
	}

}
