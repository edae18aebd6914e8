/*
 * Builds the input table for the seed-router discovery stage: one record per seed address, each
 * carrying its own SNMP connection settings. The table format is assembled once in the static
 * block, from a host-address field and a table field whose default uses the short SNMP settings
 * format plus timeout and retries. The constructor pre-fills the table from the machine's network
 * interfaces: seedingInterfaces keeps each non-loopback interface that has any address, and
 * getInitialAddresses turns each IPv4 interface address into the first address of its network. If
 * the interfaces cannot be listed, a warning is logged and the stage starts with an empty table.
 */
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryAction;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryPerformer;
import com.renretec.linkserver.plugin.context.discovery.Lres;
import com.renretec.linkserver.plugin.context.discovery.hostaddress.HostAddress;
import com.renretec.linkserver.plugin.context.discovery.hostaddress.Mask;
import com.renretec.linkserver.plugin.context.discovery.stages.DiscoveryActionStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;
import com.renretec.linkserver.plugin.device.snmp.SnmpServiceDefinition;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides seeding addresses to stages below.
 *
 */
public class SeedRoutersStage extends DiscoveryActionStage<DataTable, DataTable>
{
    public static final String FN_SNMP_SETTINGS = "snmpSettings";
    /**
     * Static initializers run in textual order, so this field must stay above FN_HOSTADDRESS and
     * the static block, which both read it.
     */
    private static final FieldFormat FF_HOSTADDRESS = DiscoveryAction.hostAddressFieldFormat();
    private static String FN_HOSTADDRESS = FF_HOSTADDRESS.getName();
    private static TableFormat FT_SEED_ROUTER = new TableFormat();
    
    static {
        FT_SEED_ROUTER.addField(FF_HOSTADDRESS);
        // Works on a clone rather than on the shared VFT_SNMP_SETTINGS_SHORT itself before adding
        // the timeout and retries fields.
        TableFormat format1 = SnmpServiceDefinition.VFT_SNMP_SETTINGS_SHORT.clone();
        // add custom fields only
        format1.addField(SnmpServiceDefinition.VFT_SNMP_SETTINGS.getField("timeout").clone());
        format1.addField(SnmpServiceDefinition.VFT_SNMP_SETTINGS.getField("retries").clone());
        // The SNMP settings column defaults to a DataTable of format1, so each new seed record
        // gets the short settings plus timeout and retries.
        FT_SEED_ROUTER.addField(FieldFormat.create(FN_SNMP_SETTINGS, FieldFormat.TABLE_FIELD, 
                Lres.get().getString("snmpConnectionProperties")).setDefault(new DataTable(format1, true)));
    }
    
    public SeedRoutersStage(String titleString, StageDefinition aDescription) {
        // The initial table is computed at construction time, so its addresses reflect the
        // interfaces present when the stage is built.
        super(titleString, initialSeedRoutersTable(), DiscoveryActionStage.noConverter(), aDescription);
    }
    
    private static DataTable initialSeedRoutersTable() {
        DataTable dataTable = buildDefaultSeedRoutersTable();
        for (String eachAddress : getInitialAddresses()) {
            DataRecord record = dataTable.addRecord();
            record.setValue(FN_HOSTADDRESS, eachAddress);
        }
        return dataTable;
    }
    
    /**
     * Returns a table with no records, unlike initialSeedRoutersTable, which adds the
     * interface-derived addresses.
     */
    public static DataTable buildDefaultSeedRoutersTable() {
        DataTable dataTable = new DataTable(SeedRoutersStage.tableFormat(), true);
        return dataTable;
    }
    
    private static List<String> getInitialAddresses() {
        List<String> addresses = new LinkedList<String>();
        try {
            List<NetworkInterface> interfaces = seedingInterfaces();
            for (NetworkInterface eachInteface : interfaces) {
                List<InterfaceAddress> iaddresses = eachInteface.getInterfaceAddresses();
                for (InterfaceAddress eachAddr : iaddresses) {
                    // Skips null entries and any non-IPv4 address, so IPv6 addresses on a seeding
                    // interface contribute nothing.
                    if (eachAddr == null || eachAddr.getAddress() == null || !(eachAddr.getAddress() instanceof Inet4Address)) {
                        continue;
                    }
                    // The mask is taken from the interface's prefix length, for example 24 gives
                    // Mask(24); addresses whose mask is not regular are skipped.
                    Mask mask = new Mask(eachAddr.getNetworkPrefixLength());
                    if (!mask.isRegular()) {
                        continue;
                    }
                    // Stores the network's first address as a string, not the interface's own
                    // address.
                    String address = new HostAddress(eachAddr.getAddress()).firstAddressIn(mask).toString();
                    addresses.add(address);
                }
            }
            return addresses;
        } catch (SocketException ex) {
            // Only seedingInterfaces can throw here, and it does so before any address is added,
            // so this path returns an empty list.
            DiscoveryPerformer.getLogger().warn("Unable to get seeding addresses", ex);
        }
        return addresses;
    }
    
    private static List<NetworkInterface> seedingInterfaces() throws SocketException {
        List<NetworkInterface> allInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        List<NetworkInterface> seedingInterfaces = new LinkedList<NetworkInterface>();
        for (NetworkInterface each : allInterfaces) {
            if (isSeedingInterface(each)) {
                seedingInterfaces.add(each);
            }
        }
        return seedingInterfaces;
    }
    
    public static TableFormat tableFormat() {
        return FT_SEED_ROUTER;
    }
    
    /**
     * An interface qualifies when it is not loopback and has at least one address of any family;
     * up or down state is not checked.
     */
    public static boolean isSeedingInterface(NetworkInterface anInterface) {
        try {
            if (anInterface.isLoopback()) {
                return false;
            }
            List<InetAddress> addresses = Collections.list(anInterface.getInetAddresses());
            if (addresses.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (SocketException ex) {
            // A failing interface is logged only at debug level and treated as non-seeding, so one
            // bad interface does not stop the others being checked.
            DiscoveryPerformer.getLogger().debug(new StringBuilder("Exceptions while checking ").append(anInterface).append(" as seeding").toString(), ex);
            return false;
        }
    }
    
}
