/*
 * Declares the SNMP service: static field formats for port, version, communities, transport,
 * retries, timeout, PDU size, grouping, initial OID and SNMPv3 security, assembled into three
 * settings table formats. The full format gates every field on an enabled flag, the basic one
 * omits that flag, and the short one serves discovery. Binding expressions enable SNMPv3 fields
 * only for version 3 and the matching security level. An instance registers a hidden
 * existing-variables definition before building each SnmpService, builds the settings variable
 * from the full format, and passes the short format to discovery.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.CommonFieldFormat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static fields initialize in textual order, so every FieldFormat must be declared above the
 * TableFormat initializers that add it. A table format moved above a field it uses would receive
 * null for that field.
 */
public class SnmpServiceDefinition extends AbstractServiceDefinition<SnmpService> {

  public static final String SERVICE_ID = "snmp";

  /**
   * Resolved once at class load through Lres, so the description is fixed for the life of the
   * class.
   */
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("snmp");

  public static final String VF_UNRECOGNIZED_VALUE = "value";
  public static final String VF_SNMP_SETTINGS_PROTOCOL = "protocol";
  public static final String VF_SNMP_SETTINGS_USER_NAME = "userName";
  public static final String VF_SNMP_SETTINGS_PORT = "port";

  public static final String VF_SNMP_SETTINGS_RETRIES = "retries";
  public static final String VF_SNMP_SETTINGS_TIMEOUT = "timeout";

  public static final String VF_SNMP_SETTINGS_SNMP_VERSION = "snmpVersion";
  public static final String VF_SNMP_SETTINGS_READ_COMMUNITY = "readCommunity";
  public static final String VF_SNMP_SETTINGS_WRITE_COMMUNITY = "writeCommunity";

  public static final String VF_SNMP_SETTINGS_MAXIMUM_PDU_SIZE = "maxPDUSize";
  public static final String VF_SNMP_SETTINGS_INITIAL_OID = "initialOid";

  public static final String VF_SNMP_SETTINGS_SECURITY_LEVEL = "securityLevel";
  public static final String VF_SNMP_SETTINGS_AUTH_PROTOCOL = "authProtocol";
  public static final String VF_SNMP_SETTINGS_AUTH_PASSWORD = "authPwd";
  public static final String VF_SNMP_SETTINGS_PRIV_PROTOCOL = "privProtocol";
  public static final String VF_SNMP_SETTINGS_PRIV_PASSWORD = "privPwd";

  public static final String VF_SNMP_SETTINGS_GROUPING = "snmpGrouping";

  public static final String VF_RESULT_SUCCESSFUL = "successful";
  public static final String VF_RESULT_ERROR = "error";

  public static final String SNMP_COMMUNITY_PUBLIC = "public";
  public static final String SNMP_COMMUNITY_PRIVATE = "private";

  public static final String V_EXISTING_VARIABLES = "existingVars";

  /**
   * Command timeout default, a long because its field is LONG_FIELD, unlike the int
   * DEFAULT_DISCOVERY_TIMEOUT further down.
   */
  public static final long DEFAULT_TIMEOUT_VALUE = 5000L;
  public static final String DEFAULT_INITIAL_OID = "1.3.6";
  public static final int DEFAULT_RETRIES_VALUE = 3;
  public static final int DEFAULT_SNMP_PORT = 161;
  public static final int DEFAULT_SNMP_VERSION = 1;
  /**
   * The two selectable PDU sizes, and PDU_SIZE_MAX_VALUE caps the size field's range; 484 is both
   * the lower bound and the default of FF_SNMP_SETTINGS_MAXIMUM_PDU_SIZE.
   */
  public static final int GUARANTEED_MAX_PDU_VAL = 484;
  public static final int ADVISABLE_MAX_PDU_VAL = 1472;
  public static final int PDU_SIZE_MAX_VALUE = 10000;

  public static final String VF_EXISTING_VARIABLES_NAME = "name";
  public static final String VF_EXISTING_VARIABLES_OID = "oid";
  public static final String VF_EXISTING_VARIABLES_IS_TABLE = "isTable";

  /**
   * Three columns per row (a string name, a string oid and a boolean isTable), filled by the
   * static block below before any instance uses it.
   */
  public static TableFormat VFT_EXISTING_VARIABLES = new TableFormat();

  static {
    // Built from inline format strings of the form <name><type>, here S for string and B for
    // boolean.
    VFT_EXISTING_VARIABLES.addField("<" + VF_EXISTING_VARIABLES_NAME + "><S>");
    VFT_EXISTING_VARIABLES.addField("<" + VF_EXISTING_VARIABLES_OID + "><S>");
    VFT_EXISTING_VARIABLES.addField("<" + VF_EXISTING_VARIABLES_IS_TABLE + "><B>");
  }

  public static TableFormat VFT_AGENT_ADDRESS;

