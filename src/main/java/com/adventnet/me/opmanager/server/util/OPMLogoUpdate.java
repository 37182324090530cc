package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * OPMLogoUpdate - to replace the old logo with new one in the rebranded version.
 */
public class OPMLogoUpdate implements DBMigrationIfc {


	@Override
	public void executeUpdate(Hashtable args) {
		
		// SHA-256 hex digests of the earlier logo files; the logo is replaced only when the
		// current file matches one of them exactly.
		String[] oldLogoCheckSum = {"3cb4659cba25706c283c30b12f5456f65ef083d598ffe5c1880e12003ad7d733",
									"907f7bd22f6bd2a9e32da722666027bb67867c3a280723787c0ee0547d5cabc2"};//Logo Checksum values of old file in rebrand  
		
		String baseDir = System.getProperty("server.dir");
		String FLUIDICV2_IMG_DIR = File.separator + "apiclient" + File.separator + "fluidicv2" + File.separator + "img" + File.separator;
		
		InputStream inStream = null;
		FileOutputStream fOutputStream = null;
		FileInputStream fis = null;
		BufferedInputStream bInputStream = null;
		StringBuilder logoCheckSum = new StringBuilder();
		int BUF_LEN = 1024;
		
		try{
			// Despite the variable name, the digest uses SHA-256, which matches the
			// 64-hex-character entries above.
			MessageDigest md5Digest = MessageDigest.getInstance("SHA-256");		// Define Algorithm to get the file Digest
			File inputFile = new File(baseDir + FLUIDICV2_IMG_DIR + "opmanager_logo_report.gif");
			if(inputFile.exists()){
				//Get file input stream for reading the file content
				fis = new FileInputStream(inputFile);                                            
					           
				//Create byte array to read data in chunks
				byte[] byteArray = new byte[1024];
				int bytesCount = 0; 

				 //Read file data and update in message digest
				while ((bytesCount = fis.read(byteArray)) != -1) {
					md5Digest.update(byteArray, 0, bytesCount);
				}; 
				     
					//Get the hash's bytes
				byte[] bytes = md5Digest.digest();
					     
					//This bytes[] has bytes in decimal format;
					//Convert it to hexadecimal format
				for(int i=0; i < bytes.length ;i++) {
					// Adding 0x100 forces three hex digits, and substring(1) keeps the last two,
					// so a byte 0x0a becomes "0a" rather than "a".
					logoCheckSum.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));						 
				}
			}
			
		} catch(Exception ex) {			
				OpManagerLogger.printErr(1,"Exception in while getting checksum of OpManager logo in rebrand." + ex.getMessage(), ex);			  
		} finally {						
			  try{
					  if(fis != null){
						  fis.close();
					  }			
			  } catch(Exception ex) {
					  ex.printStackTrace();
			  }			 
		}
		
		
		// A missing logo file or a failed read leaves the checksum empty, which matches neither
		// entry, so the logo is left unchanged.
		if(Arrays.asList(oldLogoCheckSum).contains(logoCheckSum.toString())){
			try {
					File defaultImgFile = new File(baseDir + FLUIDICV2_IMG_DIR + "opmanager_logo_reportDefault.gif"); 
					File destImgFile = new File(baseDir + FLUIDICV2_IMG_DIR  + "opmanager_logo_report.gif");			
					int d = 0;
					byte bufrh[] = new byte[BUF_LEN]; 
			            
					//check whether source and destination files exist
					if(defaultImgFile.exists() && destImgFile.exists()){					
						inStream = new FileInputStream(defaultImgFile);
						//create output stream with the destination file name
						fOutputStream = new FileOutputStream(destImgFile);
						bInputStream = new BufferedInputStream(inStream, BUF_LEN);                
						while((d = bInputStream.read(bufrh, 0, BUF_LEN)) != -1) {
							fOutputStream.write(bufrh, 0, d);  
						}
						OpManagerLogger.printLog(1, "OPMLogoUpdate: OpManager new logo updated in rebrand.");                
					}
				} catch (IOException ex) {
					OpManagerLogger.printErr(1, "Exception in while updating OpManager logo in rebrand", ex);                              
				} finally {
					try {
						if(fOutputStream != null) {
							fOutputStream.close();
						}
				
						if(bInputStream != null) {		
							bInputStream.close();
						}
						if(inStream != null) {		
							inStream.close();
						}
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
		} else {
			// This message is also logged when the logo file is missing or could not be read.
			OpManagerLogger.printLog(1, "OPMLogoUpdate: Already customer updated the rebrand logo, Hence new logo not updated.");
		}
	}			

	@Override
	public void executeRevert(Hashtable args) {
		
	}
	
}
