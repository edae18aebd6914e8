// Stand-in for RetrieveOptions of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): options of a property collector retrieval.
package com.vmware.vim25;

/**
 * Empty in this stub; the SDK class has maxObjects, capping the objects per result.
 */
public class RetrieveOptions
{
}
