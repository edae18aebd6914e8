/*
 * Represents one remote server account as a node in the system tree. It owns the device controller
 * created for that account and keeps the node's connection state, icon, description and popup menu
 * in step with the server. refresh tears down children, operations and the old session, then
 * reconnects through connect, loads the tree, opens an event log frame and registers favourites,
 * trackers and a user listener; setConnected(false) undoes those registrations. A timer started
 * from setupMyself pings the server while connected and drops the connection when a ping fails, or
 * tries a non-interactive refresh while disconnected. The connected and refreshing flags are
 * shared between the timer thread, worker threads and UI callbacks.
 */
package com.renretec.aggregate.component.systemtree.context;

import com.renretec.aggregate.client.ClientFrame;
import com.renretec.aggregate.client.ClientPermissionChecker;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.gui.dialog.PropertiesDialog;
import com.renretec.aggregate.client.operation.CreateServerAccountOperation;
import com.renretec.aggregate.client.operation.InvokeActionOperation;
import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.client.util.UniqueFrameNameMaker;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.communication.CommandProcessorStatistics;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.protocol.AggreGateCommandUtils;
import com.renretec.aggregate.common.protocol.OutgoingAggreGateCommand;
import com.renretec.aggregate.common.protocol.ProxyContext;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.devicebrowser.DeviceBrowser;
import com.renretec.aggregate.component.eventlog.EventLog;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;
import com.renretec.aggregate.component.systemtree.SystemTree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingWorker;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SystemTreeDeviceRootContext extends SystemTreeDeviceContext
{
	/**
	 * Name of the variable that exposes the account parameters; setupMyself binds its getter and
	 * setter directly to the server bean.
	 */
	private static final String V_SERVER = "server";
	
	/**
	 * Used as both the initial delay and the repeat interval of the check timer, so the first
	 * check runs ten seconds after setup.
	 */
	private static final int SERVER_CHECK_PERIOD = 10000;  // Period of server connection checks, ms
	
    /**
     * Account bean shared with the device controller built in the constructor; the V_SERVER setter
     * changes it in place, and each refresh reads its credentials again.
     */
    private final RemoteServer server;
    
    /**
     * Set by connect from the server's version variable; nothing clears it on disconnect, so it
     * holds the value from the last successful connect.
     */
    private String serverVersion;
    
    /**
     * Docked event log frame opened by refresh; setConnected(false) removes it and resets this to
     * null so a later refresh can open a fresh one.
     */
    private InternalFrame eventLogFrame;
    
    /**
     * Created by startOnlineCheckTimer during setupMyself and cancelled by stop.
     */
    private Timer checkServerIsOnlineTimer;
    
    /**
     * Written only through setConnected, but read without the monitor by the timer task,
     * getDescription and onDoubleClick.
     */
    private boolean connected; // Flag: true - connection is OK, false - connection is NOT OK 

    /**
     * True for the whole of refresh(boolean) and cleared in its finally block; onDoubleClick and
     * the timer task do not start another refresh while it is set.
     */
    private boolean refreshing;  // Flag: true - refresh operation is started, false - no refresh operation
    
    /**
     * Icons picked by updateStatus; the disabled icon wins over online and offline.
     */
    private static final String ONLINE_ICON_ID = "st_server";
    
    private static final String OFFLINE_ICON_ID = "st_server_offline";
    
    private static final String DISABLED_ICON_ID = "st_server_disabled";
    
    /**
     * The connected account's user context on the server, looked up by username in refresh;
     * userUpdateListener is attached to it there and detached in setConnected(false).
     */
    private Context userContext;
    
    /**
     * The device controller is built from the system tree's factory before the server field is
     * set, and the server name becomes this context's name.
     */
    public SystemTreeDeviceRootContext(SystemTree systemTree, RemoteServer server)
    {
        super(systemTree, systemTree.getDeviceControllerFactory().createDeviceController(server), server.getName());
        
        this.server = server;
    }
    
    public void setupMyself() throws ContextException
    {
        setAutoExpand(true);
        
        // Adds this node's controller to the global controller list; this class never removes it
        // again.
        ComponentHelper.getDeviceControllers().add(getDeviceController());
        
        // We'll connect manually 
        setDelayedInitialization(true);
        
        super.setupMyself();
        
        // The getter and setter below convert between the server bean and a table in the
        // FORMAT_SERVER format, so editing this variable edits the account itself.
        VariableDefinition vd = new VariableDefinition(V_SERVER, CreateServerAccountOperation.FORMAT_SERVER, true, true, Pres.get().getString("stServerAccountParams"), "default");
        vd.setGetter(new VariableGetter()
        {
            public DataTable get(Context con, VariableDefinition def, CallerController caller,
                    RequestController controller) throws ContextException
            {
                return DataTableConversion.beanToTable(server, CreateServerAccountOperation.FORMAT_SERVER, true);
            }
        });
        
        vd.setSetter(new VariableSetter()
        {
            @Override
            public boolean set(Context con, VariableDefinition def, CallerController caller,
                    RequestController controller, DataTable value) throws ContextException
            {
                // Only the first record of the incoming table is copied into the bean;
                // reconnecting with the new values is left to the caller, such as the
                // edit-parameters menu item, which refreshes after its dialog.
                DataTableConversion.populateBeanFromRecord(server, value.rec(), CreateServerAccountOperation.FORMAT_SERVER, true);
                
                return true;
            }
        });
        
        addVariableDefinition(vd);
        
        initPopupMenu();
        
        // Started last, after the variable and menu exist; the first check fires
        // SERVER_CHECK_PERIOD ms later.
        startOnlineCheckTimer();
    }
    
    /**
     * Builds the tree label from the server's description and info. The connected form inserts a
     * version note when the reported version differs from the expected literal. The disconnected
     * form inserts the localized not-connected text instead.
     */
    public String getDescription()
    {
    	// Если есть сервер
        if (this.getServer() != null)
        {
        	// Если есть соединение с сервером
        	if (this.connected)
        	{
        		// Информация о подключении
        		String res = this.getServer().getDescription() + " (";
        		// Any other value, including null if the version record had none, adds the
        		// mismatch note in front of the info.
        		if (!"4.50.00".equals(this.serverVersion)) res += "version mismatch: v" + this.serverVersion + ", ";
        		res += this.getServer().getInfo();
        		res += ")";
        		return res;
        	}
        	else
        	{
        		// Сообщение что соединение разорвано
        		return this.getServer().getDescription() +
        			" (" + Pres.get().getString("stNotConnected") + ", " +
        			this.getServer().getInfo() + ")";
        	}
        }
        return super.getDescription();
    }
    
    private void startOnlineCheckTimer()
    {
    	Logger.getLogger("ag.system_tree").debug("Starting timer task that checks server connection");
    	
        // The thread name includes the server's string form, which tells the per-server timer
        // threads apart; this Timer constructor makes a non-daemon thread that runs until stop
        // cancels it.
        checkServerIsOnlineTimer = new Timer("checkServerIsOnline/" + this.server);
        CheckServerIsOnlineTimerTask tt = new CheckServerIsOnlineTimerTask();
        // Fixed-delay scheduling: each run starts SERVER_CHECK_PERIOD ms after the previous one
        // ends, so a slow ping pushes later checks back.
        checkServerIsOnlineTimer.schedule(tt, SERVER_CHECK_PERIOD, SERVER_CHECK_PERIOD);
    }
    
    /**
     * The no-argument form is the interactive one, used by user actions and the permissions
     * listener; it may show dialogs and offer account registration.
     */
    public synchronized void refresh()
    {
    	this.refresh(true);
    }
    
    /**
     * Synchronized on this context, the same monitor the timer's ping section takes, so a ping and
     * a reconnect never overlap. Every call first returns the node to a clean disconnected state;
     * an early return leaves it offline with no children.
     */
    public synchronized void refresh(boolean interactive)
    {
    	try
    	{
	    	Logger.getLogger("ag.system_tree").debug("Refreshing remote server context");
	    	
	    	this.refreshing = true;
	    	
	    	// Running operations are interrupted before they are removed and before children are
	    	// destroyed, so nothing keeps working on the old session's contexts.
	    	this.interruptActionOperations();
	    	
	    	this.removeActionOperations();
	    	
	        this.destroyChildren(false);
	        
	        // Besides setting the offline icon, this closes the event log frame, detaches the user
	        // listener, and drops the favourites, trackers and remote context of the previous
	        // session.
	        this.setConnected(false);
	        
	        try
	        {
	            this.getDeviceController().disconnect();
	        }
	        catch (Exception ex)
	        {
	            // A failed disconnect is only logged at debug level, so the reconnect still
	            // proceeds.
	            Logger.getLogger("ag.system_tree").debug("Disconnection error", ex);
	        }
	        
	        // Without both a username and a password no connection is tried; the node stays
	        // offline, and each timer run retries and logs this warning again.
	        if (this.getServer().getUsername() == null || this.getServer().getPassword() == null)
	        {
	            Logger.getLogger("ag.system_tree").warn(
	                    "Auth credentials for '" + server + "' are not complete");
	            
	            return;
	        }
	        
	        // connect returns false for a disabled account or a failed connect, login or start. It
	        // throws ContextRuntimeException if the version read fails, and that escapes after the
	        // finally block clears refreshing.
	        if (! this.connect(interactive))
	        {
	        	return;
	        }
	        
	        // Loaded and connected are set only after connect succeeded; setConnected(true)
	        // switches the icon to the online one.
	        this.setLoaded(true);
	        
	        this.setConnected(true);
	        
	        this.expand();
	        
	        // The user context name is derived from the account's username; if the server has no
	        // such context, no listener is registered and later permission changes trigger
	        // nothing.
	        this.userContext = this.getDeviceController().getContextManager().get(ContextUtils.userContextName(getServer().getUsername()));
	        if (this.userContext != null)
	          this.userContext.addEventListener("updated", userUpdateListener);
	        
	        String eventFrameKey = "eventlog." + this.getServer().getName();
	        
	        // Any frame already using this per-server key is removed first, so repeated refreshes
	        // do not stack event log frames.
	        ClientUtils.removeFrame(eventFrameKey, true);
	        List<String> filterContexts = ContextUtils.expandMaskToPaths(ContextUtils.createName(new String[] { "users", "*", "filters" }), this.getDeviceController().getContextManager(), null);
	        // The event log opens only when the mask built from users, any name and filters
	        // expands to at least one context visible through this connection.
	        if (filterContexts.size() > 0)
	        {
	          try
	          {
	            EventLog el = new EventLog(this.getDeviceController());
	            el.start(true);
	            WindowLocation location = new WindowLocation(WindowLocation.STATE_DOCKED, 2, 0, InternalFrame.SIZE_EVENT_LOG);
	            this.eventLogFrame = new InternalFrame(eventFrameKey, this.getServer() + " - " + Cres.get().getString("elEventLog"), location, el, false, false, "cl_event_log");
	            this.eventLogFrame.setFrameIcon(ResourceManager.getImageIcon("fr_event_log"));
	            ComponentHelper.getMainFrame().addFrame("main", ClientFrame.MAIN_DASHBOARD_DESCRIPTION, this.eventLogFrame);
	          }
	          catch (Exception ex)
	          {
	            // Event log failures are logged and do not abort the refresh.
	            Logger.getLogger("ag.event_log").error("Error initializing event log", ex);
	          } 
	        }
	        
	        Context autorunContext = this.getDeviceController().getContextManager().get(ContextUtils.autorunActionsContextName(this.getServer().getUsername()));
	        if (autorunContext != null)
	        {
	          // If the account has an autorun actions context, its actions are invoked under the
	          // name autorun, right after the event log is set up.
	          InvokeActionOperation.invoke(this, "autorun", autorunContext, this.getDeviceController(), null);
	        }

	        // Both casts require the factory to have built a RemoteServerController for this
	        // server; any other controller type throws ClassCastException here.
	        ComponentHelper.getMainFrame().getFavourites().addFavourites((RemoteServerController)this.getDeviceController());
	        ComponentHelper.getMainFrame().getTrackers().addTrackers((RemoteServerController)this.getDeviceController());
	        
	        // Runs after the connection, frames and registrations are in place.
	        super.refresh(false, false);
    	}
    	finally
    	{
    		// Runs on every exit path, including the early returns and exceptions above.
    		refreshing = false;
    	}
    }
    
	/**
	 * Удаление команд из контекста
	 */
	private void removeActionOperations()
	{
		// Operations
		for (Operation op : new ArrayList<Operation>(this.getOperations()))
			this.removeOperation(op.getName());
	}
	
	/**
	 * Соединение с сервером. При невозможности подключения выдает сообщения
	 * об ошибках.
	 * @param interactive показывать диалоговые окна при нарушении соединения
	 * @return true - соединение установлено, false - соединения нет
	 * @throws ContextRuntimeException если не удалось получить версию сервера
	 */
    private boolean connect(boolean interactive) throws ContextRuntimeException
	{
    	// Сервер выключен, ему не нужно соединение
        if (this.server.isDisabled())
        	return false;
    	
        // Пытаемся подключиться к серверу
        try
        {
        	// Подключение к серверу
            this.getDeviceController().connect();
            
            // Логин
            try
            {
                // A login failure is treated as a possibly missing account: only in interactive
                // mode is the user offered to register it.
                this.getDeviceController().login();
            }
            catch (Exception ex)
            {
            	// В неинтерактивном режиме не регистрируемся
            	if (!interactive)
            		return false;
            	
                // After confirmation, register is called on the root context with the username and
                // the password twice, and login is retried.
                try
                {
                    boolean conf = ClientUtils.confirm(MessageFormat.format(Pres.get().getString("rlsConfirmRegisterNewAccount"), new Object[] { this.getServer(), ex.getMessage() }));
                    
                    if (!conf)
                    {
                        return false;
                    }
                    
                	// Регистрация
                    ((ProxyContext)this.getDeviceController().getContextManager().getRoot()).callFunction("register", new Object[] { this.getServer().getUsername(), this.getServer().getPassword(), this.getServer().getPassword() });
                    // Логин
                    this.getDeviceController().login();
                }
                catch (Exception ex2)
                {
                	// Errors from registration or the second login are shown here at INFO level,
                	// and the attempt ends without the outer connection-error dialog.
                	ClientUtils.showError(Level.INFO, ex2);
                    return false;
                }
            }
            
            // Стартуем соединение
            this.getDeviceController().start();
        }
        // Исключение
        catch (Exception ex)
        {
        	// Сообщение об ошибке показываем только в интерактивном режиме
            if (interactive)
            	ClientUtils.showError(Level.INFO,
            		Pres.get().getString("stServerConnectionError"),
                    MessageFormat.format(Pres.get().getString("stErrWhileCommunicating"), this.server), ex);
            
            // Connect, login and start failures all end here; the dialog appears only in
            // interactive mode, so timer retries fail silently.
            return false;
        }
        
        // Получение контекста
        this.setRemoteContext((ProxyContext)this.getDeviceController().getContextManager().getRoot());
        
        try
        {
        	// Получение версии сервера
            DataTable versionTable = ((ProxyContext)this.getDeviceController().getContextManager().getRoot()).getVariable("version");
            
            // Only the first record's version field is read; getDescription compares it.
            serverVersion = versionTable.rec().getString("version");
            
            return true;
        }
        catch (ContextException ex)
        {
        	// Исключение при получении версии сервера
            throw new ContextRuntimeException(ex.getMessage(), ex);
        }
    }
	
    /**
     * Отключение
     */
	public void stop()
	{
		// Cancelled first, so no timer check can reconnect while the base stop and the disconnect
		// run.
		this.checkServerIsOnlineTimer.cancel();
		
		super.stop();
		
		// Clears the event log frame, the listener, favourites, trackers and remote context, as on
		// any disconnect.
		this.setConnected(false);
		
		try
		{
			this.getDeviceController().disconnect();
		}
		catch (Exception ex)
		{
			Logger.getLogger("ag.system_tree").debug("Disconnection error", ex);
		}
	}
    
    private PropertiesEditor createPropertiesEditor()
    {
        // Edits the controller's settings, with the model bound to this connection's context
        // manager; the edit-parameters menu item shows it in a dialog.
        PropertiesEditor pe = new PropertiesEditor(
            ComponentHelper.getMainFrame(), this, null, this.getDeviceController().getSettings(), false, true, false, false, "default");
        
        pe.getModel().setContextManager(this.getDeviceController().getContextManager());
        
        return pe;
    }
    
    RemoteServer getServer()
    {
        return this.server;
    }
    
    public boolean isFilterable()
    {
        return false;
    }
    
    /**
     * When connected, the base double-click behaviour applies; otherwise an interactive reconnect
     * is queued unless a refresh is already running.
     */
    public void onDoubleClick()
    {
        if (this.isConnected())
        {
            super.onDoubleClick();
        }
        else
        {
        	// Если нет соединения с сервером и обновление не запущено, пробуем подключиться
	        if (! refreshing)
	        {
	        	// refresh makes network calls and waits on this context's monitor, so it runs in a
	        	// SwingWorker handed to the worker manager.
	        	this.getWorkerManager().addWorker(new SwingWorker<Object, Object>()
	            {
	                public Object doInBackground()
	                {
	                    try
	                    {
	                        refresh();
	                    }
	                    catch (Exception ex)
	                    {
	                        Logger.getLogger("ag.system_tree").info("Error refreshing context", ex);
	                    }
	                    
	                    return null;
	                }
	            });
	        }
        }
    }
    
    private boolean isConnected()
    {
		return connected;
	}
    
    /**
     * Установка признака подключения.
     * Если false - то закрываем некоторые фреймы.
     * @param connected признак подключения или отключения
     */
    private void setConnected(boolean connected)
    {
		// Only this method writes the flag, so the icon and the cleanup below always follow it.
		this.connected = connected;
		
		// Обновление иконки сервера
		this.updateStatus(connected);
		
		if (!connected)
		{
			if (this.eventLogFrame != null)
	        {
	          ClientUtils.removeFrame(this.eventLogFrame);
	          this.eventLogFrame = null;
	        }
	
			// While the application is stopping, the user listener stays attached and the
			// reference is kept.
			if (! ComponentHelper.isStopFlag())
			{
				try
				{
					if (userContext != null)
					{
						userContext.removeEventListener("updated", userUpdateListener);
						userContext = null;
					}
				}
				catch (Exception ex)
				{
					Logger.getLogger("ag.system_tree").warn("Error during cleanup", ex);
				}
			}
			
			// Runs on every disconnect, including the first one in refresh before anything was
			// registered.
			ComponentHelper.getMainFrame().getFavourites().removeFavourites((RemoteServerController)this.getDeviceController(), null);
        	ComponentHelper.getMainFrame().getTrackers().removeTrackers((RemoteServerController)this.getDeviceController());
        	
        	// Clears the proxy root that connect set.
        	this.setRemoteContext(null);
		}
	}
    
    /**
     * Обновление иконки в дереве систем.
     * @param connected признак соединения
     */
    private void updateStatus(boolean connected)
	{
    	// A disabled account shows the disabled icon whatever the connection flag says.
    	if (this.server.isDisabled())
    	{
    		this.setIcon(ResourceManager.getImageIcon(DISABLED_ICON_ID));
    	}
    	else
    	{
	    	this.setIcon(
	    		connected ? ResourceManager.getImageIcon(ONLINE_ICON_ID) :
	    				ResourceManager.getImageIcon(OFFLINE_ICON_ID));
    	}
	}

    
	/**
	 * Runs on the timer thread. While connected, it pings under the context's monitor and checks
	 * connected again inside the lock, because a refresh or stop may have changed it in the
	 * meantime. A failed ping runs the same teardown as the start of refresh. While disconnected,
	 * and with no refresh running, it tries a non-interactive reconnect.
	 */
	private class CheckServerIsOnlineTimerTask extends TimerTask
    {
        public void run()
        {
            try
            {
            	// Если соединение работает
            	if (connected)
            	{
                    synchronized (SystemTreeDeviceRootContext.this)
                    {
                    if (connected)
                    try
                    {
                    	// Ответ на пакет PING говорит, что связь с сервером не порвана
                        OutgoingAggreGateCommand ping = AggreGateCommandUtils.startMessage();
                        // The ping waits five times the account's connection timeout, computed as
                        // a long; for example, a timeout of 2000 gives 10000.
                        ping.setTimeout(server.getConnectionTimeout() * 5L);
                        getDeviceController().sendCommand(ping);

                    }
                    catch (Exception ex)
                    {
                    	// Any exception from building or sending the ping counts as a lost
                    	// connection.
                    	Logger.getLogger("ag.system_tree").warn("Connection lost");
                    	
                    	// Нет соединения с сервером
                    	interruptActionOperations();
                    	
                    	removeActionOperations();
                    	
                        destroyChildren(false);
                        
                        setConnected(false);

                        // Разрываем соединение
                        getDeviceController().disconnect();
                    }
                    }
            	}
            	// Попытка соединения, если сейчас оно разорвано
            	else if (! refreshing)
            	{
            		try
            		{
            			// Нет блокировки от другого потока
            			if (!Thread.holdsLock(this))
            			{
            				// Non-interactive, so a failed retry shows no dialog and a login
            				// failure offers no registration.
            				refresh(false);
            			}
            		}
            		catch (Exception ex)
            		{
            			Logger.getLogger("ag.system_tree").warn("Error refreshing context", ex);
            		}
            	}
            }
            catch (Exception ex)
            {
                // Catching here keeps exceptions from leaving run; an uncaught exception would end
                // the Timer thread and stop all later checks.
                Logger.getLogger("ag.system_tree").debug("Exception in check connection timer task", ex);
            }
        }
    }
	
    /**
     * Удаление сервера.
     */
    private void removeServer()
    {
        // After confirmation, the account leaves the device list at once; destroying the node and
        // saving the workspace happen later on a worker.
        if (! ClientUtils.confirm(Pres.get().getString("stSureToRemoveServer"))){return;}
        
        getSystemTree().getDeviceList().remove(this.server.getName());
        getWorkerManager().addWorker(new SwingWorker<Object, Object>()
        {
            public Object doInBackground()
            {
                destroy(false);
                ComponentHelper.getMainFrame().saveWorkspace();
                return null;
            }
        });
    }
    
    /**
     * Обработка действий с клавиатуры
     */
	public void processKeyEvent(KeyEvent e)
    {
        // Only a bare Delete key, with no modifier held, removes the server.
        if (e.getKeyCode() == KeyEvent.VK_DELETE && e.getModifiers() == 0)
        {
            removeServer();
        }
    }
    
    private void initPopupMenu()
    {
        // The device browser and statistics items below depend on ADMIN permission as checked
        // once, when setupMyself builds the menu.
        addPopupMenuItem(Pres.get().getString("stEditServerAccountParams"), null, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // An OK result means the edits were accepted; the workspace is saved and
                // the server reconnects with the new parameters.
                if (new PropertiesDialog(ComponentHelper.getMainFrame(), Pres.get().getString("stServerAccountParams"), true,
                        createPropertiesEditor()).run() == PropertiesDialog.OK_OPTION)
                {
                    // The workspace is saved before the refresh, so the edited account is stored
                    // even if the reconnect fails.
                    getWorkerManager().addWorker(new SwingWorker<Object, Object>()
                    {
                        public Object doInBackground()
                        {
                            try
                            {
                                ComponentHelper.getMainFrame().saveWorkspace();
                                refresh();
                            }
                            catch (Exception ex)
                            {
                                Logger.getLogger("ag.system_tree").warn(
                                        "Error while refreshing server context", ex);
                            }
                            
                            return null;
                        }
                    });
                }
            }
        });
        
        addPopupMenuItem(Pres.get().getString("stRemoveServer"), ResourceManager.getImageIcon("cm_delete"), new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Goes through the same confirmation as the Delete key.
                removeServer();
            }
        });
        
        if (ComponentHelper.getPermissionChecker().have(ComponentHelper.getPerms(), ClientPermissionChecker.ADMIN, null))
        {
            addPopupMenuItem(Pres.get().getString("stOpenDevBrowser"), new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    final WindowLocation location = new WindowLocation(WindowLocation.STATE_FLOATING,
                            InternalFrame.SIZE_DEVICE_BROWSER);
                    // Each browser frame gets a unique name, so repeated clicks open separate
                    // floating frames for this controller.
                    final InternalFrame db = new InternalFrame(
                            UniqueFrameNameMaker.getInstance().makeUniqueName("devicebrowser"),
                            server + " - " + Pres.get().getString("stDeviceBrowser"), location, new DeviceBrowser(getDeviceController()),
                            true, true, "cl_device_browser");
                    ComponentHelper.getMainFrame().addFrame(db);
                }
            });
            
            addPopupMenuItem(Pres.get().getString("stViewConnectionStats"), new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    CommandProcessorStatistics stats = getDeviceController().getStatistics();
                    
                    // A null result shows nothing.
                    if (stats == null) { return; }
                    
                    DataTableEditorDialog.showData(ComponentHelper.getMainFrame(), Cres.get()
                            .getString("statistics"), stats.toDataTable());
                }
            });
        }
    }
    
    /**
     * Attached to the user context in refresh. Its interactive refresh first detaches it through
     * setConnected(false), then attaches it again to the newly looked-up user context.
     */
    private final ContextEventListener userUpdateListener = new DefaultContextEventListener()
    {
      public void handle(Event event) throws EventHandlingException
      {
        try
        {
          // A full refresh runs only when the updated variable is named "permissions"; any other
          // change to the user context is ignored.
          if (event.getData().rec().getString("variable").equals("permissions"))
            SystemTreeDeviceRootContext.this.refresh();
        }
        catch (Exception ex)
        {
          Logger.getLogger("ag.favourites").warn("Error handling user permissions update", ex);
        }
      }
    };
}