  /**
   * Integer codes stored in the protocol field, with the titles shown for them in PROTOCOL_VALUES.
   */
  public static final int UDP_PROTOCOL = 0;
  public static final String UDP_PROTOCOL_TITLE = "UDP";
  public static final int TCP_PROTOCOL = 1;
  public static final String TCP_PROTOCOL_TITLE = "TCP";
  public static final String DEVICE_TYPE_DESCRIPTION = "SNMP";

  public static final String SECURITY_LEVEL_NO_AUTH_NO_PRIV = "noAuthNoPriv";
  public static final String SECURITY_LEVEL_AUTH_NO_PRIV = "authNoPriv";
  public static final String SECURITY_LEVEL_AUTH_PRIV = "authPriv";

  public static final String PRIV_DES = "privDES";
  public static final String PRIV_AES = "privAES";

  public static final String AUTH_MD5 = "authMD5";
  public static final String AUTH_SHA = "authSHA";

  public static final int MAX_PASSWORD_SIZE = 255;

  public static final int MAX_PORT_VALUE = 65535;

  public static final int GROUPING_BY_MIB = 0;
  public static final int GROUPING_BY_OID = 1;

  /**
   * Keys are autoboxed Integers 0 and 1, matching the INTEGER_FIELD type of the protocol field; a
   * LinkedHashMap keeps UDP listed before TCP.
   */
  public static final Map<Object, String> PROTOCOL_VALUES = new LinkedHashMap<Object, String>() {

    {
      put(UDP_PROTOCOL, UDP_PROTOCOL_TITLE);
      put(TCP_PROTOCOL, TCP_PROTOCOL_TITLE);
    }
  };

  /**
   * Each key equals its label, so choosing an entry stores the same text that is displayed.
   */
  public static final Map<Object, String> COMMUNITY_VALUES = new LinkedHashMap<Object, String>() {

    {
      put("public", "public");
      put("private", "private");
      put("secret", "secret");
      put("world", "world");
      put("read", "read");
      put("write", "write");
      put("network", "network");
      put("cisco", "cisco");
      put("admin", "admin");
      put("default", "default");
      put("monitor", "monitor");
      put("manager", "manager");
      put("security", "security");
    }
  };

  public static final Map<Object, String> SECURITY_LEVEL_VALUES = new LinkedHashMap<Object, String>() {

    {
      put(SECURITY_LEVEL_NO_AUTH_NO_PRIV, Lres.get().getString(SECURITY_LEVEL_NO_AUTH_NO_PRIV));
      put(SECURITY_LEVEL_AUTH_NO_PRIV, Lres.get().getString(SECURITY_LEVEL_AUTH_NO_PRIV));
      put(SECURITY_LEVEL_AUTH_PRIV, Lres.get().getString(SECURITY_LEVEL_AUTH_PRIV));
    }
  };

  /**
   * Integer keys 1, 2 and 3 are what the bindings compare against; the literal ==3 in the
   * expressions below depends on v3 staying mapped to 3.
   */
  public static final Map<Object, String> snmpVersions = new LinkedHashMap<Object, String>() {

    {
      put(1, "SNMP v1");
      put(2, "SNMP v2c");
      put(3, "SNMP v3");
    }
  };

  public static final Map<Object, String> AUTH_VALUES = new LinkedHashMap<Object, String>() {

    {
      put(AUTH_MD5, Lres.get().getString("authMD5Description"));
      put(AUTH_SHA, Lres.get().getString("authSHADescription"));
    }
  };

  public static final Map<Object, String> PRIVATE_PROTOCOL_VALUES = new LinkedHashMap<Object, String>() {

    {
      put(PRIV_DES, Lres.get().getString("privDESDescription"));
      put(PRIV_AES, Lres.get().getString("privAESDescription"));
    }
  };

  /**
   * Labels combine the number with a localized word, for example 484 followed by the guaranteed
   * text in parentheses.
   */
  public static final Map<Object, String> MAX_PDU_VALUES = new LinkedHashMap<Object, String>() {

    {
      put(GUARANTEED_MAX_PDU_VAL, GUARANTEED_MAX_PDU_VAL + " (" + Lres.get().getString("guaranteed") + ")");
      put(ADVISABLE_MAX_PDU_VAL, ADVISABLE_MAX_PDU_VAL + " (" + Lres.get().getString("advisable") + ")");
    }

  };

