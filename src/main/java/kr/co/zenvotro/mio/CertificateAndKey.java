/*
 * Pairs a certificate with its private key and, optionally, a directory string; all three fields
 * stay mutable through setters.
 */
package kr.co.zenvotro.mio;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public class CertificateAndKey {

	private Certificate cert;

	private PrivateKey privKey;

	private String certDir;

	/**
	 * With this constructor certDir stays null.
	 */
	public CertificateAndKey(Certificate cert, PrivateKey privKey) {
		this.cert = cert;
		this.privKey = privKey;
	}

	public CertificateAndKey(Certificate cert, PrivateKey privKey, String certDir) {
		this.cert = cert;
		this.privKey = privKey;
		this.certDir = certDir;
	}

	public Certificate getCert() {
		return cert;
	}

	public PrivateKey getPrivKey() {
		return privKey;
	}

	public String getCertDir() {
		return certDir;
	}

	public void setCert(Certificate cert) {
		this.cert = cert;
	}

	public void setPrivKey(PrivateKey privKey) {
		this.privKey = privKey;
	}

	public void setCertDir(String certDir) {
		this.certDir = certDir;
	}

	@Override
	public String toString() {
		// The output includes the key object's own toString, so what is printed depends on the
		// PrivateKey implementation.
		return String.format("CertificateAndKey [cert=%s, privKey=%s, certDir=%s]", cert, privKey, certDir);
	}

}
