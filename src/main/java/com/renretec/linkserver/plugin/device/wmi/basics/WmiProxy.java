/*
 * Wraps a WMI connection to one host and namespace over a j-Interop DCOM session. connect() opens
 * a session, creates the locator COM object on the host, calls ConnectServer and keeps the
 * resulting SWbemServices, which the query, method and object calls then delegate to. The string
 * query helpers build WQL text and pass it through executeQuery(String), which adds the
 * return-immediately and forward-only flags. Queries aimed at another namespace go to child
 * proxies that are created on first use with the same credentials, cached by upper-cased name and
 * torn down by disconnect(). connect() or setServices() must run before any query, since services
 * starts out null.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.device.wmi.WmiFullClassName;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemEventSource;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObjectPath;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemServices;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEventPoller;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEventPollerImpl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIClsid;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;

public class WmiProxy
{

	/**
	 * Class ID of the locator COM class that connect() instantiates on the target host.
	 */
	public static final String SWBEMLOCATOR_CLSID = "76A64158-CB41-11D1-8B02-00600806D9B6";

	/**
	 * Query flags sent as the third ExecQuery argument; the query helpers OR the first two, giving
	 * 0x10 | 0x20 = 0x30.
	 */
	public static final int RETURN_IMMEDIATE = 0x10;
	public static final int FORWARD_ONLY = 0x20;
	public static final int SEND_STATUS = 0x80;
	public static final int DO_NOT_SEND_STATUS = 0;

	/**
	 * Null until connect() or setServices() runs, and null again after disconnect(); the query
	 * methods dereference it without a check, so they need it set first.
	 */
	private SWbemServices services;

	/**
	 * Session owned by connect(): replaced on each reconnect and destroyed by disconnect().
	 * Sessions made by createInstance are not stored here.
	 */
	private JISession session;

	private String address;
	private String domain;
	private String username;
	private String password;
	private String namespace;

	/**
	 * Socket timeout applied to every session this proxy creates, and copied into child namespace
	 * proxies.
	 */
	private int timeout;

	/**
	 * Child proxies for other namespaces on the same host, keyed by upper-cased namespace so
	 * lookups ignore case; every access synchronizes on the map itself.
	 */
	private final Map<String, WmiProxy> namespaceProxies = new HashMap<String, WmiProxy>();

	/**
	 * Only sets the timeout; address, credentials and namespace remain null.
	 */
	public WmiProxy(int timeout)
	{
		this.timeout = timeout;
	}

	public WmiProxy(String address, String domain, String username, String password, String namespace, int timeout)
	{
		this(timeout);
		this.address = address;
		this.domain = domain;
		this.username = username;
		this.password = password;
		this.namespace = namespace;
	}

	/**
	 * Probes the link by fetching the Win32_WMISetting singleton through Get; true only for a
	 * non-empty result, and any exception, such as a dropped connection, is reported as false
	 * rather than thrown.
	 */
	public boolean isConnected()
	{
		try
		{
			if(services == null)
				return false;
			WmiVariant[] result = services.callMethodA("Get", new Object[] {new JIString("Win32_WMISetting=@")});
			if(result == null)
			{
				return false;
			}
			if(result.length > 0)
				return true;
			else
				return false;

		}
		catch (Exception e)
		{
			return false;
		}
	}

	public void connect() throws WmiException
	{
		// Closes any earlier session first, so a reconnect does not leave the old session open;
		// services is overwritten below.
		destroySession();
		session = createSession();
		WmiComServer wbemLocator = new WmiComServer(JIClsid.valueOf(SWBEMLOCATOR_CLSID), address, session);
		// Eight positional ConnectServer arguments: host and namespace, four optional
		// placeholders, the integer 0, and a final optional placeholder.
		Object[] params = new Object[] { new JIString (address), new JIString(namespace), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), new Integer(0), JIVariant.OPTIONAL_PARAM() };
		WmiVariant[] results = wbemLocator.connectServer(params);
		// The first returned variant becomes the services object; an empty result array would
		// throw ArrayIndexOutOfBoundsException here.
		services = new SWbemServices(results[0]);
	}

	public WmiComServer createInstance(String clsIdString) throws WmiException
	{
		return createInstance(JIClsid.valueOf(clsIdString));
	}

	/**
	 * Opens a new session for each call and hands it to the COM server; that session is not
	 * tracked, so destroySession and disconnect do not close it.
	 */
	public WmiComServer createInstance(JIClsid clsId) throws WmiException
	{
		JISession session = createSession();
		return new WmiComServer(clsId, address, session);
	}

	/**
	 * The reference is dropped and the session opened by connect() is destroyed. Calling this
	 * twice does nothing extra.
	 */
	public void disconnect()
	{
		// Children are disconnected and removed under the map lock, so executeQueryIn cannot add
		// or fetch a child while the map is cleared; a later executeQueryIn connects a new child.
		synchronized (namespaceProxies)
		{
			for (WmiProxy each : namespaceProxies.values())
			{
				each.disconnect();
			}
			namespaceProxies.clear();
		}
		destroySession();
		if(services == null)
			return;
		services = null;
	}

	/**
	 * The finally block clears the field even when destruction fails, so a session is never
	 * destroyed twice; failures are only logged at debug level.
	 */
	private void destroySession()
	{
		if(session == null)
			return;
		try
		{
			JISession.destroySession(session);
		}
		catch (JIException e)
		{
			Logger.getLogger("ag.device.wmi").debug("Unable to destroy session to " + address, e);
		}
		finally
		{
			session = null;
		}
	}

	public SWbemServices getServices()
	{
		return services;
	}

	/**
	 * Installs a services object directly, bypassing connect(); no session is created or closed.
	 */
	public void setServices(SWbemServices swbemServices)
	{
		this.services = swbemServices;
	}

	public List<SWbemObject> executeQuery(Object[] parameters) throws WmiException
	{
		return services.execQuery(parameters);
	}

	public SWbemEventSource executeNotificationQuery(Object[] parameters) throws WmiException
	{
		return services.execNotificationQuery(parameters);
	}

	/**
	 * Uses the same flag value as executeQuery, 0x30, with the second argument left optional.
	 */
	public SWbemEventSource executeNotificationQuery(String requestString) throws WmiException
	{
		return executeNotificationQuery (new Object[] { requestString, JIVariant.OPTIONAL_PARAM(), new JIVariant(RETURN_IMMEDIATE | FORWARD_ONLY) });
	}

	/**
	 * Every string query helper below ends here: the text is logged at debug level and wrapped
	 * with the 0x30 flags.
	 */
	public List<SWbemObject> executeQuery(String requestString) throws WmiException
	{
		Logger.getLogger("ag.device.wmi").debug("Executing query " + requestString + " from " + address);
		return executeQuery(new Object[] { requestString, JIVariant.OPTIONAL_PARAM(), new JIVariant(RETURN_IMMEDIATE | FORWARD_ONLY) });
	}

	/**
	 * meta_class selects class definitions rather than instances.
	 */
	public List<SWbemObject> requestAllClasses() throws WmiException
	{
		return executeQuery("SELECT * FROM meta_class");
	}

	/**
	 * The condition is appended after WHERE exactly as given, so it must be complete WQL.
	 */
	public List<SWbemObject> requestClassesWhere(String whereClauseString) throws WmiException
	{
		return executeQuery("SELECT * FROM meta_class WHERE " + whereClauseString);
	}

	/**
	 * The classes of the namespace whose superclass is the given class.
	 */
	public List<SWbemObject> requestSubclassesOf(String namespaceString, String className) throws WmiException
	{
		return executeQueryIn(namespaceString, "SELECT * FROM meta_class WHERE __superclass = \"" + className + "\"");
	}

	/**
	 * The classes of the namespace that have no superclass.
	 */
	public List<WmiFullClassName> getClassesIn(String namespaceString) throws WmiException
	{
		List<WmiFullClassName> res = new LinkedList<WmiFullClassName>();
		// Each root class is tagged with the namespace it came from, so equal class names from
		// different namespaces stay distinct.
		for (SWbemObject each : executeQueryIn(namespaceString, "SELECT * FROM meta_class WHERE __superclass IS NULL"))
		{
			res.add(new WmiFullClassName(namespaceString, each.getClassName()));
		}
		return res;
	}

	/**
	 * The namespaces directly under the given one; with a name filter only those whose name starts
	 * with it.
	 */
	public List<WmiNamespace> getSubNamespacesOf(String namespaceString, String nameFilter) throws WmiException
	{
		List<WmiNamespace> res = new LinkedList<WmiNamespace>();
		for (SWbemObject each : executeQueryIn(namespaceString, "SELECT * FROM __NAMESPACE"))
		{
			// A null filter keeps every namespace; startsWith is case-sensitive, e.g. filter "CIM"
			// keeps "CIMV2" but not "cimv2".
			if (nameFilter == null || each.getName().startsWith(nameFilter))
			{
				res.add(new WmiNamespace(namespaceString, each));
			}
		}
		return res;
	}

	/**
	 * Runs a query in another namespace of the same host, connecting to it once with the
	 * credentials of this proxy.
	 */
	public List<SWbemObject> executeQueryIn(String namespaceString, String requestString) throws WmiException
	{
		// A null namespace or this proxy's own, compared ignoring case, runs directly; e.g.
		// "root\cimv2" matches "ROOT\CIMV2".
		if (namespaceString == null || namespaceString.equalsIgnoreCase(namespace))
		{
			return executeQuery(requestString);
		}

		WmiProxy other;
		// Lookup and creation share the lock, so two threads asking for the same new namespace
		// connect only one child; the child is cached only after connect() succeeds, so a failed
		// connect throws and leaves the map unchanged.
		synchronized (namespaceProxies)
		{
			other = namespaceProxies.get(namespaceString.toUpperCase());
			if (other == null)
			{
				other = new WmiProxy(address, domain, username, password, namespaceString, timeout);
				other.connect();
				namespaceProxies.put(namespaceString.toUpperCase(), other);
			}
		}
		// The query runs outside the lock, so queries in different namespaces do not wait on each
		// other here.
		return other.executeQuery(requestString);
	}

	public List<SWbemObject> requestSubclassesOf(String className) throws WmiException
	{
		return requestClassesWhere("__superclass = \"" + className + "\"");
	}

	public List<SWbemObject> requestRootClasses() throws WmiException
	{
		return requestClassesWhere("__superclass IS NULL");
	}

	public SWbemObject requestClass(String className) throws WmiException
	{
		// Exactly one match is required; zero or several throw WmiException with the count, e.g.
		// "0 classes found for Foo".
		List<SWbemObject> swbemObjects = executeQuery("SELECT * FROM meta_class WHERE __class = '" + className + "'");
		if(swbemObjects.size() != 1)
			throw new WmiException(String.valueOf(swbemObjects.size()) + " classes found for " + className);
		return swbemObjects.get(0);
	}

	public SWbemObject requestClass2(String className) throws WmiException
	{
		// ISA also matches subclasses, so several rows may come back and only the first is
		// returned; an empty result makes get(0) throw IndexOutOfBoundsException.
		List<SWbemObject> swbemObjects = executeQuery("SELECT * FROM meta_class WHERE __this ISA '" + className + "'");

		return swbemObjects.get(0);
	}

	public SWbemObject requestClassOrNull(String className) throws WmiException
	{
		// Like requestClass, but no match gives null and several matches give the first row.
		List<SWbemObject> swbemObjects = executeQuery("SELECT * FROM meta_class WHERE __class = '" + className + "'");
		if(swbemObjects.isEmpty())
			return null;
		return swbemObjects.get(0);
	}

	public List<SWbemObject> requestAllInstancesOf(String className) throws WmiException
	{
		String requestString = "SELECT * FROM " + className;
		List<SWbemObject> swbemObjects = executeQuery(requestString);
		return swbemObjects;
	}

	public WmiObject requestInstanceOfWhere(String className, String whereCondition) throws WmiException
	{
		// A null or empty condition drops the WHERE clause, so the class as a whole must then have
		// exactly one instance.
		String whereClause = whereCondition == null || whereCondition.isEmpty() ? "" : " WHERE " + whereCondition;
		String requestString = "SELECT * FROM " + className + whereClause;
		List<SWbemObject> swbemObjects = executeQuery(requestString);
		if(swbemObjects.size() != 1)
			throw new WmiException("Incorrect results size for request " + requestString + " (expected: " + 1 + ", actual: " + swbemObjects.size() + ")");
		return swbemObjects.get(0);
	}

	public JISession createSession()
	{
		// Each call opens a separate session with this proxy's credentials, session security,
		// NTLMv2 and the timeout; the caller owns the returned session.
		JISession session = JISession.createSession(domain, username, password);
		session.useSessionSecurity(true);
		session.useNTLMv2(true);
		session.setGlobalSocketTimeout(timeout);
		return session;
	}

	public WmiObject requestFirstInstanceOf(String classNameString) throws WmiException
	{
		// "*" selects every property.
		return requestFirstInstanceOfWithProperties(classNameString, "*");
	}

	public WmiObject requestFirstInstanceOfWithProperties(String classNameString, String... propertyNames) throws WmiException
	{
		return requestFirstInstanceOfWhereWithProperties(classNameString, null, propertyNames);
	}

	public WmiObject requestFirstInstanceOfWhereWithProperties(String classNameString, String whereConditionString, String... propertyNames) throws WmiException
	{
		// Names are joined with commas, e.g. {"Name", "State"} gives "Name, State"; the first row
		// is returned, and an empty result throws IndexOutOfBoundsException.
		String properties = buildPropertyList(propertyNames);
		// Unlike requestInstanceOfWhere, only null omits the WHERE clause here.
		String whereClause = whereConditionString == null ? "" : " WHERE " + whereConditionString;
		List<SWbemObject> results = executeQuery("select " + properties + " from " + classNameString + whereClause);
		return results.get(0);
	}

	public WmiObject requestFirstInstanceOfWhere(String classNameString, String whereConditionString) throws WmiException
	{
		return requestFirstInstanceOfWhereWithProperties(classNameString, whereConditionString, "*");
	}

	public String buildPropertyList(String... propertyNames)
	{
		// The separator is added before each name except the first; an empty array gives "" and a
		// single name gives that name alone.
		String properties = "";
		for(int i = 0; i < propertyNames.length; ++i)
		{
			if(i!=0)
			{
				properties += ", ";
			}
			properties += propertyNames[i];
		}
		return properties;
	}

	public WmiObject executeMethod(SWbemObjectPath objectPath, String methodName, WmiObject inParams, WmiObject outParams) throws WmiException
	{
		// Turns the path object into its string form and delegates to the string overload.
		return executeMethod(objectPath.getPathProperty(), methodName, inParams, outParams);
	}

	public WmiObject executeMethod(String objectPathString, String methodName, WmiObject inParamsObject, WmiObject outParamsObject) throws WmiException
	{
		return services.execMethod(objectPathString, methodName, inParamsObject, outParamsObject);
	}

	public WmiObject getObject(String idString) throws WmiException
	{
		return services.getObject(idString);
	}

	/**
	 * Fetches the object named by the record's "path" field; any failure, WMI or otherwise, is
	 * rethrown as DeviceException carrying the path and the original message.
	 */
	public WmiObject acquireObjectFor(DataRecord dataRecord) throws DeviceException
	{
		String path = dataRecord.getString("path");
		try
		{
			return getObject(path);
		}
		catch (Exception e)
		{
			throw new DeviceException("Unable to get object by path " + path + ": "+ e.getMessage(), e);
		}
	}

	public SWbemEventSource requestNotificationsForOf(String eventClassNameString, String classNameString) throws WmiException
	{
		// WITHIN 1 sets a one-second polling interval; e.g. event class
		// __InstanceModificationEvent with class Win32_Service gives "SELECT * FROM
		// __InstanceModificationEvent WITHIN 1 WHERE TargetInstance ISA 'Win32_Service'".
		return executeNotificationQuery("SELECT * FROM " + eventClassNameString + " WITHIN 1 WHERE TargetInstance ISA '" + classNameString + "'");
	}

	public WmiEventPoller createPoller(String requestNameString, String requestText) throws WmiException
	{
		return new WmiEventPollerImpl(requestNameString, this, requestText);
	}

}
