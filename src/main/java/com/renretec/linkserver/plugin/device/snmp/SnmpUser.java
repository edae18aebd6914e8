/*
 * Describes an SNMP v3 user both as table-format fields for editing and as an entry loaded into an
 * SNMP4J USM. The static format helpers add the user fields and their enable bindings to a
 * TableFormat. createFrom reads a record with those fields into a user, handing the security
 * fields to SnmpSecurityParameters. addTo then registers the user in a USM under its name and
 * engine id.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;

import java.util.HashMap;

import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

public class SnmpUser
{
  /**
   * Both password fields are validated to lengths from 8 to 255.
   */
  private static final int MIN_PASSWORD_SIZE = 8;
  private static final int MAX_PASSWORD_SIZE = 255;

  /**
   * Field names shared by the format builders, the binding expressions and the extract methods, so
   * renaming one changes all of them.
   */
  public static final String FIF_USERNAME                            = "userName";  
  public static final String FIF_ENGINE_ID                           = "engineId";
  public static final String FIF_SECURITY_LEVEL                      = "securityLevel";  
  public static final String FIF_SECURITY_AUTHENTICATION_PROTOCOL    = "authenticationProtocol";
  public static final String FIF_SECURITY_AUTHENTICATION_PASSWORD    = "authenticationPassword";
  public static final String FIF_SECURITY_PRIVACY_PROTOCOL           = "privacyProtocol";
  public static final String FIF_SECURITY_PRIVACY_PASSWORD           = "privacyPassword";  


  /**
   * The basic fields come first, so the full order is user name, engine id, security level, then
   * the authentication and privacy fields; protocol choices are keyed by the protocol OID strings.
   */
  public static void complementFormatWithAllFields(TableFormat aTableFormat) 
  {
    complementFormatWithBasicFields(aTableFormat);
    aTableFormat.addFields(
        FieldFormat.create(FIF_SECURITY_AUTHENTICATION_PROTOCOL, 'S', Lres.get().getString("authProtocol")).setSelectionValues(new HashMap()
        {
            {
              put(AuthMD5.ID.toString(), Lres.get().getString("authMD5Description"));
              put(AuthSHA.ID.toString(), Lres.get().getString("authSHADescription"));
            }
        }),
        FieldFormat.create(FIF_SECURITY_AUTHENTICATION_PASSWORD, 'S', Lres.get().getString("authPwd"))
          .addValidator(new LimitsValidator(MIN_PASSWORD_SIZE, MAX_PASSWORD_SIZE)).setEditor("password").setNullable(true),
        FieldFormat.create(FIF_SECURITY_PRIVACY_PROTOCOL, 'S', Lres.get().getString("privProtocol")).setSelectionValues(new HashMap()
        {
            {
              put(PrivDES.ID.toString(), Lres.get().getString("privDESDescription"));
              put(PrivAES128.ID.toString(), Lres.get().getString("privAESDescription"));
            }
        }),
        FieldFormat.create(FIF_SECURITY_PRIVACY_PASSWORD, 'S', Lres.get().getString("privPwd"))
          .addValidator(new LimitsValidator(MIN_PASSWORD_SIZE, MAX_PASSWORD_SIZE)).setEditor("password").setNullable(true));    
  }

  /**
   * The engine id is a binary field edited as hex; the security level selects one of the three
   * SNMP4J level constants.
   */
  public static void complementFormatWithBasicFields(TableFormat aTableFormat)
  {
    aTableFormat.addFields(
      FieldFormat.create(FIF_USERNAME, 'S', Cres.get().getString("username")),
      FieldFormat.create(FIF_ENGINE_ID, 'A', Lres.get().getString("snmpAuthoritativeEngineID")).setEditor("hex").setInlineData(true),
      FieldFormat.create(FIF_SECURITY_LEVEL, 'I', Lres.get().getString("securityLevel")).setSelectionValues(new HashMap()
      {
          {
            put(SecurityLevel.NOAUTH_NOPRIV, Lres.get().getString("noAuthNoPriv"));
            put(SecurityLevel.AUTH_NOPRIV, Lres.get().getString("authNoPriv"));
            put(SecurityLevel.AUTH_PRIV, Lres.get().getString("authPriv"));
          }
      })
    );    
  }

  /**
   * Enables the three user fields only when the named version field equals 3, e.g. "snmpVersion"
   * gives "{snmpVersion}==3".
   */
  public static void addUserBindingsToFormatWith(TableFormat aTableFormat, String snmpVersionFieldNameString)
  {
    String snmpVersionCheckExpression = "{"+snmpVersionFieldNameString+"}==3";
    
    aTableFormat.addBinding(FIF_ENGINE_ID+"#enabled", snmpVersionCheckExpression);
    aTableFormat.addBinding(FIF_SECURITY_LEVEL+"#enabled", snmpVersionCheckExpression);
    aTableFormat.addBinding(FIF_USERNAME+"#enabled", snmpVersionCheckExpression);
  }

  /**
   * A null version field name makes the version check "true". With SNMP4J levels 1, 2 and 3 and
   * field "ver", the authentication fields get "{ver}==3 && {securityLevel}!='1'" and the privacy
   * fields "{ver}==3 && {securityLevel}=='3'".
   */
  public static void addSecurityLevelBindingsToFormatWith(TableFormat aTableFormat, String snmpVersionFieldNameString)
  {
    String snmpVersionCheckExpression = snmpVersionFieldNameString != null ? "{"+snmpVersionFieldNameString+"}==3" : "true";
    
    String exp1 = snmpVersionCheckExpression+" && {"+FIF_SECURITY_LEVEL+"}!='"+SecurityLevel.NOAUTH_NOPRIV+"'";
    aTableFormat.addBinding(FIF_SECURITY_AUTHENTICATION_PROTOCOL+"#enabled", exp1);
    aTableFormat.addBinding(FIF_SECURITY_AUTHENTICATION_PASSWORD+"#enabled", exp1);

    String exp2 = snmpVersionCheckExpression+" && {"+FIF_SECURITY_LEVEL+"}=='"+SecurityLevel.AUTH_PRIV+"'";
    aTableFormat.addBinding(FIF_SECURITY_PRIVACY_PROTOCOL+"#enabled", exp2);
    aTableFormat.addBinding(FIF_SECURITY_PRIVACY_PASSWORD+"#enabled", exp2);
  }

  public static void addAllBindingsToFormatWith(TableFormat aTableFormat, String snmpVersionFieldNameString)
  {
    addUserBindingsToFormatWith(aTableFormat, snmpVersionFieldNameString);
    addSecurityLevelBindingsToFormatWith(aTableFormat, snmpVersionFieldNameString);
  }

  /**
   * Any exception thrown while extracting the fields reaches the caller.
   */
  public static SnmpUser createFrom(DataRecord parametersDataRecord)
  {
    return new SnmpUser(
        extractUserName(parametersDataRecord),
        extractEngineId(parametersDataRecord),
        extractSecurityParameters(parametersDataRecord)
      );
  }

  public static OctetString extractUserName(DataRecord parametersDataRecord)
  {
    return new OctetString(parametersDataRecord.getString(FIF_USERNAME));
  }

  public static byte[] extractEngineId(DataRecord parametersDataRecord)
  {
    Data data = parametersDataRecord.getData(FIF_ENGINE_ID);
    // A null payload becomes an empty array, so users built from records never carry a null engine
    // id.
    return data.getData() != null ? data.getData() : new byte[0];
  }

  public static SnmpSecurityParameters extractSecurityParameters(DataRecord parametersDataRecord)
  {
    return SnmpSecurityParameters.createFrom(parametersDataRecord);
  }

  protected byte[]                  engineId;
  protected OctetString             userName;
  /**
   * Holds the whole parameter set: level, protocols and passwords.
   */
  protected SnmpSecurityParameters  securityLevel;

  public SnmpUser(OctetString usernameOctetString, byte[] engineIdBytes, SnmpSecurityParameters aSecurityLevel)
  {
    super();

    engineId = engineIdBytes;
    userName = usernameOctetString;
    securityLevel = aSecurityLevel;
  }

  public SnmpUser(OctetString usernameOctetString, byte[] engineIdBytes, int securityLevelInt, OID authenticationProtocolOid, OctetString authenticationPasswordOid, OID privacyProtocolOid, OctetString privacyPasswordOid)
  {
    this(usernameOctetString, engineIdBytes, new SnmpSecurityParameters(securityLevelInt, authenticationProtocolOid, authenticationPasswordOid, privacyProtocolOid, privacyPasswordOid));
  }

  public SnmpUser(OctetString usernameOctetString, byte[] engineIdBytes, int securityLevelInt)
  {
    // Protocols and passwords are all null, leaving only the level set.
    this(usernameOctetString, engineIdBytes, new SnmpSecurityParameters(securityLevelInt, null, null, null, null));
  }

  /**
   * A null engine id is passed to the USM as null, while an empty array becomes an empty
   * OctetString; SnmpSecurityParameters builds the UsmUser from the stored parameters.
   */
  public void addTo(USM usm)
  {
    OctetString engineIdOctetString = engineId == null ? null : new OctetString(engineId);
    UsmUser user = securityLevel.createUser(userName);
    usm.addUser(userName, engineIdOctetString, user);
  }

  public OctetString getUserName()
  {
    return userName;
  }

  public byte[] getEngineId()
  {
    return engineId;
  }

}
