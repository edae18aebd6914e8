package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.datatable.DataRecord;

import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/**
 * Holds the SNMPv3 security level with the protocols and passwords it needs, and builds a USM user
 * from them.
 */
public class SnmpSecurityParameters
{
  /**
   * Builds parameters from a record; fields not required by the level stay null, so the record
   * need not hold them.
   */
  public static SnmpSecurityParameters createFrom(DataRecord parametersDataRecord)
  {
    Integer securityLevel = SnmpSecurityParameters.extractSecurityLevel(parametersDataRecord);
    OID authProtocol = null;
    OID privProtocol = null;
    OctetString authPwd = null;
    OctetString privPwd = null;
    
    // Security levels: 1 = noAuthNoPriv, 2 = authNoPriv, otherwise authPriv
    if (securityLevel.intValue() != SecurityLevel.NOAUTH_NOPRIV)
    {
      authProtocol = SnmpSecurityParameters.extractAuthenticationProtocol(parametersDataRecord);
      authPwd = SnmpSecurityParameters.extractAuthenticationPassword(parametersDataRecord);
      
      if (securityLevel.intValue() != SecurityLevel.AUTH_NOPRIV)
      {
        privProtocol = SnmpSecurityParameters.extractPrivacyProtocol(parametersDataRecord);
        privPwd = SnmpSecurityParameters.extractPrivacyPassword(parametersDataRecord);
      }
    }

    return new SnmpSecurityParameters(securityLevel.intValue(), authProtocol, authPwd, 
      privProtocol, privPwd);
  }
  
  /**
   * Extracts authentication protocol OID from data record
   * @return OID of authentication protocol indicated in supplied parameters
   */
  public static OID extractAuthenticationProtocol(DataRecord parametersDataRecord)
  {
    // The record value is passed straight to the OID constructor, so it must be a dotted OID
    // string.
    return new OID(parametersDataRecord.getString("authenticationProtocol"));
  }
  
  /**
   * Extracts authentication password from data record
   * @return authentication password
   */
  public static OctetString extractAuthenticationPassword(DataRecord parametersDataRecord)
  {
    String password = parametersDataRecord.getString("authenticationPassword");
    
    // A missing password is rejected rather than replaced, so no user is created without one.
    if (password == null)
      throw new IllegalArgumentException("Authentication password is not set");

    return new OctetString(password);
  }
  
  /**
   * Extracts privacy protocol OID from data record
   * @return OID of privacy protocol indicated in supplied parameters
   */
  public static OID extractPrivacyProtocol(DataRecord parametersDataRecord)
  {
    return new OID(parametersDataRecord.getString("privacyProtocol"));
  }

  /**
   * Extracts privacy password from data record
   * @return privacy password
   */
  public static OctetString extractPrivacyPassword(DataRecord parametersDataRecord)
  {
    String password = parametersDataRecord.getString("privacyPassword");
    // A missing privacy password is rejected, as for authentication.
    if (password == null)
      throw new IllegalArgumentException("Privacy password is not set");

    return new OctetString(password);
  }
  
  /**
   * Extracts security level from data record
   * @return security level indicated in supplied parameters
   */
  public static Integer extractSecurityLevel(DataRecord parametersDataRecord)
  {
    // Auto-unboxed by createFrom, so a missing level there gives a NullPointerException.
    return parametersDataRecord.getInt("securityLevel");
  }
  
  protected int level; 
  protected OID authenticationProtocol;
  protected OID privacyProtocol;
  protected OctetString authenticationPassword;
  protected OctetString privacyPassword;
  
  public SnmpSecurityParameters(int securityLevelInt, OID authenticationProtocolOid,
                                OctetString authenticationPasswordOid, OID privacyProtocolOid,
                                OctetString privacyPasswordOid) 
  {
    this.level = securityLevelInt;
    this.authenticationProtocol = authenticationProtocolOid;
    this.privacyProtocol = privacyProtocolOid;
    this.authenticationPassword = authenticationPasswordOid;
    this.privacyPassword = privacyPasswordOid;
  }
  
  /**
   * Protocols and passwords may be null when the level does not need them; they go to UsmUser
   * unchanged.
   */
  public UsmUser createUser(OctetString userNameOctetString)
  {
    return new UsmUser(userNameOctetString, this.authenticationProtocol, 
      this.authenticationPassword, 
      this.privacyProtocol, 
      this.privacyPassword);
  }
}
