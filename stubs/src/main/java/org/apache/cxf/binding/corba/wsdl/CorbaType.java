// Stands in for the "corbaType" type of CXF's CORBA binding schema (cxf-rt-bindings-corba, which no registry serves).
package org.apache.cxf.binding.corba.wsdl;

import org.apache.cxf.wsdl.TExtensibilityElementImpl;

/**
 * Common type of every CORBA type mapping; the instances are always CorbaTypeImpl.
 */
public abstract class CorbaType extends TExtensibilityElementImpl
{
}
