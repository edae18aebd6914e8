/*
 * Holds the per-browser-session state of the web desktop and ties the server-side session to one
 * HttpSession, to which it binds itself on construction. A client first stores credentials and
 * asks the desktop to authenticate. login() then runs the server login, builds the action thread
 * pool and execution manager, and loads the user's preferences and frame model. Rendering is
 * batched: paired startRenderingSession and commitRenderingSession calls are counted, and render
 * requests made while a session is open are deferred to the outermost commit. An alert listener
 * turns the user's alert events into messages, sounds and interactive actions. logout and stop
 * undo listeners, pools and caches. launchAutoruns reads executionManager, so setupSessionEnv must
 * have run first.
 */
package com.renretec.web;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.action.execution.CommandExecutor;
import com.renretec.aggregate.common.action.execution.ExecutionManager;
import com.renretec.aggregate.common.action.execution.ExecutorInitializer;
import com.renretec.aggregate.common.context.AbstractCallerController;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.protocol.AbstractClientController;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.DateUtils;
import com.renretec.aggregate.common.util.NamedThreadFactory;
import com.renretec.aggregate.common.util.ThreadGroupPoolFactory;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerActionDirectory;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.web.Desktop;
import com.renretec.linkserver.web.FavouritesChangedListener;
import com.renretec.linkserver.web.RecreateTrackersListener;
import com.renretec.linkserver.web.SessionContextManager;
import com.renretec.linkserver.web.TrackEventListener;
import com.renretec.linkserver.web.WebCallerController;
import com.renretec.linkserver.web.WebExecutor;
import com.renretec.linkserver.web.WebUtils;
import com.renretec.linkserver.web.eventlog.WebContextEventListener;
import com.renretec.linkserver.web.executor.ActionHelper;
import com.renretec.linkserver.web.executor.ActivateDashboardExecutor;
import com.renretec.linkserver.web.executor.BrowseExecutor;
import com.renretec.linkserver.web.executor.ConfirmExecutor;
import com.renretec.linkserver.web.executor.EditDataExecutor;
import com.renretec.linkserver.web.executor.EditPropertiesExecutor;
import com.renretec.linkserver.web.executor.EditReportExecutor;
import com.renretec.linkserver.web.executor.EditTextExecutor;
import com.renretec.linkserver.web.executor.LaunchWidgetExecutor;
import com.renretec.linkserver.web.executor.SelectEntitiesExecutor;
import com.renretec.linkserver.web.executor.ShowErrorExecutor;
import com.renretec.linkserver.web.executor.ShowEventLogExecutor;
import com.renretec.linkserver.web.executor.ShowGuideExecutor;
import com.renretec.linkserver.web.executor.ShowMessageExecutor;
import com.renretec.linkserver.web.executor.ShowReportExecutor;
import com.renretec.linkserver.web.executor.ShowSystemTreeExecutor;
import com.renretec.linkserver.web.executor.UnsupportedCommandExecutor;
import com.renretec.web.action.Utilities;
import com.renretec.web.controller.AcknowledgementController;
import com.renretec.web.controller.FrameModel;
import com.renretec.web.controller.ModalComponents;
import com.renretec.web.controller.RenderingLoadFilter;
import com.renretec.web.integration.UserAgentInfo;
import com.renretec.web.lang.Res;
import com.renretec.web.model.EmbeddedFileEditor;
import com.renretec.web.model.Renderable;
import com.renretec.web.resource.ResourceManager;
import com.renretec.web.resource.UserPreferences;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.ComponentSystemEvent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * One instance per HttpSession, built on the server context manager and a web caller controller.
 * The constructor refuses to bind a second instance to the same session.
 */
public class SessionContext extends AbstractClientController implements SessionContextManager {

    /**
     * Attribute key under which the instance is stored in the HttpSession; every getSessionContext
     * lookup reads this key.
     */
    public static final String SESSION_CONTEXT = "sessionContext";
    /**
     * Computed once when the class loads: MessageFormat fills the bundle pattern's {0} with the
     * product name from Cres. COMPANY_LINK_TITLE is built the same way.
     */
    public static final String PRODUCT_LINK_TITLE = MessageFormat.format(Res.get().getString("aggregateHome"), Cres.get().getString("aggregate"));
    public static final String COMPANY_LINK_TITLE = MessageFormat.format(Res.get().getString("renretecHome"), Cres.get().getString("renretec"));

    private boolean loginFailed;

    /**
     * Counts startRenderingSession calls that are not yet closed. While it differs from
     * sessionCommitCounter, render() only records that a render is needed. Both counters return to
     * zero when the last open session commits.
     */
    private int sessionStartCounter = 0;
    private int sessionCommitCounter = 0;

    /**
     * Guards view changes made from background threads such as event listeners. It is reentrant,
     * so code already holding it can call lockAndExecute again without deadlocking.
     */
    private final ReentrantLock viewUpdateLock = new ReentrantLock();

