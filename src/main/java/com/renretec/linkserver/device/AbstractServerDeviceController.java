/*
 * Base class for server device controllers. The type and type name are fixed at construction, and
 * the context passed to install is kept for subclasses to read through getDeviceContext, which
 * returns null until install has run. uninstall, start and stop do nothing here, and
 * getDeviceIconId returns null.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.ServerDeviceController;

public abstract class AbstractServerDeviceController implements ServerDeviceController
{
    private String type;
    private String typeName;
    private DeviceContext deviceContext;

    public AbstractServerDeviceController(String type, String typeName)
    {
        this.type = type;
        this.typeName = typeName;
    }

    @Override
    public void install(DeviceContext aDeviceContext) throws ContextException
    {
        deviceContext = aDeviceContext;
    }

    @Override
    public void uninstall() throws ContextException
    {
    }

    @Override
    public void start()
    {
    }

    @Override
    public void stop()
    {
    }

    @Override
    public String getType()
    {
        return type;
    }

    @Override
    public String getTypeName()
    {
        return typeName;
    }

    protected DeviceContext getDeviceContext()
    {
        return deviceContext;
    }

    public String getGroupName()
    {
        // The group name is the type with "Group" appended, so a controller of type "foo" reports
        // "fooGroup".
        return getType() + "Group";
    }

    public String getDeviceIconId()
    {
        return null;
    }
}
