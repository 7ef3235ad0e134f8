/*
 * Bundles the two objects the verify daemon fills in one call: the signed-data info with its
 * extracted plaintext, and the signer's certificate details.
 */
package kr.co.zenvotro.mio;

import com.dalronia.sign.SKSignedDataInfo;
import com.dalronia.sign.SKVerifyExtInfo;

public class SKVerifyResult {

	private SKSignedDataInfo dataInfo;
	private SKVerifyExtInfo extInfo;

	public SKSignedDataInfo getDataInfo() {
		return dataInfo;
	}

	public void setDataInfo(SKSignedDataInfo dataInfo) {
		this.dataInfo = dataInfo;
	}

	public SKVerifyExtInfo getExtInfo() {
		return extInfo;
	}

	public void setExtInfo(SKVerifyExtInfo extInfo) {
		this.extInfo = extInfo;
	}

}
