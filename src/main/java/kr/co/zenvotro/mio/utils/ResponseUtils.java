/*
 * Decodes a DER UCPID response into a UCPIDResponse. getInstance first reads the status: element 1
 * of the top-level sequence is the status sequence, whose element 0 is a bit string that
 * StatusUtils maps to a status, and only an ok status goes on. The PersonInfo sequence is then
 * reached through PKCS7Utils, enveloped data first and content next. Each getter reads one field
 * from it: positions 0 to 5 by index, and optional fields from index 6 on by context tag number.
 * The version, read first, gates the ci fields.
 */
package kr.co.zenvotro.mio.utils;

import java.io.IOException;
import java.math.BigInteger;

import kr.co.zenvotro.mio.exception.ErrorCode;
import kr.co.zenvotro.mio.exception.MydataException;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNumericString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;

public class ResponseUtils {

	/**
	 * get PersonInfo sequence from UCPIDResponse byte value.
	 * @param UCPIDResponse byte value
	 * @return PersonInfo sequence
	 */
	protected static ASN1Sequence getPersonInfo(byte[] UCPIDResponse) throws IOException {
		ASN1Sequence personInfo = null;
		
		//PKCS#7 EnvelopedData Structure
		ASN1Sequence envelopedData = PKCS7Utils.getEnvelopedData(UCPIDResponse);
		
		//PKCS#7 ContentPersonInfo
		ASN1Sequence contentPersonInfo = PKCS7Utils.getContentPersonInfo(envelopedData);
		
		//PKCS#7 PersonInfo
		personInfo = PKCS7Utils.getPersonInfo(contentPersonInfo);
		
		return personInfo;
	}
	
	protected static ASN1Sequence getUCPIDStatus(byte[] byte_UCPIDResponse){
		ASN1Sequence UCPIDStatus = null;
		
		// An empty input returns null here instead of throwing. The ASN1Sequence overload of
		// getStatusCode then runs its own emptiness check on that result.
		if(VarUtils.isEmpty(byte_UCPIDResponse)) {
			return null;
		}
		
		try {
			// The outer DER object must be a sequence and its element 1 must also be a sequence,
			// or the casts throw. A parse IOException becomes a MydataException carrying only its
			// message.
			ASN1Sequence UCPIDResponse = (ASN1Sequence) ASN1Sequence.fromByteArray(byte_UCPIDResponse);
			
			if(VarUtils.isEmpty(UCPIDResponse)) {
				throw new MydataException( "error in converting byte array to UCPIDResponse sequence in getting UCPIDStatus.", ErrorCode.ERROR_IN_BYTE_TO_SEQUENCE);
			}
			
			if(VarUtils.isValidSize(UCPIDResponse, 1, "your UCPIDResponse's structure is invalid in getting UCPIDStatus.")){
				UCPIDStatus = (ASN1Sequence) UCPIDResponse.getObjectAt(1);
			}
			
		} catch (IOException e) {
			throw new MydataException(e.getMessage());
		}
		
		return UCPIDStatus;
	}
	
