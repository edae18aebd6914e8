/*
 * Bean holding TCP, UDP or serial connection settings, backed by a shared table format that gives
 * each field its type, default, choices and hidden-state bindings. The format is built once in the
 * static block. Instances attach to it, or to a format the caller supplies, through AggreGateBean,
 * and can be filled from a data record. Mode decides which fields show: TCP and UDP show address
 * and port, serial shows port name, baud rate, flow control, data bits, stop bits and parity, and
 * timeout shows in every mode.
 */
package com.renretec.linkserver.communication;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.communication.ConnectionProperties;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;

public class DefaultConnectionProperties extends AggreGateBean implements ConnectionProperties {
	
    private static final String FIELD_MODE = "mode";
    private static final String FIELD_ADDRESS = "address";
    public static final String FIELD_PORT = "port";
    private static final String FIELD_PORT_NAME = "portName";
    private static final String FIELD_BAUD_RATE = "baudRate";
    private static final String FIELD_FLOW_CONTROL_IN = "flowControlIn";
    private static final String FIELD_FLOW_CONTROL_OUT = "flowControlOut";
    private static final String FIELD_DATABITS = "databits";
    private static final String FIELD_STOPBITS = "stopbits";
    private static final String FIELD_PARITY = "parity";
    public static final String FIELD_TIMEOUT = "timeout";
    
    /**
     * Set as the timeout field's default in the static block.
     */
    public static final int DEFAULT_TIMEOUT = 30000;

    /**
     * Shared by every instance made with the constructors that take no format. It is filled in the
     * static block below.
     */
    public static final TableFormat FORMAT = new TableFormat(1, 1);
    
