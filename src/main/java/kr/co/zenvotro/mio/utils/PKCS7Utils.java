/*
 * Builds CMS/PKCS#7 SignedData and reads CMS EnvelopedData responses, using Bouncy Castle ASN.1
 * classes to assemble and take apart the DER structures. On the signing path, signingISPReqInfo
 * encodes a sequence and hands the bytes to makeSignedData, which builds a SignedData ContentInfo;
 * makeSignerInfos signs either the raw content or a set of signed attributes from
 * makeSignedAttribute, depending on flag. On the reading path, a caller first takes the
 * EnvelopedData out of a response with getEnvelopedData, then passes it to getContentPersonInfo
 * and passes that result to getPersonInfo. getContentPersonInfo decrypts the content key with the
 * server RSA key and the content with SEED. All methods are static and share no state.
 */
package kr.co.zenvotro.mio.utils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import kr.co.zenvotro.mio.exception.ErrorCode;
import kr.co.zenvotro.mio.exception.MydataException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * PKCS#7 SignedData 생성 및 EnvelopedData 복호화 유틸리티.
 */
public class PKCS7Utils {

    /**
     * contentType, signingTime, messageDigest 속성으로 [0] 태그의 SignedAttribute를 만든다.
     *
     * @param eContent 서명 대상 데이터
     * @return [0] 태그로 감싼 SignedAttribute 인코딩
     */
    private static byte[] makeSignedAttribute(ASN1OctetString eContent) {

        // The content must be present because its octets are hashed below into the messageDigest
        // attribute.
        if (VarUtils.isEmpty(eContent)) {
            throw new MydataException("ISPReqInfo is empty in making signedAttribute.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        // PKCS#9 contentType attribute whose single value is the id-data OID, matching the
        // eContentType that makeSignedData sets.
        ASN1ObjectIdentifier contentTypeOid = new ASN1ObjectIdentifier("1.2.840.113549.1.9.3");
        ASN1ObjectIdentifier dataOid = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1");
        DERSet dataSet = new DERSet(dataOid);
        ASN1EncodableVector v1 = new ASN1EncodableVector();
        v1.add(contentTypeOid);
        v1.add(dataSet);
        DERSequence contentTypeAttr = new DERSequence(v1);

        // PKCS#9 signingTime attribute holding the current time as UTCTime, so each call gives
        // different attribute bytes and a different signature.
        ASN1ObjectIdentifier signingTimeOid = new ASN1ObjectIdentifier("1.2.840.113549.1.9.5");
        ASN1UTCTime signingTime = new ASN1UTCTime(new Date());
        DERSet signingTimeSet = new DERSet(signingTime);
        ASN1EncodableVector v2 = new ASN1EncodableVector();
        v2.add(signingTimeOid);
        v2.add(signingTimeSet);
        DERSequence signingTimeAttr = new DERSequence(v2);

        // PKCS#9 messageDigest attribute; it must be the SHA-256 of exactly the eContent octets,
        // matching the SHA-256 digest algorithm declared in SignedData and SignerInfo.
        ASN1ObjectIdentifier messageDigestOid = new ASN1ObjectIdentifier("1.2.840.113549.1.9.4");
        byte[] hashed = null;
        // Returns null only when SHA-256 is unavailable, which leads to the exception in the else
        // branch.
        hashed = PKCS7Utils.msgDigestWithSHA256(eContent.getOctets());
        ASN1OctetString OctString = null;

        if (!VarUtils.isEmpty(hashed)) {

            DEROctetString hashOctets = new DEROctetString(hashed);

            DERSet hashSet = new DERSet(hashOctets);
            ASN1EncodableVector v3 = new ASN1EncodableVector();
            v3.add(messageDigestOid);
            v3.add(hashSet);
            DERSequence messageDigestAttr = new DERSequence(v3);

            byte[] context = null;
            byte[] bTotal = null;

            try {
                byte[] bSeq1 = contentTypeAttr.getEncoded();
                byte[] bSeq2 = signingTimeAttr.getEncoded();
                byte[] bSeq3 = messageDigestAttr.getEncoded();

                // The three attribute SEQUENCEs are joined in the order contentType, signingTime,
                // messageDigest to form the body of the [0] wrapper.
                bTotal = new byte[bSeq1.length + bSeq2.length + bSeq3.length];

                System.arraycopy(bSeq1, 0, bTotal, 0, bSeq1.length);
                System.arraycopy(bSeq2, 0, bTotal, bSeq1.length, bSeq2.length);
                System.arraycopy(bSeq3, 0, bTotal, bSeq1.length + bSeq2.length, bSeq3.length);

                // Two extra bytes hold the tag and the single-byte length written just below.
                context = new byte[2 + bTotal.length];

                // [0] 태그(0xA0)와 단일 바이트 길이
                context[0] = -96;
                // Byte.parseByte throws NumberFormatException above 127, and a one-byte short-form
                // DER length also stops at 127, so the body must stay within 127 bytes. Worked
                // size: contentType 26 + signingTime 30 (13-char UTCTime) + messageDigest 49
                // (32-byte hash) = 105 bytes, so context is 107 bytes.
                context[1] = Byte.parseByte(Integer.toString(bTotal.length));

                System.arraycopy(bTotal, 0, context, 2, bTotal.length);
            } catch (IOException e) {
                // On an encoding failure context stays null, and makeSignerInfos turns that empty
                // result into a MydataException.
                e.printStackTrace();
            }


            // The caller needs this exact [0] layout, because makeSignerInfos overwrites byte 0 to
            // re-read the same bytes as a SET.
            return context;
        } else {
            throw new MydataException("hashed value is empty in making signedAttribute.", ErrorCode.EMPTY_RETURN_VALUE_FROM_FUNCTION);
        }
    }


    /**
     * DERSequence를 인코딩하여 SignedData를 만든다.
     *
     * @param privateKey 서명용 개인키
     * @param data 서명 대상
     * @param certificate 서명자 인증서
     * @param flag 1이면 SignedAttribute 사용, 0이면 데이터 직접 서명
     * @return SignedData ContentInfo, 인코딩 실패 시 null
     */
    public static DERSequence signingISPReqInfo(PrivateKey privateKey, DERSequence data, byte[] certificate, int flag) {

        try {
            // The sequence's DER bytes become the signed content; only an IOException from
            // getEncoded leads to the null return, while MydataException from makeSignedData
            // passes through.
            return makeSignedData(privateKey, data.getEncoded(), certificate, flag);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * SignedData를 구성하여 ContentInfo로 감싼다.
     *
     * @param privateKey 서명용 개인키
     * @param data 서명 대상
     * @param certificate 서명자 인증서
     * @param flag 1이면 SignedAttribute 사용, 0이면 데이터 직접 서명
     * @return SignedData ContentInfo
     */
    public static DERSequence makeSignedData(PrivateKey privateKey, byte[] data, byte[] certificate, int flag) {

        DEROctetString dataOctets = null;
        // The certificate bytes are parsed here before the emptiness checks below, and the parsed
        // X509Certificate supplies the issuer and serial number for the SignerInfo.
        X509Certificate x509Certificate = CertUtils.getX509Certificate(certificate);

        if (VarUtils.isEmpty(privateKey)) {
            throw new MydataException("private Key is empty in encrypting PersonInfoReq.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        if (VarUtils.isEmpty(data)) {
            throw new MydataException("PersonInfoReq is empty in encrypting PersonInfoReq.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        if (VarUtils.isEmpty(certificate)) {
            throw new MydataException("certificate is empty in ecrypting PersonInfoReq.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }

        //   SEQUENCE , signedData
        ASN1Integer cmsVersion = new ASN1Integer(1);
        // SHA-256 OID with NULL parameters, put in DigestAlgorithmIdentifiers as a one-element
        // SET.
        ASN1ObjectIdentifier digestAlg = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1");
        DERNull dERNull = new DERNull();
        ASN1EncodableVector v1 = new ASN1EncodableVector();
        v1.add(digestAlg);
        v1.add(dERNull);
        DERSequence digestAlgSeq = new DERSequence(v1);    // AlgorithmIdentifier
        ASN1EncodableVector v2 = new ASN1EncodableVector();
        v2.add(digestAlgSeq);
        DERSet digestAlgSet = new DERSet(v2);             // DigestAlgorithmIdentifiers

        // The eContentType is id-data, and the content is the data bytes in an OCTET STRING under
        // an explicit [0] tag.
        ASN1ObjectIdentifier eContentType = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1");
        dataOctets = new DEROctetString(data);
        // dataOctets is also passed to makeSignerInfos, so the embedded content and the signed or
        // hashed content are the same bytes.
        DLTaggedObject dLTaggedObject1 = new DLTaggedObject(true, 0, dataOctets);
        ASN1EncodableVector v3 = new ASN1EncodableVector();
        v3.add(eContentType);
        v3.add(dLTaggedObject1);
        DERSequence encapsulatedInfo = new DERSequence(v3);    // EncapsulatedContentInfo 생성 후, SignedData에 추가


        // The certificate's DER bytes are parsed as a SEQUENCE and placed whole under an explicit
        // [0] tag as the certificates field.
        ASN1Sequence certificatesSeq = ASN1Sequence.getInstance(certificate);
        DLTaggedObject dLTaggedObject2 = new DLTaggedObject(true, 0, certificatesSeq);

        // flag is passed through unchanged. Any value other than 0 or 1 produces no signature, so
        // makeSignerInfos throws.
        ASN1Set signerInfos = PKCS7Utils.makeSignerInfos(dataOctets, x509Certificate, privateKey, flag);

        // Field order: version 1, digestAlgorithms, encapContentInfo, [0] certificates,
        // signerInfos.
        ASN1EncodableVector v4 = new ASN1EncodableVector();
        v4.add(cmsVersion);
        v4.add(digestAlgSet);
        v4.add(encapsulatedInfo);
        v4.add(dLTaggedObject2);
        v4.add(signerInfos);
        DERSequence signedDataSeq = new DERSequence(v4);

        // Outer ContentInfo: the signedData OID followed by the SignedData under an explicit [0]
        // tag.
        ASN1ObjectIdentifier finalObjectIdentifier = new ASN1ObjectIdentifier("1.2.840.113549.1.7.2");
        DLTaggedObject dLTaggedObject3 = new DLTaggedObject(true, 0, signedDataSeq);
        ASN1EncodableVector fv = new ASN1EncodableVector();
        fv.add(finalObjectIdentifier);
        fv.add(dLTaggedObject3);
        DERSequence signedPersonInfoReq = new DERSequence(fv);

        return signedPersonInfoReq;
    }


    /**
     * SHA-256 해시를 계산한다.
     *
     * @param target 해시 대상
     * @return 해시 값, 알고리즘이 없으면 null
     */
    private static byte[] msgDigestWithSHA256(byte[] target) {

        // A null or empty target throws right away, so a null result here means only that SHA-256
        // is missing.
        byte[] result = null;
        if (VarUtils.isEmpty(target)) {
            throw new MydataException("parameter is empty in Digesting target with SHA256.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        try {
            // Returns the 32-byte digest that makeSignedAttribute places in the messageDigest
            // attribute.
            MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");
            msgDigest.update(target);
            result = msgDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * eContent를 SHA256WithRSA로 서명한다.
     *
     * @param eContent 서명 대상
     * @param privateKey 서명용 개인키
     * @return 서명 값, 실패 시 null
     */
    private static byte[] getSignature(ASN1OctetString eContent, PrivateKey privateKey) {

        byte[] result = null;

        if (VarUtils.isEmpty(eContent)) {
            throw new MydataException("eContent is empty in getting Signature.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        if (VarUtils.isEmpty(privateKey)) {
            throw new MydataException("private key is empty in getting Signature.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        try {
            // Signs the octets inside the OCTET STRING, not its DER encoding, so the signature
            // covers the same bytes as the embedded content. Any JCA failure is printed and leaves
            // result null.
            Signature sig = Signature.getInstance("SHA256WithRSA");
            sig.initSign(privateKey);
            sig.update(eContent.getOctets());
            result = sig.sign();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * data를 SHA256WithRSA로 서명한다.
     *
     * @param data 서명 대상
     * @param privateKey 서명용 개인키
     * @return 서명 값, 실패 시 null
     */
    private static byte[] getSignature(byte[] data, PrivateKey privateKey) {

        byte[] result = null;
        if (VarUtils.isEmpty(data)) {
            throw new MydataException("data is empty in getting Signature.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        if (VarUtils.isEmpty(privateKey)) {
            throw new MydataException("private key is empty in getting Signature.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        try {
            // Used for the signed-attribute path, where data is the DER encoding of the attribute
            // SET. Failures leave result null, and makeSignerInfos reports that as an empty
            // signature.
            Signature sig = Signature.getInstance("SHA256WithRSA");
            sig.initSign(privateKey);
            sig.update(data);
            result = sig.sign();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * RSA 개인키로 복호화한다.
     *
     * @param target 암호문
     * @param privateKey 복호화용 개인키
     * @return 평문, 실패 시 null
     */
    private static byte[] decrypt(byte[] target, PrivateKey privateKey) {

        byte[] result = null;
        try {
            // The RSA private key unwraps the content-encryption key. Any cipher failure returns
            // null, including a padding mismatch from the wrong key.
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            result = cipher.doFinal(target);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 인증서 발급자 DN의 RDN 순서를 뒤집어 C, O, OU, CN 형식의 문자열로 만든다.
     * SignerInfo의 Issuer 구성에 사용한다.
     *
     * @param certificate 서명자 인증서
     * @return 역순 발급자 DN 문자열
     */
    private static String reverseName(X509Certificate certificate) {

        StringBuffer sb = new StringBuffer();
        // X500Principal.getName() returns the RFC 2253 form, which lists the most specific RDN
        // first, for example CN=a,OU=b,O=c,C=d.
        X500Principal x500Principal = certificate.getIssuerX500Principal();

        X500Name x500Name = new X500Name(x500Principal.getName());
        RDN[] rdns = x500Name.getRDNs();    // rdns 가져오기
        String type = "";
        String value = "";

        // Walking the RDNs from last to first turns CN=a,OU=b,O=c,C=d into C=d,O=c,OU=b,CN=a.
        for (int i = rdns.length - 1; i >= 0; i--) {

            // Only the first attribute of each RDN is read, so extra values in a multi-valued RDN
            // are dropped.
            type = rdns[i].getFirst().getType().getId();
            value = rdns[i].getFirst().getValue().toString();
            if ("2.5.4.6".equals(type)) {
                sb.append("C=" + value);
            } else if ("2.5.4.10".equals(type)) {
                sb.append("O=" + value);
            } else if ("2.5.4.11".equals(type)) {
                sb.append("OU=" + value);
            } else if ("2.5.4.3".equals(type)) {
                sb.append("CN=" + value);
            }
            // A comma is added after every RDN except the last one processed. An RDN whose type is
            // not C, O, OU or CN adds no text but still gets a comma, which leaves an empty slot.
            if (i != 0) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * SignerInfo 하나를 담은 SignerInfos SET을 만든다.
     * flag가 1이면 SignedAttribute를 SET으로 인코딩하여 서명하고, 0이면 eContent를 직접 서명한다.
     *
     * @param eContent 서명 대상
     * @param certificate 서명자 인증서
     * @param privateKey 서명용 개인키
     * @param flag 1이면 SignedAttribute 사용, 0이면 데이터 직접 서명
     * @return SignerInfos
     */
    private static ASN1Set makeSignerInfos(ASN1OctetString eContent, X509Certificate certificate, PrivateKey privateKey, int flag) {

        // All three inputs are checked before any ASN.1 is built, so an empty input fails before
        // any signing happens.
        if (VarUtils.isEmpty(eContent)) {
            throw new MydataException("eContent value is empty in making signerInfos.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        if (VarUtils.isEmpty(certificate)) {
            throw new MydataException("certificate value is empty in making signerInfos.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        if (VarUtils.isEmpty(privateKey)) {
            throw new MydataException("privateKey is empty in making signerInfos.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }

        ASN1EncodableVector total = new ASN1EncodableVector();    // 전체 SignerInfo가 추가되는 Vector
        ASN1Integer cmsVersion = new ASN1Integer(1);
        // The reordered issuer string is parsed back into an X500Name, so its encoded RDN SEQUENCE
        // follows the C, O, OU, CN order built by reverseName.
        String reverseDn = reverseName(certificate);        // 1. SignerInfos->SignerIdentifier->Issuer->Name 방향을 바꿈
        X500Name x500Name = new X500Name(reverseDn);
        // issuerAndSerialNumber identifies the signer as the reordered issuer Name plus the
        // certificate's serial number.
        ASN1Sequence issuerSeq = ASN1Sequence.getInstance(x500Name);
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(issuerSeq);
        v.add(new ASN1Integer(certificate.getSerialNumber()));
        DERSequence issuerAndSerial = new DERSequence(v);        // SignerInfos->SignerIdentifier

        //    1. Digest알고리즘 2.16.840.1.101.3.4.2.1
        ASN1EncodableVector digestAlgItems = new ASN1EncodableVector();
        ASN1ObjectIdentifier digestAlg = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1");
        DERNull dERNull1 = new DERNull();
        digestAlgItems.add(digestAlg);
        digestAlgItems.add(dERNull1);
        DERSequence digestAlgSeq = new DERSequence(digestAlgItems);    // DigestAlgorithmIdentifier
        ASN1EncodableVector sigAlgItems = new ASN1EncodableVector();
        // The signatureAlgorithm field holds the rsaEncryption OID with NULL parameters, while the
        // signature itself is made with SHA256WithRSA.
        ASN1ObjectIdentifier sigAlg = new ASN1ObjectIdentifier("1.2.840.113549.1.1.1");
        DERNull dERNull2 = new DERNull();
        sigAlgItems.add(sigAlg);
        sigAlgItems.add(dERNull2);
        DERSequence sigAlgSeq = new DERSequence(sigAlgItems);        // SignatureAlgorithmIdentifier

        byte[] signature = null;
        DERSet derSignedAttribute = null;
        DERTaggedObject signedAttribute = null;    // signerInfo에 추가될 signedAttribute

        //    2. 전자 서명
        if (flag == 1) {
            // Returns the attributes wrapped in [0], ready to go into the SignerInfo as
            // signedAttrs.
            byte[] bSignedAttribute = makeSignedAttribute(eContent);
            if (VarUtils.isEmpty(bSignedAttribute)) {
                throw new MydataException("signedAttribute value is empty in making signerInfos.", ErrorCode.EMPTY_RETURN_VALUE_FROM_FUNCTION);
            }
            try {
                // SignerInfo에 추가될 값
                signedAttribute = (DERTaggedObject)DERTaggedObject.fromByteArray(bSignedAttribute);
                // 서명 대상: [0] 태그(0xA0)를 SET 태그(0x31)로 바꾼 인코딩
                bSignedAttribute[0] = 0x31;
                // The tagged form is parsed first, before byte 0 is changed. The same bytes, with
                // 0x31 as the first byte, are then read as a SET OF attributes, because the
                // signature covers the SET encoding rather than the [0] encoding.
                DLSet dlSet = (DLSet) DLSet.fromByteArray(bSignedAttribute);
                ASN1EncodableVector tV = new ASN1EncodableVector();
                for (int i = 0; i < dlSet.size(); i++) {
                    tV.add(dlSet.getObjectAt(i));
                }
                // The parsed elements are copied into a DERSet so that the signed bytes are a DER
                // SET encoding.
                derSignedAttribute = new DERSet(tV);
                // This signature covers the attributes, and through the messageDigest attribute it
                // covers the content's hash. An IOException here leaves signature null.
                signature = getSignature(derSignedAttribute.getEncoded(), privateKey);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if(flag == 0) {
            // With flag 0 there are no signed attributes, and the eContent octets are signed
            // directly.
            signature = getSignature(eContent, privateKey);
        }

        // This rejects a failed signing, an IOException on the attribute path, and any flag other
        // than 0 or 1.
        if (VarUtils.isEmpty(signature)) {
            throw new MydataException("signature is empty in making signerInfos.", ErrorCode.EMPTY_RETURN_VALUE_FROM_FUNCTION);
        }

        DEROctetString sigOctets = new DEROctetString(signature);

        total.add(cmsVersion);
        total.add(issuerAndSerial);
        total.add(digestAlgSeq);
        // signedAttrs is added between digestAlgorithm and signatureAlgorithm only when flag is 1,
        // which keeps the SignerInfo field order.
        if(flag == 1){
            total.add(signedAttribute);
        }
        total.add(sigAlgSeq);
        total.add(sigOctets);

        // SignerInfo를 SET으로 감싸는 작업
        DERSequence totalSequence = new DERSequence(total);
        // The SignerInfos SET always holds exactly one SignerInfo.
        ASN1EncodableVector fv = new ASN1EncodableVector();
        fv.add(totalSequence);
        return new DERSet(fv);
    }

    /**
     * UCPIDResponse에서 EnvelopedData를 꺼낸다.
     *
     * @param bUCPIDResponse UCPIDResponse 인코딩
     * @return EnvelopedData
     */
    protected static ASN1Sequence getEnvelopedData(byte[] bUCPIDResponse) throws IOException {

        // Expects a SEQUENCE whose third element (index 2) is itself a SEQUENCE, whose second
        // element is a tagged object holding the EnvelopedData.
        ASN1Sequence UCPIDResponse = null;
        ASN1Sequence envelopedData = null;

        if (!VarUtils.isEmpty(bUCPIDResponse)) {

            // Malformed DER surfaces as the declared IOException, and a non-SEQUENCE top level as
            // a ClassCastException.
            UCPIDResponse = (ASN1Sequence) ASN1Sequence.fromByteArray(bUCPIDResponse);

            // The third element is needed; responses with fewer than three elements raise
            // INVALID_STRUCTURE.
            if (UCPIDResponse.size() >= 3 && !VarUtils.isEmpty(UCPIDResponse)) {

                // The inner item at index 1 is a ContentInfo-shaped pair: a content type, then an
                // explicit tag around the EnvelopedData.
                ASN1Sequence s1 = (ASN1Sequence) UCPIDResponse.getObjectAt(2);
                if (s1.size() >= 2 && !VarUtils.isEmpty(s1)) {
                    // If that inner sequence has fewer than two elements, no exception is thrown
                    // and envelopedData is returned as null.
                    ASN1TaggedObject cts = (ASN1TaggedObject) s1.getObjectAt(1);
                    envelopedData = (ASN1Sequence) cts.getObject();
                }

                return envelopedData;
            } else {
                throw new MydataException("your UCPIDReponse's structure is invalid in getting EnvelopedData.", ErrorCode.INVALID_STRUCTURE);
            }

        } else {
            throw new MydataException("UCPIDResponse is empty in getting EnvelopedData.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
    }

    /**
     * EnvelopedData의 첫 번째 RecipientInfo에서 암호화된 대칭키를 가져온다.
     *
     * @param envelopedData EnvelopedData
     * @return 암호화된 대칭키
     */
    private static ASN1OctetString getEncSymKey(ASN1Sequence envelopedData) {

        // The EnvelopedData layout assumed here is version at index 0, RecipientInfos at index 1
        // and EncryptedContentInfo at index 2.
        ASN1OctetString encSymKey = null;
        if (VarUtils.isEmpty(envelopedData)) {
            throw new MydataException("envelopedData is empty. in getting encrypted Symmetric key.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        // Index 1 is checked and then read as the RecipientInfos SET.
        if (VarUtils.isValidSize(envelopedData, 1, "your envelopedData's structure is invalid in getting encrpyted Symmetric key.")) {
            ASN1Set aSet = (ASN1Set) envelopedData.getObjectAt(1);    // RecipientInfos
            if (VarUtils.isValidSize(aSet, 0, "your envelopedData's structure is invalid in getting encrpyted Symmetric key.")) {
                // Only the first RecipientInfo is used; any others are ignored.
                ASN1Sequence aSeq = (ASN1Sequence) aSet.getObjectAt(0);    // 첫 번째 RecipientInfo
                // In a key-transport RecipientInfo the encrypted key is the last field, so taking
                // the last item works whatever number of fields comes before it.
                encSymKey = (ASN1OctetString) aSeq.getObjectAt(aSeq.size() - 1);    // 마지막 항목: encryptedKey
            }
        }
        return encSymKey;
    }


    /**
     * 서버 개인키로 EnvelopedData의 암호화된 대칭키를 복호화한다.
     *
     * @param envelopedData EnvelopedData
     * @return 대칭키
     */
    private static byte[] getSymKeyFromEnvelopedData(ASN1Sequence envelopedData) {

        // The server private key is fetched before the argument checks; it must match the key the
        // RecipientInfo was encrypted for.
        PrivateKey privateKey = PKCS5Utils.getServerPrivateKey();
        if (VarUtils.isEmpty(envelopedData)) {
            throw new MydataException("envlopedData is empty in exctracting symmetric key from envelopedData.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        if (VarUtils.isEmpty(privateKey)) {
            throw new MydataException("private Key is empty in extracting symmetric key from envelopedData", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }

        ASN1OctetString encSymKey = getEncSymKey(envelopedData);    // Recipient Set에서 encSymKey 가져옴
        if (VarUtils.isEmpty(encSymKey)) {
            throw new MydataException("encrypted Symmtric Key is empty in extracting symmetric key from envelopedData.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        // Null if RSA decryption fails. getContentPersonInfo then passes that null key on to the
        // SEED decryption.
        byte[] result = decrypt(encSymKey.getOctets(), privateKey);

        return result;
    }

    /**
     * EnvelopedData에서 EncryptedContentInfo를 가져온다.
     *
     * @param envelopedData EnvelopedData
     * @return EncryptedContentInfo
     */
    private static ASN1Sequence getEncryptedContentInfo(ASN1Sequence envelopedData) {

        ASN1Sequence encryptedContentInfo = null;

        if (VarUtils.isEmpty(envelopedData)) {
            throw new MydataException("envelopedData is empty in getting EncrpytedContentInfo.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        // Index 2 of EnvelopedData is EncryptedContentInfo.
        if (VarUtils.isValidSize(envelopedData, 2, "envlopedData's structure is invalid in getting EncryptedContentInfo.")) {
            encryptedContentInfo = (ASN1Sequence) envelopedData.getObjectAt(2);
        }

        return encryptedContentInfo;
    }

    /**
     * Reads the IV at EnvelopedData[2][1][1]: EncryptedContentInfo, then its
     * contentEncryptionAlgorithm, then the algorithm parameters, which must be an OCTET STRING.
     */
    private static ASN1OctetString getEncryptedContentIV(ASN1Sequence envelopedData) {

        ASN1OctetString iv = null;
        String errorMsg = "envelopedData's structure is invalid in getting EncryptedContentIV.";

        if (VarUtils.isEmpty(envelopedData)) {
            throw new MydataException("envelopedData is empty in getting EncryptedContentIV.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        if (VarUtils.isValidSize(envelopedData, 2, errorMsg)) {
            // seq1 is EncryptedContentInfo, and index 1 is its contentEncryptionAlgorithm
            // identifier.
            ASN1Sequence seq1 = (ASN1Sequence) envelopedData.getObjectAt(2);
            if (VarUtils.isValidSize(seq1, 1, errorMsg)) {
                ASN1Sequence seq2 = (ASN1Sequence) seq1.getObjectAt(1);
                // The size of seq2 is not checked, so an algorithm identifier without parameters
                // fails here rather than returning null.
                iv = (ASN1OctetString) seq2.getObjectAt(1);
            }
        }

        return iv;
    }

    /**
     * Reads the encrypted content at EnvelopedData[2][2], the tagged encryptedContent field after
     * contentType and the algorithm in EncryptedContentInfo.
     */
    private static ASN1TaggedObject getEncryptedContent(ASN1Sequence envelopedData) {

        ASN1TaggedObject encryptionContent = null;
        String errorMsg = "envelopedData's structure is invalid in getting EncryptedContent.";

        if (VarUtils.isEmpty(envelopedData)) {
            throw new MydataException("envelopedData is empty in getting EncryptedContent.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        if (VarUtils.isValidSize(envelopedData, 2, errorMsg)) {
            ASN1Sequence seq1 = (ASN1Sequence) envelopedData.getObjectAt(2);
            if (VarUtils.isValidSize(seq1, 2, errorMsg)) {
                // The tagged object is returned still wrapped; getContentPersonInfo unwraps it
                // into an OCTET STRING.
                encryptionContent = (ASN1TaggedObject) seq1.getObjectAt(2);
            }
        }

        return encryptionContent;
    }


    /**
     * 대칭키와 IV로 EnvelopedData의 암호화된 내용을 SEED 복호화한다.
     *
     * @param envelopedData EnvelopedData
     * @return 복호화된 ContentPersonInfo
     */
    protected static ASN1Sequence getContentPersonInfo(ASN1Sequence envelopedData) {

        ASN1Sequence contentPersonInfo = null;

        // The RSA key unwrap runs before the IV and content are looked up, so a bad key fails
        // before they are read.
        byte[] symKey = getSymKeyFromEnvelopedData(envelopedData);
        ASN1OctetString ivString = getEncryptedContentIV(envelopedData);
        ASN1TaggedObject encryptedContent = getEncryptedContent(envelopedData);
        if (VarUtils.isEmpty(ivString)) {
            throw new MydataException("initial Vector is empty in getting ContentPersonInfo.", ErrorCode.EMPTY_RETURN_VALUE_FROM_FUNCTION);
        }
        if (VarUtils.isEmpty(encryptedContent)) {
            throw new MydataException("encryptedContent is empty in getting ContentPersonInfo.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        // The tagged object's content must be a DEROctetString holding the SEED ciphertext, or a
        // ClassCastException is thrown.
        DEROctetString target = (DEROctetString) encryptedContent.getObject();
        byte[] iv = ivString.getOctets();
        // The symmetric key from the RecipientInfo and the IV from the algorithm parameters are
        // used together for SEED decryption.
        byte[] result = PKCS5Utils.decryptWithSeed(target.getOctets(), symKey, iv, false);
        try {
            // This MydataException is not an IOException, so it passes out of the try block
            // instead of being caught below.
            if (VarUtils.isEmpty(result)) {
                throw new MydataException("getting ContentPersonInfo is failed.", ErrorCode.EMPTY_RETURN_VALUE_FROM_FUNCTION);
            }
            // The plaintext must be a DER SEQUENCE. An IOException while parsing is printed, and
            // the method returns null.
            contentPersonInfo = (ASN1Sequence) ASN1Sequence.fromByteArray(result);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return contentPersonInfo;
    }

    /**
     * Reads contentPersonInfo[2][1] as a tagged OCTET STRING whose bytes are themselves a DER
     * SEQUENCE, then parses and returns that inner SEQUENCE.
     */
    protected static ASN1Sequence getPersonInfo(ASN1Sequence contentPersonInfo) {

        ASN1Sequence personInfo = null;
        String errorMsg = "your UCPIDResponse'structure is invalid in getting PersonInfo.";

        if (VarUtils.isEmpty(contentPersonInfo)) {
            throw new MydataException("contentPersonInfo is empty in getting PersonInfo.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        if (VarUtils.isValidSize(contentPersonInfo, 2, errorMsg)) {
            // The element at index 2 has the same content-type plus explicit-tag layout as the
            // wrapper read in getEnvelopedData.
            ASN1Sequence seq1 = (ASN1Sequence) contentPersonInfo.getObjectAt(2);
            if (VarUtils.isValidSize(seq1, 1, errorMsg)) {
                // The tagged object's content must be a DEROctetString, or a ClassCastException is
                // thrown.
                ASN1TaggedObject tObj = (ASN1TaggedObject) seq1.getObjectAt(1);
                DEROctetString dStr = (DEROctetString) tObj.getObject();
                if (VarUtils.isEmpty(dStr)) {
                    throw new MydataException(errorMsg, ErrorCode.INVALID_STRUCTURE);
                }
                try {
                    // A second DER parse is needed because the person data is carried as encoded
                    // bytes inside the OCTET STRING. A parse failure leaves personInfo null.
                    personInfo = (ASN1Sequence) ASN1Sequence.fromByteArray(dStr.getOctets());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return personInfo;
    }

}
