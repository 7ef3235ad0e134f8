/*
 * Turns DER certificate bytes into an X509Certificate through the JCA X.509 CertificateFactory,
 * and reads the authority key identifier extension from such a certificate with BouncyCastle.
 * Empty arguments, missing extension data and parse errors are all raised as MydataException, with
 * code 101, 103 or the default 100.
 */
package kr.co.zenvotro.mio.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import kr.co.zenvotro.mio.exception.ErrorCode;
import kr.co.zenvotro.mio.exception.MydataException;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * CertUtils class has some functions that related with certificate data.
 */
public class CertUtils {

    /**
     * make X509Certificate form byte array.
     * @param certificate certificate data in byte array.
     * @return X509Certificate object from certificate byte array.
     * @see X509Certificate
     */
    protected static X509Certificate getX509Certificate(byte[] certificate)
    {
        X509Certificate x509Certificate = null;

            try {
                // The factory is obtained before the emptiness check, so an unavailable X.509
                // provider fails with code 100 even for empty input.
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                if(!VarUtils.isEmpty(certificate)){
                    x509Certificate = (X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(certificate));
                }
                else{
                    // This MydataException is not a CertificateException, so it passes the catch
                    // below and keeps code 101.
                    throw new MydataException("certificate is empty in getting X509Certificate Object.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
                }
            }
            catch (CertificateException e) {
                throw new MydataException(e.getMessage());
            }

        return x509Certificate;
    }

    /**
     * get authority key identifier from certificate.
     * @param certificate certificate data that has authority key identifier.
     * @return authority key identifier from certificate.
     * @see X509Certificate
     */
    protected static byte[] getAkiInCert(X509Certificate certificate)
    {
        byte[] aki = null;
        if(!VarUtils.isEmpty(certificate)) {
            // getExtensionValue returns the extension wrapped in its DER OCTET STRING, or null
            // when the certificate lacks the extension.
            byte[] extVal = certificate.getExtensionValue(Extension.authorityKeyIdentifier.getId());
            try {
                if(!VarUtils.isEmpty(extVal))
                {
                    // X509ExtensionUtil.fromExtensionValue unwraps that OCTET STRING before the
                    // AuthorityKeyIdentifier is parsed.
                    AuthorityKeyIdentifier AKI = AuthorityKeyIdentifier.getInstance(X509ExtensionUtil.fromExtensionValue(extVal));
                    if(!VarUtils.isEmpty(AKI)){
                        // getKeyIdentifier gives null when the extension carries only issuer and
                        // serial fields, so the result can be null without an exception.
                        aki = AKI.getKeyIdentifier();
                    }
                    else{
                        throw new MydataException("AKI is Empty in certificate.", ErrorCode.EMPTY_RETURN_VALUE_FROM_FUNCTION);
                    }
                }
                else{
                    throw new MydataException("Extension value is empty in certificate.", ErrorCode.EMPTY_RETURN_VALUE_FROM_FUNCTION);
                }
            } catch (IOException e) {
                throw new MydataException(e.getMessage());
            }
        }
        else{
            throw new MydataException("certificate is empty in getting AKI from certificate.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }

        return aki;
    }

}
