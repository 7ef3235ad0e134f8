/*
 * Builds the DER-encoded UCPID request. getISPReqInfo assembles the inner ISPReqInfo sequence, and
 * PKCS7Utils signs it with the sign private key from VarUtils and the supplied certificate.
 * makeUCPIDRequest then wraps the signed result together with the cpCode and the authority key
 * identifier of the user certificate taken from the signed person-info CMS.
 */
package kr.co.zenvotro.mio.utils;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import kr.co.zenvotro.mio.exception.ErrorCode;
import kr.co.zenvotro.mio.exception.MydataException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;

public class RequestUtils {
	
	/**
	 * Generating UCPID request.
	 * @param ucpIdNonce
	 * @param cpCode
	 * @param cpRequestNumber
	 * @param certificate
	 * @param signed_PersonInfoReq
	 * @param flag
	 * @return UCPID request
	 */
    public static byte[] getUCPIDRequest(String ucpIdNonce, String cpCode, String cpRequestNumber, byte[] certificate,
     										byte[] signed_PersonInfoReq, int flag){
    	
    	byte[] aki = null;
    	byte[] result = null;
    	
    	//get sign private key
    	PrivateKey privateKey = VarUtils.getSignPrivateKey();
    	
    	//get ISPReqInfo
    	DERSequence ISPReqInfo = getISPReqInfo(ucpIdNonce, cpRequestNumber, signed_PersonInfoReq);
    	
    	//sign the ISPReqInfo.
    	DERSequence signed_ISPReqInfo = PKCS7Utils.signingISPReqInfo(privateKey, ISPReqInfo, certificate, flag);
    	
		// The AKI comes from the user certificate inside signed_PersonInfoReq, not from the
		// certificate parameter, which is used only for signing.
		byte[] userCert = ClientUtils.get_certificate_from_cms(signed_PersonInfoReq);
		
		X509Certificate x509Certificate = CertUtils.getX509Certificate(userCert);
		
		aki = CertUtils.getAkiInCert(x509Certificate);
		
		//get UCPID request using all the prerequisite.
		try {
			result = makeUCPIDRequest(cpCode, aki, signed_ISPReqInfo);
		} catch (IOException e) {
			throw new MydataException(e.getMessage());
		}
		
    	return result;
    }
    
    /**
     * Making UCPIDRequest.
     * @param cpCode
	 * @param aki - authority key identifier of the user's certificate.
	 * @param signed_ISPReqInfo - signed ISPReqInfo
     * @return UCPIDRequest
     */
    private static byte[] makeUCPIDRequest(String cpCode, byte[] aki, DERSequence signed_ISPReqInfo) throws IOException {
    	
    	if(VarUtils.isEmpty(cpCode)) {
    		return null;
    	}
    
    	if(VarUtils.isEmpty(aki)) {
    		return null;
    	}
    	
    	if(VarUtils.isEmpty(signed_ISPReqInfo)) {
    		return null;
    	}
    	
    	// Element order fixes the encoding: the AKI as an octet string, cpCode as a
    	// PrintableString, then the signed ISPReqInfo.
    	DEROctetString dEROctetString = new DEROctetString(aki);
    	ASN1EncodableVector asn1Vector = new ASN1EncodableVector();
    	
    	asn1Vector.add(dEROctetString);
    	asn1Vector.add(new DERPrintableString(cpCode));
    	asn1Vector.add(signed_ISPReqInfo);
   	
		DERSequence result = new DERSequence(asn1Vector);
		
    	return result.getEncoded();
    }
    
    
    /**
     * @param ucpidNonce
     * @param cpRequestNumber
     * @param signed_personInfoReq
     * @return ISPReqInfo
     */
    private static DERSequence getISPReqInfo(String ucpidNonce, String cpRequestNumber, byte[] signed_personInfoReq) {
    	
    	// The version is fixed at 2. The kmCert bytes from PKCS5Utils.getServerPublicKey are
    	// parsed into a sequence so they nest as structure rather than as opaque octets.
    	ASN1Integer version =  new ASN1Integer(2L);
    	byte[] kmCert = PKCS5Utils.getServerPublicKey();
    	ASN1Sequence ispKmCert =  ASN1Utils.getSequenceFromByte(kmCert, "kmCert");
    	ASN1Sequence signedPersonInfoReq =  ASN1Utils.getSequenceFromByte(signed_personInfoReq, "SignedPersonInfoReq");
    	
    	if(VarUtils.isEmpty(ispKmCert)) {
    		throw new MydataException("kmCert is empty in making ISPReqInfo.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
    	}
    	
    	if(VarUtils.isEmpty(signedPersonInfoReq)) {
    		throw new MydataException("signedPersonInfoReq is empty in making ISPReqInfo.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
    	}
    	
    	if(VarUtils.isEmpty(ucpidNonce)) {
    		throw new MydataException("ucpidNonce is empty in making ISPReqInfo.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
    	}
    	
    	if(VarUtils.isEmpty(cpRequestNumber)) {
    		throw new MydataException("cpRequestNumber is empty in making ISPReqInfo.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
    	}
    	
    	ASN1EncodableVector asn1Vector = new ASN1EncodableVector();
    	
    	asn1Vector.add(version);
    	// getBytes() encodes the nonce with the platform default charset. The resulting sequence
    	// is, in order: version, nonce, request number, kmCert, signed person info.
    	asn1Vector.add(new DEROctetString(ucpidNonce.getBytes()));
    	asn1Vector.add(new DERPrintableString(cpRequestNumber));
    	asn1Vector.add(ispKmCert);
    	asn1Vector.add(signedPersonInfoReq);
    	
		DERSequence result = new DERSequence(asn1Vector);
		
		return result;
    }
    
}
