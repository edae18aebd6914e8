/*
 * Adapts one Axis symbol-table parameter to SoapOperationParameter, resolving its Java class
 * through the owner service's symbol table and class loader and reporting its direction from its
 * mode.
 */
package com.renretec.linkserver.plugin.device.soap;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.wsdl.symbolTable.Parameter;
import org.apache.axis.wsdl.symbolTable.TypeEntry;

public class AxisSoapOperationParameter implements SoapOperationParameter
{
    Parameter parameter;
    private final AxisSoapService ownerService;

    public AxisSoapOperationParameter(Parameter aParameter, AxisSoapService ownerAxisSoapService)
    {
        this.parameter = aParameter;
        this.ownerService = ownerAxisSoapService;
    }

    @Override
    public TypeEntry getType()
    {
        return this.parameter.getType();
    }

    @Override
    public Class getParameterClass() throws ClassNotFoundException
    {
        QName xmlType = getType().getQName();
        String typeName = this.ownerService.getSymbolTable().getType(xmlType).getName();
        // For an array type name the brackets are stripped, the element class is loaded, and an
        // array of it is created only to obtain the array class, whose identity does not depend on
        // the length given.
        if (typeName.endsWith("[]"))
        {
            typeName = typeName.replace("[]", "");
            Class clazz = this.ownerService.getBuilder().loadClass(typeName);
            return Array.newInstance(clazz, 101).getClass();
        }
        else
        {
            // A primitive name maps to its TYPE class, since a class loader cannot load
            // primitives; any other name is loaded from the generated classes.
            Class primitiveClass = classForPrimitive(typeName);
            if (primitiveClass != null)
            {
                return primitiveClass;
            }
            else
            {
                return this.ownerService.getBuilder().loadClass(typeName);
            }
        }
    }

    /**
     * Lookup from a primitive keyword to its Class; an unknown name yields null, which
     * getParameterClass treats as not primitive.
     */
    static Map primitivesToClasses;
    static
    {
        HashMap tmp = new HashMap();
        tmp.put("boolean", Boolean.TYPE);
        tmp.put("byte", Byte.TYPE);
        tmp.put("char", Character.TYPE);
        tmp.put("short", Short.TYPE);
        tmp.put("int", Integer.TYPE);
        tmp.put("long", Long.TYPE);
        tmp.put("float", Float.TYPE);
        tmp.put("double", Double.TYPE);
        tmp.put("void", Void.TYPE);

        primitivesToClasses = Collections.unmodifiableMap(tmp);
    }

    public static Class classForPrimitive(String typeStr)
    {
        return (Class) primitivesToClasses.get(typeStr);
    }

    public String getName()
    {
      return this.parameter.getName();
    }

    public boolean isInput()
    {
        // INOUT counts as both input and output, so such a parameter is reported by both methods.
        return this.parameter.getMode() == Parameter.IN || this.parameter.getMode() == Parameter.INOUT;
    }

    public boolean isOutput()
    {
        return this.parameter.getMode() == Parameter.OUT || this.parameter.getMode() == Parameter.INOUT;
    }

}
