/*
 * Finds the address from which a certificate's issuer certificate can be fetched, by parsing the
 * Authority Information Access extension with Bouncy Castle. One lazily created instance serves
 * all callers, and any parsing failure is logged and turned into null.
 */
package com.adventnet.me.opmanager.certificate;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * Reads attributes of certificates that the JDK does not give directly.
 */
public class CertificateAttributeManager {

    private static CertificateAttributeManager instance = null;

    private CertificateAttributeManager() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the instance holds no
     * fields, so callers can share it.
     */
    public static synchronized CertificateAttributeManager getInstance() {
        if (instance == null) {
            instance = new CertificateAttributeManager();
        }
        return instance;
    }

    /**
     * The address of the issuer's certificate ("CA Issuers" in the certificate's Authority
     * Information Access), an http one when there are several; null when the certificate gives
     * none.
     */
    public String getIntermediateFileLink(X509Certificate certificate) {
        if (certificate == null) {
            return null;
        }
        try {
            byte[] extension = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
            if (extension == null) {
                return null;
            }
            // The JDK returns the extension value still wrapped in an OCTET STRING; its inner
            // octets hold the AuthorityInformationAccess sequence that is parsed next.
            ASN1OctetString octets = ASN1OctetString.getInstance(extension);
            AuthorityInformationAccess access = AuthorityInformationAccess.getInstance(ASN1Primitive.fromByteArray(octets.getOctets()));
            String link = null;
            for (AccessDescription description : access.getAccessDescriptions()) {
                // Only caIssuers entries whose location is a URI are kept; OCSP entries and other
                // name forms, such as directory names, are skipped.
                if (!AccessDescription.id_ad_caIssuers.equals(description.getAccessMethod())
                        || description.getAccessLocation().getTagNo() != GeneralName.uniformResourceIdentifier) {
                    continue;
                }
                String uri = DERIA5String.getInstance(description.getAccessLocation().getName()).getString();
                // The first URI found is kept, and a later one replaces it only when the kept one
                // is not http and the new one is: an ldap address followed by an http address
                // gives the http one, while two http addresses keep the first.
                if (link == null || (!link.toLowerCase().startsWith("http") && uri.toLowerCase().startsWith("http"))) {
                    link = uri;
                }
            }
            return link;
        } catch (Exception e) {
            // Malformed extension bytes or an unexpected ASN.1 type end here, so the caller gets
            // the same null as for a certificate with no address.
            OpManagerLogger.printErr(2, "CertificateAttributeManager :: cannot read the issuer's address of " + certificate.getSubjectX500Principal(), e);
            return null;
        }
    }
}
