/*
 * main runs generateExpiryPatch, which places a new trial expiry time and two messages into a
 * random block, each exclusive-ored with a random key kept at the block's end. It writes the block
 * as a Java field declaration into the patch file, followed by the single code piece that
 * CodeExtractor finds in SetExpire.java. Only after the patch file is written does CodePatcher
 * unpatch and then repatch RADIUSServer.java, so each run replaces the previous expiry.
 */
package com.calvilin.radserver3;

import com.calvilin.misc.ByteIterator;
import com.calvilin.misc.CodeExtractor;
import com.calvilin.misc.CodePatcher;
import com.calvilin.misc.HexString;
import com.calvilin.radserver3.radutil.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;

/** The purpose of this class is to write code to change the expiry date of the
 * evaluation version of RADIUSServer. 
 * <p>
 * It finds the expiry time TRIAL_DAYS days from the current time, and writes
 * the demoservercode.txt patch file.
 * <p>
 * In turn it uses CodePatcher to remove the old patches from RADIUSServer.java
 * and to apply the new patch file to it.
 * <p>
 * The patch holds a block of random bytes. The start of the block is the expiry time
 * and two messages, each exclusive-ored with the key found at the end of the block.
 * It is followed by the code extracted from SetExpire.java.
 */
public final class SetExpire {

	static final String BATCH_FILE_NAME = "setexp.bat";
	/**
	 * 1000 × 3600 × 24 = 86,400,000 ms. Because this is a long, TRIAL_DAYS * MILLIS_PER_DAY is
	 * computed in long arithmetic, so 32 days gives 2,764,800,000 without int overflow.
	 */
	static final long MILLIS_PER_DAY = 1000L * 3600 * 24;
	static final int TRIAL_DAYS = 32;
	static final String PATCH_FILE_NAME = "demoservercode.txt";
	static final String SERVER_SOURCE_NAME = "RADIUSServer.java";
/** Run.
 * 
 * @param args
 */
	public static void main(String[] args) {
		try {
			SetExpire se = new SetExpire();
			se.generateExpiryPatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private final void generateExpiryPatch() throws Exception {
		long newExpiry = new Date().getTime() + (TRIAL_DAYS * MILLIS_PER_DAY);
		if (new Date(newExpiry).before(new Date())) {
			System.err.println("SetExpire: Warning - server has already expired.");
		}
		byte[] boojum = "Example Corp RADIUS Server API has expired".getBytes(); 
		byte[] boomer = "Demonstration RADIUS server API - Days left: ".getBytes();
		int trueBlockSize = 8 + boojum.length + boomer.length;
		// The key must cover the longest segment, because every segment is masked starting from
		// key byte 0. With messages of 10 and 20 bytes the key is 20 bytes, the block is 58 bytes
		// and the key starts at offset 38.
		int keySize = Math.max(Math.max(8, boojum.length), boomer.length);
		int codeBlockSize = 8 + boojum.length + boomer.length + keySize;
		
		
		int boojumPtr = 8;										// Offset of boojum in the block
		int boomerPtr = 8 + boojum.length;						// Offset of boomer in the block
		int keyOffset = 8 + boojum.length + boomer.length;		// Offset of the key in the block

		byte[] bytes = new byte[codeBlockSize];
		// Filling the whole block with random bytes first is what supplies the key. The leading
		// segments are then overwritten with masked data.
		new SecureRandom().nextBytes(bytes);
		
		// Exclusive-or the expiry time and both messages with the key, from the start of the block.
		ByteIterator s = new ByteIterator(bytes);
		s.setLong(newExpiry);
		byte[] trueBlock = s.getBuffer();
		int keyPtr = 0;											// Write position in the block.
		// keyPtr carries on through all three loops, so the segments land back to back at offsets
		// 0, 8, and 8 plus the first message's length.
		for (int x = 0; x < 8; x++) {
			bytes[keyPtr++] = (byte) (trueBlock[x] ^ bytes[keyOffset + x]);
		}
		
		for (int i = 0; i < boojum.length; i++) {
			bytes[keyPtr++] = (byte) (boojum[i] ^ bytes[keyOffset + i]);
		}
		for (int i = 0; i < boomer.length; i++) {
			bytes[keyPtr++] = (byte) (boomer[i] ^ bytes[keyOffset + i]);
		}

		Attribute attribute = new Attribute(Attribute.Acct_Delay_Time, new Date());
		
		
		// Write the block as Java code.
		
		String code = Util.toHexString(bytes);
		HexString h = new HexString(code);
		String decryptionCode = "\tprivate final byte[] bal  " + h.toJava();
		
		decryptionCode += "\tprivate final static Attribute de = new Attribute(Attribute.Acct_Delay_Time, new Date());\n";
		decryptionCode = "//()()()()()()()()()()()()()\n" + decryptionCode;
		
		CodeExtractor e = new CodeExtractor();
		e.extract("SetExpire.java");
		// The same marker line opens both the declarations and the extracted code in the patch
		// file.
		String patchStart = "//()()()()()()()()()()()()()\n\t\t// Extract boojum.\n";
		String[] extraction = e.getExtractions();
		if (extraction.length != 1) {
			throw new IOException("Extraction from SetExpire.java failed. Expecting 1 piece of code, found " + extraction.length);
		}
		String extractionText = patchStart + extraction[0] ;

		File patchFile = new File(PATCH_FILE_NAME);
		if (patchFile.exists() && !patchFile.isFile()) {
			throw new IOException(patchFile + " is not a file");
		}
		patchFile.delete();
		BufferedWriter w = new BufferedWriter(new FileWriter(patchFile));
		w.write(decryptionCode);
		w.write(extractionText);
		w.close();
		
		System.out.println("Removing patches from RADIUSServer.java");
		CodePatcher p = new CodePatcher();
		// Patching with a null patch file runs first so that the old block is gone before the new
		// one goes in. Either step failing stops the run with an exception.
		if (! p.patch(SERVER_SOURCE_NAME, null)) {
			throw new Exception("Failed to unpatch RADIUSServer.java");
		}
		System.out.println("Applying patches to RADIUSServer.java using patch file " + PATCH_FILE_NAME);
		if (! p.patch(SERVER_SOURCE_NAME, PATCH_FILE_NAME)) {
			throw new Exception("Failed to patch RADIUSServer.java");
		}
	}
}
