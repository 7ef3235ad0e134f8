/*
 * Tests ResponseUtils reading a person-info SEQUENCE and StatusUtils naming status codes.
 * personInfo builds six fixed fields (version 2, nonce, a printable string, an X.500 name, a code
 * and DI). Any explicitly tagged optional fields follow them, and the encoding is parsed again
 * before the readers see it. Some checks expect values from tagged fields that are present, others
 * the defaults when they are absent. CI reading also depends on the version argument passed in.
 */
package kr.co.zenvotro.mio.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import kr.co.zenvotro.mio.exception.MydataException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.Test;

class ResponseUtilsTest {

	private static ASN1Sequence personInfo(ASN1Encodable... optional) throws Exception {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(2));
		v.add(new DEROctetString("nonce-1".getBytes()));
		v.add(new DERPrintableString("request-1"));
		v.add(new X500Name("C=KR,O=Org,CN=Hong"));
		v.add(new DERPrintableString("C0123456789A"));
		v.add(new DERPrintableString("di-1"));
		for (ASN1Encodable field : optional) {
			v.add(field);
		}
		// Encoding and then parsing again hands the readers objects as they would come from
		// received bytes.
		return ASN1Sequence.getInstance(new DERSequence(v).getEncoded());
	}

	@Test
	void statusCodeOfAResponseIsNamedAndOnlyOkPasses() throws Exception {
		// SEQUENCE { INTEGER 2, SEQUENCE { BIT STRING } }, where byte 0x40 with 6 unused bits
		// leaves two bits, and only the second is set.
		byte[] badRequest = new DERSequence(new ASN1Encodable[] { new ASN1Integer(2),
				new DERSequence(new DERBitString(new byte[] { 0x40 }, 6)) }).getEncoded();

		assertEquals("badRequest", ResponseUtils.getStatusCode(badRequest));
		// Each argument is "#" followed by the hex of a DER BIT STRING. An encoding with no name
		// maps to null.
		assertEquals("OK", StatusUtils.getStatus("#03020780"));
		assertEquals("badSignature", StatusUtils.getStatus("#03050100000002"));
		assertNull(StatusUtils.getStatus("#03020700"));
		assertFalse(StatusUtils.isOk("badRequest"));
		// A null status throws MydataException 101 instead of returning false.
		assertEquals(101, assertThrows(MydataException.class, () -> StatusUtils.isOk(null)).getErrCode());
	}

	@Test
	void fixedFieldsAndPresentTaggedFieldsAreRead() throws Exception {
		// The tags come in the order 5, 0, 1, not tag order, so the readers must find each field
		// by its tag.
		ASN1Sequence info = personInfo(new DERTaggedObject(true, 5, new DERPrintableString("ci-1")),
				new DERTaggedObject(true, 0, new DERUTF8String("홍길동")), new DERTaggedObject(true, 1, new ASN1Enumerated(1)));

		assertEquals("nonce-1", ResponseUtils.getUCPIDNonce(info));
		// The DN comes back with lower-case attribute names, in the reverse of the order given to
		// X500Name.
		assertEquals("cn=Hong,o=Org,c=KR", ResponseUtils.getCertDn(info));
		assertEquals("di-1", ResponseUtils.getDi(info));
		assertEquals("홍길동", ResponseUtils.getRealName(info));
		assertEquals(1, ResponseUtils.getGender(info));
		// Version 2 is passed, which is the version that lets CI be read.
		assertEquals("ci-1", ResponseUtils.getCi(info, 2));
	}

	@Test
	void absentTaggedFieldsGiveTheirDefaults() throws Exception {
		ASN1Sequence info = personInfo();

		assertNull(ResponseUtils.getRealName(info));
		// Absent fields give these defaults: 111 for national info, null for birth date, 0 for CI
		// update, null for CI, and a single space from getCi2.
		assertEquals(111, ResponseUtils.getNationalInfo(info));
		assertNull(ResponseUtils.getBirthDate(info));
		assertEquals(0, ResponseUtils.getCiUpdate(info, 1));
		assertNull(ResponseUtils.getCi(info, 1));
		assertEquals(" ", ResponseUtils.getCi2(info, 2));
	}

	@Test
	void ciIsReadOnlyFromVersionTwo() throws Exception {
		ASN1Sequence info = personInfo(new DERTaggedObject(true, 5, new DERPrintableString("ci-1")));

		// With CI present, version 1 throws 106 and version 0 throws 105. With CI absent, version
		// 1 gives null instead.
		assertEquals(106, assertThrows(MydataException.class, () -> ResponseUtils.getCi(info, 1)).getErrCode());
		assertEquals(105, assertThrows(MydataException.class, () -> ResponseUtils.getCi(info, 0)).getErrCode());
	}
}
