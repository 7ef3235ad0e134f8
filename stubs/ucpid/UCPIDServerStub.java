/*
 * Stand-in for the UCPID identity server of the certificate authority, which can't be had here.
 * It listens on 127.0.0.1 at the port in config_data/mio_auth.properties and answers each
 * connection's one UCPIDRequest frame: badRequest for a request it can't read, badSignature when
 * the user's signed PersonInfoReq does not verify, else OK with a PersonInfo computed from the
 * request and the user certificate, signed with a key made at start and enveloped with SEED-CBC
 * to the request's ispKmCert.
 */
package ucpid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;

import kr.co.zenvotro.mio.AuthConfiguration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class UCPIDServerStub {

	/** Bit numbers of UCPIDStatus' statusCode. */
	private static final int OK = 0, BAD_REQUEST = 1, BAD_SIGNATURE = 30;

	private static final int RESPONSE_VERSION = 2;

	/** userAgreeInfo bits of PersonInfoReq, as read by DERBitString.intValue. */
	private static final int AGREE_REAL_NAME = 0x80, AGREE_CI = 0x08;

	private static final KeyPair SIGN_KEY = makeSignKey();

	public static void main(String[] args) throws IOException {
		ServerSocket server = open();
		System.out.println("UCPID server stand-in listening on " + server.getLocalSocketAddress());
		serve(server);
	}

	/** Starts the stand-in in a background thread; closing the socket stops it. */
	public static ServerSocket start() throws IOException {
		ServerSocket server = open();
		Thread thread = new Thread(() -> serve(server));
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	private static ServerSocket open() throws IOException {
		int port = AuthConfiguration.getConfig().getInt("mio.auth.verify.ucpidserver.port");
		return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	private static void serve(ServerSocket server) {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] request = new byte[in.readInt()];
				in.readFully(request);
				byte[] response = answer(request);
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeInt(response.length);
				out.write(response);
				out.flush();
			} catch (Exception e) {
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * UCPIDRequest ::= SEQUENCE { aki, cpCode, signedISPReqInfo }; ISPReqInfo ::= SEQUENCE {
	 * version, ucpidNonce, cpRequestNumber, ispKmCert, signedPersonInfoReq }.
	 */
	static byte[] answer(byte[] request) throws Exception {
		String cpCode;
		ASN1Sequence ispReqInfo;
		X509CertificateHolder kmCert;
		SignerInformation signer;
		X509CertificateHolder userCert;
		CMSSignedData signedPersonInfoReq;
		try {
			ASN1Sequence ucpidRequest = ASN1Sequence.getInstance(request);
			cpCode = DERPrintableString.getInstance(ucpidRequest.getObjectAt(1)).getString();
			CMSSignedData signedISPReqInfo = new CMSSignedData(ContentInfo.getInstance(ucpidRequest.getObjectAt(2)));
			ispReqInfo = ASN1Sequence.getInstance(signedISPReqInfo.getSignedContent().getContent());
			kmCert = new X509CertificateHolder(Certificate.getInstance(ispReqInfo.getObjectAt(3)));
			signedPersonInfoReq = new CMSSignedData(ContentInfo.getInstance(ispReqInfo.getObjectAt(4)));
			signer = signedPersonInfoReq.getSignerInfos().getSigners().iterator().next();
			userCert = (X509CertificateHolder) signedPersonInfoReq.getCertificates().getMatches(signer.getSID()).iterator().next();
		} catch (Exception e) {
			return response(BAD_REQUEST, null);
		}
		try {
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(userCert))) {
				return response(BAD_SIGNATURE, null);
			}
		} catch (Exception e) {
			return response(BAD_SIGNATURE, null);
		}

		ASN1Sequence personInfoReq = ASN1Sequence.getInstance(signedPersonInfoReq.getSignedContent().getContent());
		int agreed = DERBitString.getInstance(personInfoReq.getObjectAt(2)).intValue();
		X500Name subject = userCert.getSubject();
		String ci = base64Sha512(subject.getEncoded());
		String di = base64Sha512((ci + cpCode).getBytes(StandardCharsets.UTF_8));

		ASN1EncodableVector personInfo = new ASN1EncodableVector();
		personInfo.add(ispReqInfo.getObjectAt(0));
		personInfo.add(ispReqInfo.getObjectAt(1));
		personInfo.add(ispReqInfo.getObjectAt(2));
		personInfo.add(subject);
		personInfo.add(new DERPrintableString(cpCode));
		personInfo.add(new DERPrintableString(di));
		if ((agreed & AGREE_REAL_NAME) != 0) {
			String realName = IETFUtils.valueToString(subject.getRDNs(BCStyle.CN)[0].getFirst().getValue());
			personInfo.add(new DERTaggedObject(true, 0, new DERUTF8String(realName)));
		}
		if ((agreed & AGREE_CI) != 0) {
			personInfo.add(new DERTaggedObject(true, 5, new DERPrintableString(ci)));
		}

		CMSSignedDataGenerator signedGenerator = new CMSSignedDataGenerator();
		signedGenerator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(SIGN_KEY.getPrivate()),
						new JcaX509ExtensionUtils().createSubjectKeyIdentifier(SIGN_KEY.getPublic()).getKeyIdentifier()));
		CMSSignedData signedPersonInfo = signedGenerator.generate(new CMSProcessableByteArray(new DERSequence(personInfo).getEncoded()), true);
		// The enveloped content is the SignedData itself, not its ContentInfo.
		byte[] content = signedPersonInfo.toASN1Structure().getContent().toASN1Primitive().getEncoded(ASN1Encoding.DER);

		CMSEnvelopedDataGenerator envelopedGenerator = new CMSEnvelopedDataGenerator();
		envelopedGenerator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(new JcaX509CertificateConverter().getCertificate(kmCert)));
		ContentInfo envelopedData = envelopedGenerator.generate(new CMSProcessableByteArray(content),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.SEED_CBC).setProvider(new BouncyCastleProvider()).build()).toASN1Structure();
		return response(OK, envelopedData);
	}

	/** UCPIDResponse ::= SEQUENCE { version, UCPIDStatus SEQUENCE { statusCode BIT STRING }, [ContentInfo] } in DER. */
	private static byte[] response(int statusBit, ASN1Encodable envelopedData) throws IOException {
		byte[] bits = new byte[statusBit / 8 + 1];
		bits[statusBit / 8] = (byte) (0x80 >> (statusBit % 8));
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(RESPONSE_VERSION));
		v.add(new DERSequence(new DERBitString(bits, 7 - statusBit % 8)));
		if (envelopedData != null) {
			v.add(envelopedData);
		}
		return new DERSequence(v).getEncoded(ASN1Encoding.DER);
	}

	private static String base64Sha512(byte[] data) throws GeneralSecurityException {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest(data));
	}

	private static KeyPair makeSignKey() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
