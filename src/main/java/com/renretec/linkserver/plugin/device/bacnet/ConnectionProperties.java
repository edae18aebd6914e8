/*
 * Defines the table format of a BACnet connection setting, with a network choice of BACnet/IP or
 * BACnet MS/TP, and a bean that holds one record of it. The static block adds the fields, then
 * bindings that hide each field unless the chosen network, and for IP the addressing method, needs
 * it. The constructor hands this shared format and a record to the AggreGateBean superclass.
 */
package com.renretec.linkserver.plugin.device.bacnet;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.communication.SerialUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Bean class for <b>Connection</b> variable format.
 */
public class ConnectionProperties extends AggreGateBean {

    /**
     * Network selection values, used both in the choice list and in the hiding expressions below.
     */
    public static final int BACNET_IP = 0;
    public static final int BACNET_MS_TP = 1;

    /**
     * Addressing method values. COMBINED appears in neither hiding test, so it leaves the address,
     * port and instance number fields all visible.
     */
    public static final int ADDRESS_PORT = 0;
    public static final int INSTANCE_NUMBER = 1;
    public static final int COMBINED = 2;

    public static final String VF_NETWORK = "network";
    public static final String VF_RETRY_COUNT = "retryCount";
    public static final String VF_BAUD_RATE = "baudRate";
    public static final String VF_COMM_PORT_ID = "port";
    public static final String VF_THIS_STATION_ID = "thisStationId";
    public static final String VF_ADDRESSING_METHOD = "addressingMethod";
    public static final String VF_REMOTE_DEVICE_IP = "remoteDeviceIp";
    public static final String VF_REMOTE_DEVICE_PORT = "remoteDevicePort";
    public static final String VF_REMOTE_DEVICE_INSTANCE_NUMBER = "remoteDeviceInstanceNumber";

    /**
     * Must be declared before the static block, because static initializers run in textual order
     * and the block fills this table.
     */
    public static final TableFormat VFT_CONNECTION_PROPERTIES = new TableFormat(1, 1);
    /**
     * Boxed Integer fields may be null, while the primitive fields default to 0.
     */
    private Integer network;
    private Integer addressingMethod;
    private String remoteDeviceIp;
    private Integer remoteDevicePort;
    private Integer remoteDeviceInstanceNumber;
    private int baudRate;
    private String port;
    private byte thisStationId;
    private int retryCount;

