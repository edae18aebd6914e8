/*
 * Keeps an ordered list of devices whose names are made unique when they are added. add passes
 * each device's name through an inner UniqueNameMaker, whose existence check scans the devices
 * currently held, and only then appends the device. Lookup and removal by name use exact,
 * case-sensitive string equality.
 */
package com.renretec.aggregate.client.device;

import com.renretec.aggregate.common.protocol.AggreGateDevice;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.UniqueNameMaker;

import java.util.Iterator;
import java.util.LinkedList;

public class DeviceList {
    
    private LinkedList<AggreGateDevice> devices = new LinkedList<AggreGateDevice>();
    private UniqueDeviceNameMaker nameMaker = new UniqueDeviceNameMaker();

    public DeviceList() {
    }
    
    /**
     * Returns the backing list itself, so devices added through it skip the renaming in add.
     */
    public LinkedList<AggreGateDevice> getDevices() {
        return devices;
    }
    
    public int size() {
        return devices.size();
    }
    
    public void add(AggreGateDevice dev) {
        if (dev == null) {
            throw new NullPointerException();
        }
        
        // The name is made unique before the device is appended, so the device is never compared
        // with itself.
        dev.setName(nameMaker.makeUniqueName(dev.getName()));
        devices.add(dev);
    }
    
    public AggreGateDevice get(int index) {
        return devices.get(index);
    }

    @Override
    public String toString() {
        return StringUtils.print(devices);
    }

    /**
     * Returns the first device with an exactly equal name, or null when none matches.
     */
    public AggreGateDevice get(String name){
        for (Iterator iter = devices.iterator(); iter.hasNext();) {
            AggreGateDevice dev = (AggreGateDevice)  iter.next();
            if (dev.getName().equals(name)) {
                return dev;
            }
        }
        return null;
    }
    
    public void remove(int index) {
        devices.remove(index);
    }
    
    /**
     * Removes every match, not just the first, through the iterator so the scan survives the
     * removals.
     */
    public void remove(String name) {
        for (Iterator iter = devices.iterator(); iter.hasNext();) {
            AggreGateDevice dev = (AggreGateDevice)  iter.next();
            if (dev != null && dev.getName().equals(name))
                iter.remove();
        }        
    }

    public void setDevices(LinkedList devices) {
        this.devices = devices;
    }
    
    
    private class UniqueDeviceNameMaker extends UniqueNameMaker{

        /**
         * A null name never exists; otherwise this is true when any held device has exactly this
         * name.
         */
        protected boolean exists(String name) {
            if (name == null){
                return false;
            }
            
            for (Iterator iter = devices.iterator(); iter.hasNext();) {
                AggreGateDevice dev = (AggreGateDevice) iter.next();
                if (dev != null && name.equals(dev.getName())){
                    return true;
                }
            }
            return false;
        }        
    }
}
