/*
 * JAXB-bound "typeMappingType" element that holds a required target namespace attribute and a
 * mixed list of CORBA type definitions. Each child's element name picks its concrete class. The
 * list is created lazily by its getter, and the "isSet" and "unset" pairs let callers tell an
 * absent value from an empty one.
 */
package org.apache.cxf.binding.corba.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import org.apache.cxf.wsdl.TExtensibilityElementImpl;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "typeMappingType", propOrder = {"structOrExceptionOrUnion"})
public class TypeMappingType extends TExtensibilityElementImpl {

    // With FIELD access, JAXB reads and writes this field directly, not through the getter. On
    // unmarshalling, the element name ("struct", "enum", …) picks the class to create. On
    // marshalling, the runtime class picks the element name.
    @XmlElements({@XmlElement(name = "anonstring", type = Anonstring.class), @XmlElement(name = "object", type = Object
            .class), @XmlElement(name = "enum", type = Enum.class), @XmlElement(name = "anonarray", type = Anonarray.class),
                         @XmlElement(name = "anonfixed", type = Anonfixed.class), @XmlElement(name = "sequence", type = Sequence.class),
                         @XmlElement(name = "union", type = Union.class), @XmlElement(name = "exception", type = Exception.class),
                         @XmlElement(name = "alias", type = Alias.class), @XmlElement(name = "anonwstring", type = Anonwstring.class),
                         @XmlElement(name = "struct", type = Struct.class), @XmlElement(name = "anonsequence", type = Anonsequence.class),
                         @XmlElement(name = "const", type = Const.class), @XmlElement(name = "fixed", type = Fixed.class),
                         @XmlElement(name = "array", type = Array.class)})
    protected List<CorbaTypeImpl> structOrExceptionOrUnion;
    // Required in the schema, yet this field stays null until set or unmarshalled.
    @XmlAttribute(name = "targetNamespace", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String targetNamespace;

    // Returns the live list, so adds go straight into this object. The first call after null or
    // unset creates an empty list.
    public List<CorbaTypeImpl> getStructOrExceptionOrUnion() {
        if (structOrExceptionOrUnion == null) {
            structOrExceptionOrUnion = new ArrayList<>();
        }
        return this.structOrExceptionOrUnion;
    }

    public boolean isSetStructOrExceptionOrUnion() {
        // False both when the list was never created and when it is empty.
        return ((this.structOrExceptionOrUnion != null) && (!this.structOrExceptionOrUnion.isEmpty()));
    }

    public void unsetStructOrExceptionOrUnion() {
        // Drops the list, so a list obtained earlier from the getter is no longer attached.
        this.structOrExceptionOrUnion = null;
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public void setTargetNamespace(String value) {
        this.targetNamespace = value;
    }

    public boolean isSetTargetNamespace() {
        return (this.targetNamespace != null);
    }

}