    static {
        // Mode codes TCP 0, UDP 1 and Serial 2 are the values the bindings below compare against.
        FORMAT.addField(FieldFormat.create("<" + FIELD_MODE + "><I><A=2><D=" + Cres.get().getString("mode") + "><S=<TCP=" + 0 + "><UDP=" + 1 + "><Serial=" + 2 + ">>"));
        FORMAT.addField(FieldFormat.create("<" + FIELD_ADDRESS + "><S><D=" + Cres.get().getString("ipOrHost") + ">"));
        
        // The port field is checked by the shared port validator.
        FieldFormat ff = FieldFormat.create("<" + FIELD_PORT + "><I><A=1001><D=" + Cres.get().getString("port") + ">");
        ff.addValidator(ValidatorHelper.PORT_VALIDATOR);
        FORMAT.addField(ff);

        ff = FieldFormat.create("<" + FIELD_PORT_NAME + "><S><D=" + Cres.get().getString("port") + ">");
        // The choices are the serial ports found once, when the class loads. Extendable selection
        // also allows a name outside that list.
        ff.setSelectionValues(SerialUtils.getSerialPorts());
        ff.setExtendableSelectionValues(true);
        FORMAT.addField(ff);

        FORMAT.addField(FieldFormat.create("<" + FIELD_BAUD_RATE + "><I><F=E><A=9600><D=" + Cres.get().getString("baudRate") + "><S=<2400=2400><4800=4800><9600=9600><19200=19200><38400=38400><57600=57600><115200=115200>>"));

        // Flow control values: none = 0, RTS/CTS in = 1, XON/XOFF in = 4
        FieldFormat<Object> field = FieldFormat.create("<" + FIELD_FLOW_CONTROL_IN + "><I><A=0><D=" + Cres.get().getString("flowControlIn") + "><S=<None=" + 0 + "><CTS/RTS=" + 1 + "><XON/XOFF=" + 4 + ">>");
        // Sets CTS/RTS, code 1, as the inbound default.
        field.setDefault(1);
        FORMAT.addField(field);

        // Flow control values: none = 0, RTS/CTS out = 2, XON/XOFF out = 8
        field = FieldFormat.create("<" + FIELD_FLOW_CONTROL_OUT + "><I><A=0><D=" + Cres.get().getString("flowControlOut") + "><S=<None=" + 0 + "><CTS/RTS=" + 2 + "><XON/XOFF=" + 8 + ">>");
        // Sets CTS/RTS, code 2, as the outbound default. The inbound and outbound codes differ, so
        // the two fields cannot share values.
        field.setDefault(2);
        FORMAT.addField(field);

        FORMAT.addField(FieldFormat.create("<" + FIELD_DATABITS + "><I><A=8><D=" + Cres.get().getString("databits") + "><S=<5=" + 5 + "><6=" + 6 + "><7=" + 7 + "><8=" + 8 + ">>"));
        // The stored value is a code, not the bit count: 1 stop bit is 1, 2 stop bits is 2, and
        // 1.5 stop bits is 3.
        FORMAT.addField(FieldFormat.create("<" + FIELD_STOPBITS + "><I><A=1><D=" + Cres.get().getString("stopbits") + "><S=<1=" + 1 + "><1.5=" + 3 + "><2=" + 2 + ">>"));
        // Parity codes do not follow the label order: None 0, Odd 1, Even 2, Mark 3, Space 4.
        FORMAT.addField(FieldFormat.create("<" + FIELD_PARITY + "><I><A=0><D=" + Cres.get().getString("parity") + "><S=<None=" + 0 + "><Even=" + 2 + "><Odd=" + 1 + "><Mark=" + 3 + "><Space=" + 4 + ">>"));

        // A long shown in a period editor. Its default is DEFAULT_TIMEOUT, 30000.
        field = FieldFormat.create("<" + FIELD_TIMEOUT + "><L><D=" + Cres.get().getString("timeout") + "><V=<L=1 1000000>><E=period><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 3) + ">");
        field.setDefault(DEFAULT_TIMEOUT);
        FORMAT.addField(field);

        // Each binding sets a field's hidden flag from an expression on mode. Address is hidden
        // unless mode is 0 or 1; for example, mode 2 makes the expression true and hides it.
        String ref = FIELD_ADDRESS + "#hidden";
        String exp = "{" + FIELD_MODE + "} != 0 && {" + FIELD_MODE + "} != 1";
        FORMAT.addBinding(ref, exp);

        // Port uses the same rule as address, so it shows only for TCP and UDP.
        ref = FIELD_PORT + "#hidden";
        exp = "{" + FIELD_MODE + "} != 0 && {" + FIELD_MODE + "} != 1";
        FORMAT.addBinding(ref, exp);

        // This and the serial fields below are hidden whenever mode is not 2.
        ref = FIELD_PORT_NAME + "#hidden";
        exp = "{" + FIELD_MODE + "} != 2";
        FORMAT.addBinding(ref, exp);

        ref = FIELD_BAUD_RATE + "#hidden";
        exp = "{" + FIELD_MODE + "} != 2";
        FORMAT.addBinding(ref, exp);

        ref = FIELD_FLOW_CONTROL_IN + "#hidden";
        exp = "{" + FIELD_MODE + "} != 2";
        FORMAT.addBinding(ref, exp);

        ref = FIELD_FLOW_CONTROL_OUT + "#hidden";
        exp = "{" + FIELD_MODE + "} != 2";
        FORMAT.addBinding(ref, exp);

        ref = FIELD_DATABITS + "#hidden";
        exp = "{" + FIELD_MODE + "} != 2";
        FORMAT.addBinding(ref, exp);

        ref = FIELD_STOPBITS + "#hidden";
        exp = "{" + FIELD_MODE + "} != 2";
        FORMAT.addBinding(ref, exp);

        ref = FIELD_PARITY + "#hidden";
        exp = "{" + FIELD_MODE + "} != 2";
        FORMAT.addBinding(ref, exp);
    }

    /**
     * Names match the format's field names, one per column.
     */
    private int mode;
    private String address;
    private int port;
    private String portName;
    private int baudRate;
    private int flowControlIn;
    private int flowControlOut;
    private int databits;
    private int stopbits;
    private int parity;
    private long timeout;

    public DefaultConnectionProperties() {
        super(FORMAT);
    }

    /**
     * Takes any format, so the bindings and validators above apply only if the given format
     * carries them.
     */
    public DefaultConnectionProperties(TableFormat format) {
        super(format);
    }
    
    public DefaultConnectionProperties(TableFormat format, DataRecord data) {
        super(format, data);
    }

    /**
     * Uses the shared FORMAT and fills it from the given record.
     */
    public DefaultConnectionProperties(DataRecord data) {
        super(FORMAT, data);
    }

    /**
     * Getters return the stored values as they are. Which fields matter depends on mode.
     */
    @Override
    public int getMode() {
        return mode;
    }

    /**
     * Setters store values as given. The format's choices and validators are not applied here.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    @Override
    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    @Override
    public int getFlowControlIn() {
        return flowControlIn;
    }

    public void setFlowControlIn(int flowControlIn) {
        this.flowControlIn = flowControlIn;
    }

    @Override
    public int getFlowControlOut() {
        return flowControlOut;
    }

    public void setFlowControlOut(int flowControlOut) {
        this.flowControlOut = flowControlOut;
    }

    @Override
    public int getDatabits() {
        return databits;
    }

    public void setDatabits(int databits) {
        this.databits = databits;
    }

    @Override
    public int getStopbits() {
        return stopbits;
    }

    public void setStopbits(int stopbits) {
        this.stopbits = stopbits;
    }

    @Override
    public int getParity() {
        return parity;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

}
