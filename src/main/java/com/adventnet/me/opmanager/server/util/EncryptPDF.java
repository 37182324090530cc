package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.lowagie.text.pdf.PdfEncryptor;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Protects a PDF that is sent as an attachment with the attachment password: it opens only with
 * that password and may be printed.
 */
public class EncryptPDF {

    /** Encrypts the file in place; throws when there is no password or the file cannot be encrypted. */
    public void doEncryptPDF(String fileName) throws Exception {
        String password = AttachmentSecurityUtil.getInstance().getPassword("Attachment");
        if (password == null || password.isEmpty()) {
            throw new IllegalStateException("No attachment password is set");
        }
        File source = new File(fileName);
        // The encrypted copy goes next to the source, so the move below stays within one
        // directory.
        File encrypted = new File(source.getParentFile(), source.getName() + ".enc");
        PdfReader reader = new PdfReader(fileName);
        try (FileOutputStream out = new FileOutputStream(encrypted)) {
            byte[] pw = password.getBytes(StandardCharsets.UTF_8);
            // The same password is both the user and the owner password. Printing is the only
            // permission given.
            PdfEncryptor.encrypt(reader, out, pw, pw, PdfWriter.ALLOW_PRINTING, PdfWriter.STRENGTH128BITS);
        } finally {
            // The reader is closed before the move replaces the file it read.
            reader.close();
        }
        // The original is replaced only once encryption has finished. If encryption fails, the
        // original file is left as it was.
        Files.move(encrypted.toPath(), source.toPath(), StandardCopyOption.REPLACE_EXISTING);
        OpManagerLogger.printLog(4, "EncryptPDF :: " + source.getName() + " encrypted");
    }
}
