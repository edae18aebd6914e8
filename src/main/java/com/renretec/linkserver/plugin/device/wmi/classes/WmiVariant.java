/*
 * Wraps a j-Interop JIVariant and exposes typed accessors over it. Each accessor calls the
 * matching JIVariant getter and turns a JIException into a WmiException whose message names the
 * variant and the target type, keeping the original as its cause. isNull and getJIVariant call
 * through without any wrapping.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;

public class WmiVariant {

    /**
     * Package-private, so classes in this package can reach the raw variant directly; every
     * accessor dereferences it, so it must be non-null for them to work.
     */
    JIVariant jiVariant;

    public WmiVariant(JIVariant jiVariant) {
        super();
        this.jiVariant = jiVariant;
    }

    public JIVariant getJIVariant() {
        return jiVariant;
    }

    public IJIComObject asComObject() throws WmiException {
        try {
            return jiVariant.getObjectAsComObject();
        } catch (JIException ex) {
            throw new WmiException("Unable to convert value of " + jiVariant + " to a COM object" + ": " + ex.getMessage(), ex);
        }
    }

    public JIArray asArray() throws WmiException {
        try {
            return jiVariant.getObjectAsArray();
        } catch (JIException ex) {
            throw new WmiException("Unable to convert value of " + jiVariant + " to Array" + ": " + ex.getMessage(), ex);
        }
    }

    public int asInt() throws WmiException {
        try {
            return jiVariant.getObjectAsInt();
        } catch (JIException ex) {
            throw new WmiException("Unable to convert value of " + jiVariant + " to int" + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns the j-Interop JIString wrapper, whereas asString2 returns a plain Java String
     * through a separate JIVariant getter; their error messages tell them apart as method 1 and
     * method 2.
     */
    public JIString asString() throws WmiException {
        try {
            return jiVariant.getObjectAsString();
        } catch (JIException ex) {
            throw new WmiException("Unable to convert value of " + jiVariant + " to String (method 1)" + ": " + ex.getMessage(), ex);
        }
    }

    public String asString2() throws WmiException {
        try {
            return jiVariant.getObjectAsString2();
        } catch (JIException ex) {
            throw new WmiException("Unable to convert value of " + jiVariant + " to String (method 2)" + ": " + ex.getMessage(), ex);
        }
    }

    public boolean isNull() {
        return jiVariant.isNull();
    }

    /**
     * Returns whatever Java object the variant holds, and WmiObject.decode chooses a conversion by
     * that object's class.
     */
    public Object getObject() throws WmiException {
        try {
            return jiVariant.getObject();
        } catch (JIException ex) {
            throw new WmiException("Unable to extract value of " + jiVariant + "during decoding" + ": " + ex.getMessage(), ex);
        }
    }

    public boolean asBoolean() throws WmiException {
        try {
            return jiVariant.getObjectAsBoolean();
        } catch (JIException ex) {
            throw new WmiException("Unable to convert value of " + jiVariant + " to boolean" + ": " + ex.getMessage(), ex);
        }
    }

    public long asLong() throws WmiException {
        try {
            return jiVariant.getObjectAsLong();
        } catch (JIException ex) {
            throw new WmiException("Unable to convert value of " + jiVariant + " to long" + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * The result is the variant's type code as reported by JIVariant.
     */
    public int getType() throws WmiException {
        try {
            return jiVariant.getType();
        } catch (JIException ex) {
            throw new WmiException("Unable to get type of Variant " + jiVariant + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * For a variant that holds another variant, unwraps one level and wraps the inner variant as a
     * new WmiVariant.
     */
    public WmiVariant asVariant() throws WmiException {
        try {
            return new WmiVariant(jiVariant.getObjectAsVariant());
        } catch (JIException ex) {
            throw new WmiException("Unable to convert value of " + jiVariant + " to Variant" + ": " + ex.getMessage(), ex);
        }
    }

}
