/*
 * Wraps a COM dispatch object as a sink whose Cancel method is invoked through
 * WmiObject.callMethodA. It can wrap an existing variant, or create a new instance on a WmiProxy
 * from a fixed class ID.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

import org.jinterop.dcom.core.JIVariant;

/** SWbemObjectSink interface wrapper. */
public class SWbemObjectSink extends WmiObject {
    
    public static final String CLS_ID = "7C857801-7381-11CF-884D-00AA004B2E24";
    
    public SWbemObjectSink(WmiVariant value) {
        super(value);
    }
    
    public SWbemObjectSink(WmiProxy proxy) throws WmiException {
        // The new instance's IJIDispatch is wrapped first in a JIVariant and then in a WmiVariant,
        // because the superclass constructor takes a WmiVariant.
        super(new WmiVariant(new JIVariant(proxy.createInstance("75718C9A-F029-11D1-A1AC-00C04FB6C223").getJIDispatch())));
    }
    
    public void cancel() throws WmiException {
        callMethodA("Cancel", new Object[] {});
    }
}
