/*
 * Inspects the out-parameter objects of WMI methods on Win32_Printer and Win32_Process. The tests
 * check property counts, property names and their order, and that a ReturnValue property is
 * present. A final test instead calls GetSecurityDescriptor directly with callMethodA and unpacks
 * the returned descriptor's ControlFlags and DACL array.
 */
package com.renretec.linkserver.plugin.device.wmi.basics.methods;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemMethod;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemProperty;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;
import com.renretec.linkserver.plugin.device.wmi.values.ArrayProperty;
import com.renretec.linkserver.plugin.device.wmi.values.IntegerProperty;
import com.renretec.linkserver.plugin.device.wmi.values.StringValueDefinition;
import com.renretec.linkserver.plugin.device.wmi.values.WmiObjectConverter;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jinterop.dcom.core.JIVariant;
import org.junit.Assert;
import org.junit.Test;

public class SWbemMethodOutputParametersTests extends SWbemMethodTestCase
{
    public SWbemMethodOutputParametersTests () throws Exception
    {}
    
    @Test
    public void testEmptyOutParameters () throws Exception
    {
        WmiObject printerClass = getProxy().requestClass("Win32_Printer");
        
        SWbemMethod method = printerClass.getMethod("Pause");
        WmiObject outParameters = method.getOutParameters();
        
        // Pause has no outputs of its own, yet its out-parameter object still holds one property.
        Assert.assertEquals(1, outParameters.getProperties().getCount());
    }

    @Test
    public void testGetSecurityDescriptorOf_Win32_Printer () throws Exception
    {
        WmiObject printerClass = getProxy().requestClass("Win32_Printer");
        
        SWbemMethod method = printerClass.getMethod("GetSecurityDescriptor");
        WmiObject outParameters = method.getOutParameters();
        
        Assert.assertEquals(2, outParameters.getProperties().getCount());
        // collectProperty reads the Name of each property in order, so the list must be exactly
        // Descriptor then ReturnValue.
        Assert.assertEquals(new LinkedList<String>() {{
            add("Descriptor"); add("ReturnValue");
        }}, outParameters.getProperties().collectProperty(new StringValueDefinition("Name")));        
    }    
    
    @Test
    public void testAllMethodsHasReturnValueIn_Win32_Printer () throws Exception
    {
        WmiObject printerClass = (WmiObject) getProxy().executeQuery("select * from meta_class WHERE __this ISA \"Win32_Printer\"").get(0);
        
        List<SWbemMethod> methods = printerClass.getMethods().asList();
        for (SWbemMethod eachMethod : methods) 
        {
            WmiObject outParameters = eachMethod.getOutParameters();
            List<SWbemProperty> outProperties = outParameters.getProperties().asList();
            // For printer methods ReturnValue must be the last out property, for example
            // [Descriptor, ReturnValue] passes while [ReturnValue, Descriptor] fails.
            Assert.assertEquals("ReturnValue", outProperties.get(outProperties.size() - 1).getName());
        }
    }

    @Test
    public void testAllMethodsHasReturnValueIn_Win32_Process () throws Exception
    {
        WmiObject printerClass = (WmiObject) getProxy().executeQuery("select * from meta_class WHERE __this ISA \"Win32_Process\"").get(0);
        
        List<SWbemMethod> methods = printerClass.getMethods().asList();
        for (SWbemMethod eachMethod : methods) 
        {
            WmiObject outParameters = eachMethod.getOutParameters();
            // For process methods only the presence of ReturnValue is checked, through a lookup by
            // name, and its position does not matter.
            Map<String, SWbemProperty> outProperties = outParameters.getProperties().asMapByName();
            Assert.assertNotNull("No ReturnValue in method " + eachMethod.getName(), outProperties.get("ReturnValue"));
        }
    }
    
    @Test
    public void testPrinterSecurity () throws Exception
    {
        // The printer is picked by a fixed name, so get(0) fails unless that printer exists on the
        // target.
        WmiObject printer = (WmiObject) getProxy().executeQuery("SELECT * FROM Win32_Printer WHERE Name = \"HP LaserJet 1018\"").get(0);
        
        SWbemMethod method = printer.getMethod("GetSecurityDescriptor");
        WmiObject outParameters = method.getOutParameters();
        Assert.assertEquals(new LinkedList<String>() {{
            add("Descriptor"); 
            add("ReturnValue");
        }}, outParameters.getPropertyNames());
    }
    
    @Test
    public void testPrinterSecurity_OLD () throws Exception
    {
        WmiObject printer = (WmiObject) getProxy().executeQuery("SELECT * FROM Win32_Printer WHERE Name = \"HP LaserJet 1018\"").get(0);
        
        // JIVariant.OUT_IDISPATCH() fills the out slot for the descriptor, so results[0] is the
        // return code and results[1] is the descriptor object.
        WmiVariant[] results = printer.callMethodA("GetSecurityDescriptor", new Object[] {JIVariant.OUT_IDISPATCH()});
        
        int result = results[0].asInt();
        Assert.assertEquals(0, result);
        
        WmiObject securityDescriptor = new SWbemObject(results[1]);
        
        Integer controlFlags = new IntegerProperty(securityDescriptor, "ControlFlags").get();
        // The masked int is widened to long to match 0x0004L, for example flags 0x0005 give 4 and
        // pass, while 0x0001 gives 0 and fails.
        Assert.assertEquals("DACL should present", 0x0004L, controlFlags & 0x0004);
        
        @SuppressWarnings("unchecked")
        List<SWbemObject> dacls = (List<SWbemObject>) new ArrayProperty(securityDescriptor, "DACL", new WmiObjectConverter() {
                                    @Override
                                    public Object convertFrom (WmiVariant value) throws WmiException
                                    {
                                        return new SWbemObject(value);
                                    }
        }).get();
        Assert.assertNotNull(dacls);
    }
}