    static {
        VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create(VF_NETWORK, 'I', Lres.get().getString("network")).setSelectionValues(networks()));
        // The port defaults to 47808, the standard BACnet/IP UDP port. Instance numbers are
        // limited to 0 to 4194303, which is 2^22 − 1, the largest 22-bit value.
        VFT_CONNECTION_PROPERTIES.addFields(
                FieldFormat.create(VF_ADDRESSING_METHOD, 'I', Lres.get().getString("addressingMethod")).setSelectionValues(addressingMethods()),
                FieldFormat.create(VF_REMOTE_DEVICE_IP, 'S', Lres.get().getString("remoteDeviceIp")),
                FieldFormat.create(VF_REMOTE_DEVICE_PORT, 'I', Lres.get().getString("remoteDevicePort"), 47808).addValidator(ValidatorHelper.PORT_VALIDATOR),
                FieldFormat.create(VF_REMOTE_DEVICE_INSTANCE_NUMBER, 'I', Lres.get().getString("remoteDeviceInstanceNumber")).addValidator(new LimitsValidator(0, 4194303))
        );
        // Serial port choices are read once, when the class is loaded, so ports attached later are
        // not among them.
        VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create(VF_COMM_PORT_ID, 'S', Cres.get().getString("port")).setSelectionValues(SerialUtils.getSerialPorts()).setExtendableSelectionValues(true));
        VFT_CONNECTION_PROPERTIES.addField("<" + VF_BAUD_RATE + "><I><A=9600><D=" + Cres.get().getString("baudRate") + "><S=<110=110><300=300><1200=1200><2400=2400><4800=4800><9600=9600><19200=19200><38400=38400><57600=57600><115200=115200><230400=230400><460800=460800><921600=921600>>");
        VFT_CONNECTION_PROPERTIES.addField('I', VF_THIS_STATION_ID, Lres.get().getString("thisStationId"));
        VFT_CONNECTION_PROPERTIES.addField('I', VF_RETRY_COUNT, Lres.get().getString("retryCount"), 1);

        // Each expression is true when its field must be hidden. With network 1 (MS/TP), the
        // addressing, IP, port and instance fields are all hidden.
        String networkIsNotIp = "{" + VF_NETWORK + "} != " + BACNET_IP;
        VFT_CONNECTION_PROPERTIES.addBinding(VF_ADDRESSING_METHOD + "#hidden", networkIsNotIp);
        // Under IP, method 1 (instance number) hides the address and port, and method 0 hides the
        // instance number. Method 2 matches neither test, so all three stay visible.
        VFT_CONNECTION_PROPERTIES.addBinding(VF_REMOTE_DEVICE_IP + "#hidden", "{" + VF_ADDRESSING_METHOD + "} == " + INSTANCE_NUMBER + " || " + networkIsNotIp);
        VFT_CONNECTION_PROPERTIES.addBinding(VF_REMOTE_DEVICE_PORT + "#hidden", "{" + VF_ADDRESSING_METHOD + "} == " + INSTANCE_NUMBER + " || " + networkIsNotIp);
        VFT_CONNECTION_PROPERTIES.addBinding(VF_REMOTE_DEVICE_INSTANCE_NUMBER + "#hidden", "{" + VF_ADDRESSING_METHOD + "} == " + ADDRESS_PORT + " || " + networkIsNotIp);

        // The serial-line fields show only when the network is MS/TP and are hidden under IP.
        String networkIsNotMsTp = "{" + VF_NETWORK + "} != " + BACNET_MS_TP;
        VFT_CONNECTION_PROPERTIES.addBinding(VF_COMM_PORT_ID + "#hidden", networkIsNotMsTp);
        VFT_CONNECTION_PROPERTIES.addBinding(VF_BAUD_RATE + "#hidden", networkIsNotMsTp);
        VFT_CONNECTION_PROPERTIES.addBinding(VF_THIS_STATION_ID + "#hidden", networkIsNotMsTp);
        VFT_CONNECTION_PROPERTIES.addBinding(VF_RETRY_COUNT + "#hidden", networkIsNotMsTp);
    }

    /**
     * Keys are the boxed Integer constants, matching the integer type of the addressing field. The
     * double-brace form creates an anonymous HashMap subclass.
     */
    private static HashMap<Object, String> addressingMethods() {
        return new HashMap<Object, String>() {{
                put(ADDRESS_PORT, Lres.get().getString("byAddressPort"));
                put(INSTANCE_NUMBER, Lres.get().getString("byDeviceInstanceNumber"));
                put(COMBINED, Lres.get().getString("combined"));
        }};
    }

    private static Map<Object, String> networks() {
        return new HashMap<Object, String>(){{
            put(BACNET_IP, Lres.get().getString("bacnetIp"));
            put(BACNET_MS_TP, Lres.get().getString("bacnetMsTp"));
        }};
    }

    /**
     * Constructor for AggreGate bean.
     *
     * @param data DataTable row.
     */
    public ConnectionProperties(DataRecord data) {
        // Uses the shared format. Class initialization completes the static block before any
        // constructor runs, so every field and binding is in place here.
        super(VFT_CONNECTION_PROPERTIES, data);
    }

    public Integer getNetwork() {
        return network;
    }

    public void setNetwork(Integer network) {
        this.network = network;
    }

    public Integer getAddressingMethod() {
        return addressingMethod;
    }

    public void setAddressingMethod(Integer addressingMethod) {
        this.addressingMethod = addressingMethod;
    }

    public String getRemoteDeviceIp() {
        return remoteDeviceIp;
    }

    public void setRemoteDeviceIp(String remoteDeviceIp) {
        this.remoteDeviceIp = remoteDeviceIp;
    }

    public Integer getRemoteDevicePort() {
        return remoteDevicePort;
    }

    public void setRemoteDevicePort(Integer remoteDevicePort) {
        this.remoteDevicePort = remoteDevicePort;
    }

    public Integer getRemoteDeviceInstanceNumber() {
        return remoteDeviceInstanceNumber;
    }

    public void setRemoteDeviceInstanceNumber(Integer remoteDeviceInstanceNumber) {
        this.remoteDeviceInstanceNumber = remoteDeviceInstanceNumber;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public byte getThisStationId() {
        return thisStationId;
    }

    public void setThisStationId(byte thisStationId) {
        this.thisStationId = thisStationId;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