	/**
	 * get the statusCode from UCPIDStatus sequence.
	 * this return DERBitString value.
	 * @param UCPIDStatus 
	 */
	protected static DERBitString getStatusCode(ASN1Sequence UCPIDStatus) {
		
		DERBitString statusCode = null;
		
		if(VarUtils.isEmpty(UCPIDStatus)) {
			throw new MydataException("UCPIDStatus is empty in getting statusCode from UCPIDStatus", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		}
		
		if(VarUtils.isValidSize(UCPIDStatus, 0, "your UCPIDResponse's structure is invalid in getting statusCode from UCPIDStatus sequence.")) {
			// Element 0 must be a DER bit string, otherwise the cast throws ClassCastException.
			statusCode = (DERBitString) UCPIDStatus.getObjectAt(0);
		}
		
		return statusCode;
	}
	
	/**
	 * Chains the two steps above, so an empty or malformed response fails with a MydataException.
	 * The bit string's getString text is what StatusUtils.getStatus maps to the returned status
	 * string.
	 */
	public static String getStatusCode(byte[] UCPIDResponse){
		
		ASN1Sequence UCPIDStatus = getUCPIDStatus(UCPIDResponse);
		DERBitString statusCode = getStatusCode(UCPIDStatus);
		
		//get Acurate information from statusCode
		String statusCode_bf = statusCode.getString();
		String status = StatusUtils.getStatus(statusCode_bf);
		
		return status;
	}
	

	protected static int getUCPIDVersion(ASN1Sequence personInfo) throws IOException {
		ASN1Integer UCPIDVersion = null;
		if(isValidPersonInfo(personInfo, 0, "UCPIDVersion")){
			UCPIDVersion = (ASN1Integer) personInfo.getObjectAt(0);
			// getValue().intValue() keeps only the low 32 bits, so a version outside int range
			// wraps.
			return UCPIDVersion.getValue().intValue();
		}
		return 0;
	}
	
	protected static String getUCPIDNonce(ASN1Sequence personInfo) throws IOException {
		ASN1OctetString UCPIDNonce = null;
		if(isValidPersonInfo(personInfo, 1, "UCPIDNonce")){
			UCPIDNonce = (ASN1OctetString) personInfo.getObjectAt(1);
			// VarUtils.byte_to_string turns the octets into text; cpRequestNumber, cpCode and di
			// use the same conversion.
			return VarUtils.byte_to_string(UCPIDNonce.getOctets());
		}
		return null;
	}
	
	protected static String getCpRequestNumber(ASN1Sequence personInfo) throws IOException {
		DERPrintableString cpRequestNumber = null;
		if(isValidPersonInfo(personInfo, 2, "cpRequestNumber")){
			cpRequestNumber = (DERPrintableString) personInfo.getObjectAt(2);
			return VarUtils.byte_to_string(cpRequestNumber.getOctets());
		}
		return null;
	}
	
	protected static String getCertDn(ASN1Sequence personInfo) throws IOException {
		String commonName = "2.5.4.3";
		String countryName = "2.5.4.6";
		String organizationName = "2.5.4.10";
		String organizationalUnitName = "2.5.4.11";
		
		// Builds the DN from the RDN sets in reverse order, taking the first attribute of each
		// set, and joins them with commas, leaving none after index 0. For the sets
		// (c=A),(o=B),(cn=C), the loop runs i=2,1,0 and yields "cn=C,o=B,c=A".
		String certDn = "";
		if(isValidPersonInfo(personInfo, 3, "certDn")){
			ASN1Sequence seq = (ASN1Sequence) personInfo.getObjectAt(3);
			
			if(!VarUtils.isEmpty(seq)){
				for(int i = seq.size() - 1;  i >= 0; i-- ){
					
					ASN1Set tSet = (ASN1Set) seq.getObjectAt(i);
					ASN1Sequence tSeq = (ASN1Sequence) tSet.getObjectAt(0);
					ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) tSeq.getObjectAt(0);
					String oidAlg = oid.getId();
					
					boolean isPrintableString = false;
					// Only the PrintableString case is tested; any other value is cast to
					// DERUTF8String, so a different string type throws ClassCastException.
					if(tSeq.getObjectAt(1) instanceof DERPrintableString) { //DERPrintableString
						isPrintableString = true;
					}
					
					// An attribute whose OID matches none of the four keeps this empty string but
					// still gets its comma, which leaves an empty slot in the DN.
					String addedStr = "";
					if(commonName.equals(oidAlg)){
						if(isPrintableString) {
						    DERPrintableString val = (DERPrintableString)tSeq.getObjectAt(1);
						    addedStr = "cn="+val.getString();
						}
						else {
							DERUTF8String val = (DERUTF8String)tSeq.getObjectAt(1);  //DERUTF8 
							addedStr = "cn="+val.getString();
						}
					}
					else if(countryName.equals(oidAlg)) {
						if(isPrintableString) {
							DERPrintableString val = (DERPrintableString)tSeq.getObjectAt(1);
							addedStr = "c="+val.getString();
						}
						else {
							DERUTF8String val = (DERUTF8String)tSeq.getObjectAt(1);
							addedStr = "c="+val.getString();
						}
					}
					else if(organizationName.equals(oidAlg)) {
						if(isPrintableString) {
							DERPrintableString val = (DERPrintableString)tSeq.getObjectAt(1);
							addedStr = "o="+val.getString();
						}
						else {
							DERUTF8String val = (DERUTF8String)tSeq.getObjectAt(1);
							addedStr = "o="+val.getString();
						}
					}
					else if(organizationalUnitName.equals(oidAlg)) {
						if(isPrintableString) {
							DERPrintableString val = (DERPrintableString)tSeq.getObjectAt(1);
							addedStr = "ou="+val.getString();
						}
						else {
							DERUTF8String val = (DERUTF8String)tSeq.getObjectAt(1);
							addedStr = "ou="+val.getString();
						}
					}
					    
					if(i == 0)	certDn += addedStr;
					else certDn += addedStr+",";
				}
			}
		}
		else{
			certDn = null;
		}
		
		return certDn;
	}
	
	protected static String getCpCode(ASN1Sequence personInfo) throws IOException {
		DERPrintableString cpCode = null;
		if(isValidPersonInfo(personInfo, 4, "cpCode")){
			cpCode = (DERPrintableString) personInfo.getObjectAt(4);
			return VarUtils.byte_to_string(cpCode.getOctets());
		}
		return null;
	}
	
