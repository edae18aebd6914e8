/*
 * Controller for the generic device type, under the generic name and with no icon of its own.
 */
package com.renretec.linkserver.device;

import com.renretec.linkserver.Lsres;

public class GenericDeviceController extends AbstractServerDeviceController
{
    public GenericDeviceController()
    {
        super("generic", Lsres.get().getString("devTypeGeneric"));
    }

    @Override
    public String getDeviceIconId()
    {
        return null;
    }
}