  /**
   * The <A=...> part carries UDP_PROTOCOL, so the field is preset to code 0 unless another value
   * is chosen.
   */
  public static final FieldFormat FF_SNMP_SETTINGS_PROTOCOL = FieldFormat.create("<" + VF_SNMP_SETTINGS_PROTOCOL + "><" + FieldFormat.INTEGER_FIELD + "><D=" + Lres.get().getString("protocol") + "><A=" + UDP_PROTOCOL + ">").
          setSelectionValues(PROTOCOL_VALUES);
  /**
   * The range part is built from 1 and MAX_PORT_VALUE, giving 1 to 65535, with DEFAULT_SNMP_PORT
   * (161) in the <A=...> part.
   */
  public static final FieldFormat FF_SNMP_SETTINGS_PORT = FieldFormat.create("<" + VF_SNMP_SETTINGS_PORT + "><" + FieldFormat.INTEGER_FIELD + "><D=" + Cres.get().getString("port") + "><A=" + DEFAULT_SNMP_PORT + "><V=<L=1 " + MAX_PORT_VALUE + ">>");
  public static final FieldFormat FF_SNMP_SETTINGS_RETRIES = FieldFormat.create("<" + VF_SNMP_SETTINGS_RETRIES + "><" + FieldFormat.INTEGER_FIELD + "><D=" + Lres.get().getString("commandRetrs") + "><A=" + DEFAULT_RETRIES_VALUE + "><V=<L=1 1000>>");
  public static final FieldFormat FF_SNMP_SETTINGS_TIMEOUT = FieldFormat.create("<" + VF_SNMP_SETTINGS_TIMEOUT + "><" + FieldFormat.LONG_FIELD + "><D=" + Lres.get().getString("commandTimeout") + "><A=" + DEFAULT_TIMEOUT_VALUE + ">").
          setEditor("period");
  /**
   * Range goes from GUARANTEED_MAX_PDU_VAL to PDU_SIZE_MAX_VALUE, so any size from 484 to 10000
   * fits it while the two preset sizes appear as selections; setDefault then fixes 484 as the
   * default.
   */
  public static final FieldFormat FF_SNMP_SETTINGS_MAXIMUM_PDU_SIZE = FieldFormat.create("<" + VF_SNMP_SETTINGS_MAXIMUM_PDU_SIZE + "><" + FieldFormat.INTEGER_FIELD + "><D=" + Lres.get().getString("maxPDUSize") + "><V=<L=" + GUARANTEED_MAX_PDU_VAL + " " + PDU_SIZE_MAX_VALUE + ">><F=E>").
          setSelectionValues(MAX_PDU_VALUES).setDefault(GUARANTEED_MAX_PDU_VAL);

  /**
   * Taken from SnmpDataToProcess; its name is read back with getName() when the full format binds
   * it, since no VF_ constant exists for it here.
   */
  public static final FieldFormat FF_SNMP_SETTINGS_DATA_TO_PROCESS = SnmpDataToProcess.getFieldFormat();

  /**
   * Uses the three-argument create form instead of a format string; keys GROUPING_BY_MIB (0) and
   * GROUPING_BY_OID (1) match the integer field type.
   */
  public static final FieldFormat FF_SNMP_SETTINGS_GROUPING = FieldFormat.create(VF_SNMP_SETTINGS_GROUPING, FieldFormat.INTEGER_FIELD, Lres.get().getString(VF_SNMP_SETTINGS_GROUPING)).setSelectionValues(new LinkedHashMap<Object, String>() {

    {
      put(GROUPING_BY_MIB, Lres.get().getString("snmpGroupingByMib"));
      put(GROUPING_BY_OID, Lres.get().getString("snmpGroupingByOid"));
    }
  });