	protected static String getDi(ASN1Sequence personInfo) throws IOException {
		DERPrintableString di = null;
		
		if(isValidPersonInfo(personInfo, 5, "di")){
			di = (DERPrintableString) personInfo.getObjectAt(5);
			return VarUtils.byte_to_string(di.getOctets());
		}
		return null;
	}
	
	protected static String getRealName(ASN1Sequence personInfo) throws IOException {
		DERUTF8String realName = null;
		
		// Fields from index 6 on are optional and are found by context tag number, not position: 0
		// real name, 1 gender, 2 national info, 3 birth date, 4 ciupdate, 5 ci, 6 ci2. Each
		// element scanned must be a tagged object or the cast throws. The first match wins, and a
		// missing tag gives null here.
		int start_idx = 6;
		ASN1TaggedObject tagObj = null;
		
		for(int i = start_idx; i < (personInfo.size()); i++){
			
			tagObj = (ASN1TaggedObject) personInfo.getObjectAt(i);
			int tagNo = tagObj.getTagNo();
			
			if(tagNo == 0) {
				realName = (DERUTF8String) tagObj.getObject();
				break;
			}
		}
		return realName == null ? null : realName.getString();
	}
	
	protected static int getGender(ASN1Sequence personInfo) throws IOException {
		ASN1Enumerated personInfoGender = null;
		
		int start_idx = 6;
		ASN1TaggedObject tagObj = null;
		BigInteger gender = null;
		// 111 is returned when no element carries tag 1; national info uses the same default for
		// tag 2.
		int result = 111;
		
		for(int i = start_idx; i < (personInfo.size()); i++){
			
			tagObj = (ASN1TaggedObject) personInfo.getObjectAt(i);
			int tagNo = tagObj.getTagNo();
			
			if(tagNo == 1) {
				personInfoGender = (ASN1Enumerated) tagObj.getObject();
				gender = personInfoGender.getValue();
				break;
			}
		}
		
		if(gender != null) {
			result = gender.intValue();
		}
		
		return result;
	}
	
	protected static int getNationalInfo(ASN1Sequence personInfo) throws IOException {
		ASN1Enumerated personInfoNationalInfo = null;
		
		int start_idx = 6;
		ASN1TaggedObject tagObj = null;
		BigInteger nationalInfo = null;
		int result = 111;
		
		for(int i = start_idx; i < (personInfo.size()); i++){
			
			tagObj = (ASN1TaggedObject) personInfo.getObjectAt(i);
			int tagNo = tagObj.getTagNo();
			
			if(tagNo == 2) {
				personInfoNationalInfo = (ASN1Enumerated) tagObj.getObject();
				nationalInfo = personInfoNationalInfo.getValue();
				break;
			}
		}
		
		if(nationalInfo != null) {
			result = nationalInfo.intValue();
		}
		
		return result;
	}
	
	protected static String getBirthDate(ASN1Sequence personInfo) throws IOException {
		DERNumericString birthDate = null;
		
		int start_idx = 6;
		ASN1TaggedObject tagObj = null;
		
		for(int i = start_idx; i < (personInfo.size()); i++){
			
			tagObj = (ASN1TaggedObject) personInfo.getObjectAt(i);
			int tagNo = tagObj.getTagNo();
			
			if(tagNo == 3) {
				birthDate = (DERNumericString) tagObj.getObject();
				break;
			}
		}
		return birthDate == null ? null : birthDate.getString();
	}
	
	protected static int getCiUpdate(ASN1Sequence personInfo, int version) throws IOException {
		ASN1Integer ciupdate = null;
		
		int start_idx = 6;
		ASN1TaggedObject tagObj = null;
		
		for(int i = start_idx; i < (personInfo.size()); i++){
			
			tagObj = (ASN1TaggedObject) personInfo.getObjectAt(i);
			int tagNo = tagObj.getTagNo();
			
			if(tagNo == 4) {
				// The version is checked only when tag 4 is present, and it must equal 2 or
				// isValidVersion throws. Without the tag, the result is 0 whatever the version.
				if(isValidVersion(version, 2, "ciupdate")) {
					ciupdate = (ASN1Integer) tagObj.getObject();
					break;
				}
				else {
					return 0;
				}
			}
		}
		return ciupdate == null ? 0 : ciupdate.getValue().intValue();
	}
	
