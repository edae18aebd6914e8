/*
 * Models one IpSla entry's control and echo settings as a bean whose table format is built once
 * and shared by every instance. The static block fills FORMAT in a fixed order. Each field gets a
 * type, a label looked up by key through Lres, and, depending on the field, nullability, a
 * default, selection values, a range validator and the advanced group. Many fields also get a
 * binding that ties their hidden property to an expression over the RTT type field or the protocol
 * field. Both constructors hand FORMAT to IpSlaBean, and the accessors keep plain values, except
 * the three address getters, which rewrite the stored text into decimal address form.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.FieldValidator;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;

/**
 * The instance fields use the same names as the strings in the FIELD_ constants, so a format field
 * and its Java member can be matched by name. All of them are boxed types or String, so each
 * starts as null until a setter or the superclass fills it.
 */
public class IpSlaParameters extends IpSlaBean {

  /**
   * Owner and tag are plain nullable strings in the format, with no default, validator or binding.
   */
  private String rttMonCtrlAdminOwner;
  private String rttMonCtrlAdminTag;
  /**
   * Holds the value that most hide bindings in the static block test. The format marks it
   * read-only with a default of 0 and a selection list from IpSlaHelper.
   */
  private Integer rttMonCtrlAdminRttType;
  /**
   * Threshold, frequency and timeout are Long because their format fields are LONG_FIELD, and each
   * uses the period editor.
   */
  private Long rttMonCtrlAdminThreshold;
  private Long rttMonCtrlAdminFrequency;
  private Long rttMonCtrlAdminTimeout;
  private Integer rttMonCtrlAdminVerifyData;
  private Integer rttMonCtrlAdminStatus;
  private Integer rttMonCtrlAdminNvgen;
  private Integer rttMonEchoAdminProtocol;
  /**
   * Holds the address text exactly as set. The getter, not the setter, does the conversion to
   * decimal form.
   */
  private String rttMonEchoAdminTargetAddress;
  private Integer rttMonEchoAdminPktDataRequestSize;
  private Integer rttMonEchoAdminPktDataResponseSize;
  private Integer rttMonEchoAdminTargetPort;
  private String rttMonEchoAdminSourceAddress;
  private Integer rttMonEchoAdminSourcePort;
  private Integer rttMonEchoAdminControlEnable;
  private Integer rttMonEchoAdminTOS;
  private Integer rttMonEchoAdminLSREnable;
  private String rttMonEchoAdminTargetAddressString;
  private String rttMonEchoAdminNameServer;
  private Integer rttMonEchoAdminOperation;
  private String rttMonEchoAdminHTTPVersion;
  private String rttMonEchoAdminURL;
  private Integer rttMonEchoAdminCache;
  /**
   * Interval, codec interval and call duration are also LONG_FIELD fields with the period editor,
   * so they are held as Long rather than Integer.
   */
  private Long rttMonEchoAdminInterval;
  private Integer rttMonEchoAdminNumPackets;
  private String rttMonEchoAdminProxy;
  private String rttMonEchoAdminString1;
  private String rttMonEchoAdminString2;
  private String rttMonEchoAdminString3;
  private String rttMonEchoAdminString4;
  private String rttMonEchoAdminString5;
  private Integer rttMonEchoAdminMode;
  private String rttMonEchoAdminVrfName;
  private Integer rttMonEchoAdminCodecType;
  private Long rttMonEchoAdminCodecInterval;
  private Integer rttMonEchoAdminCodecPayload;
  private Integer rttMonEchoAdminCodecNumPackets;
  private Integer rttMonEchoAdminICPIFAdvFactor;
  private Integer rttMonEchoAdminLSPFECType;
  private String rttMonEchoAdminLSPSelector;
  private Integer rttMonEchoAdminLSPReplyMode;
  private Integer rttMonEchoAdminLSPTTL;
  private Integer rttMonEchoAdminLSPExp;
  private Integer rttMonEchoAdminPrecision;
  private Integer rttMonEchoAdminProbePakPriority;
  private Integer rttMonEchoAdminOWNTPSyncTolAbs;
  private Integer rttMonEchoAdminOWNTPSyncTolPct;
  private Integer rttMonEchoAdminOWNTPSyncTolType;
  private String rttMonEchoAdminCalledNumber;
  private Integer rttMonEchoAdminDetectPoint;
  private Integer rttMonEchoAdminGKRegistration;
  private String rttMonEchoAdminSourceVoicePort;
  private Long rttMonEchoAdminCallDuration;
  private Integer rttMonEchoAdminLSPReplyDscp;
  private Integer rttMonEchoAdminLSPNullShim;
  
  /**
   * These names are public, so other classes can refer to these format fields. The echo names from
   * the cache field onward are private and can only be used here.
   */
  public static final String FIELD_ADMIN_OWNER = "rttMonCtrlAdminOwner";
  public static final String FIELD_ADMIN_TAG = "rttMonCtrlAdminTag";
  
  /**
   * Many hide bindings below are built from this constant. Changing its value changes the field
   * that all those expressions read.
   */
  public static final String FIELD_ADMIN_RTT_TYPE = "rttMonCtrlAdminRttType";
  public static final String FIELD_ADMIN_THRESHOLD = "rttMonCtrlAdminThreshold";
  public static final String FIELD_ADMIN_FREQUENCY = "rttMonCtrlAdminFrequency";
  public static final String FIELD_ADMIN_TIMEOUT = "rttMonCtrlAdminTimeout";
  public static final String FIELD_ADMIN_VERIFY_DATA = "rttMonCtrlAdminVerifyData";
  public static final String FIELD_ADMIN_STATUS = "rttMonCtrlAdminStatus";
  public static final String FIELD_ADMIN_NV_GEN = "rttMonCtrlAdminNvgen";

  /**
   * The protocol field drives the hide binding of the response size field, rather than the RTT
   * type.
   */
  public static final String FIELD_ECHO_ADMIN_PROTOCOL = "rttMonEchoAdminProtocol";
  public static final String FIELD_ECHO_ADMIN_TARGET_ADDRESS = "rttMonEchoAdminTargetAddress";
    
  public static final String FIELD_ECHO_ADMIN_REQUEST_SIZE = "rttMonEchoAdminPktDataRequestSize";
  public static final String FIELD_ECHO_ADMIN_RESPONSE_SIZE = "rttMonEchoAdminPktDataResponseSize";
  public static final String FIELD_ECHO_ADMIN_TARGET_PORT = "rttMonEchoAdminTargetPort";
  public static final String FIELD_ECHO_ADMIN_SOURCE_ADDRESS = "rttMonEchoAdminSourceAddress";
  public static final String FIELD_ECHO_ADMIN_SOURCE_PORT = "rttMonEchoAdminSourcePort";
  public static final String FIELD_ECHO_ADMIN_CONTROL_ENABLE = "rttMonEchoAdminControlEnable";
  public static final String FIELD_ECHO_ADMIN_TOS = "rttMonEchoAdminTOS";
  public static final String FIELD_ECHO_ADMIN_LSR_ENABLE = "rttMonEchoAdminLSREnable";
  public static final String FIELD_ECHO_ADMIN_TARGET_ADDRESS_STRING = "rttMonEchoAdminTargetAddressString";
  public static final String FIELD_ECHO_ADMIN_TARGET_NAME_SERVER = "rttMonEchoAdminNameServer";
  public static final String FIELD_ECHO_ADMIN_OPERATION = "rttMonEchoAdminOperation";
  /**
   * The constant's name is spelled differently from its value. Code that looks the field up by
   * string must use the value, rttMonEchoAdminHTTPVersion.
   */
  public static final String FIELD_ECHO_ADMIN_HTPP_VERSION = "rttMonEchoAdminHTTPVersion";
  public static final String FIELD_ECHO_ADMIN_URL = "rttMonEchoAdminURL";
  