  public static final FieldFormat FF_SNMP_SETTINGS_VERSION = FieldFormat.create("<" + VF_SNMP_SETTINGS_SNMP_VERSION + "><" + FieldFormat.INTEGER_FIELD + "><D=" + Lres.get().getString("snmpVersion") + "><A=" + DEFAULT_SNMP_VERSION + ">").
          setSelectionValues(snmpVersions);
  /**
   * Read and write community share COMMUNITY_VALUES but default to public and private
   * respectively.
   */
  public static final FieldFormat FF_SNMP_SETTINGS_READ_COMMUNITY = FieldFormat.create("<" + VF_SNMP_SETTINGS_READ_COMMUNITY + "><" + FieldFormat.STRING_FIELD + "><D=" + Lres.get().getString(VF_SNMP_SETTINGS_READ_COMMUNITY) + "><A=" + SNMP_COMMUNITY_PUBLIC + "><F=E>").
          setSelectionValues(COMMUNITY_VALUES);
  public static final FieldFormat FF_SNMP_SETTINGS_WRITE_COMMUNITY = FieldFormat.create("<" + VF_SNMP_SETTINGS_WRITE_COMMUNITY + "><" + FieldFormat.STRING_FIELD + "><D=" + Lres.get().getString(VF_SNMP_SETTINGS_WRITE_COMMUNITY) + "><A=" + SNMP_COMMUNITY_PRIVATE + "><F=E>").
          setSelectionValues(COMMUNITY_VALUES);
  public static final FieldFormat FF_SNMP_SETTINGS_INITIAL_OID = FieldFormat.create("<" + VF_SNMP_SETTINGS_INITIAL_OID + "><" + FieldFormat.STRING_FIELD + "><D=" + Lres.get().getString(VF_SNMP_SETTINGS_INITIAL_OID) + "><A=" + DEFAULT_INITIAL_OID + ">");
  public static final FieldFormat FF_SNMP_SETTINGS_SECURITY_LEVEL = FieldFormat.create("<" + VF_SNMP_SETTINGS_SECURITY_LEVEL + "><" + FieldFormat.STRING_FIELD + "><D=" + Lres.get().getString(VF_SNMP_SETTINGS_SECURITY_LEVEL) + "><A=" + SECURITY_LEVEL_NO_AUTH_NO_PRIV + ">").
          setSelectionValues(SECURITY_LEVEL_VALUES);
  public static final FieldFormat FF_SNMP_SETTINGS_USERNAME = FieldFormat.create("<" + VF_SNMP_SETTINGS_USER_NAME + "><" + FieldFormat.STRING_FIELD + "><D=" + Cres.get().getString("username") + ">");
  public static final FieldFormat FF_SNMP_SETTINGS_AUTH_PROTOCOL = FieldFormat.create("<" + VF_SNMP_SETTINGS_AUTH_PROTOCOL + "><" + FieldFormat.STRING_FIELD + "><D=" + Lres.get().getString("authProtocol") + "><A=" + AUTH_MD5 + ">").
          setSelectionValues(AUTH_VALUES);
  /**
   * Range bounds are 8 and MAX_PASSWORD_SIZE (255); FF_SNMP_SETTINGS_PRIV_PASSWORD below is built
   * the same way with the closing brackets split differently.
   */
  public static final FieldFormat FF_SNMP_SETTINGS_AUTH_PASSWORD = FieldFormat.create("<" + VF_SNMP_SETTINGS_AUTH_PASSWORD + "><" + FieldFormat.STRING_FIELD + "><D=" + Lres.get().getString("authPwd") + "><V=<L=8 " + MAX_PASSWORD_SIZE + ">" + "><F=N><E=password>");
  public static final FieldFormat FF_SNMP_SETTINGS_PRIV_PROTOCOL = FieldFormat.create("<" + VF_SNMP_SETTINGS_PRIV_PROTOCOL + "><" + FieldFormat.STRING_FIELD + "><D=" + Lres.get().getString("privProtocol") + "><A=" + PRIV_DES + ">").
          setSelectionValues(PRIVATE_PROTOCOL_VALUES);
  public static final FieldFormat FF_SNMP_SETTINGS_PRIV_PASSWORD = FieldFormat.create("<" + VF_SNMP_SETTINGS_PRIV_PASSWORD + "><" + FieldFormat.STRING_FIELD + "><D=" + Lres.get().getString("privPwd") + "><V=<L=8 " + MAX_PASSWORD_SIZE + ">>" + "<F=N><E=password>");

