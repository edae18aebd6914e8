/*
 * Keeps one child node for each remote server in the system tree's device list, with the children
 * in the same order as the list. refresh rebuilds all children from the list and starts each
 * child's connection on the IO thread pool. addServer and reorder change the list and the children
 * together, and setupChildren offers a default local account when no server node exists.
 */
package com.renretec.aggregate.component.systemtree.context;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.operation.CreateServerAccountOperation;
import com.renretec.aggregate.client.operation.ShowHelpOperation;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.protocol.AggreGateDevice;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.systemtree.SystemTree;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

public class SystemTreeServersContext extends SystemTreeContext
{
    /**
     * Host of the default account that tryDefaultAccount probes.
     */
    public static final String DEFAULT_SERVER_ADDRESS = "localhost";
    
    public SystemTreeServersContext(SystemTree systemTree)
    {
        super(systemTree, "servers");
    }
    
    public void setupMyself() throws ContextException
    {
        super.setupMyself();
        
        setAutoExpand(true);
        
        setDescription(Pres.get().getString("stServers"));
        
        setIcon(ResourceManager.getImageIcon("st_servers"));
        
        setChildrenReorderable(true);
        
        addOperation(new CreateServerAccountOperation(this));
        
        addOperation(new ShowHelpOperation(this, "cl_st_servers"));
    }
    
    /**
     * The accounts are added once this context's own setup is complete, so each is set up as it is
     * added.
     */
    public void setupChildren() throws ContextException
    {
        super.setupChildren();
        
        refresh();
        
        // Runs after refresh, so the children list is empty only when the device list held no
        // remote servers.
        tryDefaultAccount();
    }
    
    private void tryDefaultAccount()
    {
        if (getChildren().size() == 0)
        {
            try
            {
                // Probes a local server on the default port with admin as username and password.
                // The confirmation appears only if both connect and login succeed, and any failure
                // is logged at debug level and ignored.
                RemoteServer localServer = new RemoteServer(DEFAULT_SERVER_ADDRESS, RemoteServer.DEFAULT_PORT, "admin", "admin");
                RemoteServerController controller = new RemoteServerController(localServer, true);
                controller.connect();
                controller.login();
                
                if (ClientUtils.confirm(Pres.get().getString("stCreateDefaultServerConnection")))
                {
                    addServer(localServer);
                }
            }
            catch (Exception ex)
            {
                Logger.getLogger("ag.system_tree").debug(
                        "Error connecting to local server using defaults", ex);
            }
        }
    }
    
    public synchronized void refresh()
    {
        // Existing children are destroyed first, so every refresh builds fresh server nodes and
        // reconnects each of them.
        destroyChildren(false);
        
        for (final AggreGateDevice dev : getSystemTree().getDeviceList().getDevices())
        {
            // Devices that are not remote servers get no node.
            if (! (dev instanceof RemoteServer))
            {
                continue;
            }
            
            final SystemTreeDeviceRootContext sc = new SystemTreeDeviceRootContext(
                    getSystemTree(), (RemoteServer)dev);
            
            addChild(sc);
            
            SwingWorker sw = new SwingWorker()
            {
                
                public Object doInBackground()
                {
                    sc.refresh();
                    
                    return null;
                }
                
            };
            
            // Each node's interactive refresh goes to the shared IO pool, so servers connect in
            // parallel and this method does not wait for them.
            ComponentHelper.getIoThreadPool().submit(sw);
            
        }
        
        this.expand();
        
        super.refresh();
    }
    
    /**
     * Runs on a worker: the device is removed from its old list position and inserted at index,
     * then the child node is moved to match. index counts positions after the removal; for
     * example, moving A to 2 in [A, B, C] gives [B, C, A]. A device not found in the list changes
     * nothing.
     */
    public void reorder(final SystemTreeContext con, final int index)
    {
        getWorkerManager().addWorker(new SwingWorker<Object, Object>()
        {
            public Object doInBackground()
            {
                try
                {
                    // Any node that is not a server node throws ClassCastException, which the
                    // catch below logs.
                    SystemTreeDeviceRootContext lsc = (SystemTreeDeviceRootContext)con;
                    AggreGateDevice dev = lsc.getDeviceController().getDevice();
                    int oldIndex = getSystemTree().getDeviceList().getDevices().indexOf(dev);
                    
                    if (oldIndex != -1)
                    {
                        dev = getSystemTree().getDeviceList().getDevices().remove(oldIndex);
                        getSystemTree().getDeviceList().getDevices().add(index, dev);
                        
                        reorderChild(con, index);
                    }
                    
                }
                catch (Exception ex)
                {
                    Logger.getLogger("ag.system_tree").error("Error reordering server accounts", ex);
                }
                
                return null;
            }
        });
    }
    
    public void onDoubleClick()
    {
        // Double-clicking the folder starts account creation.
        new CreateServerAccountOperation(this).execute();
    }
    
    public void addServer(final RemoteServer server)
    {
        // The device list changes at once; creating the node, its first interactive refresh and
        // the workspace save happen later, in that order, on the IO pool.
        getSystemTree().getDeviceList().add(server);
        
        SwingWorker sw = new SwingWorker()
        {
            public Object doInBackground()
            {
                final SystemTreeDeviceRootContext sc = new SystemTreeDeviceRootContext(getSystemTree(),
                        server);
                
                addChild(sc);
                sc.refresh();
                
                ComponentHelper.getMainFrame().saveWorkspace();
                
                return null;
            }
            
        };
        
        ComponentHelper.getIoThreadPool().submit(sw);
        
    }
}