    private final HttpSession httpSession;
    private final WebDesktop webDesktop;

    private SessionInitializerBean sessionInitializerBean;

    private boolean authenticated;
    /**
     * Credentials are kept until logout sets them to null. setupSessionEnv passes username and
     * password to the root context's login function.
     */
    private String username, userDescription, password;
    private final UserAgentInfo userAgentInfo = new UserAgentInfo();
    private UserPreferences userPreferences;
    private ResourceManager styleManager;
    private Map<String, String[]> sessionInitParameters;

    /**
     * Receives the real render calls, either directly from render() or from the commit that closes
     * the outermost rendering session. stop() stops it.
     */
    private final RenderingLoadFilter renderingLoadFilter = new RenderingLoadFilter(this);

    private String windowTitle;
    private String clientAddress;

    private ContextEventListener alertListener;
    /**
     * Lets autoruns run at most once per login. launchAutoruns sets it, and logout clears it so
     * the next login runs them again.
     */
    private boolean autorunsLaunched;
    private SimpleDateFormat dateFormatter;
    private Renderable mainRenderable;
    private String addressForClient;
    private FrameModel frameModel;
    private String autoregister;
    private String registrationError;
    /**
     * Set by every render() call, then read and cleared by the commit that closes the outermost
     * rendering session.
     */
    private boolean renderNeeded;
    private ModalComponents modalComponents;
    private ExecutionManager executionManager;
    /**
     * A plain list. stop() iterates over a copy, so a listener may remove itself during its
     * callback without disturbing the loop.
     */
    private final List<SessionContextListener> listeners = new LinkedList<SessionContextListener>();
    private EmbeddedFileEditor fileUpload;
    /**
     * Created on first use by getThreadGroup and named after the HttpSession id.
     */
    private ThreadGroup threadGroup;
    /**
     * Assigned in setupSessionEnv and shared with the execution manager. It stays null until login
     * has set up the session environment.
     */
    private ThreadPoolExecutor webActionExecutor;
    /**
     * Created lazily by getWidgetActionExecutor and recreated there whenever the existing pool has
     * been shut down, for example after stop().
     */
    private ThreadPoolExecutor widgetActionExecutor;
    /**
     * Concurrent maps, because widgets of this session may read and write them from pool threads.
     * stop() empties all three.
     */
    private final Map<String, DataTable> widgetInputDataTables = new ConcurrentHashMap<String, DataTable>();
    private final Map<String, DataTable> widgetSettingsDataTables = new ConcurrentHashMap<String, DataTable>();
    private final Map<String, Object> defaultWidgetTemplates = new ConcurrentHashMap<String, Object>();

    /**
     * Builds a new caller controller for each session. The constructor then binds the result into
     * the HttpSession, and throws IllegalStateException if one is already bound.
     */
    public static SessionContext create(HttpSession httpSession, WebDesktop webDesktop) {
        WebCallerController caller = createCallerController();
        SessionContext sc = new SessionContext(httpSession, webDesktop, caller);
        return sc;
    }

    /**
     * The caller data and the controller refer to each other. The ActionManager is attached after
     * the controller exists because its ServerActionDirectory needs that controller.
     */
    public static WebCallerController createCallerController() {
        ServerCallerData callerData = new ServerCallerData();
        WebCallerController cc = new WebCallerController(callerData);
        ActionManager actionManager = new ActionManager(new ServerActionDirectory
                (cc, Server.getContextManager()));
        callerData.setActionManager(actionManager);
        return cc;
    }

    /**
     * Combines the user's date and time patterns into one pattern and gets the matching formatter.
     * userPreferences must already be set; setUserPreferences calls this right after assigning it.
     */
    public void createFormatter() {
        dateFormatter = userPreferences.getDateFormat(DateUtils.getDateTimePattern
                (userPreferences.getDatePattern(), userPreferences.getTimePattern()));
    }

    /**
     * Created on first call, and the same instance is returned afterwards.
     */
    public ModalComponents getModalComponents() {
        if (modalComponents == null) {
            modalComponents = new ModalComponents(this);
        }
        return modalComponents;
    }

    public ReentrantLock getViewUpdateLock()	{
        return viewUpdateLock;
    }

    /**
     * The stored credentials are replaced only when both arguments are non-null. Otherwise, for
     * example login(null, "x"), the values already stored through the setters are kept. The
     * authentication request is fired in every case.
     */
    public void login(String username, String password) {
        if (username != null && password != null) {
            this.username = username;
            this.password = password;
        }
        webDesktop.fireAuthenticationRequested(new SessionEvent(this));
    }

    public String getAddressForClient() {
        return addressForClient;
    }

    public EmbeddedFileEditor getFileUpload() {
        return fileUpload;
    }

    public void setFileUpload(EmbeddedFileEditor fileUpload) {
        this.fileUpload = fileUpload;
    }

    public void setAddressForClient(String addressForClient) {
        this.addressForClient = addressForClient;
    }

    public Renderable getMainRenderable() {
        return mainRenderable;
    }