  /**
   * Same fields as the full format minus the enabled flag, so its bindings depend only on version
   * and security level.
   */
  public static TableFormat VFT_SNMP_SETTINGS_BASIC = new TableFormat(1, 1) {

    {
      setReorderable(true);

      addField(FF_SNMP_SETTINGS_PORT);
      addField(FF_SNMP_SETTINGS_VERSION);

      addField(FF_SNMP_SETTINGS_READ_COMMUNITY);
      addField(FF_SNMP_SETTINGS_WRITE_COMMUNITY);
      addField(FF_SNMP_SETTINGS_PROTOCOL);

      addField(FF_SNMP_SETTINGS_RETRIES);
      addField(FF_SNMP_SETTINGS_TIMEOUT);

      addField(FF_SNMP_SETTINGS_MAXIMUM_PDU_SIZE);
      addField(FF_SNMP_SETTINGS_DATA_TO_PROCESS);
      addField(FF_SNMP_SETTINGS_GROUPING);
      addField(FF_SNMP_SETTINGS_INITIAL_OID);

      addField(FF_SNMP_SETTINGS_SECURITY_LEVEL);
      addField(FF_SNMP_SETTINGS_USERNAME);
      addField(FF_SNMP_SETTINGS_AUTH_PROTOCOL);
      addField(FF_SNMP_SETTINGS_AUTH_PASSWORD);
      addField(FF_SNMP_SETTINGS_PRIV_PROTOCOL);
      addField(FF_SNMP_SETTINGS_PRIV_PASSWORD);

      // Names a record from its values; version 2 with communities public and private gives SNMP
      // v2, public/private.
      setNamingExpression("'SNMP v' +  {" + VF_SNMP_SETTINGS_SNMP_VERSION + "} + ', ' + {" + VF_SNMP_SETTINGS_READ_COMMUNITY + "} + '/' + {" + VF_SNMP_SETTINGS_WRITE_COMMUNITY + "}");
      // Security level and user name are editable only while version is 3; for versions 1 and 2
      // they stay disabled.
      addBinding(VF_SNMP_SETTINGS_SECURITY_LEVEL + "#enabled", "{" + VF_SNMP_SETTINGS_SNMP_VERSION + "}==3");
      addBinding(VF_SNMP_SETTINGS_USER_NAME + "#enabled", "{" + VF_SNMP_SETTINGS_SNMP_VERSION + "}==3");
      // Auth fields need version 3 and a level other than noAuthNoPriv; with version 3 and
      // authNoPriv this is true, with version 2 it is false whatever the level.
      String exp1 = "{" + VF_SNMP_SETTINGS_SECURITY_LEVEL + "}!='" + SECURITY_LEVEL_NO_AUTH_NO_PRIV + "'&&{"
              + VF_SNMP_SETTINGS_SNMP_VERSION + "}==3";
      addBinding(VF_SNMP_SETTINGS_AUTH_PROTOCOL + "#enabled", exp1);
      String exp2 = "{" + VF_SNMP_SETTINGS_SECURITY_LEVEL + "}!='" + SECURITY_LEVEL_NO_AUTH_NO_PRIV + "'&&{"
              + VF_SNMP_SETTINGS_SNMP_VERSION + "}==3";
      addBinding(VF_SNMP_SETTINGS_AUTH_PASSWORD + "#enabled", exp2);
      // Privacy fields need version 3 and exactly authPriv, so authNoPriv enables auth fields but
      // leaves these disabled.
      String exp3 = "{" + VF_SNMP_SETTINGS_SNMP_VERSION + "}==3&&{" + VF_SNMP_SETTINGS_SECURITY_LEVEL + "}=='"
              + SECURITY_LEVEL_AUTH_PRIV + "'";
      addBinding(VF_SNMP_SETTINGS_PRIV_PROTOCOL + "#enabled", exp3);
      String exp4 = "{" + VF_SNMP_SETTINGS_SNMP_VERSION + "}==3&&{" + VF_SNMP_SETTINGS_SECURITY_LEVEL + "}=='"
              + SECURITY_LEVEL_AUTH_PRIV + "'";
      addBinding(VF_SNMP_SETTINGS_PRIV_PASSWORD + "#enabled", exp4);

    }
  };
  public static final String VF_SETTINGS_ENABLED = "enabled";
  /**
   * Boolean flag whose <A=1> part presets it on, and it must be declared before VFT_SNMP_SETTINGS,
   * which adds it.
   */
  public static final FieldFormat<Object> FF_SNMP_SETTINGS_ENABLED = FieldFormat.create("<" + VF_SETTINGS_ENABLED + "><" + FieldFormat.BOOLEAN_FIELD + "><D=" + Cres.get().getString(VF_SETTINGS_ENABLED) + ">"
      + "<A=1>");
  /**
   * Full settings format used by createSettingsVariableDefinition; it repeats the basic field list
   * behind the enabled flag.
   */
  public static TableFormat VFT_SNMP_SETTINGS = new TableFormat(1, 1) {

    {
      setReorderable(true);

      addField(FF_SNMP_SETTINGS_ENABLED);
      addField(FF_SNMP_SETTINGS_PORT);
      addField(FF_SNMP_SETTINGS_VERSION);

      addField(FF_SNMP_SETTINGS_READ_COMMUNITY);
      addField(FF_SNMP_SETTINGS_WRITE_COMMUNITY);
      addField(FF_SNMP_SETTINGS_PROTOCOL);

      addField(FF_SNMP_SETTINGS_RETRIES);
      addField(FF_SNMP_SETTINGS_TIMEOUT);

      addField(FF_SNMP_SETTINGS_MAXIMUM_PDU_SIZE);
      addField(FF_SNMP_SETTINGS_DATA_TO_PROCESS);
      addField(FF_SNMP_SETTINGS_GROUPING);
      addField(FF_SNMP_SETTINGS_INITIAL_OID);

      addField(FF_SNMP_SETTINGS_SECURITY_LEVEL);
      addField(FF_SNMP_SETTINGS_USERNAME);
      addField(FF_SNMP_SETTINGS_AUTH_PROTOCOL);
      addField(FF_SNMP_SETTINGS_AUTH_PASSWORD);
      addField(FF_SNMP_SETTINGS_PRIV_PROTOCOL);
      addField(FF_SNMP_SETTINGS_PRIV_PASSWORD);

      setNamingExpression("'SNMP v' +  {" + VF_SNMP_SETTINGS_SNMP_VERSION + "} + ', ' + {" + VF_SNMP_SETTINGS_READ_COMMUNITY + "} + '/' + {" + VF_SNMP_SETTINGS_WRITE_COMMUNITY + "}");

      // Every binding in this format starts with the enabled flag, so clearing it disables all
      // settings fields regardless of version.
      addBinding(VF_SNMP_SETTINGS_PROTOCOL + "#enabled", "{" + VF_SETTINGS_ENABLED + "}");
      addBinding(VF_SNMP_SETTINGS_PORT + "#enabled", "{" + VF_SETTINGS_ENABLED + "}");
      addBinding(VF_SNMP_SETTINGS_SNMP_VERSION + "#enabled", "{" + VF_SETTINGS_ENABLED + "}");
      addBinding(VF_SNMP_SETTINGS_READ_COMMUNITY + "#enabled", "{" + VF_SETTINGS_ENABLED + "}");
      addBinding(VF_SNMP_SETTINGS_WRITE_COMMUNITY + "#enabled", "{" + VF_SETTINGS_ENABLED + "}");
      addBinding(VF_SNMP_SETTINGS_RETRIES + "#enabled", "{" + VF_SETTINGS_ENABLED + "}");
      addBinding(VF_SNMP_SETTINGS_TIMEOUT + "#enabled", "{" + VF_SETTINGS_ENABLED + "}");
      addBinding(VF_SNMP_SETTINGS_MAXIMUM_PDU_SIZE + "#enabled", "{" + VF_SETTINGS_ENABLED + "}");
      addBinding(FF_SNMP_SETTINGS_DATA_TO_PROCESS.getName() + "#enabled", "{" + VF_SETTINGS_ENABLED + "}");
      addBinding(VF_SNMP_SETTINGS_GROUPING + "#enabled", "{" + VF_SETTINGS_ENABLED + "}");
      // With enabled true and version 3 the level becomes editable; with enabled false it stays
      // disabled even for version 3.
      addBinding(VF_SNMP_SETTINGS_SECURITY_LEVEL + "#enabled", "{" + VF_SETTINGS_ENABLED + "}"
              + " && {" + VF_SNMP_SETTINGS_SNMP_VERSION + "}==3");
      addBinding(VF_SNMP_SETTINGS_USER_NAME + "#enabled", "{" + VF_SETTINGS_ENABLED + "}"
              + " && {" + VF_SNMP_SETTINGS_SNMP_VERSION + "}==3");
      String exp1 = "{" + VF_SNMP_SETTINGS_SECURITY_LEVEL + "}!='" + SECURITY_LEVEL_NO_AUTH_NO_PRIV + "'&&{"
              + VF_SNMP_SETTINGS_SNMP_VERSION + "}==3";
      // Prefixes the same version and level test used in the basic format with the enabled flag;
      // enabled, version 3 and authPriv turns on the auth and privacy fields alike.
      addBinding(VF_SNMP_SETTINGS_AUTH_PROTOCOL + "#enabled", "{" + VF_SETTINGS_ENABLED + "} && " + exp1);

      String exp2 = "{" + VF_SNMP_SETTINGS_SECURITY_LEVEL + "}!='" + SECURITY_LEVEL_NO_AUTH_NO_PRIV + "'&&{"
              + VF_SNMP_SETTINGS_SNMP_VERSION + "}==3";
      addBinding(VF_SNMP_SETTINGS_AUTH_PASSWORD + "#enabled", "{" + VF_SETTINGS_ENABLED + "} && " + exp2);
      String exp3 = "{" + VF_SNMP_SETTINGS_SNMP_VERSION + "}==3&&{" + VF_SNMP_SETTINGS_SECURITY_LEVEL + "}=='"
              + SECURITY_LEVEL_AUTH_PRIV + "'";
      addBinding(VF_SNMP_SETTINGS_PRIV_PROTOCOL + "#enabled", "{" + VF_SETTINGS_ENABLED + "} && " + exp3);
      String exp4 = "{" + VF_SNMP_SETTINGS_SNMP_VERSION + "}==3&&{" + VF_SNMP_SETTINGS_SECURITY_LEVEL + "}=='"
              + SECURITY_LEVEL_AUTH_PRIV + "'";
      addBinding(VF_SNMP_SETTINGS_PRIV_PASSWORD + "#enabled", "{" + VF_SETTINGS_ENABLED + "} && " + exp4);

    }
  };

