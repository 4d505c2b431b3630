/*
 * Round-trips the command-line text through NTRU encryption one block at a time and prints the
 * decrypted result. It then signs a digest of the text, rebuilds the signature and a public-only
 * key from their exported bytes, and verifies them. Finally it checks the same signature against
 * the text with "!" appended and reports whether that was accepted.
 */
package com.calremex.jNeo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encrypts and decrypts the message given on the command line with EncKeys (parameter set 3),
 * then signs its digest (parameter set 20), verifies the signature through exported and
 * re-imported blobs and shows that a changed message is refused.
 */
public class Example
{
	public static void main(String[] args) throws NTRUException
	{
		String text = String.join(" ", args);
		if (text.isEmpty())
		{
			System.out.println("usage: java com.calremex.jNeo.Example \"message\"");
			return;
		}
		byte[] msg = text.getBytes(StandardCharsets.UTF_8);
		Context ctx = new Context(new RandomNumber(NTRUConst.NTRU_SHA1_HASH));

		byte ps = NTRUConst.NTRU_KEYSTRENGTH_251;
		EncKeys enc = new EncKeys(ctx, ps);
		int block = EncKeys.blockSize(ps, NTRUConst.NTRU_PAD_SVES2);
		byte[] ct = new byte[EncKeys.ciphertextSize(ps)], pt = new byte[block];
		ByteArrayOutputStream dec = new ByteArrayOutputStream();
		// Each chunk of at most block bytes is encrypted into ct and at once decrypted into pt;
		// only the returned plaintext length is appended to dec.
		for (int off = 0; off < msg.length; off += block)
		{
			enc.blockEncrypt(ctx, msg, off, Math.min(block, msg.length - off), ct, 0, NTRUConst.NTRU_PAD_SVES2);
			dec.write(pt, 0, enc.blockDecrypt(ctx, ct, 0, ct.length, pt, 0, NTRUConst.NTRU_PAD_SVES2));
		}
		// Rounds up: a 30-byte message with a block of 20 gives (30 + 19) / 20 = 2 blocks.
		System.out.println("encrypted in " + (msg.length + block - 1) / block + " block(s) of " + ct.length
				+ " bytes, decrypted: " + new String(dec.toByteArray(), StandardCharsets.UTF_8));

		byte sps = NTRUConst.NTRU_PARAMSET_EES251SP8;
		SgnKeys keys = new SgnKeys(ctx, sps);
		Signature sig = new Signature(sps);
		sig.sign(ctx, keys, digest(msg));
		byte[] sigBlob = sig.export();
		byte[] pubBlob = keys.exportPubKey(true);

		// A null private buffer makes the constructor read only the public blob, as a receiver
		// would.
		SgnKeys pub = new SgnKeys(pubBlob, 0, pubBlob.length, null, 0, 0, true);
		Signature received = new Signature(sigBlob, 0, sigBlob.length);
		// A failed verification throws NTRUException, which ends main here, because only the
		// second check is caught.
		received.verify(ctx, pub, digest(msg));
		System.out.println("signature (" + sigBlob.length + " bytes) verified with the public key (" + pubBlob.length + " bytes)");

		byte[] changed = (text + "!").getBytes(StandardCharsets.UTF_8);
		try
		{
			received.verify(ctx, pub, digest(changed));
			System.out.println("changed message accepted");
		}
		catch (NTRUException e)
		{
			System.out.println("changed message refused (code " + e.getCode() + ")");
		}
	}

	/**
	 * MessageDigest is this package's class, not java.security's. The digest is completed before
	 * it is returned, so sign and verify receive a finished hash.
	 */
	private static MessageDigest digest(byte[] msg) throws NTRUException
	{
		MessageDigest md = new MessageDigest(NTRUConst.NTRU_SHA1_HASH);
		md.updateMessageDigest(msg, 0, msg.length);
		md.completeMessageDigest();
		return md;
	}
}
