// Stand-in for the old Android platform's "Crypto" provider SHA1PRNG. The state is all seed bytes
// given so far; output block n is SHA-1(state || n as 8 big-endian bytes). Seeded before first use
// the output depends on the seed only; used unseeded it first seeds itself from another provider.
package org.apache.harmony.security.provider.crypto;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

public class SHA1PRNG_SecureRandomImpl extends SecureRandomSpi {
	private static final long serialVersionUID = 1L;

	private final ByteArrayOutputStream mState = new ByteArrayOutputStream();
	private boolean mSeeded;
	private long mCounter;
	private byte[] mBlock = new byte[0];
	private int mBlockPos;

	public SHA1PRNG_SecureRandomImpl() {
	}

	@Override
	protected synchronized void engineSetSeed(byte[] seed) {
		mState.write(seed, 0, seed.length);
		mSeeded = true;
		// bytes left from a block made with the old state are not handed out
		mBlockPos = mBlock.length;
	}

	@Override
	protected synchronized void engineNextBytes(byte[] bytes) {
		if (!mSeeded) {
			engineSetSeed(systemSeed(20));
		}
		int done = 0;
		while (done < bytes.length) {
			if (mBlockPos == mBlock.length) {
				mBlock = nextBlock();
				mBlockPos = 0;
			}
			int n = Math.min(bytes.length - done, mBlock.length - mBlockPos);
			System.arraycopy(mBlock, mBlockPos, bytes, done, n);
			mBlockPos += n;
			done += n;
		}
	}

	@Override
	protected byte[] engineGenerateSeed(int numBytes) {
		return systemSeed(numBytes);
	}

	private byte[] nextBlock() {
		MessageDigest sha1;
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		sha1.update(mState.toByteArray());
		long counter = mCounter++;
		for (int shift = 56; shift >= 0; shift -= 8) {
			sha1.update((byte)(counter >>> shift));
		}
		return sha1.digest();
	}

	/** Seed bytes from the first other provider with a SecureRandom (never from this one). */
	private static byte[] systemSeed(int numBytes) {
		for (Provider provider : Security.getProviders()) {
			if (provider instanceof CryptoProvider) {
				continue;
			}
			for (Provider.Service service : provider.getServices()) {
				if ("SecureRandom".equals(service.getType())) {
					try {
						return SecureRandom.getInstance(service.getAlgorithm(), provider).generateSeed(numBytes);
					} catch (NoSuchAlgorithmException e) {
						// try the next one
					}
				}
			}
		}
		throw new IllegalStateException("no SecureRandom to seed from");
	}
}