  /**
   * Alias that refers to the same TableFormat object as VFT_SNMP_SETTINGS, not a separate copy.
   */
  public static final TableFormat VFT_SETTINGS = VFT_SNMP_SETTINGS;

  /**
   * Discovery format without write community, retries, timeout, data-to-process or grouping; it
   * passes Integer.MAX_VALUE where the other settings formats pass 1 as the second constructor
   * argument.
   */
  public static TableFormat VFT_SNMP_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE) {

    {
      setReorderable(true);
      addField(FF_SNMP_SETTINGS_PORT);
      addField(FF_SNMP_SETTINGS_VERSION);

      addField(FF_SNMP_SETTINGS_READ_COMMUNITY);

      addField(FF_SNMP_SETTINGS_PROTOCOL);

      addField(FF_SNMP_SETTINGS_MAXIMUM_PDU_SIZE);

      addField(FF_SNMP_SETTINGS_INITIAL_OID);

      addField(FF_SNMP_SETTINGS_SECURITY_LEVEL);
      addField(FF_SNMP_SETTINGS_USERNAME);
      addField(FF_SNMP_SETTINGS_AUTH_PROTOCOL);
      addField(FF_SNMP_SETTINGS_AUTH_PASSWORD);
      addField(FF_SNMP_SETTINGS_PRIV_PROTOCOL);
      addField(FF_SNMP_SETTINGS_PRIV_PASSWORD);

      // Its bindings repeat those of the basic format, with no enabled flag involved.
      setNamingExpression("'SNMP v' +  {" + VF_SNMP_SETTINGS_SNMP_VERSION + "} + ', ' + {" + VF_SNMP_SETTINGS_READ_COMMUNITY + "} + '/' + {" + VF_SNMP_SETTINGS_WRITE_COMMUNITY + "}");
      addBinding(VF_SNMP_SETTINGS_SECURITY_LEVEL + "#enabled", "{" + VF_SNMP_SETTINGS_SNMP_VERSION + "}==3");
      addBinding(VF_SNMP_SETTINGS_USER_NAME + "#enabled", "{" + VF_SNMP_SETTINGS_SNMP_VERSION + "}==3");
      String exp1 = "{" + VF_SNMP_SETTINGS_SECURITY_LEVEL + "}!='" + SECURITY_LEVEL_NO_AUTH_NO_PRIV + "'&&{"
              + VF_SNMP_SETTINGS_SNMP_VERSION + "}==3";
      addBinding(VF_SNMP_SETTINGS_AUTH_PROTOCOL + "#enabled", exp1);
      String exp2 = "{" + VF_SNMP_SETTINGS_SECURITY_LEVEL + "}!='" + SECURITY_LEVEL_NO_AUTH_NO_PRIV + "'&&{"
              + VF_SNMP_SETTINGS_SNMP_VERSION + "}==3";
      addBinding(VF_SNMP_SETTINGS_AUTH_PASSWORD + "#enabled", exp2);
      String exp3 = "{" + VF_SNMP_SETTINGS_SNMP_VERSION + "}==3&&{" + VF_SNMP_SETTINGS_SECURITY_LEVEL + "}=='"
              + SECURITY_LEVEL_AUTH_PRIV + "'";
      addBinding(VF_SNMP_SETTINGS_PRIV_PROTOCOL + "#enabled", exp3);
      String exp4 = "{" + VF_SNMP_SETTINGS_SNMP_VERSION + "}==3&&{" + VF_SNMP_SETTINGS_SECURITY_LEVEL + "}=='"
              + SECURITY_LEVEL_AUTH_PRIV + "'";
      addBinding(VF_SNMP_SETTINGS_PRIV_PASSWORD + "#enabled", exp4);

      // Second naming expression, built without the write community, which this format does not
      // contain; version 1 with community public yields SNMP v1, public.
      setNamingExpression("'SNMP v' +  {" + VF_SNMP_SETTINGS_SNMP_VERSION + "} + ', ' + {" + VF_SNMP_SETTINGS_READ_COMMUNITY + "} ");

    }
  };

  /**
   * One-record result shape: the common successful flag plus a multi-line error text.
   */
  public static TableFormat VFT_SNMP_RESULT = new TableFormat(1, 1) {

    {
      addField(CommonFieldFormat.FF_SUCCESSFUL);
      addField("<" + VF_RESULT_ERROR + "><S><F=M><D=" + Cres.get().getString("error") + ">");

      // A record reads as the localized ok text when successful is true, otherwise as its error
      // text.
      setNamingExpression(new Expression("{" + VF_RESULT_SUCCESSFUL + "} ? '" + Cres.get().getString("ok") + "' : {" + VF_RESULT_ERROR + "}"));
    }
  };

  /**
   * Per-name synchronization defaults keyed by MIB object or table name; the second constructor
   * argument is 120000, 300000 or 900000, which are 2, 5 and 15 minutes in milliseconds.
   */
  public static Map<String, SettingSynchronizationOptions> DEFAULT_SYNCHRONIZATION_OPTIONS = new LinkedHashMap<String, SettingSynchronizationOptions>() {

    {
      // A null first argument here contrasts with the 31536000000 (one year in milliseconds) given
      // to entries such as hrProcessorTable.
      put("ifTable", new SettingSynchronizationOptions(null, 120000L, true));
      put("hrStorageTable", new SettingSynchronizationOptions(null, 300000L, true));
      put("hrDeviceTable", new SettingSynchronizationOptions(null, 300000L, true));
      put("hrPrinterTable", new SettingSynchronizationOptions(null, 300000L, true));
      put("hrSWRunPerfTable", new SettingSynchronizationOptions(null, 300000L, true));

      // 1 year
      put("hrProcessorTable", new SettingSynchronizationOptions(31536000000L, 300000L, true));
      // Same 300000 as the host resource tables above, while the supplies table next uses 900000.
      put("prtGeneralTable", new SettingSynchronizationOptions(null, 300000L, true));
      put("prtMarkerSuppliesTable", new SettingSynchronizationOptions(null, 900000L, true));
      // Scalar names as well as tables appear as keys; these pair the one-year value with 900000.
      put("serverPidfile", new SettingSynchronizationOptions(31536000000L, 900000L, true));
      put("busyWorkers", new SettingSynchronizationOptions(31536000000L, 900000L, true));

      put("vmTable", new SettingSynchronizationOptions(31536000000L, 900000L, true));
      put("vmwHBATable", new SettingSynchronizationOptions(31536000000L, 900000L, true));
      put("vmwNetTable", new SettingSynchronizationOptions(31536000000L, 900000L, true));
      put("cpuTable", new SettingSynchronizationOptions(31536000000L, 900000L, true));
      put("memTable", new SettingSynchronizationOptions(31536000000L, 900000L, true));

      put("cDot11ActiveDevicesTable", new SettingSynchronizationOptions(31536000000L, 900000L, true));
      put("cd11IfAuxSsidTable", new SettingSynchronizationOptions(31536000000L, 900000L, true));
      put("cDot11ClientConfigInfoTable", new SettingSynchronizationOptions(31536000000L, 900000L, true));
      put("cDot11ClientStatisticTable", new SettingSynchronizationOptions(31536000000L, 900000L, true));

      // Environment monitor and UPS entries all pass null with 900000.
      put("ciscoEnvMonFanState", new SettingSynchronizationOptions(null, 900000L, true));
      put("ciscoEnvMonSupplyState", new SettingSynchronizationOptions(null, 900000L, true));
      put("ciscoEnvMonTemperatureStatusValue", new SettingSynchronizationOptions(null, 900000L, true));
      put("ciscoEnvMonTemperatureStatusValueFahrenheit", new SettingSynchronizationOptions(null, 900000L, true));

      put("upsAdvBatteryCapacity", new SettingSynchronizationOptions(null, 900000L, true));
      put("upsAdvInputLineVoltage", new SettingSynchronizationOptions(null, 900000L, true));
      put("upsAdvOutputLoad", new SettingSynchronizationOptions(null, 900000L, true));
      put("upsBasicBatteryStatus", new SettingSynchronizationOptions(null, 900000L, true));
    }
  };
  /**
   * Name returned by getResultVariableName.
   */
  public static final String V_SNMP = "snmp";
  public static final int DEFAULT_DISCOVERY_TIMEOUT = 1000;
  /**
   * Supplied by the caller, so several definitions can place their settings under different
   * variable names.
   */
  private final String settingsVariableName;
  /**
   * Passed unchanged to every SnmpService this definition creates.
   */
  private final boolean isAlone;

  /**
   * Service id and description come from the static constants, so every instance shares the snmp
   * identity.
   */
  public SnmpServiceDefinition(String settingsVariableName, boolean isAlone) {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
    this.settingsVariableName = settingsVariableName;
    this.isAlone = isAlone;
  }

  /**
   * Registers the hidden, uncached existing-variables definition on the given context and only
   * then builds the service, so the definition is already present when SnmpService is constructed;
   * each call adds it again to the context it receives.
   */
  @Override
  public SnmpService createService(DeviceContext deviceContext) {
    VariableDefinition rvd = new VariableDefinition(V_EXISTING_VARIABLES, VFT_EXISTING_VARIABLES, true, true, "Existing Variables");
    rvd.setHidden(true);
    rvd.setValueCachingEnabled(false);
    deviceContext.addVariableDefinition(rvd);

    // Passes this definition, giving the service access to the settings variable name and formats
    // held here.
    return new SnmpService(deviceContext, this, isAlone);
  }

  /**
   * Returns the shared static map itself rather than a copy, so a change made by any caller is
   * seen by every instance.
   */
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions() {
    return DEFAULT_SYNCHRONIZATION_OPTIONS;
  }

  /**
   * Builds the settings variable from the full format with the enabled flag under the name given
   * at construction, in the access group, with writing limited to manager permissions.
   */
  @Override
  public VariableDefinition createSettingsVariableDefinition() {
    VariableDefinition vd = new VariableDefinition(settingsVariableName, VFT_SNMP_SETTINGS, true, true, Lres.get().getString("snmpProps"), "access");
    vd.setHelpId("ls_drivers_ip_host_snmp_polling_settings");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }

  public String getSettingsVariableName() {
    return settingsVariableName;
  }

  /**
   * Combines the default discovery settings table obtained from the superclass with
   * DEFAULT_DISCOVERY_TIMEOUT (1000) and the constant 2.
   */
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider) {
    return new SnmpDiscoverableServiceDefinition(aDiscoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySettingsTable(aDiscoveryProvider), DEFAULT_DISCOVERY_TIMEOUT, 2);

  }

  public String getDefaultDiscoverySettingsVariableName() {
    return "snmpDiscoverySettings";
  }

  public String getDefaultDiscoverySettingsVariableDescription() {
    return Lres.get().getString("snmpProps");
  }

  /**
   * Discovery uses the short format, so its tables lack the enabled flag and the write community.
   */
  public TableFormat getDefaultDiscoverySettingsVariableFormat() {
    return VFT_SNMP_SETTINGS_SHORT;
  }

  /**
   * Creates a fresh table in the short format, passing 1 as the record argument; each call returns
   * a new table.
   */
  public DataTable createDefaultDiscoverySettingsTable() {
    return new DataTable(getDefaultDiscoverySettingsVariableFormat(), 1);
  }

  public String getResultVariableName() {
    return V_SNMP;
  }
}
