/*
 * Describes one tracker type as a bean backed by the shared VFT_CONFIG format. It holds the
 * description, protocol, ports, separator, parsing rules, the expressions for device ID, variable
 * name and coordinates, and the variables. The controller, parser and command processor read it to
 * cut, parse and route incoming messages. The built-in types are filled in through the setters and
 * add methods, then converted to table rows with VFT_CONFIG.
 */
package com.renretec.linkserver.plugin.device.tracker;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.plugin.context.models.rules.Rule;

import java.util.List;

public class TrackerConfiguration extends AggreGateBean{
    
    /**
     * These are the selection values of the protocol field; PROTOCOL_BOTH (3) is also its default.
     */
    public static final int PROTOCOL_TCP = 1;
    public static final int PROTOCOL_UDP = 2;
    public static final int PROTOCOL_BOTH = 3;
     
    /**
     * DEFAULT_PORT is the default for both the TCP and UDP port fields; the built-in
     * configurations set their own ports instead.
     */
    public static final int DEFAULT_PORT = 26450;
    
    /**
     * Each VF_CONFIG_ constant names a field of VFT_CONFIG and equals the name of the property of
     * this class that holds its value.
     */
    public static final String VF_CONFIG_TYPE = "type";  
    public static final String VF_CONFIG_DESCRIPTION = "description";
    public static final String VF_CONFIG_PROTOCOL = "protocol";
    public static final String VF_CONFIG_TCP_PORT = "tcpPort";
    public static final String VF_CONFIG_UDP_PORT = "udpPort";
    public static final String VF_CONFIG_MESSAGE_SEPARATOR = "messageSeparator";
    public static final String VF_CONFIG_PARSING_RULES = "parsingRules";
    public static final String VF_CONFIG_DEVICE_ID_EXPRESSION = "deviceIdExpression";
    public static final String VF_CONFIG_VARIABLE_NAME_EXPRESSION = "variableNameExpression";
    public static final String VF_CONFIG_VARIABLES = "variables";
    public static final String VF_CONFIG_LATITUDE_EXPRESSION = "latitudeExpression";
    public static final String VF_CONFIG_LONGITUDE_EXPRESSION = "longitudeExpression";
    
    /**
     * This format is shared by every instance and filled once in the static block below. The field
     * order there is the column order of configuration tables.
     */
    public static final TableFormat VFT_CONFIG = new TableFormat();
    
    private String type;
    private String description;
    private int protocol;
    private int tcpPort;
    private int udpPort;
    private String messageSeparator;
    private List<Rule> parsingRules;
    private String deviceIdExpression;
    private String variableNameExpression;
    private List<TrackerVariable> variables;
    private String latitudeExpression;
    private String longitudeExpression;
    
