// Stands in for the "policyType" type of CXF's CORBA binding schema (cxf-rt-bindings-corba, which no registry serves).
package org.apache.cxf.binding.corba.wsdl;

/**
 * Schema bean created by ObjectFactory; callers only construct it.
 */
public class PolicyType extends org.apache.cxf.wsdl.TExtensibilityElementImpl
{
}
