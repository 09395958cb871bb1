/*
 * Reads storeID.pem from a directory, takes its first two PEM blocks, and writes each one as
 * binary DER beside it, tagged with Mac file type TEXT and creator ttxt. main passes its two
 * arguments to convert, which calls readPemSection twice on one reader. After each call, convert
 * reads the static keyType that the call set to decide whether the block is the key or the
 * certificate. Because keyType is shared static state, it must be read right after each call, and
 * conversions running at the same time would interfere.
 */
package com.synonex.ecomm.pem;

import com.apple.mrj.MRJFileUtils;
import com.apple.mrj.MRJOSType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import java.util.Base64;

// Splits a store's PEM file into DER-encoded private key and certificate files.

public class PemConverter {
	/**
	 * Set by readPemSection to KEY or CERT when it meets a BEGIN line, and left unchanged when no
	 * block is found.
	 */
	private static String keyType = "";

	public static void main(String[] args) {
		try {
			if (args.length < 2) {
				System.err.println("Usage: java pem2der storeID outputDir");
				return;
			}

			convert(args[0], new File(args[1]));
			System.out.println("Done!");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Skips lines until a BEGIN header, meaning a line that starts and ends with -- and contains
	 * BEGIN. It then gathers the base64 lines with trailing whitespace cut and blank lines
	 * skipped, and stops at the next line starting with -. It returns an empty buffer if the
	 * stream ends before any header.
	 */
	private static StringBuffer readPemSection(BufferedReader pemSectionReader)
	throws IOException {
		String line = null;
		boolean inBlock = false;
		StringBuffer pemSection = new StringBuffer();

		while ((line = pemSectionReader.readLine()) != null) {
			if (!inBlock) {
				if (line.startsWith("--") && line.endsWith("--")
					&& line.indexOf("BEGIN", 0) != -1) {
					inBlock = true;
					// A header with KEY after its first character counts as a key; all other
					// headers count as certificates.
					if (line.toUpperCase().indexOf("KEY") > 0)
						keyType = "KEY";
					else
						keyType = "CERT";
				}
				continue;
			}

			if (line.length() == 0) {
				continue;
			}

			if (line.charAt(0) == '-') {
				break;
			}

			int x = line.length()-1;

			while (x >= 0) {
				if (Character.isWhitespace(line.charAt(x)))
					--x;
				else
					break;
			}
	
			pemSection.append(line.substring(0,x+1));
		}
	
		return pemSection;
	}

	
	public static void convert(String storeID, File outputDir)
	throws FileNotFoundException, IOException {
		BufferedReader pemSectionReader = null;
		PrintStream out = null;
		
		System.out.println("** Creating LinkPoint private key and certificate files...");

		try {
			if (storeID == null || storeID.length() == 0)
				throw new FileNotFoundException("PEM file not found; invalid "
					+ "or missing StoreID provided");
	
			StringBuffer pemCert = null, pemKey = null, pemSectionResult = null;
			// The PEM file is read from outputDir as well; for storeID 123 it is 123.pem, and the
			// outputs are 123key.der and 123cert.der.
			File inputFile = new File(outputDir, storeID + ".pem");
			
			if (!inputFile.exists())
				throw new FileNotFoundException("PEM file named " + 
					storeID + ".pem not found in FileMaker Java Extensions directory");
	
			File outputKeyFile = null, outputCertFile = null;
			pemSectionReader = new BufferedReader(new InputStreamReader(new
				FileInputStream(inputFile)));
				 
			pemSectionResult = readPemSection(pemSectionReader);
	
			if (keyType.equals("KEY")) {
				pemKey = pemSectionResult;
			}
			else {
				pemCert = pemSectionResult;
			}
	
			// If both blocks have the same type, one buffer stays null and the checks below throw.
			// If there is no second block, keyType keeps its old value and the first buffer is
			// replaced by an empty one, so KEY then nothing fails as "private key not valid".
			pemSectionResult = readPemSection(pemSectionReader);
		
			if (keyType.equals("KEY")) {
				pemKey = pemSectionResult;
			}
			else {
				pemCert = pemSectionResult;
			}
	
			if (pemKey == null || pemKey.length() == 0) {
				throw new IOException("Invalid .pem file (private key not valid)");
			}
		
			if (pemCert == null || pemCert.length() == 0) {
				throw new IOException("Invalid .pem file (Certificate not valid)");
			}
	
			pemSectionReader.close();
			pemSectionReader = null;
	
			outputKeyFile = new File(outputDir, storeID + "key.der");
			out = new PrintStream(new FileOutputStream(outputKeyFile));
			// The MIME decoder ignores characters outside the base64 alphabet, so stray characters
			// in the gathered text don't stop decoding.
			out.write(Base64.getMimeDecoder().decode(pemKey.toString()));
			out.close();
			out = null;

			MRJFileUtils.setFileTypeAndCreator(outputKeyFile, new MRJOSType("TEXT"),
				new MRJOSType("ttxt"));
		
	
			outputCertFile = new File(outputDir, storeID + "cert.der");
			out = new PrintStream(new FileOutputStream(outputCertFile));
			out.write(Base64.getMimeDecoder().decode(pemCert.toString()));
			out.close();
			out = null;
		
			MRJFileUtils.setFileTypeAndCreator(outputCertFile, new MRJOSType("TEXT"),
				new MRJOSType("ttxt"));
			
			System.out.println("** LinkPoint private key and certificate files created " +
				"successfully!");
		}
		// Exceptions are left to the caller; the finally block only closes open IO streams.
		finally {
			// Make sure we close the input file
			if (pemSectionReader != null) pemSectionReader.close();
			// Close the output file if it is still open after an exception
			if (out != null) out.close(); 
		}
	}
}
