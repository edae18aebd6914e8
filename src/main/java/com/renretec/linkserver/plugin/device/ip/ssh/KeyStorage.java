/*
 * Contract for loading and saving SSH key pairs by algorithm name, as used by the host key
 * provider.
 */
package com.renretec.linkserver.plugin.device.ip.ssh;

import java.security.KeyPair;

public interface KeyStorage 
{
	KeyPair readKeyPair(String algorithm);
	
	boolean writeKeyPair(String algorithm, KeyPair keyPair);
}
