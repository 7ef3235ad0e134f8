/*
 * Stand-in for the signature-verify daemon (skverifyd) and its client, which can't be had here.
 * Instead of sending the signed data to the daemon at host:port, it verifies the CMS signature
 * in this process with Bouncy Castle and fills the same result fields.
 */
package com.dalronia.sign;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.encoders.Hex;

public class SKVerifyc {

	private static final Charset EUC_KR = Charset.forName("EUC-KR");

	/**
	 * dataInfo.signed_data holds the base64 text of a ContentInfo(SignedData) with attached
	 * content and the signer certificate.
	 *
	 * @return 0 when the signature verifies, 1 when it does not (berrmsg says why), -1 when the
	 *         input is not such a signed message
	 */
	public int verifySignExt(String host, int port, SKSignedDataInfo dataInfo, SKVerifyExtInfo ext) {
		SignerInformation signer;
		X509CertificateHolder holder;
		try {
			CMSSignedData signedData = new CMSSignedData(Base64.getDecoder().decode(dataInfo.signed_data));
			signer = signedData.getSignerInfos().getSigners().iterator().next();
			holder = (X509CertificateHolder) signedData.getCertificates().getMatches(signer.getSID()).iterator().next();
			dataInfo.bplaintext = (byte[]) signedData.getSignedContent().getContent();
		} catch (Exception e) {
			dataInfo.berrmsg = String.valueOf(e.getMessage()).getBytes(EUC_KR);
			return -1;
		}

		try {
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
			fillExtInfo(cert, holder.getExtensions(), ext);
			dataInfo.plaintext = new String(dataInfo.bplaintext, StandardCharsets.UTF_8).getBytes(EUC_KR);
			dataInfo.signer_bdn = cert.getSubjectX500Principal().getName().getBytes(EUC_KR);
			// 0: the certificate is inside its validity period, 1: it is not
			dataInfo.status_flag = holder.isValidOn(new Date()) ? 0 : 1;
			if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
				return 0;
			}
			dataInfo.berrmsg = "signature does not verify".getBytes(EUC_KR);
		} catch (Exception e) {
			dataInfo.berrmsg = String.valueOf(e.getMessage()).getBytes(EUC_KR);
		}
		return 1;
	}

	private static void fillExtInfo(X509Certificate cert, Extensions extensions, SKVerifyExtInfo ext) {
		ext.Version = String.valueOf(cert.getVersion());
		ext.Serial = cert.getSerialNumber().toString(16);
		ext.Issuer = cert.getIssuerX500Principal().getName();
		ext.Subject = cert.getSubjectX500Principal().getName();
		ext.From = cert.getNotBefore().toString();
		ext.To = cert.getNotAfter().toString();
		ext.publicKey = Hex.toHexString(cert.getPublicKey().getEncoded());

		CertificatePolicies policies = CertificatePolicies.fromExtensions(extensions);
		ext.policy = policies == null ? "" : policies.getPolicyInformation()[0].getPolicyIdentifier().getId();
		CRLDistPoint distPoint = CRLDistPoint.fromExtensions(extensions);
		ext.distributionPoints = distPoint == null ? "" : distPoint.toString();
		AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions(extensions);
		ext.authorityKeyId = aki == null || aki.getKeyIdentifier() == null ? "" : Hex.toHexString(aki.getKeyIdentifier());
		SubjectKeyIdentifier ski = SubjectKeyIdentifier.fromExtensions(extensions);
		ext.subjectKeyId = ski == null ? "" : Hex.toHexString(ski.getKeyIdentifier());
	}
}
