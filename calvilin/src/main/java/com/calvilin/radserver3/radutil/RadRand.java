/*
 * A process-wide random byte source that must be initialised with start() before any draw, since
 * drawing uses the generator and the seeder that start() sets up. Generator seeds a SecureRandom
 * with seeder output plus the current time, and each output block is a digest of fresh
 * SecureRandom bytes. nextByte hands out bytes from a 1024-byte buffer, and nextInt and the other
 * draws are built on it. Every fill counts towards a reseed, which XORs new seeder bytes into the
 * pool and feeds the pool back into the generator.
 */
package com.calvilin.radserver3.radutil;

import com.calvilin.misc.ByteIterator;
import com.calvilin.radserver3.RADIUSException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public final class RadRand {

	public static String Secure = "Secure Version";

	private static SecureRandom seeder;
	private static Generator generator;
	private static int reseedCounter = 0;
	private static int reseedInterval = 2500;
	private static final int RESEED_INTERVAL = 5000;
	private static final int SEED_BYTES = 256;
	private static final int POOL_SIZE = 2496;
	private static byte[] pool = new byte[POOL_SIZE];

	// PoolIndex is the next position to place incoming data,
	private static int poolIndex = 0;

	// the buffer is used to save unused bytes from blocks of output.
	private static final int BUFFER_SIZE = 1024;
	private static byte[] buffer;
	// BufferIndex is the unused bytes in the buffer.
	// It will read from the last index to the first index.
	private static int bufferIndex = -1;
	
		
	/**
	 * Keeps the low eight bits of nextInt, so the result is 0 to 255, and it still consumes four
	 * buffered bytes.
	 */
	public static int nextUnsignedByte() {
		return nextInt() & 255;
	}


	/**
	 * Generate random bytes to the given byte array.
	 * @param bytes whose contents will be overwritten.
	 * @return the byte array
	 */
	public static byte[] nextBytes(byte[] bytes) {
		return nextBytes(bytes, 0, bytes.length);
	}

	/**
	 * Generate random bytes to the given byte array.
	 * @param bytes whose contents will be overwritten.
	 * @return the byte array
	 */
	public static synchronized byte[] nextBytes(byte[] bytes, int offset, int length) {
		// Fills a temporary array and copies it across, so System.arraycopy enforces the offset
		// and length bounds; the copy is then zeroed.
		byte[] tmp = new byte[length];
		fillRandom(tmp);
		System.arraycopy(tmp, 0, bytes, offset, length);
		Arrays.fill(tmp,(byte) 0);
		return bytes;
	}

	public static String getVersion() {
		return Secure;
	}

	/**
	 * Calling it again has no effect, and a seeder set through setSeeder beforehand is used
	 * instead of a new one.
	 */
	public static void start() throws RADIUSException {
		if (generator != null)
			return;
		generator = new Generator();
	}

	public static int nextInt() {
		byte[] bs = new byte[4];
		bs[0] = nextByte();
		bs[1] = nextByte();
		bs[2] = nextByte();
		bs[3] = nextByte();
		// Big-endian packing; for example, bytes 0x80, 0x00, 0x00, 0x01 give 0x80000001.
		return (bs[0] << 24) | ((bs[1] & 0xff) << 16) | ((bs[2] & 0xff) << 8) | (bs[3] & 0xff);
	}


	/**
	 * Bytes are served from the last index down to zero, and the buffer is refilled when the index
	 * drops below zero; synchronisation keeps the buffer and index consistent across threads.
	 */
	public static synchronized byte nextByte() {
		if (bufferIndex < 0) {
			if (buffer == null)
				buffer = new byte[BUFFER_SIZE];
			fillRandom(buffer);
			bufferIndex = BUFFER_SIZE - 1;
		}
		return buffer[bufferIndex--];
	}


	/**
	 * Returns a pseudorandom, uniformly distributed <code>int</code> value
	 * between 0 (inclusive) and the specified value (exclusive), drawn from
	 * this random number generator's sequence.  The algorithm used to generate
	 * the value guarantees that the result is uniform, rather than having
	 * very slight statistical irregularities.
	 *
	 * @param n the bound on the random number to be returned. Must be
	 *        positive.
	 * @return a pseudorandom, uniformly distributed <code>int</code>
	 *         value between 0 (inclusive) and n (exclusive).
	 * @throws IllegalArgumentException if n is not positive.
	 */

	public static int nextInt(int bound) {
		if (bound <= 0)
			throw new IllegalArgumentException("n must be positive");

		// For a power of two, multiplying the 31-bit value by bound and shifting right by 31 keeps
		// its top bits; bound 8 takes the top three bits.
		if ((bound & -bound) == bound) // i.e., n is a power of 2
			return (int)((bound * (long) nextNonNegativeInt()) >> 31);

		int bits, val;
		do {
			bits = nextNonNegativeInt();
			val = bits % bound;
		} while (bits - val + (bound-1) < 0);
		return val;
	}

	private static int nextNonNegativeInt() {
		return nextInt() & 0x7FFFFFFF;
	}

	public static void add(byte[] input) {
		int blocks = input.length / POOL_SIZE;
		int remainder = input.length % POOL_SIZE;
		int inputPos = 0;
		synchronized(pool) {
			for (int i = 0; i < blocks; i++) {
				for (int b = 0; b < POOL_SIZE; b++) {
					if (poolIndex >= POOL_SIZE)
						poolIndex = 0;
					pool[poolIndex] ^= input[inputPos];
					poolIndex++;
					inputPos++;
				}
			}
			for (int b = 0; b < remainder; b++) {
				// poolIndex wraps at POOL_SIZE, so the pool is filled as a ring.
				if (poolIndex >= POOL_SIZE)
					poolIndex = 0;
				pool[poolIndex] ^= input[inputPos + b];
				poolIndex++;
			}
		}
	}

	private static void fillRandom(byte[] bytes) {
		reseedIfNeeded();
		Generator.generateFrom(generator, bytes);
	}
	private static void reseedIfNeeded() {
		// The post-increment triggers a reseed on the call after the counter reaches the interval:
		// first after 2500 fills, later after a random count below 5000.
		if (reseedCounter++ >= reseedInterval) {
			reseedCounter = 0;
			add(seeder.generateSeed(SEED_BYTES));
			// reseed zeroes the array it is given, and here that is the pool itself.
			generator.reseed(pool);
			// nextInt may refill the buffer and re-enter this method, but the counter was just
			// reset, so no second reseed happens.
			reseedInterval = nextInt(RESEED_INTERVAL);
		}
	}
	private static final class Generator {
		private MessageDigest digest;
		private SecureRandom generator;
		private long counter;
		private int digestLength;
		private int reserved;
		private byte[] digestBuffer;

		Generator() throws RADIUSException {

			if (getSeeder() == null)
				setSeeder(new SecureRandom());

			// Seed the generator from the seeder plus the current time.
			byte[] seed = getSeeder().generateSeed(SEED_BYTES);
			counter = System.currentTimeMillis();
			byte[] counterBytes = ByteIterator.toBytes(counter);
			byte[] combined = new byte[seed.length + counterBytes.length];
			System.arraycopy(seed, 0, combined, 0, seed.length);
			System.arraycopy(counterBytes, 0, combined, seed.length, counterBytes.length);

			generator = new SecureRandom();
			generator.setSeed(combined);
			Arrays.fill(combined, (byte) 0);

			try {
				digest = MessageDigest.getInstance("SHA1");
			} catch (NoSuchAlgorithmException e) {
				try {
					digest = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e1) {
					throw new RADIUSException("No digest algorithm found.");
				}
			}

			digestLength = digest.getDigestLength();
			digestBuffer = new byte[digestLength];
		}

		static void generateFrom(Generator generator, byte[] bytes) {
			generator.generateBlocks(bytes);
		}
		private final void generateBlocks(byte[] bytes) {
			// Each block keeps digestLength-2 bytes of one digest; with SHA-1's 20 bytes, a
			// 1024-byte buffer takes 56 blocks of 18 plus a last block of 16.
			int chunk = digestLength - 2;
			int fullBlocks = bytes.length / chunk;
			int lastSize = bytes.length % chunk;
			int pos = 0;
			int i;
			for (i = 0; i < fullBlocks; i++) {
				generator.nextBytes(digestBuffer);
				digest.reset();
				System.arraycopy(digest.digest(digestBuffer), 0, bytes, pos, chunk);
				pos = pos + chunk;
			}
			// The final digest is always computed, even when lastSize is 0 and nothing is copied.
			generator.nextBytes(digestBuffer);
			digest.reset();
			System.arraycopy(digest.digest(digestBuffer), 0, bytes, pos, lastSize);
		}

		final void reseed(byte[] seed) {
			// The counter starts at the construction time in milliseconds and rises with every
			// reseed, so the appended bytes differ each time.
			byte[] counterBytes = ByteIterator.toBytes(++counter);
			byte[] combined = new byte[seed.length + counterBytes.length];
			System.arraycopy(seed, 0, combined, 0, seed.length);
			System.arraycopy(counterBytes, 0, combined, seed.length, counterBytes.length);
			generator.setSeed(combined);
			Arrays.fill(combined, (byte) 0);
			Arrays.fill(seed, (byte) 0);
		}

		/**
		 * Packs groups of four big-endian bytes; trailing bytes beyond a multiple of four are
		 * ignored.
		 */
		final int[] bytesToInts(byte[] bytes) {
			int[] ints = new int[bytes.length / 4];
			int pos = 0;
			for (int i = 0; i < ints.length; i++) {
				ints[i] = (bytes[0+pos] << 24) | ((bytes[1+pos] & 0xff) << 16)
					| ((bytes[2+pos] & 0xff) << 8) | (bytes[3+pos] & 0xff);
				pos += 4;
			}
			return ints;
		}
	} // END Generator

	static SecureRandom getSeeder() {
		return seeder;
	}

	static SecureRandom setSeeder(SecureRandom seeder) {
		return RadRand.seeder = seeder;
	}
} // END RadRand
