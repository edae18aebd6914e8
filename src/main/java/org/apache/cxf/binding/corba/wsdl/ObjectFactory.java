/*
 * JAXB registry for the CORBA binding schema. A no-argument create method exists for each schema
 * type. The five top-level elements (address, typeMapping, operation, binding, policy) each have a
 * create method that wraps a value in a JAXBElement under a fixed qualified name. The @XmlRegistry
 * mark lets a JAXBContext built on this package find the @XmlElementDecl methods and map those
 * element names to their value types when marshalling and unmarshalling.
 */
package org.apache.cxf.binding.corba.wsdl;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
    private final static QName _Address_QNAME = new QName("http://cxf.apache.org/bindings/corba", "address");
    private final static QName _TypeMapping_QNAME = new QName("http://cxf.apache.org/bindings/corba", "typeMapping");
    private final static QName _Operation_QNAME = new QName("http://cxf.apache.org/bindings/corba", "operation");
    private final static QName _Binding_QNAME = new QName("http://cxf.apache.org/bindings/corba", "binding");
    private final static QName _Policy_QNAME = new QName("http://cxf.apache.org/bindings/corba", "policy");

    /**
     * JAXB needs a public no-argument constructor to instantiate the registry itself.
     */
    public ObjectFactory() {
    }

    public Unionbranch createUnionbranch() {
        return new Unionbranch();
    }

    public Const createConst() {
        return new Const();
    }

    public TypeMappingType createTypeMappingType() {
        return new TypeMappingType();
    }

    /**
     * Java resolves a type of this package ahead of java.lang, so "Object" here means such a class
     * when the package declares one, as for Exception and Enum below. TypeMappingType maps the
     * "object" element to the same type.
     */
    public Object createObject() {
        return new Object();
    }

    public OperationType createOperationType() {
        return new OperationType();
    }

    public Any createAny() {
        return new Any();
    }

    public Union createUnion() {
        return new Union();
    }

    public Struct createStruct() {
        return new Struct();
    }

    public Anonsequence createAnonsequence() {
        return new Anonsequence();
    }

    public NamedType createNamedType() {
        return new NamedType();
    }

    public ParamType createParamType() {
        return new ParamType();
    }

    public Anonfixed createAnonfixed() {
        return new Anonfixed();
    }

    public RaisesType createRaisesType() {
        return new RaisesType();
    }

    public MemberType createMemberType() {
        return new MemberType();
    }

    public Array createArray() {
        return new Array();
    }

    public Alias createAlias() {
        return new Alias();
    }

    public Anonarray createAnonarray() {
        return new Anonarray();
    }

    public Anonstring createAnonstring() {
        return new Anonstring();
    }

    public Sequence createSequence() {
        return new Sequence();
    }

    public ArgType createArgType() {
        return new ArgType();
    }

    /**
     * The only method that returns a different class from its declared type: the CorbaType
     * interface is backed by CorbaTypeImpl. That is also the element type of TypeMappingType's
     * member list.
     */
    public CorbaType createCorbaType() {
        return new CorbaTypeImpl();
    }

    public PolicyType createPolicyType() {
        return new PolicyType();
    }

    public AddressType createAddressType() {
        return new AddressType();
    }

    public Enumerator createEnumerator() {
        return new Enumerator();
    }

    public CaseType createCaseType() {
        return new CaseType();
    }

    public Exception createException() {
        return new Exception();
    }

    public BindingType createBindingType() {
        return new BindingType();
    }

    public Anonwstring createAnonwstring() {
        return new Anonwstring();
    }

    public Fixed createFixed() {
        return new Fixed();
    }

    public Enum createEnum() {
        return new Enum();
    }

    @XmlElementDecl(namespace = "http://cxf.apache.org/bindings/corba", name = "address")
    public JAXBElement<AddressType> createAddress(AddressType value) {
        // A null scope makes JAXBElement treat the element as global. The value is wrapped as is,
        // so the same instance is shared with the caller.
        return new JAXBElement<>(_Address_QNAME, AddressType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://cxf.apache.org/bindings/corba", name = "typeMapping")
    public JAXBElement<TypeMappingType> createTypeMapping(TypeMappingType value) {
        return new JAXBElement<>(_TypeMapping_QNAME, TypeMappingType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://cxf.apache.org/bindings/corba", name = "operation")
    public JAXBElement<OperationType> createOperation(OperationType value) {
        return new JAXBElement<>(_Operation_QNAME, OperationType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://cxf.apache.org/bindings/corba", name = "binding")
    public JAXBElement<BindingType> createBinding(BindingType value) {
        return new JAXBElement<>(_Binding_QNAME, BindingType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://cxf.apache.org/bindings/corba", name = "policy")
    public JAXBElement<PolicyType> createPolicy(PolicyType value) {
        return new JAXBElement<>(_Policy_QNAME, PolicyType.class, null, value);
    }

}