    static
    {
        FieldFormat ff = FieldFormat.create("<" + VF_CONFIG_TYPE + "><S><F=N><D=" + Cres.get().getString("type") + ">");
        // The type field gets the name length and syntax validators; the description field gets
        // the description validators.
        ff.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
        ff.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
        VFT_CONFIG.addField(ff);
        
        ff = FieldFormat.create("<" + VF_CONFIG_DESCRIPTION + "><S><F=N><D=" + Cres.get().getString("description") + ">");
        ff.addValidator(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
        ff.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
        VFT_CONFIG.addField(ff);
        
        // The protocol is an integer restricted to the three PROTOCOL_ values, with 3 (both) as
        // its default.
        ff = FieldFormat.create("<" + VF_CONFIG_PROTOCOL + "><I><A=3><D=" + Cres.get().getString("protocol") + ">");
        ff.addSelectionValue(PROTOCOL_TCP, Cres.get().getString("tcp"));
        ff.addSelectionValue(PROTOCOL_UDP, Cres.get().getString("udp"));
        ff.addSelectionValue(PROTOCOL_BOTH, Cres.get().getString("both"));
        VFT_CONFIG.addField(ff);
        
        ff = FieldFormat.create("<" + VF_CONFIG_TCP_PORT + "><I><A=" + DEFAULT_PORT + "><D=" + Lres.get().getString("tcpLoginPort") + ">");
        // Both port fields use the shared port validator.
        ff.addValidator(ValidatorHelper.PORT_VALIDATOR);
        VFT_CONFIG.addField(ff);
        
        ff = FieldFormat.create("<" + VF_CONFIG_UDP_PORT + "><I><A=" + DEFAULT_PORT + "><D=" + Lres.get().getString("updLoginPort") + ">");
        ff.addValidator(ValidatorHelper.PORT_VALIDATOR);
        VFT_CONFIG.addField(ff);
        
        ff = FieldFormat.create(VF_CONFIG_MESSAGE_SEPARATOR, FieldFormat.STRING_FIELD, Lres.get().getString("messageSeparator"));
        // The default separator "!" matches the one the built-in configurations use.
        ff.setDefault("!");
        VFT_CONFIG.addField(ff);
        
        ff = FieldFormat.create(VF_CONFIG_PARSING_RULES, FieldFormat.TABLE_FIELD, Lres.get().getString("parsingRules"));
        // The parsing rules are stored as a nested table in Rule.FORMAT, empty by default.
        ff.setDefault(new DataTable(Rule.FORMAT));
        VFT_CONFIG.addField(ff);
        
        ff = FieldFormat.create(VF_CONFIG_DEVICE_ID_EXPRESSION, FieldFormat.STRING_FIELD, Lres.get().getString("deviceIdExpression"));
        // Both routing expressions are edited with the expression editor.
        ff.setEditor("expression");
        VFT_CONFIG.addField(ff);
        
        ff = FieldFormat.create(VF_CONFIG_VARIABLE_NAME_EXPRESSION, FieldFormat.STRING_FIELD, Lres.get().getString("variableNameExpression"));
        ff.setEditor("expression");
        VFT_CONFIG.addField(ff);
        
        ff = FieldFormat.create(VF_CONFIG_VARIABLES, FieldFormat.TABLE_FIELD, Lres.get().getString("deviceVariables"));
        // The tracker's variables are a nested table in TrackerVariable.FORMAT, empty by default.
        ff.setDefault(new DataTable(TrackerVariable.FORMAT));
        VFT_CONFIG.addField(ff);
        
        VFT_CONFIG.addField(FieldFormat.create("<" + VF_CONFIG_LATITUDE_EXPRESSION + "><S><F=N><D=" + Lsres.get().getString("devLatitudeExpression") + "><E=" + "expression" + ">"));
        VFT_CONFIG.addField(FieldFormat.create("<" + VF_CONFIG_LONGITUDE_EXPRESSION + "><S><F=N><D=" + Lsres.get().getString("devLongitudeExpression") + "><E=" + "expression" + ">"));
        
        // A table-level validator is added on key fields, applying to whole configuration tables.
        VFT_CONFIG.addTableValidator(new TableKeyFieldsValidator());
    }

    public TrackerConfiguration() {
        super(VFT_CONFIG);
    }

    public TrackerConfiguration(DataRecord data) {
        super(VFT_CONFIG, data);
    }
    
    /**
     * Type and description are assigned after the base bean is built from VFT_CONFIG.
     */
    public TrackerConfiguration(String type, String description) {
        this();
        
        this.type = type;
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public void setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }

    public String getMessageSeparator() {
        return messageSeparator;
    }

    public void setMessageSeparator(String messageSeparator) {
        this.messageSeparator = messageSeparator;
    }

    public List<Rule> getParsingRules() {
        return parsingRules;
    }

    public void setParsingRules(List<Rule> parsingRules) {
        this.parsingRules = parsingRules;
    }

    /**
     * The rule is appended to the existing list, which the processor then applies in list order.
     * This throws NullPointerException if no list has been set.
     */
    public void addParsingRule(Rule rule) {
        this.parsingRules.add(rule);
    }
    
    public String getDeviceIdExpression() {
        return deviceIdExpression;
    }

    public void setDeviceIdExpression(String deviceIdExpression) {
        this.deviceIdExpression = deviceIdExpression;
    }
    
    public String getVariableNameExpression() {
        return variableNameExpression;
    }

    public void setVariableNameExpression(String variableNameExpression) {
        this.variableNameExpression = variableNameExpression;
    }

    public List<TrackerVariable> getVariables() {
        return variables;
    }

    public void setVariables(List<TrackerVariable> variables) {
        this.variables = variables;
    }
    
    /**
     * The variable is appended to the existing list; this throws NullPointerException if no list
     * has been set.
     */
    public void addVariable(TrackerVariable variable) {
        
        this.variables.add(variable);
    }

    public String getLatitudeExpression() {
        return latitudeExpression;
    }

    public void setLatitudeExpression(String latitudeExpression) {
        this.latitudeExpression = latitudeExpression;
    }
   
    public String getLongitudeExpression() {
        return longitudeExpression;
    }

    public void setLongitudeExpression(String longitudeExpression) {
        this.longitudeExpression = longitudeExpression;
    }

    @Override
    public String toString() {
        // This text appears in the command processor's debug log lines.
        return "Tracker [type=" + type + ", description=" + description + "]";
    }
    
}
