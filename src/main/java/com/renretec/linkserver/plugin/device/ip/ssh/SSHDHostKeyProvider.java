/*
 * Supplies SSH server host keys from a KeyStorage, creating any that are missing. On first use
 * loadKeys fills a DSA slot and an RSA slot, each taken from storage or freshly generated and
 * saved. It then returns the pairs it holds, DSA first.
 */
package com.renretec.linkserver.plugin.device.ip.ssh;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.apache.sshd.common.keyprovider.AbstractKeyPairProvider;
import org.apache.sshd.common.util.SecurityUtils;

public class SSHDHostKeyProvider extends AbstractKeyPairProvider 
{

	/**
	 * Cached pairs. Null means the pair is not loaded yet or generation failed, and loadKeys
	 * retries only null slots.
	 */
	private KeyPair keyPairDSS = null;
	private KeyPair keyPairRSA = null;
	
	private final KeyStorage keyStorage; 
	
	SSHDHostKeyProvider(KeyStorage ks)
	{
        super();
        keyStorage = ks;
	}

	@Override
	protected synchronized KeyPair[] loadKeys() 
	{
		if (keyPairDSS == null)
		{
			keyPairDSS = loadKeyPair("DSA");
		}
		
		if (keyPairRSA == null)
		{
			keyPairRSA = loadKeyPair("RSA");
		}
		
		// If one pair is missing the array holds only the other, and if both are missing it is
		// empty rather than holding nulls.
		if (keyPairDSS != null && keyPairRSA != null) return new KeyPair[]{keyPairDSS, keyPairRSA};
		else 
		{
			if (keyPairDSS != null) return new KeyPair[]{keyPairDSS};
			else if (keyPairRSA != null) return new KeyPair[]{keyPairRSA};
		}
		
		return new KeyPair[0];
	}

	// Reads the key pair from storage, generating and storing a new one if absent
	private KeyPair loadKeyPair(String keyType)
	{
		KeyPair kp;
		if ((kp = keyStorage.readKeyPair(keyType)) == null)
		{
			kp = generateKeyPair(keyType);
			// A failed generation returns null without storing anything, so the next loadKeys call
			// tries again.
			if (kp != null)
				keyStorage.writeKeyPair(keyType, kp);
		}
		
		return kp;
	}
	
	private KeyPair generateKeyPair(String algorithm)
	{
		try
		{
			KeyPairGenerator generator = SecurityUtils.getKeyPairGenerator(algorithm);
            log.info("Generating host key " + algorithm + " ...");
            KeyPair kp = generator.generateKeyPair();
            
            return kp;
		} 
		catch (Exception e)
		{
			log.error("Unable to generate keypair for " + algorithm, e);
			return null;
		}
	}

}