	protected static String getCi(ASN1Sequence personInfo, int version) throws IOException {
		DERPrintableString ci = null;
		
		int start_idx = 6;
		ASN1TaggedObject tagObj = null;
		
		for(int i = start_idx; i < (personInfo.size()); i++){
			
			tagObj = (ASN1TaggedObject) personInfo.getObjectAt(i);
			int tagNo = tagObj.getTagNo();
			
			if(tagNo == 5) {
				// Same rule as ciupdate, applied to tag 5: present with a version other than 2
				// throws, and absent gives null.
				if(isValidVersion(version, 2, "ci")) {					
					ci = (DERPrintableString) tagObj.getObject();
					break;
				}
				else {
					return null;
				}
			}
		}
		return ci == null ? null : ci.getString();
	}
	
	protected static String getCi2(ASN1Sequence personInfo, int version) throws IOException {
		DERPrintableString ci2 = null;
		
		int start_idx = 6;
		ASN1TaggedObject tagObj = null;
		
		for(int i = start_idx; i < (personInfo.size()); i++){
			
			tagObj = (ASN1TaggedObject) personInfo.getObjectAt(i);
			int tagNo = tagObj.getTagNo();
			
			if(tagNo == 6) {
				if(isValidVersion(version, 2, "ci2")) {					
					ci2 = (DERPrintableString) tagObj.getObject();
					break;
				}
				else {
					return null;
				}
			}
		}
		
		// Unlike ci, a missing ci2 yields a single space rather than null.
		return ci2 == null ? " " : ci2.getString();
	}
	
	
	//valid check
	
	protected static boolean isValidStatus(byte[] UCPIDResponse) throws IOException {
		
		// A failure while reading the status throws rather than returning false; false means only
		// that StatusUtils.isOk rejected the status.
		String status = getStatusCode(UCPIDResponse);
		
		if(StatusUtils.isOk(status)){
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when personInfo has more than size elements, that is, when index size
	 * exists. Otherwise it throws INVALID_STRUCTURE, and an empty personInfo throws
	 * PARAMETER_EMPTY_IN_FUNCTION, so it never returns false. For size 3, a four-element sequence
	 * passes and a three-element one throws.
	 */
	private static boolean isValidPersonInfo(ASN1Sequence personInfo, int size, String target) {
		boolean result = false;
		if(!VarUtils.isEmpty(personInfo)){
			if(personInfo.size() > size) {
				result = true;
				return result;
			}
			else {
				throw new MydataException("your personInfo's structure is invalid in getting "+target+" from UCPDIResponse.", ErrorCode.INVALID_STRUCTURE);
			}
		}
		else {
			throw new MydataException("persionInfo is empty in getting "+target+" from UCPIDResponse.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		}
	}
	
	/**
	 * Returns true only when version equals tVersion. A positive mismatch throws with
	 * NOT_INVALID_VALUE, and a zero or negative version throws with INVALID_STRUCTURE. With
	 * tVersion 2, version 1 throws with the first code and version 0 with the second.
	 */
	protected static boolean isValidVersion(int version, int tVersion, String target) {
		boolean result = false;
		if(version > 0){
			if(version == tVersion) {
				result = true;
				return result;
			}
			else {
				throw new MydataException("version is not invalid in getting "+target+" from UCPIDResponse.", ErrorCode.NOT_INVALID_VALUE);
			}
		}
		else {
			throw new MydataException("version is not invalid in getting "+target+" from UCPIDResponse.", ErrorCode.INVALID_STRUCTURE);
		}
	}

	
	public static UCPIDResponse getInstance(byte[] responseBytes) {
		
		UCPIDResponse result = new UCPIDResponse();
		
		try {
			
			//check status code
			if(!isValidStatus(responseBytes)) {
				return null;
			}
			
			ASN1Sequence personInfo = getPersonInfo(responseBytes);
			// The version is read first because getCiUpdate, getCi and getCi2 need it. Each
			// fixed-position getter throws if its index is missing.
			int version = getUCPIDVersion(personInfo);
			String ucpidNonce = getUCPIDNonce(personInfo);
			String cpRequestNumber = getCpRequestNumber(personInfo);
			String certDn = getCertDn(personInfo);
			String cpCode = getCpCode(personInfo);
			String di = getDi(personInfo);
			String realName = getRealName(personInfo);
			int gender = getGender(personInfo);
			int nationalInfo = getNationalInfo(personInfo);
			String birthDate = getBirthDate(personInfo);
			int ciupdate = getCiUpdate(personInfo, version);
			String ci = getCi(personInfo, version);
			String ci2 = getCi2(personInfo, version);
			
			result = new UCPIDResponse(
						version,
						ucpidNonce,
						cpRequestNumber,
						certDn,
						cpCode,
						di,
						realName,
						gender,
						nationalInfo,
						birthDate,
						ciupdate,
						ci,
						ci2
					);
			
		} catch (IOException e) {
			throw new MydataException(e.getMessage());
		}
		
		return result;
	}

}