    public void setMainRenderable(Renderable mainRenderable) {
        this.mainRenderable = mainRenderable;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public SimpleDateFormat getDateFormatter() {
        return dateFormatter;
    }

    /**
     * Order matters here. The alert listener is removed while username still holds the name its
     * mask was built from, and stop() then tears down listeners, the frame model and the widget
     * pool.
     */
    public void logout() {
        removeAlertListener(username);
        stop();

        // A failing server logout is logged rather than thrown, so the rest of the cleanup still
        // runs.
        try {
            Server.getContextManager().getRoot().callFunction("logout", getCallerController());
        } catch (ContextException e) {
            Logger.getLogger("ag.web").error("Failed call 'logout' function: "+e.getMessage(), e);
        }

        // The desktop's session listeners get userLogout while username is still set. Credentials
        // and the frame model are cleared only afterwards.
        webDesktop.fireUserLogout(new SessionEvent(this));
        if (executionManager!=null) {
            executionManager.stop();
        }

        this.username = null;
        this.password = null;
        setFrameModel(null);

        // Clearing the flag lets pageLoaded launch autoruns again after the next login.
        autorunsLaunched=false;
    }

    public FrameModel getFrameModel() {
        return frameModel;
    }

    public void setFrameModel(FrameModel frameModel) {
        this.frameModel = frameModel;
    }

    /**
     * Both arguments are required; null raises NullPointerException before anything is bound to
     * the session.
     */
    protected SessionContext(HttpSession httpSession, WebDesktop webDesktop, CallerController caller) {
        super(Server.getContextManager(), caller);
        if (httpSession == null)
            throw new NullPointerException();
        if (webDesktop == null)
            throw new NullPointerException();
        this.httpSession = httpSession;
        this.webDesktop = webDesktop;

        // Binding the new SessionContext to the session as an attribute also keeps it reachable.
        if (httpSession.getAttribute(SESSION_CONTEXT) == null)
            httpSession.setAttribute(SESSION_CONTEXT, this);
        else
            throw new IllegalStateException("HttpSession already has bound SessionContext");
    }

    public ExecutionManager getExecutionManager() {
        return executionManager;
    }

    /**
     * Resolved once and cached. The desktop's resource manager is preferred, and a default manager
     * is used only when the desktop has none. Later changes on the desktop are not seen once a
     * value is cached.
     */
    public ResourceManager getStyleManager() {
        if (styleManager!=null)
            return styleManager;
        styleManager = webDesktop.getResourceManager();
        if (styleManager!=null)
            return styleManager;
        styleManager = ResourceManager.createDefaultResourceManager();
        return styleManager;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    /**
     * Also rebuilds dateFormatter from the new patterns, so the argument must not be null.
     */
    public void setUserPreferences(UserPreferences userPreferences) {
        this.userPreferences = userPreferences;
        createFormatter();
    }

    public void setSessionInitParameters(Map<String, String[]> sessionInitParameters) {
        this.sessionInitParameters = sessionInitParameters;
    }

    void setSessionInitializerBean(SessionInitializerBean sessionInitializerBean) {
        this.sessionInitializerBean = sessionInitializerBean;
    }

    public void setWindowTitle(String windowTitle) {
        this.windowTitle = windowTitle;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public HttpSession getHttpSession() {
        return httpSession;
    }

    public WebDesktop getWebDesktop() {
        return webDesktop;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public UserAgentInfo getUserAgentInfo() {
        return userAgentInfo;
    }

    public UserPreferences getUserPreferences() {
        return userPreferences;
    }

    public Map<String, String[]> getSessionInitParameters() {
        return sessionInitParameters;
    }

    public SessionInitializerBean getSessionInitializerBean() {
        return sessionInitializerBean;
    }

    /**
     * Falls back to the desktop application title until a title is set.
     */
    public String getWindowTitle() {
        if (windowTitle!=null)
            return windowTitle;
        return Desktop.WEB_DESKTOP_APP_TITLE;
    }

    /**
     * Returns null only when called outside a JSF request, where no FacesContext is current.
     */
    public static SessionContext getSessionContext() {
        FacesContext fc = FacesContext.getCurrentInstance();
        if (fc!=null)
            return getSessionContext(fc);
        return null;
    }

    /**
     * getSession(false) does not create a session.
     */
    public static SessionContext getSessionContext(FacesContext fc) {
        return getSessionContext((HttpSession)fc.getExternalContext().getSession(false));
    }

    /**
     * req.getSession() creates a session if there is none, and a new session has no bound context,
     * so the lookup then throws IllegalStateException.
     */
    public static SessionContext getSessionContext(HttpServletRequest req) {
        SessionContext sc = getSessionContext(req.getSession());
        // Only the first request records the remote host; later requests do not overwrite it.
        if (sc != null && sc.getClientAddress() == null)
            sc.setClientAddress(req.getRemoteHost());
        return sc;
    }

    /**
     * Never returns null: a missing attribute or one of another type raises IllegalStateException.
     */
    public static SessionContext getSessionContext(HttpSession session) {
        Object o = session.getAttribute(SESSION_CONTEXT);
        if (o == null)
            throw new IllegalStateException("Current HttpSession contains no "+SESSION_CONTEXT);
        if (!(o instanceof SessionContext))
            throw new IllegalStateException("Current HttpSession contains invalid "+SESSION_CONTEXT);
        SessionContext s = (SessionContext)o;
        return s;
    }

    /**
     * Every call sets renderNeeded. The filter is called at once only when no rendering session is
     * open and the initializer bean is set. Example: after two starts and one commit the counters
     * are 1 and 2, so the render waits for the second commit. On the immediate path renderNeeded
     * stays set, so the next completed rendering session renders again.
     */
    public void render() {
        Logger.getLogger("ag.web").debug("SessionContext.render() has been called");
        renderNeeded = true;
        if (sessionCommitCounter != sessionStartCounter)
            return;
        if (sessionInitializerBean == null)
            return;
        Logger.getLogger("ag.web").debug("renderingLoadFilter render called");
        renderingLoadFilter.render();
    }

    public String getProductHomeLink() {
        return Cres.get().getString("urlAggregate");
    }

    public String getProductLinkTitle() {
        return PRODUCT_LINK_TITLE;
    }

    public String getCompanyLinkTitle() {
        return COMPANY_LINK_TITLE;
    }

    public String getHelpReference() {
        return Cres.get().getString("urlWebDesktopDocumentation");
    }

    public String getCompanyHomeLink() {
        return Cres.get().getString("urlRenretec");
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public void setClientAddress(String clientAddress) {
        this.clientAddress = clientAddress;
    }

    public boolean isLoginFailed() {
        return loginFailed;
    }

    public void setLoginFailed(boolean loginFailed) {
        this.loginFailed = loginFailed;
    }

    public void setAutoregister(String autoregister) {
        this.autoregister = autoregister;
    }

    public String getAutoregister() {
        return autoregister;
    }

    public void setRegistrationError(String registrationError) {
        this.registrationError = registrationError;
    }

    public String getRegistrationError() {
        return registrationError;
    }

    public String getFooter() {
        return Desktop.WEB_DESKTOP_APP_FOOTER;
    }

    /**
     * Registers at most one alert listener, and repeated calls return early. The mask is built
     * from getUsername() at call time, so the username must already be set.
     */
    public void provideAlertHandling() {
        if (alertListener != null) {
            return;
        }

        alertListener = new WebContextEventListener(this) {
            @Override
            public void handle(Event event) throws EventHandlingException {
                // The notification and sound part runs inside a rendering session. The render()
                // calls in it are therefore deferred and merged into the single render done by
                // commitRenderingSession in the finally block.
                final CallerController cc = getCallerController();

                startRenderingSession("alertListener");
                DataTable actions;
                try {
                    DataRecord rec = event.getData().rec();
                    int level = event.getLevel();
                    Long alertEventId = rec.getLong("alertEventId");
                    final String alertContextName = event.getContext();
                    String msg = rec.getString("message");
                    // Message and trigger become "" when missing, so the later checks only need to
                    // test for emptiness.
                    final String message = (msg != null && msg.length() > 0) ? msg : "";
                    String trg = rec.getString("trigger");
                    final String trigger = (trg != null && trg.length() > 0) ? trg : "";
                    String cause = rec.getString("cause");
                    String description = rec.getString("description");

                    DataTable notifications;
                    try {
                        // Both tables are read from the alert's own context with the session's
                        // caller controller. A ContextException becomes EventHandlingException,
                        // and the finally block still commits the rendering session.
                        notifications = Server.getContextManager().get(event.getContext(), cc).getVariable("notifications", cc);
                        actions = Server.getContextManager().get(event.getContext(), cc).getVariable("interactiveActions", cc);
                    } catch (ContextException ex) {
                        throw new EventHandlingException("Failed to handle alert: "+ex.getMessage(), ex);
                    }

                    // The popup appears only when the alert's notifications row asks to notify the
                    // owner. Sound and interactive actions are handled regardless.
                    boolean notifyOwner = notifications.rec().getBoolean("notifyOwner");
                    if (notifyOwner) {
                        boolean ackRequired = notifications.rec().getBoolean("ackRequired");
                        // Values from the event are escaped because they are placed inside HTML
                        // markup; the bundle labels are not escaped. Example: description a<b is
                        // shown as a&lt;b in bold.
                        String finalMsg = Cres.get().getString("alert")+": <b>"+escapeHtml(description)+"</b>"+ "<br/>";
                        if (message != null && message.length() > 0) {
                            finalMsg += Cres.get().getString("message")+": <b>"+escapeHtml(message)+"</b><br/>";
                        }
                        if (trigger != null && trigger.length() > 0) {
                            finalMsg += Cres.get().getString("trigger")+": <b>"+escapeHtml(trigger)+"</b><br/>";
                        }
                        finalMsg += Cres.get().getString("cause")+": <b>"+escapeHtml(cause)+"</b>";

                        String title = Cres.get().getString("alert");

                        // The controller carries the alert context and event id together with the
                        // ack flag, so the shown message can be tied back to the alert.
                        final AcknowledgementController mc = new AcknowledgementController(SessionContext.this, finalMsg, title, alertContextName, alertEventId);
                        mc.setAckRequired(ackRequired);
                        String icon = null;
                        // Notice, warning, error and fatal levels have dedicated icons; any other
                        // level, including info, gets the info icon.
                        switch (level) {
                            case EventLevel.NOTICE:
                                icon = "style/img/messagebox_plain.png";
                                break;
                            case EventLevel.WARNING:
                                icon = "style/img/messagebox_warning.png";
                                break;
                            case EventLevel.ERROR:
                            case EventLevel.FATAL:
                                icon = "style/img/messagebox_error.png";
                                break;
                            default:
                                icon = "style/img/messagebox_info.png";
                        }
                        mc.setIcon(icon);
                        // The message is added to the view under the view lock, because this
                        // handler runs on an event thread, not the request thread.
                        lockAndExecute(new Runnable() {
                            @Override
                            public void run() {
                                Utilities.showMessage(SessionContext.this, mc, false);
                            }
                        });

                        // The render is deferred, since this call happens inside the rendering
                        // session opened above.
                        render();
                    }

                    try {
                        // A failure to fetch the sound data is only logged as a warning, so the
                        // interactive actions below still run.
                        Data sound = notifications.rec().getData("sound");
                        final byte[] soundData = sound != null ? sound.fetchData(Server.getContextManager(), cc) : null;
                        if (soundData != null) {
                            lockAndExecute(new Runnable() {
                                @Override
                                public void run() {
                                    // mp3 is used when FilenameUtils yields a null extension. The
                                    // data is published under a temporary URL and handed to the
                                    // client player.
                                    String filename = sound.getName();
                                    String extension = FilenameUtils.getExtension(filename);
                                    if (extension == null) {
                                        extension = "mp3";
                                    }
                                    String url = Utilities.addTemporaryURL(SessionContext.this, soundData, extension);
                                    Utilities.playSoundUrl(SessionContext.this, soundData, url, false);
                                }
                            });

                            render();
                        }
                    } catch (ContextException e) {
                        Logger.getLogger("ag.web").warn("Failed to play sound on alert event: "+e.getMessage(), e);
                    }
                } finally {
                    commitRenderingSession();
                }

                // Runs after the rendering session is committed, so action execution is outside
                // the batching. For each row the mask is expanded to matching contexts, and the
                // named action is executed on each one with the row's input table.
                for (DataRecord record : actions) {
                    String contextName = record.getString("mask");
                    String actionName = record.getString("action");
                    DataTable input = record.getDataTable("input");

                    List<Context> contexts = ContextUtils.expandMaskToContexts(contextName, Server.getContextManager(), cc);
                    for (Context con : contexts) {
                        ServerContext lsc = (ServerContext) con;
                        ActionDefinition actionDefinition = lsc.getActionDefinition(actionName, cc);
                        ActionHelper.executeAction(SessionContext.this, null, lsc, actionDefinition, input);
                    }
                }
            }
        };

        // Listens for alertnotify events on every child of the user's alerts context.
        addMaskListener(ContextUtils.createName(new String[] {"users", getUsername(), "alerts", "*"}), "alertnotify", alertListener);
    }

    /**
     * Replaces the five HTML-significant characters with entities; null is returned as null. For
     * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The builder starts at the input length and grows as entities replace characters.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Takes the user name as an argument because logout calls it before clearing username. The
     * mask is built the same way as in provideAlertHandling.
     */
    public void removeAlertListener(String userName) {
        if (alertListener != null) {
            removeMaskListener(ContextUtils.createName(new String[] {"users", userName, "alerts", "*"}), "alertnotify", alertListener);
        }

        // The field is always cleared, so provideAlertHandling can register a fresh listener
        // later.
        alertListener = null;
    }


    /**
     * Each call closes one startRenderingSession. Only the commit that makes the two counts equal
     * resets them and renders, and only if render() was requested meanwhile. Example: start,
     * start, render(), commit gives 1/2 and returns; the next commit gives 2/2, resets both
     * counters to zero and renders once.
     */
    public void commitRenderingSession() {
        boolean render;
        synchronized (this) {
            Logger.getLogger("ag.web").debug("Rendering session commit called [ "+sessionCommitCounter+" / "+sessionStartCounter+" ]");
            // The counters are updated only under this object's lock, which startRenderingSession
            // also takes.
            sessionCommitCounter++;
            if (sessionCommitCounter != sessionStartCounter)
                return;

            sessionStartCounter = 0;
            sessionCommitCounter = 0;

            // The flag is read and cleared in the same locked step, so a render() arriving
            // afterwards causes its own render and is not lost.
            render = renderNeeded;
            renderNeeded = false;
        }
        // Outside this lock: the render waits for the session's view lock, whose holder may be
        // starting a rendering session
        if(render) {
            renderingLoadFilter.render();
        }

        Logger.getLogger("ag.web").debug("Rendering session commited");
    }

    /**
     * Every call must be matched by one commitRenderingSession, normally in a finally block as the
     * alert handler does. Otherwise the counters never match and renders stay deferred.
     */
    public synchronized void startRenderingSession(String place) {
        sessionStartCounter++;
        Logger.getLogger("ag.web").debug("Rendering session started from "+place);
    }

    /**
     * Each listener is called once, and the list is then cleared so a later stop does not call
     * them again.
     */
    public void stop() {
        List<SessionContextListener> list = new LinkedList<SessionContextListener>(listeners);
        for (SessionContextListener lis : list) {
            lis.sessionContextStopPerformed();
        }
        listeners.clear();
        FrameModel fm = getFrameModel();
        if (fm != null) {
            fm.close();
        }
        renderingLoadFilter.stop();
        // Taken under the same lock as getWidgetActionExecutor, so a pool being created
        // concurrently is not missed. A later call to the getter creates a new pool because this
        // one is shut down.
        synchronized (this) {
            if (widgetActionExecutor != null) {
                widgetActionExecutor.shutdown();
            }
        }
        widgetInputDataTables.clear();
        widgetSettingsDataTables.clear();
        defaultWidgetTemplates.clear();
        shutdown();
    }

    /**
     * Also sets the session's userDescription as a side effect, from a localized label and the
     * user context's description. login calls it only after finding the user context.
     */
    public static FrameModel createFrameModel(SessionContext sc, CallerController cc) {
        FrameModel model = new FrameModel(sc);
        ServerContextManager cm = Server.getContextManager();
        ServerContext userContext = cm.get(ContextUtils.userContextName(sc.getUsername()), cc);
        String userDescription = Res.get().getString("webDesktopLoggedAs") + " " + userContext.getDescription();
        sc.setUserDescription(userDescription);

        return model;
    }

    /**
     * JSF pre-render-view hook: runs the frame model's pending scripts before the view renders, if
     * a frame model exists.
     */
    public void preRenderViewListener(ComponentSystemEvent e) {
        Logger.getLogger("ag.web").debug("` preRenderViewListener called");

        FrameModel fm = getFrameModel();
        if(fm != null) {
            fm.executeCurrentScripts();
        }
    }

    /**
     * Requires setupSessionEnv to have created executionManager. The flag is set even when the
     * user has no autorun context, so the lookup is not repeated. If the execution manager is shut
     * down, nothing runs and the flag stays false.
     */
    public void launchAutoruns() {
        if (!autorunsLaunched && !executionManager.isShutdown()) {
            ServerContext autorunContext = Server.getContextManager().get(ContextUtils.autorunActionsContextName(getCallerController() .getUsername()), getCallerController());
            if (autorunContext != null) {
                initiateAutoRuns(autorunContext);

            }
            autorunsLaunched = true;
        }
    }

    /**
     * Registers favourites and tracker listeners for this session, plus a desktop session listener
     * that removes them on user logout. A null list is skipped on both sides.
     */
    public void setFrameListeners(List<Context> favouritesContexts, List<Context> trackerContexts) {
        final ContextEventListener trackListener = new TrackEventListener(this);
        final ContextEventListener favouritesChangedListener = new FavouritesChangedListener(this);

        WebDesktop wd = WebDesktop.getWebDesktop();
        wd.addSessionListener(new SessionListener(){
            @Override
            public void authenticationRequested(SessionEvent event) {}

            @Override
            public void sessionCreated(SessionEvent event) {}

            @Override
            public void userLogout(SessionEvent event) {
                if(favouritesContexts != null) {
                    for(Context favouritesContext : favouritesContexts) {
                        removeMaskListener(favouritesContext.getPath() + "." + "*", "updated", favouritesChangedListener);
                        removeMaskListener(favouritesContext.getPath(), "childAdded", favouritesChangedListener);
                        removeMaskListener(favouritesContext.getPath(), "childRemoved", favouritesChangedListener);
                    }
                }

                if(trackerContexts != null) {
                    for(Context trackersContext : trackerContexts) {
                        removeMaskListener(trackersContext.getPath(), "track", trackListener);
                    }
                }
            }
        });

        // Each favourites context is watched for added or removed children and for updates of its
        // direct children.
        if(favouritesContexts != null) {
            for(Context favouritesContext : favouritesContexts) {
                addMaskListener(favouritesContext.getPath(), "childAdded", favouritesChangedListener);
                addMaskListener(favouritesContext.getPath(), "childRemoved", favouritesChangedListener);
                addMaskListener(favouritesContext.getPath() + "." + "*", "updated", favouritesChangedListener);
            }
            // A favourites mask with a * wildcard catches updated events of favourites contexts in
            // general, beyond the listed ones.
            String mask = ContextUtils.favouritesContextName("*");
            addMaskListener(mask, "updated", favouritesChangedListener);
        }

        if(trackerContexts != null) {
            for(Context trackersContext : trackerContexts) {
                trackersContext.addEventListener("track", trackListener);

                // A separate listener per trackers context, reacting to trackers being added or
                // removed.
                ContextEventListener recreateTrackersListener = new RecreateTrackersListener(this);
                addMaskListener(trackersContext.getPath(), "childAdded", recreateTrackersListener);
                addMaskListener(trackersContext.getPath(), "childRemoved", recreateTrackersListener);
            }
        }
    }

    /**
     * Runs the context's autorun action with no input table through ActionHelper.
     */
    public void initiateAutoRuns(ServerContext autorunContext) {
        com.renretec.aggregate.common.action.ActionDefinition actionDefinition = autorunContext.getActionDefinition("autorun");
        ActionHelper.executeAction(this, null, autorunContext, actionDefinition, null);
    }

    public boolean isAutorunsLaunched() {
        return autorunsLaunched;
    }

    public void setAutorunsLaunched(boolean autorunsLaunched) {
        this.autorunsLaunched = autorunsLaunched;
    }

    /**
     * Runs the server login first. If it throws, the session is neither marked authenticated nor
     * given a pool or execution manager. The input record follows the login function's input
     * format: username, then password.
     */
    public void setupSessionEnv(AbstractCallerController callerController) throws ContextException, IllegalArgumentException {
        RootContext rc = (RootContext)Server.getContextManager().getRoot();
        FunctionDefinition def = rc.getFunctionDefinition("login");
        rc.callFunction("login", callerController, new DataTable(new DataRecord(def.getInputFormat()).addString(username).addString(password)));
        callerController.setAddress(getClientAddress());

        setAuthenticated(true);
        // With an unbounded LinkedBlockingQueue the pool never grows past its core size, so the
        // configured value is the effective thread count. allowCoreThreadTimeOut lets idle threads
        // end after 60 seconds.
        ThreadPoolExecutor threadPoolExecutor =
                new ThreadPoolExecutor(0, 200, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("WebDesktopActionExecutor"));
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        // The maximum is set before the core size, so core never exceeds maximum. Example: with a
        // configured 300, raising the core first to 300 while the maximum is still 200 would be
        // rejected with IllegalArgumentException.
        threadPoolExecutor.setMaximumPoolSize(Server.getConfig().getExtMaxSyncThreads());
        threadPoolExecutor.setCorePoolSize(Server.getConfig().getExtMaxSyncThreads());

        webActionExecutor = threadPoolExecutor;
        executionManager = new ExecutionManager(new ServerActionDirectory(callerController, Server.getContextManager()), threadPoolExecutor);

        // Each registered class is a command executor the execution manager can pick for a
        // command.
        executionManager.registerExecutorClass(ActivateDashboardExecutor.class);
        executionManager.registerExecutorClass(BrowseExecutor.class);
        executionManager.registerExecutorClass(ConfirmExecutor.class);
        executionManager.registerExecutorClass(EditDataExecutor.class);
        executionManager.registerExecutorClass(EditPropertiesExecutor.class);
        executionManager.registerExecutorClass(EditTextExecutor.class);
        executionManager.registerExecutorClass(ActivateDashboardExecutor.class);
        executionManager.registerExecutorClass(ShowSystemTreeExecutor.class);
        executionManager.registerExecutorClass(LaunchWidgetExecutor.class);
        executionManager.registerExecutorClass(SelectEntitiesExecutor.class);
        executionManager.registerExecutorClass(ShowErrorExecutor.class);
        executionManager.registerExecutorClass(ShowEventLogExecutor.class);
        executionManager.registerExecutorClass(ShowGuideExecutor.class);
        executionManager.registerExecutorClass(ShowMessageExecutor.class);
        executionManager.registerExecutorClass(EditReportExecutor.class);
        executionManager.registerExecutorClass(ShowReportExecutor.class);
        executionManager.registerExecutorClass(UnsupportedCommandExecutor.class);

        // Gives each WebExecutor a reference to this session before it runs; other executors are
        // left as they are. deinit does nothing.
        executionManager.setExecutorInitializer(new ExecutorInitializer() {
            @Override
            public void init(CommandExecutor commandExecutor) {
                if(! (commandExecutor instanceof WebExecutor)) {
                    return;
                }

                WebExecutor exec = (WebExecutor) commandExecutor;
                exec.setSessionContext(SessionContext.this);
            }

            @Override
            public void deinit(CommandExecutor commandExecutor) { }
        });
    }

    /**
     * JSF action-listener entry point that delegates to pageLoaded().
     */
    public void pageLoaded(ActionEvent e) {
        pageLoaded();
    }

    public void pageLoaded() {
        Logger.getLogger("ag.web").debug("Client's Dom Model builded. I.e. page loaded.");
        // Goes through Utilities.executeOperation with a ViewLockedRunnable bound to this session.
        Utilities.executeOperation(this, new ViewLockedRunnable(this) {
            @Override
            public void execute() {
                if (!autorunsLaunched) {
                    try {
                        // Waits two seconds before launching autoruns. An interruption is rethrown
                        // as IllegalStateException.
                        Thread.sleep(2000);
                    } catch(InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    launchAutoruns();
                }
            }
        });
    }

    /**
     * Order: the session environment is set up first, then the user context supplies the
     * preferences, then the frame model is created. If the user context is missing,
     * IllegalStateException is thrown after the session has already been marked authenticated.
     */
    public void login() throws IllegalArgumentException, ContextException {
        String username = getUsername();
        WebCallerController cc = (WebCallerController)getCallerController();
        setupSessionEnv(cc);

        ServerContextManager cm = Server.getContextManager();
        Context userContext = cm.get(ContextUtils.userContextName(username), cc);
        if (userContext != null) {
            DataRecord userInfo = userContext.getVariable("childInfo", cc).rec();

            UserPreferences up = new UserPreferences();
            up.setDatePattern(userInfo.getString("datepattern"));
            up.setTimePattern(userInfo.getString("timepattern"));
            String tz = userInfo.getString("timezone");
            // Users without their own time zone get the server's general time zone, read from the
            // config context with the server's caller controller.
            if (tz == null) {
                ServerContext config = cm.get("config", Server.getCallerController());
                DataTable val = config.getVariable("general", Server.getCallerController());
                tz = val.rec().getString("timezone");
            }
            up.setTimeZone(tz);
            setUserPreferences(up);

            // A frame model is created only when neither a main renderable nor a frame model
            // exists, so repeated logins keep the existing view.
            if(getMainRenderable() == null && getFrameModel() == null) {
                setFrameModel(SessionContext.createFrameModel(this, cc));
            }

        } else {
            throw new IllegalStateException("Failed to obtain user settings");
        }
    }

    /**
     * A web desktop session is never the standalone widget player.
     */
    @Override
    public boolean isWebWidgetPlayer() {
        return false;
    }

    /**
     * The thread group of this session inside the web thread group, made on first use. Widgets of
     * the session run their AWT code in it, so they get the session's own AppContext.
     */
    public synchronized ThreadGroup getThreadGroup() {
        // The group is created once per session and named after the HttpSession id.
        if (threadGroup == null) {
            threadGroup = new ThreadGroup(WebUtils.WEB_THREAD_GROUP, "WebSession-" + httpSession.getId());
        }
        return threadGroup;
    }

    /**
     * The pool that runs the actions of this session; null until the session is set up at login.
     */
    public ThreadPoolExecutor getWebActionExecutor() {
        return webActionExecutor;
    }

    /**
     * The pool that runs the widgets of this session, in the session's thread group; made on first
     * use, its idle threads end after a minute.
     */
    public synchronized ThreadPoolExecutor getWidgetActionExecutor() {
        if (widgetActionExecutor == null || widgetActionExecutor.isShutdown()) {
            // A SynchronousQueue with no upper thread limit: each task goes to an idle thread or
            // to a new one and never waits in a queue.
            widgetActionExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                    new ThreadGroupPoolFactory(getThreadGroup(), "WebWidgetActionExecutor"));
        }
        return widgetActionExecutor;
    }

    /**
     * Input data of the widgets of this session, by the name of the container they are shown in.
     */
    public Map<String, DataTable> getWidgetInputDataTables() {
        return widgetInputDataTables;
    }

    public Map<String, DataTable> getWidgetSettingsDataTables() {
        return widgetSettingsDataTables;
    }

    /**
     * Default widget templates by the link context they were opened for.
     */
    public Map<String, Object> getDefaultWidgetTemplates() {
        return defaultWidgetTemplates;
    }

    /**
     * Listeners are called once, and then dropped, when stop() runs.
     */
    public void addSessionContextListener(SessionContextListener listener) {
        listeners.add(listener);
    }

    public void removeSessionContextListener(SessionContextListener listener) {
        listeners.remove(listener);
    }

    /**
     * The lock is released even when the runnable throws, and because it is reentrant, nested
     * calls from the same thread are allowed.
     */
    public void lockAndExecute(Runnable runnable) {
        getViewUpdateLock().lock();
        try {
            runnable.run();
        } finally {
            getViewUpdateLock().unlock();
        }
    }

    /**
     * Notified from stop() before the frame model and pools are shut down.
     */
    public static interface SessionContextListener extends EventListener {
        void sessionContextStopPerformed();
    }

    /**
     * Only logs the client id of the component being rendered.
     */
    public void preRenderListener(ComponentSystemEvent event) {
        Logger.getLogger("ag.web").info(".. preRenderListener got event: "+event.getComponent().getClientId());
    }

}
