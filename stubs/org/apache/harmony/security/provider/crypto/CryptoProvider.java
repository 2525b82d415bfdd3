// Stand-in for the old Android platform's "Crypto" security provider: offers SecureRandom
// "SHA1PRNG" whose output is fully determined by its seed when seeded before first use. Install it
// with Security.addProvider(new CryptoProvider()).
package org.apache.harmony.security.provider.crypto;

import java.security.Provider;

public final class CryptoProvider extends Provider {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("deprecation")
	public CryptoProvider() {
		super("Crypto", 1.0, "SHA1PRNG SecureRandom (seed-determined)");
		put("SecureRandom.SHA1PRNG", SHA1PRNG_SecureRandomImpl.class.getName());
		put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
	}
}
