// Stands in for the implementation of "corbaType" in CXF's CORBA binding schema (cxf-rt-bindings-corba, which no registry serves).
package org.apache.cxf.binding.corba.wsdl;

/**
 * Base of every child element that a typeMapping holds.
 */
public class CorbaTypeImpl extends CorbaType
{
}
