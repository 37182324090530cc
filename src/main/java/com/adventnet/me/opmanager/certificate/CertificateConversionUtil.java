package com.adventnet.me.opmanager.certificate;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Collection;

/**
 * Converts certificate files between their encodings.
 */
public class CertificateConversionUtil {

    /**
     * Created on the first call to getInstance() and shared after that.
     */
    private static CertificateConversionUtil instance = null;

    private CertificateConversionUtil() {
    }

    public static synchronized CertificateConversionUtil getInstance() {
        if (instance == null) {
            instance = new CertificateConversionUtil();
        }
        return instance;
    }

    /**
     * Rewrites the certificate file (DER, or a PKCS#7 bundle as the issuers' addresses serve
     * them) in PEM, each certificate a "BEGIN CERTIFICATE" block; a file already in PEM is left as
     * it is. Returns whether the file is in PEM afterwards.
     */
    public boolean initiateDERtoPEMConversion(String filePath) {
        try {
            File file = new File(filePath);
            byte[] content = Files.readAllBytes(file.toPath());
            // Reading the bytes as ASCII finds the marker anywhere in the file. A file that has it
            // is taken as PEM and is neither parsed nor rewritten.
            if (new String(content, StandardCharsets.US_ASCII).contains("-----BEGIN CERTIFICATE-----")) {
                return true;
            }
            // Reads a single DER certificate, or every certificate of a PKCS#7 bundle in the
            // bundle's order.
            Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(content));
            if (certificates.isEmpty()) {
                OpManagerLogger.printLog(2, "CertificateConversionUtil :: no certificate in " + filePath);
                return false;
            }
            // 64 characters a line with "\n" endings, the PEM line length; the basic encoder would
            // write one long line.
            Base64.Encoder encoder = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
            StringBuilder pem = new StringBuilder();
            for (Certificate certificate : certificates) {
                pem.append("-----BEGIN CERTIFICATE-----\n")
                    .append(encoder.encodeToString(certificate.getEncoded()))
                    .append("\n-----END CERTIFICATE-----\n");
            }
            // The file is overwritten only here, after every certificate has been encoded, so a
            // failure before this point leaves it unchanged.
            Files.write(file.toPath(), pem.toString().getBytes(StandardCharsets.US_ASCII));
            return true;
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "CertificateConversionUtil :: cannot convert " + filePath + " to PEM", e);
            return false;
        }
    }
}
