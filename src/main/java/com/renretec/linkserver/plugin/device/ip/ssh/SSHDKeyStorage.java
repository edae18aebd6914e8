/*
 * Implements KeyStorage by keeping Base64-encoded DSA and RSA key pairs in the string fields of
 * the sshKeyStorage variable of one server context. Public keys are stored in X.509 encoding and
 * private keys in PKCS#8, the forms that getEncoded returns and that the matching KeyFactory specs
 * accept. Reads and writes go through the context's variable API with the server caller
 * controller. Failures are logged to the named logger and reported as null or false instead of
 * being thrown.
 */
package com.renretec.linkserver.plugin.device.ip.ssh;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Server;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class SSHDKeyStorage implements KeyStorage
{
	public static final String V_SSH_KEY_STORAGE = "sshKeyStorage";
	public static final String VF_SSH_KEY_DSA_PRIV = "sshKeyDSAPriv";
	public static final String VF_SSH_KEY_DSA_PUBLIC = "sshKeyDSAPublic";
	public static final String VF_SSH_KEY_RSA_PRIV = "sshKeyRSAPriv";
	public static final String VF_SSH_KEY_RSA_PUBLIC = "sshKeyRSAPublic";
	/**
	 * Layout of the sshKeyStorage variable: four string fields, holding a private key and a public
	 * key for each of DSA and RSA.
	 */
	public static final TableFormat VFT_SSH_KEY_STORAGE = new TableFormat(1, 1);
	
	static
	{
		FieldFormat ff;
		ff = FieldFormat.create(VF_SSH_KEY_DSA_PRIV, 'S', null, "");
		VFT_SSH_KEY_STORAGE.addField(ff);
		
		ff = FieldFormat.create(VF_SSH_KEY_DSA_PUBLIC, 'S', null, "");
		VFT_SSH_KEY_STORAGE.addField(ff);
		
		ff = FieldFormat.create(VF_SSH_KEY_RSA_PRIV, 'S', null, "");
		VFT_SSH_KEY_STORAGE.addField(ff);
		
		ff = FieldFormat.create(VF_SSH_KEY_RSA_PUBLIC, 'S', null, "");
		VFT_SSH_KEY_STORAGE.addField(ff);
	}
	
	/**
	 * The context that owns the variable, and the log4j logger name used for every error message.
	 */
	Context context = null;
	String log = null;

	public SSHDKeyStorage(Context _context, String logName)
	{
		context = _context;
		log = logName;
	}
	
	@Override
	public KeyPair readKeyPair(String algorithm)
	{
		DataRecord rec;
		try
		{
			rec = context.getVariable(V_SSH_KEY_STORAGE, Server.getCallerController()).rec();
		} 
		catch (ContextException ex)
		{
			Logger.getLogger(log).error("Unable to get variable: '" + V_SSH_KEY_STORAGE + "' " + ex.getMessage());
			return null;
		}
		
		// Algorithm names are matched case-sensitively, so only the exact strings DSA and RSA, as
		// SSHDHostKeyProvider passes them, select a field pair.
		if (algorithm.equals("DSA")) return readKeyPairImpl(rec, "DSA", VF_SSH_KEY_DSA_PUBLIC, VF_SSH_KEY_DSA_PRIV);
		if (algorithm.equals("RSA")) return readKeyPairImpl(rec, "RSA", VF_SSH_KEY_RSA_PUBLIC, VF_SSH_KEY_RSA_PRIV);
		
		Logger.getLogger(log).error("Unknown algorithm for key pair: '" + algorithm + "'");
		return null;
	}
	
	private KeyPair readKeyPairImpl(DataRecord rec, String algorithm, String pubVar, String privVar)
	{
		try
		{
			// A stored value that does not decode to a valid key makes KeyFactory throw. That is
			// logged and turned into null, so SSHDHostKeyProvider generates and stores a new pair.
			X509EncodedKeySpec  pubKeySpec = new X509EncodedKeySpec(Base64.decodeBase64(rec.getString(pubVar))); 
			PublicKey pubKey = KeyFactory.getInstance(algorithm).generatePublic(pubKeySpec);
			
			PKCS8EncodedKeySpec  privKeySpec = new PKCS8EncodedKeySpec(Base64.decodeBase64(rec.getString(privVar))); 
			PrivateKey privKey = KeyFactory.getInstance(algorithm).generatePrivate(privKeySpec);
			
			return new KeyPair(pubKey, privKey);
			
		} catch (GeneralSecurityException ex)
		{
			Logger.getLogger(log).error("Unable to get key: " + ex.getMessage());
		}
		
		return null;
	}

	@Override
	public boolean writeKeyPair(String algorithm, KeyPair keyPair)
	{
		DataTable dt;
		
		try
		{
			dt = context.getVariable(V_SSH_KEY_STORAGE, Server.getCallerController());
		} 
		catch (ContextException ex)
		{
			Logger.getLogger(log).error("Unable to get variable: '" + V_SSH_KEY_STORAGE + "'");
			return false;
		}
		
		if (dt == null) return false;
		
		try
		{
			// Only the fields for the given algorithm are overwritten in the fetched table, so the
			// other pair keeps its stored values when the whole table is saved back.
			if (algorithm.equals("DSA")) writeKeyPairDSA(dt, keyPair);
			else if (algorithm.equals("RSA")) writeKeyPairRSA(dt, keyPair);
			
			// The variable is written back even when the algorithm matched neither branch, in
			// which case the table is unchanged.
			context.setVariable(V_SSH_KEY_STORAGE, Server.getCallerController(), dt);
			return true;
		} catch (ContextException ex) 
		{
			Logger.getLogger(log).error("Unable to set variable: '" + V_SSH_KEY_STORAGE + "'" + ex.getMessage(), ex);
			return false;
		}
			
	}
	
	private void writeKeyPairDSA(DataTable dt, KeyPair keyPair)
	{
		DataRecord rec = dt.rec();
		PrivateKey privKey = keyPair.getPrivate();
		PublicKey pubKey = keyPair.getPublic();
		rec.setValue(VF_SSH_KEY_DSA_PRIV, Base64.encodeBase64String(privKey.getEncoded()));
		rec.setValue(VF_SSH_KEY_DSA_PUBLIC, Base64.encodeBase64String(pubKey.getEncoded()));
	}
	
	private void writeKeyPairRSA(DataTable dt, KeyPair keyPair)
	{
		DataRecord rec = dt.rec();
		PrivateKey privKey = keyPair.getPrivate();
		PublicKey pubKey = keyPair.getPublic();
		rec.setValue(VF_SSH_KEY_RSA_PRIV, Base64.encodeBase64String(privKey.getEncoded()));
		rec.setValue(VF_SSH_KEY_RSA_PUBLIC, Base64.encodeBase64String(pubKey.getEncoded()));
	}

}