  /**
   * Private echo field names, used only while building FORMAT inside this class.
   */
  private static final String FIELD_ECHO_ADMIN_CACHE = "rttMonEchoAdminCache";
  private static final String FIELD_ECHO_ADMIN_INTERVAL = "rttMonEchoAdminInterval";
  private static final String FIELD_ECHO_ADMIN_NUM_PACKETS = "rttMonEchoAdminNumPackets";
  private static final String FIELD_ECHO_ADMIN_PROXY = "rttMonEchoAdminProxy";
  private static final String FIELD_ECHO_ADMIN_STRING1 = "rttMonEchoAdminString1";
  private static final String FIELD_ECHO_ADMIN_STRING2 = "rttMonEchoAdminString2";
  private static final String FIELD_ECHO_ADMIN_STRING3 = "rttMonEchoAdminString3";
  private static final String FIELD_ECHO_ADMIN_STRING4 = "rttMonEchoAdminString4";
  private static final String FIELD_ECHO_ADMIN_STRING5 = "rttMonEchoAdminString5";
  private static final String FIELD_ECHO_ADMIN_MODE = "rttMonEchoAdminMode";
  private static final String FIELD_ECHO_ADMIN_VRF_NAME = "rttMonEchoAdminVrfName";
  private static final String FIELD_ECHO_ADMIN_CODEC_TYPE = "rttMonEchoAdminCodecType";
  private static final String FIELD_ECHO_ADMIN_CODEC_INTERVAL = "rttMonEchoAdminCodecInterval";
  private static final String FIELD_ECHO_ADMIN_CODEC_PAYLOAD = "rttMonEchoAdminCodecPayload";
  private static final String FIELD_ECHO_ADMIN_CODEC_NUM_PACKETS = "rttMonEchoAdminCodecNumPackets";
  private static final String FIELD_ECHO_ADMIN_ICPIF_ADV_FACTOR = "rttMonEchoAdminICPIFAdvFactor";
  private static final String FIELD_ECHO_ADMIN_LSPFEC_TYPE = "rttMonEchoAdminLSPFECType";
  private static final String FIELD_ECHO_ADMIN_LSP_SELECTOR = "rttMonEchoAdminLSPSelector";
  private static final String FIELD_ECHO_ADMIN_LSP_REPLY_MODE = "rttMonEchoAdminLSPReplyMode";
  private static final String FIELD_ECHO_ADMIN_LSP_TTL = "rttMonEchoAdminLSPTTL";
  private static final String FIELD_ECHO_ADMIN_LSP_EXP = "rttMonEchoAdminLSPExp";
  private static final String FIELD_ECHO_ADMIN_PRECISION = "rttMonEchoAdminPrecision";
  private static final String FIELD_ECHO_ADMIN_PROBE_PAK_PRIORITY = "rttMonEchoAdminProbePakPriority";
  private static final String FIELD_ECHO_ADMIN_OWNTP_SYNC_TOL_ABS = "rttMonEchoAdminOWNTPSyncTolAbs";
  private static final String FIELD_ECHO_ADMIN_OWNTP_SYNC_TOL_PCT = "rttMonEchoAdminOWNTPSyncTolPct";
  private static final String FIELD_ECHO_ADMIN_OWNTP_SYNC_TOL_TYPE = "rttMonEchoAdminOWNTPSyncTolType";
  private static final String FIELD_ECHO_ADMIN_CALLED_NUMBER = "rttMonEchoAdminCalledNumber";
  private static final String FIELD_ECHO_ADMIN_DETECT_POINT = "rttMonEchoAdminDetectPoint";
  private static final String FIELD_ECHO_ADMIN_GK_REGISTRATION = "rttMonEchoAdminGKRegistration";
  private static final String FIELD_ECHO_ADMIN_SOURCE_VOICE_PORT = "rttMonEchoAdminSourceVoicePort";
  private static final String FIELD_ECHO_ADMIN_CALL_DURATION = "rttMonEchoAdminCallDuration";
  private static final String FIELD_ECHO_ADMIN_LSP_REPLY_DSCP = "rttMonEchoAdminLSPReplyDscp";
  private static final String FIELD_ECHO_ADMIN_LSP_NULL_SHIM = "rttMonEchoAdminLSPNullShim";
  
  /**
   * Each validator pairs 0 with the upper limit in its name and is created once, then attached to
   * every field that needs that range. For example, validator255 serves TOS, LSP TTL and LSP reply
   * DSCP, and validator16384 serves request size, response size and codec payload.
   */
  private static final FieldValidator validator65536 = new LimitsValidator(0, 65536);
  private static final FieldValidator validator60000 = new LimitsValidator(0, 60000);
  private static final FieldValidator validator16384 = new LimitsValidator(0, 16384);
  private static final FieldValidator validator255 = new LimitsValidator(0, 255);
  /**
   * validator100 bounds only the OWNTP sync tolerance percent field.
   */
  private static final FieldValidator validator100 = new LimitsValidator(0, 100);
  /**
   * validator32 and validator24 are attached to string fields, the VRF name and the called number,
   * rather than to integers.
   */
  private static final FieldValidator validator32 = new LimitsValidator(0, 32);
  private static final FieldValidator validator24 = new LimitsValidator(0, 24);
  private static final FieldValidator validator20 = new LimitsValidator(0, 20);
  /**
   * validator7 bounds only the LSP EXP field.
   */
  private static final FieldValidator validator7 = new LimitsValidator(0, 7);
  
  /**
   * Static initialisers run in source order, so the FIELD_ constants and validators above already
   * exist when the static block adds fields here. Every instance from either constructor is given
   * this same object, so a change made to it affects all of them.
   */
  public static TableFormat FORMAT = new TableFormat(1, 1);
  
