/*
 * Works with Win32_Process at the class level, with the class itself as the receiver rather than
 * an instance. One test sets a string in Create's in-parameters and reads it back on the local
 * copy, with no server call. The ignored tests set an object-valued parameter made with
 * SpawnInstance_, and run Create through executeMethod with a command line.
 */
package com.renretec.linkserver.plugin.device.wmi.basics.methods;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemMethod;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObjectPath;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;
import com.renretec.linkserver.plugin.device.wmi.values.WmiValue;

import org.jinterop.dcom.common.JIException;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class SWbemProcessClassMethodCallingTests extends SWbemMethodCallingTestCase
{
    public SWbemProcessClassMethodCallingTests () throws Exception
    {}
    
    @Override
    protected void obtainReceiver () throws WmiException, JIException
    {
        // Create is called on the class path, so the receiver here is the class definition and not
        // an instance.
        receiver = getProxy().requestClass("Win32_Process");
    }
    
    
    @Test
    public void testChangingStringValueInInputParameter () throws Exception
    {
        WmiObject inParameters = receiver.getMethod("Create").getInParameters();
        // The property wrapper is bound to this in-parameter object, so set and get both act on
        // the same local copy.
        WmiValue<String> property = inParameters.createStringProperty("CommandLine");
        String value = "xxx";
        property.set(value);
        Assert.assertEquals(value, property.get());
    }

    @Ignore
    @Test
    public void testChangingObjectValueInInputParameter () throws Exception
    {
        WmiObject inParameters = receiver.getMethod("Create").getInParameters();
        WmiValue<SWbemObject> property = inParameters.createSWbemObjectProperty("ProcessStartupInformation");
        WmiObject valueClass = getProxy().requestClass("Win32_ProcessStartup");
        // SpawnInstance_ on the Win32_ProcessStartup class returns a new blank instance as the
        // first element of the result array.
        WmiVariant[] spawnResult = valueClass.callMethodA("SpawnInstance_", new Object[] {});
        SWbemObject value = new SWbemObject(spawnResult[0]);
        property.set(value);
        Assert.assertNotNull(property.get());
    }

    @Ignore
    @Test
    public void testCallWithInputParameters () throws Exception
    {
        SWbemObjectPath path = receiver.getPath();
        SWbemMethod method = receiver.getMethod("Create");
        WmiObject inParameters = method.getInParameters();
        WmiObject outParameters = method.getOutParameters();
        
        // CommandLine must be set on the in-parameters before executeMethod sends them, together
        // with the class path.
        inParameters.createStringProperty("CommandLine").set("cmd");
        getProxy().executeMethod(path, "Create", inParameters, outParameters);
    }  

}
