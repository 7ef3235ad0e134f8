/*
 * Walks CMS SignedData byte arrays with BouncyCastle by fixed element positions to pull out the
 * first embedded certificate and its serial number, the signing time of the first signer, and
 * nonces from the encapsulated content. getSignerInfo feeds both signing-time methods, and
 * getEcontent_From_CMSData feeds both nonce methods. Structure checks that fail mostly end in a
 * null result. An IOException from parsing is either wrapped in MydataException with code 100 or
 * printed and turned into null, depending on the method.
 */
package kr.co.zenvotro.mio.utils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kr.co.zenvotro.mio.exception.ErrorCode;
import kr.co.zenvotro.mio.exception.MydataException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;

public class ClientUtils {

    /**
     * get certificate serial number from signed data ASN.1 Object
     * @param cms_data signed data to extract certificate serial number.
     * @return certificate serial number.
     */
    public static BigInteger get_certSerialNumber_from_cms(byte[] cms_data)
    {
        // An empty input is reported by returning BigInteger 101
        // (ErrorCode.PARAMETER_EMPTY_IN_FUNCTION) instead of throwing, and so is a certificate
        // that the walk below cannot find.
        if(VarUtils.isEmpty(cms_data))
        {
            return BigInteger.valueOf(ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }

        byte[] certificate = get_certificate_from_cms(cms_data);
        if(VarUtils.isEmpty(certificate))
        {
            return BigInteger.valueOf(ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }

        // CertUtils.getX509Certificate parses the DER bytes; a CertificateException surfaces as
        // MydataException with code 100.
        X509Certificate x509Certificate = CertUtils.getX509Certificate(certificate);

        BigInteger serialNumber = x509Certificate.getSerialNumber();

        return serialNumber;
    }

    /**
     * get certificate from signed data asn.1 object
     * @param cms_data signed data to extract certificate.
     * @return certificate in cms data.
     */
    public static byte[] get_certificate_from_cms(byte[] cms_data)
    {
        byte[] certificate = null;
        String errorMsg = "cms data's structure is invalid in getting certificate.";

        if(VarUtils.isEmpty(cms_data))
        {
            return null;
        }

        try {
            // The outer ContentInfo sequence; its element 1 is the [0]-tagged content holding
            // SignedData.
            ASN1Sequence seq1 = (ASN1Sequence) ASN1Sequence.fromByteArray(cms_data);
            if(!VarUtils.isValidSize(seq1, 1, errorMsg))
            {
                return null;
            }

            ASN1TaggedObject tagObj = (ASN1TaggedObject)seq1.getObjectAt(1);

            ASN1Sequence seq2 = (ASN1Sequence)tagObj.getObject();
            if(!VarUtils.isValidSize(seq2, 3, errorMsg))
            {
                return null;
            }

            // In SignedData (version, digestAlgorithms, encapContentInfo, certificates, and so
            // on), index 3 is the [0] certificates field.
            ASN1TaggedObject tagObj2 = (ASN1TaggedObject)seq2.getObjectAt(3);

            ASN1Sequence seq3 = (ASN1Sequence)tagObj2.getObject();
            // getEncoded re-serialises the sequence inside that tag, so the caller receives
            // standalone DER bytes.
            certificate = seq3.getEncoded();

        } catch (IOException e)
        {
            throw new MydataException(e.getMessage());
        }

        return certificate;
    }

    public static String getSigningTime_str(byte[] signed_personInfoReq)
    {
        String ErrorMsg = "signed_personInfoReq is empty in getting signing time.";
        Date time = null;
        if (VarUtils.isEmpty(signed_personInfoReq)) {
            return null;
        }

        // getSignerInfo returns null when the data does not parse.
        DERSet signerInfo = getSignerInfo(signed_personInfoReq);
        if (signerInfo == null) {
            return null;
        }

        // Element 0 of the signerInfos set is the first SignerInfo; its index 3 is the [0]
        // signedAttrs field, which follows version, sid and digestAlgorithm.
        ASN1Sequence seq3 = (ASN1Sequence) signerInfo.getObjectAt(0);
        if (VarUtils.isValidSize(seq3, 3, ErrorMsg)) {
            ASN1TaggedObject tagObj2 = (ASN1TaggedObject) seq3.getObjectAt(3);
            ASN1Sequence seq4 = (ASN1Sequence) tagObj2.getObject();
            if (VarUtils.isValidSize(seq4, 1, ErrorMsg)) {
                // The signing time is read by position as the second signed attribute; element 1
                // of that attribute is its value SET, whose first entry is cast to UTCTime.
                ASN1Sequence seq5 = (ASN1Sequence) seq4.getObjectAt(1);
                if (VarUtils.isValidSize(seq5, 1, ErrorMsg)) {
                    DERSet derSet2 = (DERSet) seq5.getObjectAt(1);
                    ASN1UTCTime signingTime = (ASN1UTCTime)derSet2.getObjectAt(0);
                    try {
                        // Here a ParseException becomes a MydataException, whereas getSigningTime
                        // prints it and returns null.
                        time = signingTime.getDate();
                    } catch (ParseException e) {
                        throw new MydataException(e.getMessage());
                    }
                }
            }
        }

        // getDate renders the time in the JVM default time zone as yyyy-MM-dd HH:mm:ss.
        return getDate(time);
    }

    /**
     * Follows the same positional walk as getSigningTime_str, but each failed structure check
     * returns null at once, and the Date is returned unformatted.
     */
    public static Date getSigningTime(byte[] signed_personInfoReq)
    {
        String ErrorMsg = "signed_personInfoReq is empty in getting signing time.";
        Date time = null;
        if (VarUtils.isEmpty(signed_personInfoReq)) {
            return null;
        }

        DERSet signerInfo = getSignerInfo(signed_personInfoReq);
        if (signerInfo == null) {
            return null;
        }

        ASN1Sequence seq3 = (ASN1Sequence) signerInfo.getObjectAt(0);
        if (!VarUtils.isValidSize(seq3, 3, ErrorMsg)) {
            return null;
        }

        ASN1TaggedObject tagObj2 = (ASN1TaggedObject) seq3.getObjectAt(3);
        ASN1Sequence seq4 = (ASN1Sequence) tagObj2.getObject();
        if (!VarUtils.isValidSize(seq4, 1, ErrorMsg)) {
            return null;
        }

        ASN1Sequence seq5 = (ASN1Sequence) seq4.getObjectAt(1);
        if (!VarUtils.isValidSize(seq5, 1, ErrorMsg)) {
            return null;
        }

        DERSet derSet2 = (DERSet) seq5.getObjectAt(1);
        ASN1UTCTime signingTime = (ASN1UTCTime)derSet2.getObjectAt(0);
        try {
            time = signingTime.getDate();
        } catch (ParseException e) {
            // The exception is only printed, so time stays null and null is returned.
            e.printStackTrace();
        }

        return time;
    }

    private static String getDate(Date date)
    {
        // A new SimpleDateFormat is created per call because instances are not thread-safe to
        // share between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return format.format(date);
    }

    private static DERSet getSignerInfo(byte[] signed_personInfoReq)
    {
        DERSet signerInfo = null;
        String errorMsg = "signed_personInfoReq's structure is invalid in getting singerInfos.";
        try {

            // The same ContentInfo-to-SignedData descent as get_certificate_from_cms.
            ASN1Sequence seq1 = (ASN1Sequence) ASN1Sequence.fromByteArray(signed_personInfoReq);
            if (!VarUtils.isValidSize(seq1, 1, errorMsg)) {
                return null;
            }

            ASN1TaggedObject tagObj1 = (ASN1TaggedObject) seq1.getObjectAt(1);

            ASN1Sequence seq2 = (ASN1Sequence) tagObj1.getObject();
            if (!VarUtils.isValidSize(seq2, 4, errorMsg)) {
                return null;
            }

            // Index 4 is signerInfos only when the optional crls field is absent, since the
            // standard layout puts crls between certificates and signerInfos.
            signerInfo = (DERSet) seq2.getObjectAt(4);

        } catch (IOException e) {
            // The IOException is printed and null is returned, which both signing-time methods
            // treat as no result.
            e.printStackTrace();
        }

        return signerInfo;
    }

    /**
     * get consentNonce from signed Consent Info.
     * @param signed_consentInfo signed consentInfo data that contains consentNonce to get.
     * @return consentNonce
     */
    public static String get_consentNonce_from_signdConsentInfo(byte[] signed_consentInfo)
    {
        String consentNonce = null;
        if(VarUtils.isEmpty(signed_consentInfo)){
            return null;
        }

        try {
            byte[] eContent = getEcontent_From_CMSData(signed_consentInfo);
            if(VarUtils.isEmpty(eContent))
            {
                return null;
            }

            // eContent holds the whole encoded OCTET STRING (tag, length and content), so it is
            // parsed again to get only the content bytes.
            ASN1OctetString octStr = (ASN1OctetString)ASN1OctetString.fromByteArray(eContent);

            // The content is decoded as JSON text using the platform default charset.
            String consent_json = new String(octStr.getOctets());

            Map<String, String> map = VarUtils.jStr2Map(consent_json);

            consentNonce = map.get("consentNonce");

        } catch (IOException e) {
            throw new MydataException(e.getMessage());
        }

        return consentNonce;
    }

    public static String get_ucpidNonce_from_signedPersonInfoReq(byte[] signed_personInfoReq)
    {
        if(VarUtils.isEmpty(signed_personInfoReq))
        {
            return null;
        }
        String ucpidNonce = null;
        byte[] eContent = getEcontent_From_CMSData(signed_personInfoReq);
        // At least two bytes are needed because eContent[1] is the first length octet of the OCTET
        // STRING header.
        if(VarUtils.isEmpty(eContent) || eContent.length < 2)
        {
            return null;
        }

        //PersonInfoReq를 구하기 위해
        //길이를 파악한다.
        int len = getLengthOfOctetString(String.format("%02x", eContent[1]));
        // len is the header size of the OCTET STRING, computed from eContent[1]; for example, byte
        // 0x82 gives 4 (tag, 0x82 and two length octets), and byte 0x30 gives 2.
        if(len < 0 || len > eContent.length)
        {
            return null;
        }

        //길이에 맞게 personInfoReq byte array를 자른다.
        byte[] seq_in_eContent = new byte[eContent.length - len];
        // Copies everything after the header, that is, the OCTET STRING content, which is itself a
        // DER sequence; if len equals the array length, the copy is an empty array.
        System.arraycopy(eContent, len, seq_in_eContent, 0, (eContent.length - len));

        try {
            ASN1Sequence seq3 = (ASN1Sequence) ASN1Sequence.fromByteArray(seq_in_eContent);
            if (!VarUtils.isValidSize(seq3, 1, "signed_personInfoReq's structure is invalid. please check this data.")) {
                return null;
            }

            // Element 1 of that sequence holds the nonce octets, which are passed through
            // VarUtils.base64_url_encoding.
            DEROctetString derOctetString2 = (DEROctetString) seq3.getObjectAt(1);
            ucpidNonce = VarUtils.base64_url_encoding(derOctetString2.getOctets());

        } catch (IOException e) {
            throw new MydataException(e.getMessage());
        }

        return ucpidNonce;
    }

    /**
     * Returns the encapsulated content of SignedData as encoded DER, or null on empty input, on a
     * failed structure check, or on an IOException, which is printed.
     */
    protected static byte[] getEcontent_From_CMSData(byte[] cms_data)
    {
        if(VarUtils.isEmpty(cms_data))
        {
            return null;
        }

        byte[] eContent = null;
        try {

            String errorMsg = "signed_personInfoReq's structure is invalid. please check this data.";

            ASN1Sequence signed_personInfoReq = (ASN1Sequence) ASN1Sequence.fromByteArray(cms_data);
            if (!VarUtils.isValidSize(signed_personInfoReq, 1, errorMsg)) {
                return null;
            }

            DERTaggedObject derTaggedObject = (DERTaggedObject) signed_personInfoReq.getObjectAt(1);

            ASN1Sequence seq1 = (ASN1Sequence) derTaggedObject.getObject();
            if (!VarUtils.isValidSize(seq1, 2, errorMsg)) {
                return null;
            }

            // Index 2 of SignedData is encapContentInfo (eContentType, then [0] eContent).
            ASN1Sequence seq2 = (ASN1Sequence) seq1.getObjectAt(2);
            if (!VarUtils.isValidSize(seq2, 1, errorMsg)) {
                return null;
            }

            DERTaggedObject derTaggedObject2 = (DERTaggedObject) seq2.getObjectAt(1);
            DEROctetString derOctetString = (DEROctetString) derTaggedObject2.getObject();
            // getEncoded keeps the OCTET STRING tag and length, which the callers re-parse or
            // skip.
            eContent = derOctetString.getEncoded();

        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return eContent;
    }

    /**
     *
     * @param tagOfLen Tag or Length of OCTET STRING of ASN1 Data Structure.
     * @return Length of Octet String.
     */
    private static int getLengthOfOctetString(String tagOfLen) //무조건 2자리를 전달한다.
    {
        int len = 0;

        // Expects exactly two lowercase hex digits of one length octet; getNumericValue maps a to
        // f onto 10 to 15, so front is the high nibble.
        int front = Character.getNumericValue(tagOfLen.charAt(0));

        ///유효성 검사(Length의 맨앞자리가 8 이상이면 long form이다.)
        if(isLongForm(front))
        {
            // Drops the high bit of the 8-bit string, leaving the count of length octets, and
            // adding 2 covers the tag and the first length octet; for "82", 10000010 becomes
            // 0000010, which is 2, so len is 4.
            String subStr = getBinaryOfLongForm(tagOfLen).substring(1);
            len = Integer.parseInt(subStr, 2) + 2;
        }
        else
            len = 2;

        return len;
    }

    private static boolean isLongForm(int tagOfLen)
    {
        boolean result = false;

        // Pads the nibble to 4 binary digits and tests the leading one, which is true just for
        // values 8 to 15; for example, 8 gives 1000 (true) and 7 gives 0111 (false).
        char firstBit = String.format("%4s", Integer.toBinaryString(tagOfLen)).replace(" ", "0").charAt(0);
        if(firstBit == '1')
        {
            result = true;
        }

        return result;
    }

    private static String getBinaryOfLongForm(String tagOfLen)
    {
        int front = Character.getNumericValue(tagOfLen.charAt(0));
        int back = Character.getNumericValue(tagOfLen.charAt(1));

        StringBuilder sb = new StringBuilder();
        // Each hex digit becomes a zero-padded 4-bit group, so "82" yields "10000010".
        sb.append(String.format("%4s", Integer.toBinaryString(front)).replace(" ", "0")).
                append(String.format("%4s", Integer.toBinaryString(back)).replace(" ", "0"));

        return sb.toString();
    }

}