  static {
    // The advanced group label is looked up once and reused by every setGroup call below. Fields
    // without setGroup stay in the format's ungrouped section.
    String groupAdvanced = Lres.get().getString("paramGroupAdvanced");
    
    // Fields appear in FORMAT in the order they are added. Owner and tag come first and carry no
    // group.
    FORMAT.addField(FieldFormat.create(FIELD_ADMIN_OWNER, FieldFormat.STRING_FIELD, Lres.get().getString("paramAdminOwner")).setNullable(true));
    FORMAT.addField(FieldFormat.create(FIELD_ADMIN_TAG, FieldFormat.STRING_FIELD, Lres.get().getString("paramAdminTag")).setNullable(true));

    // The RTT type is read-only in the format, so users see the selected type but cannot edit it
    // there. Its default of 0 is what the hide expressions compare against until a real value is
    // loaded.
    FORMAT.addField(FieldFormat.create(FIELD_ADMIN_RTT_TYPE, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramAdminRttType")).setNullable(true).setDefault(0).setSelectionValues(IpSlaHelper.getRttMonCtrlAdminRttTypeValues()).setReadonly(true));
    // The threshold is a nullable LONG_FIELD, edited with the period editor, with a default of 0.
    FORMAT.addField(FieldFormat.create(FIELD_ADMIN_THRESHOLD, FieldFormat.LONG_FIELD, Lres.get().getString("paramAdminThreshold")).setEditor("period").setNullable(true).setDefault(0));

    // Built from an encoded string, in the form of name, type and D= label, rather than through
    // the fluent setters. Unlike most fields, nothing here marks it nullable or gives it a
    // default.
    FORMAT.addField(FieldFormat.create("<" + FIELD_ADMIN_FREQUENCY + "><" + FieldFormat.LONG_FIELD + "><D=" + Lres.get().getString("paramAdminFrequency") + ">"));
    // Same encoded form, plus E=period to pick the period editor and O= options from
    // encodePeriodEditorOptions(1, 3). The interval fields later use (0, 3) instead, so the two
    // kinds of field do not share editor options.
    FORMAT.addField(FieldFormat.create("<" + FIELD_ADMIN_TIMEOUT + "><" + FieldFormat.LONG_FIELD + "><D=" + Lres.get().getString("paramAdminTimeout") + "><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(1, 3) + ">"));
      
    // The status field is in the format with a default and selection values, but setHidden(true)
    // keeps it out of view without any binding.
    FORMAT.addField(FieldFormat.create(FIELD_ADMIN_STATUS, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramAdminStatus")).setNullable(true).setDefault(0).setSelectionValues(IpSlaHelper.getRttMonCtrlAdminStatusValues()).setHidden(true));
    
    // The protocol field has no group and no hide binding. Its value feeds the response size
    // binding further down.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_PROTOCOL, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminProtocol")).setNullable(true).setDefault(0).setSelectionValues(IpSlaHelper.getRttMonEchoAdminProtocolValues()));
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_TARGET_ADDRESS, FieldFormat.STRING_FIELD, Lres.get().getString("paramEchoAdminTargetAddress")).setNullable(true));
    // The port offers IpSlaHelper's undefined value as its one listed choice. It is marked
    // extendable so other numbers can be entered, and validator65536 bounds them between 0 and
    // 65536.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_TARGET_PORT, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminTargetPort")).setSelectionValues(IpSlaHelper.getUndefinedValue()).setExtendableSelectionValues(true).setNullable(true).setDefault(0).addValidator(validator65536));
    // A binding target is the field name plus "#hidden", which ties the expression to that field's
    // hidden property. The same pattern is repeated for every bound field below.
    String ref = FIELD_ECHO_ADMIN_TARGET_PORT + "#hidden";
    // The call receives the RTT type field, a comparison operator, a first value, a joining
    // operator and then further values. Here that is "!=" with 5, joined by "&&" with 6, 9 and 16.
    String exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 5, "&&", 6, 9, 16);
    // The binding is registered on FORMAT after the field it refers to has been added.
    FORMAT.addBinding(ref, exp);
    
    // The source address has no binding, so its visibility does not depend on the RTT type.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_SOURCE_ADDRESS, FieldFormat.STRING_FIELD, Lres.get().getString("paramEchoAdminSourceAddress")).setNullable(true));
    
    //Advanced group
    FORMAT.addField(FieldFormat.create(FIELD_ADMIN_VERIFY_DATA, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramAdminVerifyData")).setNullable(true).setDefault(0).setSelectionValues(IpSlaHelper.getBooleanValues()).setGroup(groupAdvanced));
    // NV gen is the only field here whose default is IpSlaHelper.BOOLEAN_ENABLED rather than 0.
    FORMAT.addField(FieldFormat.create(FIELD_ADMIN_NV_GEN, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramAdminNvGen")).setNullable(true).setDefault(IpSlaHelper.BOOLEAN_ENABLED).setSelectionValues(IpSlaHelper.getBooleanValues()).setGroup(groupAdvanced));
    
    // The request size uses the bytes editor and validator16384 but has no binding. Its response
    // size counterpart below does get one.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_REQUEST_SIZE, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramRequestSize")).setEditor("bytes").setNullable(true).setDefault(0).addValidator(validator16384).setGroup(groupAdvanced));
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_RESPONSE_SIZE, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramResponseSize")).setNullable(true).setDefault(0).addValidator(validator16384).setGroup(groupAdvanced));
    // ref and exp are reused local variables. Each binding takes whatever exp holds at the time
    // addBinding is called.
    ref = FIELD_ECHO_ADMIN_RESPONSE_SIZE + "#hidden";
    // This expression tests the protocol field, not the RTT type: "!=" with 5, joined by "&&" with
    // 6, 7, 8 and 4.
    exp = IpSlaHelper.createBindingExpression(FIELD_ECHO_ADMIN_PROTOCOL, "!=", 5, "&&", 6, 7, 8, 4);
    FORMAT.addBinding(ref, exp);
    
    // Same extendable undefined-value choice and validator65536 as the target port, but placed in
    // the advanced group.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_SOURCE_PORT, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminSourcePort")).setSelectionValues(IpSlaHelper.getUndefinedValue()).setExtendableSelectionValues(true).setNullable(true).setDefault(0).addValidator(validator65536).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_SOURCE_PORT + "#hidden";
    // Built with "==" joined by "||", the opposite shape to the "!=" and "&&" form used by most
    // bindings, comparing against 8 and 10.
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "==", 8, "||", 10);
    FORMAT.addBinding(ref, exp);
    
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_CONTROL_ENABLE, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminControlEnable")).setNullable(true).setDefault(0).setSelectionValues(IpSlaHelper.getBooleanValues()).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_CONTROL_ENABLE + "#hidden";
    // The control enable binding compares the RTT type with "==" against 1, joined by "||" with 2,
    // 8 and 7.
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "==", 1, "||", 2, 8, 7);
    FORMAT.addBinding(ref, exp);
    
    // TOS is bounded by validator255, and its binding compares with "==" against 11 or 8.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_TOS, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminTOS")).setNullable(true).setDefault(0).addValidator(validator255).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_TOS + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "==", 11, "||", 8);
    FORMAT.addBinding(ref, exp);
    
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_LSR_ENABLE, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminLSREnable")).setNullable(true).setDefault(0).setSelectionValues(IpSlaHelper.getBooleanValues()).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_LSR_ENABLE + "#hidden";
    // The LSR enable binding compares "!=" against 1, joined by "&&" with 5 and 2.
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 1, "&&", 5, 2);
    FORMAT.addBinding(ref, exp);
    
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_TARGET_ADDRESS_STRING, FieldFormat.STRING_FIELD, Lres.get().getString("paramEchoAdminTargetAddressString")).setNullable(true).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_TARGET_ADDRESS_STRING + "#hidden";
    // When only one value is compared, null is passed as the joining operator and no further
    // values follow.
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 8, null);
    FORMAT.addBinding(ref, exp);
    
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_TARGET_NAME_SERVER, FieldFormat.STRING_FIELD, Lres.get().getString("paramEchoAdminNameServer")).setNullable(true).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_TARGET_NAME_SERVER + "#hidden";
    // The name server builds the same single-value expression as the target address string instead
    // of reusing the previous exp.
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 8, null);
    FORMAT.addBinding(ref, exp);
        
    // The operation field is not given the advanced group, unlike its neighbours. Its binding
    // matches the HTTP version and URL fields.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_OPERATION, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminOperation")).setNullable(true).setDefault(0).setSelectionValues(IpSlaHelper.getRttMonEchoAdminOperationValues()));
    ref = FIELD_ECHO_ADMIN_OPERATION + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 7, "&&", 12);
    FORMAT.addBinding(ref, exp);
    
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_HTPP_VERSION, FieldFormat.STRING_FIELD, Lres.get().getString("paramEchoAdminHTTPVersion")).setNullable(true).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_HTPP_VERSION + "#hidden";
    // The HTTP version and URL each rebuild the "!=" 7 "&&" 12 expression that the operation field
    // used.
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 7, "&&", 12);
    FORMAT.addBinding(ref, exp);
    
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_URL, FieldFormat.STRING_FIELD, Lres.get().getString("paramEchoAdminURL")).setNullable(true).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_URL + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 7, "&&", 12);
    FORMAT.addBinding(ref, exp);
    
    // The cache field uses the boolean selection values and a single-value "!=" 7 expression.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_CACHE, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminCache")).setNullable(true).setDefault(0).setSelectionValues(IpSlaHelper.getBooleanValues()).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_CACHE + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 7, null);
    FORMAT.addBinding(ref, exp);
    
    // The encoded-format field is then given the advanced group by chaining setGroup onto the
    // parsed FieldFormat. Its period options are (0, 3).
    FORMAT.addField(FieldFormat.create("<" + FIELD_ECHO_ADMIN_INTERVAL + "><" + FieldFormat.LONG_FIELD + "><D=" + Lres.get().getString("paramEchoAdminInterval") + "><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 3) + ">").setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_INTERVAL + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 9, "&&", 16);
    FORMAT.addBinding(ref, exp);
    
    // The number of packets has a default of 0 but no validator, so the format sets no upper
    // bound.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_NUM_PACKETS, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminNumPackets")).setNullable(true).setDefault(0).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_NUM_PACKETS + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 9, "&&", 16);
    FORMAT.addBinding(ref, exp);
    
    // The proxy field's binding repeats the single-value "!=" 7 expression used by the cache
    // field.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_PROXY, FieldFormat.STRING_FIELD, Lres.get().getString("paramEchoAdminProxy")).setNullable(true).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_PROXY + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 7, null);
    FORMAT.addBinding(ref, exp);
    
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_STRING1, FieldFormat.STRING_FIELD, Lres.get().getString("paramEchoAdminString1")).setNullable(true).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_STRING1 + "#hidden";
    // This exp is built once here and then reused unchanged by the String2 to String5 bindings
    // below. Inserting a new exp assignment before them would change how they hide.
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 7, "&&", 11);
    FORMAT.addBinding(ref, exp);
   
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_STRING2, FieldFormat.STRING_FIELD, Lres.get().getString("paramEchoAdminString2")).setNullable(true).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_STRING2 + "#hidden";
    // No new exp is built, so String2 shares String1's expression, as do String3, String4 and
    // String5.
    FORMAT.addBinding(ref, exp);
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_STRING3, FieldFormat.STRING_FIELD, Lres.get().getString("paramEchoAdminString3")).setNullable(true).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_STRING3 + "#hidden";
    FORMAT.addBinding(ref, exp);
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_STRING4, FieldFormat.STRING_FIELD, Lres.get().getString("paramEchoAdminString4")).setNullable(true).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_STRING4 + "#hidden";
    FORMAT.addBinding(ref, exp);
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_STRING5, FieldFormat.STRING_FIELD, Lres.get().getString("paramEchoAdminString5")).setNullable(true).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_STRING5 + "#hidden";
    FORMAT.addBinding(ref, exp);
    
    // The mode field takes its choices from getRttMonEchoAdminOperationValues, the same list the
    // operation field uses. It hides on a single-value "!=" 12 expression.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_MODE, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminMode")).setNullable(true).setDefault(0).setSelectionValues(IpSlaHelper.getRttMonEchoAdminOperationValues()).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_MODE + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 12, null);
    FORMAT.addBinding(ref, exp);
    
    // The VRF name has validator32 attached and no binding, so it stays visible for every RTT
    // type.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_VRF_NAME, FieldFormat.STRING_FIELD, Lres.get().getString("paramEchoAdminVrfName")).setNullable(true).addValidator(validator32).setGroup(groupAdvanced));
   
    // The codec type, codec interval, codec payload, codec packet count, ICPIF factor, precision,
    // packet priority and OWNTP tolerance fields each rebuild the "!=" 9 "&&" 16 expression.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_CODEC_TYPE, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminCodecType")).setNullable(true).setDefault(0).setSelectionValues(IpSlaHelper.getRttMonCodecTypeValues()).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_CODEC_TYPE + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 9, "&&", 16);
    FORMAT.addBinding(ref, exp);
    
    FORMAT.addField(FieldFormat.create("<" + FIELD_ECHO_ADMIN_CODEC_INTERVAL + "><" + FieldFormat.LONG_FIELD + "><D=" + Lres.get().getString("paramEchoAdminCodecInterval") + "><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 3) + ">").setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_CODEC_INTERVAL + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 9, "&&", 16);
    FORMAT.addBinding(ref, exp);
    
    // The codec payload has validator16384 but no default, unlike most integer fields here.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_CODEC_PAYLOAD, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminCodecPayload")).setNullable(true).addValidator(validator16384).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_CODEC_PAYLOAD + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 9, "&&", 16);
    FORMAT.addBinding(ref, exp);
    
    // The codec packet count is bounded by validator60000 and also has no default.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_CODEC_NUM_PACKETS, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminCodecNumPackets")).setNullable(true).addValidator(validator60000).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_CODEC_NUM_PACKETS + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 9, "&&", 16);
    FORMAT.addBinding(ref, exp);
    
    // The ICPIF advantage factor is bounded by validator20 with a default of 0.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_ICPIF_ADV_FACTOR, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminICPIFAdvFactor")).setNullable(true).setDefault(0).addValidator(validator20).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_ICPIF_ADV_FACTOR + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 9, "&&", 16);
    FORMAT.addBinding(ref, exp);
    
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_LSPFEC_TYPE, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminLSPFECType")).setNullable(true).setDefault(0).setSelectionValues(IpSlaHelper.getRttMonEchoAdminLSPFECTypeValues()).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_LSPFEC_TYPE + "#hidden";
    // This "!=" 1 "&&" 2 expression is built once and reused by the LSP selector, reply mode, TTL
    // and EXP bindings that follow without any new exp assignment.
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 1, "&&", 2);
    FORMAT.addBinding(ref, exp);
    
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_LSP_SELECTOR, FieldFormat.STRING_FIELD, Lres.get().getString("paramEchoAdminLSPSelector")).setNullable(true).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_LSP_SELECTOR + "#hidden";
    // The selector binds to the LSP FEC type's expression, still held in exp.
    FORMAT.addBinding(ref, exp);
    
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_LSP_REPLY_MODE, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminLSPReplyMode")).setNullable(true).setDefault(0).setSelectionValues(IpSlaHelper.getRttMonEchoAdminLSPReplyModeValues()).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_LSP_REPLY_MODE + "#hidden";
    // The reply mode also reuses the LSP FEC type's expression.
    FORMAT.addBinding(ref, exp);
    
    // The LSP TTL is bounded by validator255 and hides with the same LSP expression.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_LSP_TTL, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminLSPTTL")).setNullable(true).setDefault(0).addValidator(validator255).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_LSP_TTL + "#hidden";
    FORMAT.addBinding(ref, exp);
    
    // The LSP EXP is bounded by validator7, and it is the last field to reuse the LSP FEC type's
    // exp.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_LSP_EXP, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminLSPExp")).setNullable(true).setDefault(0).addValidator(validator7).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_LSP_EXP + "#hidden";
    FORMAT.addBinding(ref, exp);
    
    // From precision onward a fresh exp is built, so the earlier LSP expression no longer applies.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_PRECISION, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminPrecision")).setNullable(true).setDefault(0).setSelectionValues(IpSlaHelper.getRttMonEchoAdminPrecisionValues()).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_PRECISION + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 9, "&&", 16);
    FORMAT.addBinding(ref, exp);
    
    // The packet priority choices come from getRttMonEchoAdminPakPriorityValues and use the shared
    // "!=" 9 "&&" 16 binding.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_PROBE_PAK_PRIORITY, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminProbePakPriority")).setNullable(true).setDefault(0).setSelectionValues(IpSlaHelper.getRttMonEchoAdminPakPriorityValues()).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_PROBE_PAK_PRIORITY + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 9, "&&", 16);
    FORMAT.addBinding(ref, exp);
    
    // The absolute sync tolerance has no validator, while the percent form below is bounded by
    // validator100.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_OWNTP_SYNC_TOL_ABS, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminOWNTPSyncTolAbs")).setNullable(true).setDefault(0).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_OWNTP_SYNC_TOL_ABS + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 9, "&&", 16);
    FORMAT.addBinding(ref, exp);
    
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_OWNTP_SYNC_TOL_PCT, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminOWNTPSyncTolPct")).setNullable(true).setDefault(0).addValidator(validator100).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_OWNTP_SYNC_TOL_PCT + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 9, "&&", 16);
    FORMAT.addBinding(ref, exp);
    
    // The tolerance type gets a selection list but no binding, so it is not hidden with its two
    // sibling tolerance fields.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_OWNTP_SYNC_TOL_TYPE, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminOWNTPSyncTolType")).setNullable(true).setDefault(0).setSelectionValues(IpSlaHelper.getRttMonEchoAdminOWNTPSyncTolTypeValues()).setGroup(groupAdvanced));
    
    // The called number is bounded by validator24. Its "!=" 13 expression is reused by the detect
    // point and gatekeeper registration bindings below.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_CALLED_NUMBER, FieldFormat.STRING_FIELD, Lres.get().getString("paramEchoAdminCalledNumber")).setNullable(true).addValidator(validator24).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_CALLED_NUMBER + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 13, null);
    FORMAT.addBinding(ref, exp);
    
    // The detect point's choices come from getRttMonEchoAdminOperationValues, and it binds to the
    // called number's exp.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_DETECT_POINT, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminDetectPoint")).setNullable(true).setDefault(0).setSelectionValues(IpSlaHelper.getRttMonEchoAdminOperationValues()).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_DETECT_POINT + "#hidden";
    //hidden
    FORMAT.addBinding(ref, exp);
    
    // Gatekeeper registration uses the boolean choices and also reuses the called number's exp,
    // since nothing reassigns exp in between.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_GK_REGISTRATION, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminGKRegistration")).setNullable(true).setDefault(0).setSelectionValues(IpSlaHelper.getBooleanValues()).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_GK_REGISTRATION + "#hidden";
    FORMAT.addBinding(ref, exp);
    
    // The source voice port hides on a single-value "!=" 14 expression.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_SOURCE_VOICE_PORT, FieldFormat.STRING_FIELD, Lres.get().getString("paramEchoAdminSourceVoicePort")).setNullable(true).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_SOURCE_VOICE_PORT + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 14, null);
    FORMAT.addBinding(ref, exp);
    ref = FIELD_ECHO_ADMIN_SOURCE_VOICE_PORT + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 14, null);
    FORMAT.addBinding(ref, exp);
    
    // The call duration is an encoded period field with options (1, 3), the same as the timeout.
    // It hides with the same "!=" 14 expression as the source voice port.
    FORMAT.addField(FieldFormat.create("<" + FIELD_ECHO_ADMIN_CALL_DURATION + "><" + FieldFormat.LONG_FIELD + "><D=" + Lres.get().getString("paramEchoAdminCallDuration") + "><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(1, 3) + ">").setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_CALL_DURATION + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 14, null);
    FORMAT.addBinding(ref, exp);
    
    // The LSP reply DSCP rebuilds the "!=" 1 "&&" 2 expression instead of relying on an earlier
    // exp. This keeps it independent of the voice fields just above.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_LSP_REPLY_DSCP, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminLSPReplyDscp")).setNullable(true).setDefault(0).addValidator(validator255).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_LSP_REPLY_DSCP + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 1, "&&", 2);
    FORMAT.addBinding(ref, exp);
    
    // The LSP null shim is the last field added, with boolean choices and the same LSP expression.
    FORMAT.addField(FieldFormat.create(FIELD_ECHO_ADMIN_LSP_NULL_SHIM, FieldFormat.INTEGER_FIELD, Lres.get().getString("paramEchoAdminLSPNullShim")).setNullable(true).setDefault(0).setSelectionValues(IpSlaHelper.getBooleanValues()).setGroup(groupAdvanced));
    ref = FIELD_ECHO_ADMIN_LSP_NULL_SHIM + "#hidden";
    exp = IpSlaHelper.createBindingExpression(FIELD_ADMIN_RTT_TYPE, "!=", 1, "&&", 2);
    FORMAT.addBinding(ref, exp);
  }
  
  /**
   * Hands the proxy, device context, row index, the rttMonEchoAdminTable name and the shared
   * FORMAT to IpSlaBean. Any ContextException from the superclass passes straight to the caller.
   */
  public IpSlaParameters(IpSlaCashingProxy proxy, Context deviceContext, int index) throws ContextException {
    super(proxy, deviceContext, index, "rttMonEchoAdminTable", FORMAT);
  }

  /**
   * Builds the bean from an existing DataRecord, paired with the same shared FORMAT, and declares
   * no checked exception.
   */
  public IpSlaParameters(DataRecord data) {
    super(FORMAT, data);
  }

  /**
   * Plain accessors like this return the stored value unchanged, including null when nothing has
   * been set.
   */
  public String getRttMonCtrlAdminOwner() {
    return rttMonCtrlAdminOwner;
  }

  /**
   * Setters store the argument as given. The format's validators and defaults are not applied
   * here.
   */
  public void setRttMonCtrlAdminOwner(String rttMonCtrlAdminOwner) {
    this.rttMonCtrlAdminOwner = rttMonCtrlAdminOwner;
  }

  public String getRttMonCtrlAdminTag() {
    return rttMonCtrlAdminTag;
  }

  public void setRttMonCtrlAdminTag(String rttMonCtrlAdminTag) {
    this.rttMonCtrlAdminTag = rttMonCtrlAdminTag;
  }

  public Integer getRttMonCtrlAdminRttType() {
    return rttMonCtrlAdminRttType;
  }

  /**
   * Setting the RTT type only changes this field. The hide bindings belong to FORMAT and are not
   * re-evaluated by this setter.
   */
  public void setRttMonCtrlAdminRttType(Integer rttMonCtrlAdminRttType) {
    this.rttMonCtrlAdminRttType = rttMonCtrlAdminRttType;
  }

  public Long getRttMonCtrlAdminThreshold() {
    return rttMonCtrlAdminThreshold;
  }

  /**
   * Stores the threshold as given. The period editor and the default of 0 live only in the format.
   */
  public void setRttMonCtrlAdminThreshold(Long rttMonCtrlAdminRttThreshold) {
    this.rttMonCtrlAdminThreshold = rttMonCtrlAdminRttThreshold;
  }

  public Long getRttMonCtrlAdminFrequency() {
    return rttMonCtrlAdminFrequency;
  }

  /**
   * Frequency and timeout are stored raw. Nothing here checks them against each other.
   */
  public void setRttMonCtrlAdminFrequency(Long rttMonCtrlAdminFrequency) {
    this.rttMonCtrlAdminFrequency = rttMonCtrlAdminFrequency;
  }

  public Long getRttMonCtrlAdminTimeout() {
    return rttMonCtrlAdminTimeout;
  }

  public void setRttMonCtrlAdminTimeout(Long rttMonCtrlAdminTimeout) {
    this.rttMonCtrlAdminTimeout = rttMonCtrlAdminTimeout;
  }

  public Integer getRttMonCtrlAdminVerifyData() {
    return rttMonCtrlAdminVerifyData;
  }

  public void setRttMonCtrlAdminVerifyData(Integer rttMonAdminVerifyData) {
    this.rttMonCtrlAdminVerifyData = rttMonAdminVerifyData;
  }

  public Integer getRttMonCtrlAdminStatus() {
    return rttMonCtrlAdminStatus;
  }

  /**
   * The status is stored even though the format keeps this field hidden.
   */
  public void setRttMonCtrlAdminStatus(Integer rttMonAdminStatus) {
    this.rttMonCtrlAdminStatus = rttMonAdminStatus;
  }

  public Integer getRttMonCtrlAdminNvgen() {
    return rttMonCtrlAdminNvgen;
  }

  /**
   * Null is accepted here, even though the format's default for this field is BOOLEAN_ENABLED.
   */
  public void setRttMonCtrlAdminNvgen(Integer rttMonAdminNvGen) {
    this.rttMonCtrlAdminNvgen = rttMonAdminNvGen;
  }

  public Integer getRttMonEchoAdminProtocol() {
    return rttMonEchoAdminProtocol;
  }

  public void setRttMonEchoAdminProtocol(Integer rttMonEchoAdminProtocol) {
    this.rttMonEchoAdminProtocol = rttMonEchoAdminProtocol;
  }

  /**
   * If IpString reports the stored text as a decimal address, it is returned unchanged. Otherwise
   * it goes through convertHexToDecIp, so the getter can return different text than the setter
   * received.
   */
  public String getRttMonEchoAdminTargetAddress() {
    try {
      if (IpString.isDecIpAddress(rttMonEchoAdminTargetAddress))
        return rttMonEchoAdminTargetAddress;
      return IpString.convertHexToDecIp(rttMonEchoAdminTargetAddress);
    }
    catch (IpSlaException ex) {
      return IpString.defaultDecIpString();
    }
  }

  /**
   * Stores the address in whatever form the caller gives. Conversion happens only when reading.
   */
  public void setRttMonEchoAdminTargetAddress(String rttMonEchoAdminTargetAddress) {
    this.rttMonEchoAdminTargetAddress = rttMonEchoAdminTargetAddress;
  }

  public Integer getRttMonEchoAdminPktDataRequestSize() {
    return rttMonEchoAdminPktDataRequestSize;
  }

  /**
   * The format bounds the request size between 0 and 16384 with validator16384, but this setter
   * does not check that range.
   */
  public void setRttMonEchoAdminPktDataRequestSize(Integer rttMonEchoAdminPktDataRequestSize) {
    this.rttMonEchoAdminPktDataRequestSize = rttMonEchoAdminPktDataRequestSize;
  }

  public Integer getRttMonEchoAdminPktDataResponseSize() {
    return rttMonEchoAdminPktDataResponseSize;
  }

  public void setRttMonEchoAdminPktDataResponseSize(Integer rttMonEchoAdminPktDataResponseSize) {
    this.rttMonEchoAdminPktDataResponseSize = rttMonEchoAdminPktDataResponseSize;
  }

  public Integer getRttMonEchoAdminTargetPort() {
    return rttMonEchoAdminTargetPort;
  }

  /**
   * Any Integer is accepted here. The 0 to 65536 limit exists only in the format's validator65536.
   */
  public void setRttMonEchoAdminTargetPort(Integer rttMonEchoAdminTargetPort) {
    this.rttMonEchoAdminTargetPort = rttMonEchoAdminTargetPort;
  }

  /**
   * Uses the same decimal-or-convert logic as the target address getter, with the same IpString
   * default when IpSlaException is thrown.
   */
  public String getRttMonEchoAdminSourceAddress() {
    try {
      if (IpString.isDecIpAddress(rttMonEchoAdminSourceAddress))
        return rttMonEchoAdminSourceAddress;
      return IpString.convertHexToDecIp(rttMonEchoAdminSourceAddress);
    }
    catch (IpSlaException ex) {
      return IpString.defaultDecIpString();
    }
  }

  /**
   * Stores the raw source address, which the getter converts on each read.
   */
  public void setRttMonEchoAdminSourceAddress(String rttMonEchoAdminSourceAddress) {
    this.rttMonEchoAdminSourceAddress = rttMonEchoAdminSourceAddress;
  }

  public Integer getRttMonEchoAdminSourcePort() {
    return rttMonEchoAdminSourcePort;
  }

  public void setRttMonEchoAdminSourcePort(Integer rttMonEchoAdminSourcePort) {
    this.rttMonEchoAdminSourcePort = rttMonEchoAdminSourcePort;
  }

  public Integer getRttMonEchoAdminControlEnable() {
    return rttMonEchoAdminControlEnable;
  }

  public void setRttMonEchoAdminControlEnable(Integer rttMonEchoAdminControlEnable) {
    this.rttMonEchoAdminControlEnable = rttMonEchoAdminControlEnable;
  }

  public Integer getRttMonEchoAdminTOS() {
    return rttMonEchoAdminTOS;
  }

  /**
   * The format limits TOS to 0 to 255 through validator255. This setter accepts anything,
   * including null.
   */
  public void setRttMonEchoAdminTOS(Integer rttMonEchoAdminTOS) {
    this.rttMonEchoAdminTOS = rttMonEchoAdminTOS;
  }

  public Integer getRttMonEchoAdminLSREnable() {
    return rttMonEchoAdminLSREnable;
  }

  public void setRttMonEchoAdminLSREnable(Integer rttMonEchoAdminLSREnable) {
    this.rttMonEchoAdminLSREnable = rttMonEchoAdminLSREnable;
  }

  /**
   * Unlike the target address, this string is returned without any conversion.
   */
  public String getRttMonEchoAdminTargetAddressString() {
    return rttMonEchoAdminTargetAddressString;
  }

  public void setRttMonEchoAdminTargetAddressString(String rttMonEchoAdminTargetAddressString) {
    this.rttMonEchoAdminTargetAddressString = rttMonEchoAdminTargetAddressString;
  }

  /**
   * The name server getter also converts non-decimal text through convertHexToDecIp. It falls back
   * to IpString's default string on IpSlaException.
   */
  public String getRttMonEchoAdminNameServer() {
    try {
      if (IpString.isDecIpAddress(rttMonEchoAdminNameServer))
        return rttMonEchoAdminNameServer;
      return IpString.convertHexToDecIp(rttMonEchoAdminNameServer);
    }
    catch (IpSlaException ex) {
      return IpString.defaultDecIpString();
    }
  }

  /**
   * Stores the name server text unchanged, so the getter repeats the conversion on every call.
   */
  public void setRttMonEchoAdminNameServer(String rttMonEchoAdminNameServer) {
    this.rttMonEchoAdminNameServer = rttMonEchoAdminNameServer;
  }

  public Integer getRttMonEchoAdminOperation() {
    return rttMonEchoAdminOperation;
  }

  public void setRttMonEchoAdminOperation(Integer rttMonEchoAdminOperation) {
    this.rttMonEchoAdminOperation = rttMonEchoAdminOperation;
  }

  public String getRttMonEchoAdminHTTPVersion() {
    return rttMonEchoAdminHTTPVersion;
  }

  public void setRttMonEchoAdminHTTPVersion(String rttMonEchoAdminHTTPVersion) {
    this.rttMonEchoAdminHTTPVersion = rttMonEchoAdminHTTPVersion;
  }

  public String getRttMonEchoAdminURL() {
    return rttMonEchoAdminURL;
  }

  public void setRttMonEchoAdminURL(String rttMonEchoAdminURL) {
    this.rttMonEchoAdminURL = rttMonEchoAdminURL;
  }

  public Integer getRttMonEchoAdminCache() {
    return rttMonEchoAdminCache;
  }

  public void setRttMonEchoAdminCache(Integer rttMonEchoAdminCache) {
    this.rttMonEchoAdminCache = rttMonEchoAdminCache;
  }

  public Long getRttMonEchoAdminInterval() {
    return rttMonEchoAdminInterval;
  }

  /**
   * Stores the interval as a raw Long, and the period editor options apply only in the format.
   */
  public void setRttMonEchoAdminInterval(Long rttMonEchoAdminInterval) {
    this.rttMonEchoAdminInterval = rttMonEchoAdminInterval;
  }

  public Integer getRttMonEchoAdminNumPackets() {
    return rttMonEchoAdminNumPackets;
  }

  /**
   * The packet count has no validator in the format, so neither layer limits its size.
   */
  public void setRttMonEchoAdminNumPackets(Integer rttMonEchoAdminNumPackets) {
    this.rttMonEchoAdminNumPackets = rttMonEchoAdminNumPackets;
  }

  public String getRttMonEchoAdminProxy() {
    return rttMonEchoAdminProxy;
  }

  public void setRttMonEchoAdminProxy(String rttMonEchoAdminProxy) {
    this.rttMonEchoAdminProxy = rttMonEchoAdminProxy;
  }

  public String getRttMonEchoAdminString1() {
    return rttMonEchoAdminString1;
  }

  /**
   * String1 to String5 are stored as given. In the format, all five hide under the same
   * expression.
   */
  public void setRttMonEchoAdminString1(String rttMonEchoAdminString1) {
    this.rttMonEchoAdminString1 = rttMonEchoAdminString1;
  }

  public String getRttMonEchoAdminString2() {
    return rttMonEchoAdminString2;
  }

  public void setRttMonEchoAdminString2(String rttMonEchoAdminString2) {
    this.rttMonEchoAdminString2 = rttMonEchoAdminString2;
  }

  public String getRttMonEchoAdminString3() {
    return rttMonEchoAdminString3;
  }

  public void setRttMonEchoAdminString3(String rttMonEchoAdminString3) {
    this.rttMonEchoAdminString3 = rttMonEchoAdminString3;
  }

  public String getRttMonEchoAdminString4() {
    return rttMonEchoAdminString4;
  }

  public void setRttMonEchoAdminString4(String rttMonEchoAdminString4) {
    this.rttMonEchoAdminString4 = rttMonEchoAdminString4;
  }

  public String getRttMonEchoAdminString5() {
    return rttMonEchoAdminString5;
  }

  public void setRttMonEchoAdminString5(String rttMonEchoAdminString5) {
    this.rttMonEchoAdminString5 = rttMonEchoAdminString5;
  }

  public Integer getRttMonEchoAdminMode() {
    return rttMonEchoAdminMode;
  }

  public void setRttMonEchoAdminMode(Integer rttMonEchoAdminMode) {
    this.rttMonEchoAdminMode = rttMonEchoAdminMode;
  }

  public String getRttMonEchoAdminVrfName() {
    return rttMonEchoAdminVrfName;
  }

  /**
   * The format attaches validator32 to the VRF name, but this setter stores any string.
   */
  public void setRttMonEchoAdminVrfName(String rttMonEchoAdminVrfName) {
    this.rttMonEchoAdminVrfName = rttMonEchoAdminVrfName;
  }

  public Integer getRttMonEchoAdminCodecType() {
    return rttMonEchoAdminCodecType;
  }

  public void setRttMonEchoAdminCodecType(Integer rttMonEchoAdminCodecType) {
    this.rttMonEchoAdminCodecType = rttMonEchoAdminCodecType;
  }

  public Long getRttMonEchoAdminCodecInterval() {
    return rttMonEchoAdminCodecInterval;
  }

  public void setRttMonEchoAdminCodecInterval(Long rttMonEchoAdminCodecInterval) {
    this.rttMonEchoAdminCodecInterval = rttMonEchoAdminCodecInterval;
  }

  public Integer getRttMonEchoAdminCodecPayload() {
    return rttMonEchoAdminCodecPayload;
  }

  /**
   * The codec payload has no format default, so it stays null here until something sets it.
   */
  public void setRttMonEchoAdminCodecPayload(Integer rttMonEchoAdminCodecPayload) {
    this.rttMonEchoAdminCodecPayload = rttMonEchoAdminCodecPayload;
  }

  public Integer getRttMonEchoAdminCodecNumPackets() {
    return rttMonEchoAdminCodecNumPackets;
  }

  /**
   * The format limits the codec packet count to 0 to 60000 through validator60000. No check
   * happens here.
   */
  public void setRttMonEchoAdminCodecNumPackets(Integer rttMonEchoAdminCodecNumPackets) {
    this.rttMonEchoAdminCodecNumPackets = rttMonEchoAdminCodecNumPackets;
  }

  public Integer getRttMonEchoAdminICPIFAdvFactor() {
    return rttMonEchoAdminICPIFAdvFactor;
  }

  /**
   * The format limits the ICPIF factor to 0 to 20 through validator20.
   */
  public void setRttMonEchoAdminICPIFAdvFactor(Integer rttMonEchoAdminICPIFAdvFactor) {
    this.rttMonEchoAdminICPIFAdvFactor = rttMonEchoAdminICPIFAdvFactor;
  }

  public Integer getRttMonEchoAdminLSPFECType() {
    return rttMonEchoAdminLSPFECType;
  }

  public void setRttMonEchoAdminLSPFECType(Integer rttMonEchoAdminLSPFECType) {
    this.rttMonEchoAdminLSPFECType = rttMonEchoAdminLSPFECType;
  }

  public String getRttMonEchoAdminLSPSelector() {
    return rttMonEchoAdminLSPSelector;
  }

  public void setRttMonEchoAdminLSPSelector(String rttMonEchoAdminLSPSelector) {
    this.rttMonEchoAdminLSPSelector = rttMonEchoAdminLSPSelector;
  }

  public Integer getRttMonEchoAdminLSPReplyMode() {
    return rttMonEchoAdminLSPReplyMode;
  }

  public void setRttMonEchoAdminLSPReplyMode(Integer rttMonEchoAdminLSPReplyMode) {
    this.rttMonEchoAdminLSPReplyMode = rttMonEchoAdminLSPReplyMode;
  }

  public Integer getRttMonEchoAdminLSPTTL() {
    return rttMonEchoAdminLSPTTL;
  }

  /**
   * The format bounds LSP TTL between 0 and 255, and this setter stores the value without
   * checking.
   */
  public void setRttMonEchoAdminLSPTTL(Integer rttMonEchoAdminLSPTTL) {
    this.rttMonEchoAdminLSPTTL = rttMonEchoAdminLSPTTL;
  }

  public Integer getRttMonEchoAdminLSPExp() {
    return rttMonEchoAdminLSPExp;
  }

  /**
   * The format bounds LSP EXP between 0 and 7 through validator7. Out-of-range values are still
   * stored here.
   */
  public void setRttMonEchoAdminLSPExp(Integer rttMonEchoAdminLSPExp) {
    this.rttMonEchoAdminLSPExp = rttMonEchoAdminLSPExp;
  }

  public Integer getRttMonEchoAdminPrecision() {
    return rttMonEchoAdminPrecision;
  }

  public void setRttMonEchoAdminPrecision(Integer rttMonEchoAdminPrecision) {
    this.rttMonEchoAdminPrecision = rttMonEchoAdminPrecision;
  }

  public Integer getRttMonEchoAdminProbePakPriority() {
    return rttMonEchoAdminProbePakPriority;
  }

  public void setRttMonEchoAdminProbePakPriority(Integer rttMonEchoAdminProbePakPriority) {
    this.rttMonEchoAdminProbePakPriority = rttMonEchoAdminProbePakPriority;
  }

  public Integer getRttMonEchoAdminOWNTPSyncTolAbs() {
    return rttMonEchoAdminOWNTPSyncTolAbs;
  }

  public void setRttMonEchoAdminOWNTPSyncTolAbs(Integer rttMonEchoAdminOWNTPSyncTolAbs) {
    this.rttMonEchoAdminOWNTPSyncTolAbs = rttMonEchoAdminOWNTPSyncTolAbs;
  }

  public Integer getRttMonEchoAdminOWNTPSyncTolPct() {
    return rttMonEchoAdminOWNTPSyncTolPct;
  }

  /**
   * The format bounds the tolerance percent between 0 and 100 through validator100. The setter
   * itself accepts any Integer.
   */
  public void setRttMonEchoAdminOWNTPSyncTolPct(Integer rttMonEchoAdminOWNTPSyncTolPct) {
    this.rttMonEchoAdminOWNTPSyncTolPct = rttMonEchoAdminOWNTPSyncTolPct;
  }

  public Integer getRttMonEchoAdminOWNTPSyncTolType() {
    return rttMonEchoAdminOWNTPSyncTolType;
  }

  public void setRttMonEchoAdminOWNTPSyncTolType(Integer rttMonEchoAdminOWNTPSyncTolType) {
    this.rttMonEchoAdminOWNTPSyncTolType = rttMonEchoAdminOWNTPSyncTolType;
  }

  public String getRttMonEchoAdminCalledNumber() {
    return rttMonEchoAdminCalledNumber;
  }

  /**
   * The format attaches validator24 to the called number. The setter stores the string unchanged.
   */
  public void setRttMonEchoAdminCalledNumber(String rttMonEchoAdminCalledNumber) {
    this.rttMonEchoAdminCalledNumber = rttMonEchoAdminCalledNumber;
  }

  public Integer getRttMonEchoAdminDetectPoint() {
    return rttMonEchoAdminDetectPoint;
  }

  public void setRttMonEchoAdminDetectPoint(Integer rttMonEchoAdminDetectPoint) {
    this.rttMonEchoAdminDetectPoint = rttMonEchoAdminDetectPoint;
  }

  public Integer getRttMonEchoAdminGKRegistration() {
    return rttMonEchoAdminGKRegistration;
  }

  public void setRttMonEchoAdminGKRegistration(Integer rttMonEchoAdminGKRegistration) {
    this.rttMonEchoAdminGKRegistration = rttMonEchoAdminGKRegistration;
  }

  public String getRttMonEchoAdminSourceVoicePort() {
    return rttMonEchoAdminSourceVoicePort;
  }

  public void setRttMonEchoAdminSourceVoicePort(String rttMonEchoAdminSourceVoicePort) {
    this.rttMonEchoAdminSourceVoicePort = rttMonEchoAdminSourceVoicePort;
  }

  public Long getRttMonEchoAdminCallDuration() {
    return rttMonEchoAdminCallDuration;
  }

  /**
   * Stores the call duration as a raw Long. The format edits it with period options (1, 3).
   */
  public void setRttMonEchoAdminCallDuration(Long rttMonEchoAdminCallDuration) {
    this.rttMonEchoAdminCallDuration = rttMonEchoAdminCallDuration;
  }

  public Integer getRttMonEchoAdminLSPReplyDscp() {
    return rttMonEchoAdminLSPReplyDscp;
  }

  /**
   * The format bounds the reply DSCP between 0 and 255 through validator255. The setter does not.
   */
  public void setRttMonEchoAdminLSPReplyDscp(Integer rttMonEchoAdminLSPReplyDscp) {
    this.rttMonEchoAdminLSPReplyDscp = rttMonEchoAdminLSPReplyDscp;
  }

  public Integer getRttMonEchoAdminLSPNullShim() {
    return rttMonEchoAdminLSPNullShim;
  }

  /**
   * The last accessor pair. Like the others, it stores the argument directly without applying the
   * format's default of 0.
   */
  public void setRttMonEchoAdminLSPNullShim(Integer rttMonEchoAdminLSPNullShim) {
    this.rttMonEchoAdminLSPNullShim = rttMonEchoAdminLSPNullShim;
  }
}
