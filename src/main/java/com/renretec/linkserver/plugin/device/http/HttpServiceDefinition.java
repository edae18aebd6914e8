/*
 * Defines the HTTP service: it builds the settings table formats, creates HttpService instances
 * for a device, declares the settings variable and its default synchronization, and supplies
 * discovery definitions. A short format (protocol, port, path, request type, post data) serves
 * discovery settings. A full single-record format is cloned from it and extended with the enabled
 * flag, authorization, headers, agent and timeout. Both formats are completed in the static
 * initializer before any instance exists. Each instance carries only the settings variable name
 * and the isAlone flag, which it hands to every service it creates.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.CommonFieldFormat;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpServiceDefinition extends AbstractServiceDefinition {

	public static final String SERVICE_ID = "http";
	/**
	 * Localized once, when the class initializes.
	 */
	public static final String SERVICE_DESCRIPTION = Lres.get().getString("http");

	/**
	 * Name of the result variable. It is also the key of the default synchronization options and
	 * the value of getResultVariableName.
	 */
	public static final String V_HTTP = "http";

	public static final String VF_CONNECTION_PROPERTIES_ENABLED = "enabled";

	/**
	 * Assigned only in the static block, as a clone of the short format.
	 */
	public static TableFormat VFT_CONNECTION_PROPERTIES;
	/**
	 * At least one record, no upper bound.
	 */
	public static TableFormat VFT_CONNECTION_PROPERTIES_SHORT = new TableFormat(1, Integer.MAX_VALUE);

	public static final String VF_HTTP_SETTINGS_URL = "url";
	public static final String VF_HTTP_SETTINGS_PORT = "port";
	public static final String VF_HTTP_SETTINGS_REQUEST_TYPE = "requestType";
	public static final String VF_HTTP_SETTINGS_POST_DATA = "postData";

	public static final String VF_HTTP_SETTINGS_USER_NAME = "userName";
	public static final String VF_HTTP_SETTINGS_PASSWORD = "password";
	public static final String VF_HTTP_SETTINGS_ADDITIONAL_HEADERS = "additionalHeaders";

	public static final String VF_HTTP_SETTINGS_ENABLE_AUTHORIZATION = "enableAuthorization";

	public static final String VF_HTTP_SETTINGS_TIMEOUT = "timeout";
	public static final String VF_HTTP_SETTINGS_PROTOCOL = "protocol";

	public static final String VF_CONNECTION_PROPERTIES_ADDITIONAL_HEADERS_NAME = "headerName";
	public static final String VF_CONNECTION_PROPERTIES_ADDITIONAL_HEADERS_VALUE = "headerValue";

	/**
	 * Row format of the additionalHeaders field: a header name and a header value, both strings
	 * with an empty default.
	 */
	public static final TableFormat VFT_CONNECTION_PROPERTIES_ADDITIONAL_HEADERS = new TableFormat() {
		{
			this.addField('S', VF_CONNECTION_PROPERTIES_ADDITIONAL_HEADERS_NAME, Lres.get().getString("headerName"), "", false);
			this.addField('S', VF_CONNECTION_PROPERTIES_ADDITIONAL_HEADERS_VALUE, Lres.get().getString("headerValue"), "", false);

		}
	};

	/**
	 * Default for the timeout field, passed to CommonFieldFormat.timeout together with its
	 * MIN_TIMEOUT_MILLIS lower bound.
	 */
	public static final int DEFAULT_HTTP_TIMEOUT = 10000;
	/**
	 * Equal to the second preset in getHTTPAgentSelectionValues, so the default appears among the
	 * offered choices.
	 */
	public static final String DEFAULT_HTTP_AGENT = "Mozilla/4.0 (compatible; MSIE 4.01)";
	public static final String DEFAULT_HTTP_PATH = "/";

	public static final String PROTOCOL_HTTP = "http";
	public static final String PROTOCOL_HTTPS = "https";

	public static final String VF_HTTP_SETTINGS_AGENT = "agent";

	public static final String POST_REQUEST = "POST";
	public static final String GET_REQUEST = "GET";

	public static final int HTTP_PORT = 80;

	/**
	 * Passed unchanged to each HttpService this definition creates.
	 */
	private final boolean isAlone;
	private final String settingsVariableName;

	static {
		// Protocol defaults to http, and the selection maps each stored value to an upper-case
		// label.
		FieldFormat protocolF = FieldFormat.create("<" + VF_HTTP_SETTINGS_PROTOCOL + "><S><D=" + Lres.get().getString(VF_HTTP_SETTINGS_PROTOCOL) + "><A=" + PROTOCOL_HTTP + ">");
		protocolF.setSelectionValues(new HashMap<String, String>() {
			{
				this.put(PROTOCOL_HTTP, "HTTP");
				this.put(PROTOCOL_HTTPS, "HTTPS");
			}
		});

		FieldFormat pathField = FieldFormat.create("<" + VF_HTTP_SETTINGS_URL + "><S><D=" + Lres.get().getString(VF_HTTP_SETTINGS_URL) + "><A=" + DEFAULT_HTTP_PATH + ">");

		FieldFormat requestTypeF = FieldFormat.create("<" + VF_HTTP_SETTINGS_REQUEST_TYPE + "><S><D=" + Lres.get().getString(VF_HTTP_SETTINGS_REQUEST_TYPE) + "><A=" + GET_REQUEST + ">");
		requestTypeF.setSelectionValues(getHttpRequestTypeSelectionValues());

		// Authorization starts off (A=0). The bindings below make user name and password depend on
		// it.
		FieldFormat enableAuthorizationF = FieldFormat.create("<" + VF_HTTP_SETTINGS_ENABLE_AUTHORIZATION + "><B><D=" + Lres.get().getString(VF_HTTP_SETTINGS_ENABLE_AUTHORIZATION) + "><A=0>");

		FieldFormat userNameF = FieldFormat.create("<" + VF_HTTP_SETTINGS_USER_NAME + "><S><D=" + Cres.get().getString("username") + ">");

		FieldFormat passwordF = FieldFormat.create("<" + VF_HTTP_SETTINGS_PASSWORD + "><S><D=" + Cres.get().getString("password") + "><E=password>");
		FieldFormat additionalHeadersF = FieldFormat.create("<" + VF_HTTP_SETTINGS_ADDITIONAL_HEADERS + "><T><D=" + Lres.get().getString(VF_HTTP_SETTINGS_ADDITIONAL_HEADERS) + "><F=N>");
		// The default is an empty table in the additional-headers row format.
		additionalHeadersF.setDefault(new DataTable(VFT_CONNECTION_PROPERTIES_ADDITIONAL_HEADERS));

		FieldFormat agentF = FieldFormat.create("<" + VF_HTTP_SETTINGS_AGENT + "><S><D=" + Lres.get().getString(VF_HTTP_SETTINGS_AGENT) + "><F=N><A=" + DEFAULT_HTTP_AGENT + ">");
		// The presets are offered as choices, and the selection list is marked extendable.
		agentF.setSelectionValues(getHTTPAgentSelectionValues());
		agentF.setExtendableSelectionValues(true);

		FieldFormat httpTimeoutF = CommonFieldFormat.timeout(VF_HTTP_SETTINGS_TIMEOUT, Cres.get().getString("timeout"), DEFAULT_HTTP_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS);

		FieldFormat httpPortF = FieldFormat.create("<" + VF_HTTP_SETTINGS_PORT + "><I><D=" + Cres.get().getString(VF_HTTP_SETTINGS_PORT) + "><A=" + HTTP_PORT + ">");
		// Port values go through the shared port validator.
		httpPortF.addValidator(ValidatorHelper.PORT_VALIDATOR);

		// Protocol is inserted at index 0 to come first; the remaining short fields are appended
		// in the order written.
		VFT_CONNECTION_PROPERTIES_SHORT.addField(protocolF, 0);

		VFT_CONNECTION_PROPERTIES_SHORT.addField(httpPortF);

		VFT_CONNECTION_PROPERTIES_SHORT.addField(pathField);

		VFT_CONNECTION_PROPERTIES_SHORT.addField(requestTypeF);

		VFT_CONNECTION_PROPERTIES_SHORT.addField(FieldFormat.create("<" + VF_HTTP_SETTINGS_POST_DATA + "><S><D=" + Lres.get().getString(VF_HTTP_SETTINGS_POST_DATA) + "><F=N>").setEditor("textarea"));

		// The full format starts from the short one and is capped at one record.
		VFT_CONNECTION_PROPERTIES = VFT_CONNECTION_PROPERTIES_SHORT.clone();
		VFT_CONNECTION_PROPERTIES.setMaxRecords(1);

		// Inserted at index 0, so the enabled flag precedes protocol in the full format.
		VFT_CONNECTION_PROPERTIES.addField(CommonFieldFormat.enabled(VF_CONNECTION_PROPERTIES_ENABLED, Cres.get().getString("enabled"), false), 0);
		VFT_CONNECTION_PROPERTIES.addField(enableAuthorizationF);
		VFT_CONNECTION_PROPERTIES.addField(userNameF);
		VFT_CONNECTION_PROPERTIES.addField(passwordF);
		VFT_CONNECTION_PROPERTIES.addField(additionalHeadersF);
		VFT_CONNECTION_PROPERTIES.addField(agentF);
		VFT_CONNECTION_PROPERTIES.addField(httpTimeoutF);

		// Each binding targets "<field>#enabled" with an expression. Here url, port and request
		// type follow the service's enabled flag, and so do the four bindings after them.
		VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_URL + "#" + VF_CONNECTION_PROPERTIES_ENABLED, "{" + VF_CONNECTION_PROPERTIES_ENABLED + "}");
		VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_PORT + "#" + VF_CONNECTION_PROPERTIES_ENABLED, "{" + VF_CONNECTION_PROPERTIES_ENABLED + "}");
		VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_REQUEST_TYPE + "#" + VF_CONNECTION_PROPERTIES_ENABLED, "{" + VF_CONNECTION_PROPERTIES_ENABLED + "}");

		VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_ENABLE_AUTHORIZATION + "#" + VF_CONNECTION_PROPERTIES_ENABLED, "{" + VF_CONNECTION_PROPERTIES_ENABLED + "}");
		VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_ADDITIONAL_HEADERS + "#" + VF_CONNECTION_PROPERTIES_ENABLED, "{" + VF_CONNECTION_PROPERTIES_ENABLED + "}");
		VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_AGENT + "#" + VF_CONNECTION_PROPERTIES_ENABLED, "{" + VF_CONNECTION_PROPERTIES_ENABLED + "}");
		VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_TIMEOUT + "#" + VF_CONNECTION_PROPERTIES_ENABLED, "{" + VF_CONNECTION_PROPERTIES_ENABLED + "}");

		// Post data depends on the request type being exactly "POST" and on the service being
		// enabled. With GET selected the expression is false.
		String exp = "{" + VF_HTTP_SETTINGS_REQUEST_TYPE + "}==\"" + POST_REQUEST + "\"&&{" + VF_CONNECTION_PROPERTIES_ENABLED + "}";
		VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_POST_DATA + "#" + VF_CONNECTION_PROPERTIES_ENABLED, exp);

		// User name and password each need both authorization and the service enabled.
		String exp2 = "{" + VF_HTTP_SETTINGS_ENABLE_AUTHORIZATION + "}&&{" + VF_CONNECTION_PROPERTIES_ENABLED + "}";
		VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_USER_NAME + "#" + VF_CONNECTION_PROPERTIES_ENABLED, exp2);

		String exp3 = "{" + VF_HTTP_SETTINGS_ENABLE_AUTHORIZATION + "}&&{" + VF_CONNECTION_PROPERTIES_ENABLED + "}";
		VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_PASSWORD + "#" + VF_CONNECTION_PROPERTIES_ENABLED, exp3);
	}

	public HttpServiceDefinition(String settingsVariableName, boolean isAlone) {
		// The service id and localized description go to the base class.
		super(HttpServiceDefinition.SERVICE_ID, SERVICE_DESCRIPTION);

		this.settingsVariableName = settingsVariableName;
		this.isAlone = isAlone;
	}

	@Override
	public HttpService createService(DeviceContext deviceContext) {
		// Each call returns a new service bound to this definition.
		return new HttpService(deviceContext, this, this.isAlone);
	}

	@Override
	public VariableDefinition createSettingsVariableDefinition() {
		VariableDefinition vd = new VariableDefinition(this.getSettingsVariableName(), VFT_CONNECTION_PROPERTIES, true, true, Lres.get().getString("httpServerSettings"), "access");
		vd.setHelpId("ls_drivers_http");
		// Writing the settings requires manager permissions.
		vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());

		return vd;
	}

	@Override
	public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions() {
		// The periods are 365L*24*60*60*1000 = 31,536,000,000 ms (365 days) and 10L*60*1000 =
		// 600,000 ms (10 minutes). The long literals matter because 31,536,000,000 exceeds
		// Integer.MAX_VALUE (2,147,483,647) and would overflow in int arithmetic.
		return Collections.singletonMap(V_HTTP, new SettingSynchronizationOptions(365L * 24 * 60 * 60 * 1000, 10L * 60 * 1000, true));
	}

	/**
	 * Each request type maps to itself as both stored value and label. A HashMap fixes no
	 * iteration order.
	 */
	private static Map getHttpRequestTypeSelectionValues() {
		Map<String, String> map = new HashMap<String, String>();

		map.put(GET_REQUEST, GET_REQUEST);
		map.put(POST_REQUEST, POST_REQUEST);
		return map;
	}

	/**
	 * LinkedHashMap keeps the ten presets in the listed order, each mapping to itself as value and
	 * label.
	 */
	private static Map getHTTPAgentSelectionValues() {
		Map map = new LinkedHashMap();

		map.put("Mozilla/3.01 (compatible;)", "Mozilla/3.01 (compatible;)");
		map.put("Mozilla/4.0 (compatible; MSIE 4.01)", "Mozilla/4.0 (compatible; MSIE 4.01)");
		map.put("Mozilla/4.0 (compatible; MSIE 5.01)", "Mozilla/4.0 (compatible; MSIE 5.01)");
		map.put("Mozilla/4.0 (compatible; MSIE 6.0)", "Mozilla/4.0 (compatible; MSIE 6.0)");
		map.put("Mozilla/5.0 Netscape6/6.01", "Mozilla/5.0 Netscape6/6.01");
		map.put("MSProxy/2.0", "MSProxy/2.0");
		map.put("Go!Zilla 3.5 (www.gozilla.com)", "Go!Zilla 3.5 (www.gozilla.com)");
		map.put("FlashGet", "FlashGet");
		map.put("Opera/5.12", "Opera/5.12");
		map.put("Teleport Pro/1.29", "Teleport Pro/1.29");

		return map;
	}

	@Override
	public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider) {
		// The settings table comes from getOrCreateDefaultDiscoverySettingsTable. Each created
		// instance is an HttpDiscoverableService over the connection options, the same class that
		// HttpService.connect builds its request from.
		return new DiscoverableServiceDefinition(discoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, this.getOrCreateDefaultDiscoverySettingsTable(discoveryProvider), 1000, 1, false) {
			@Override
			public DiscoverableService createServiceInstance() {
				return new HttpDiscoverableService(this.getConnectionOptions());
			}
		};
	}

	@Override
	public String getSettingsVariableName() {
		return this.settingsVariableName;
	}

	@Override
	public DataTable createDefaultDiscoverySettingsTable() {
		// A one-record table in the short format.
		return new DataTable(VFT_CONNECTION_PROPERTIES_SHORT, 1);
	}

	@Override
	public String getDefaultDiscoverySettingsVariableDescription() {
		return Lres.get().getString("httpServerSettings");
	}

	@Override
	public TableFormat getDefaultDiscoverySettingsVariableFormat() {
		return VFT_CONNECTION_PROPERTIES_SHORT;
	}

	@Override
	public String getDefaultDiscoverySettingsVariableName() {
		// Returned as it stands; discovery settings are stored under this exact name.
		return "htppDiscoverySettings";
	}

	@Override
	public String getResultVariableName() {
		// The same name that HttpService publishes and reads.
		return V_HTTP;
	}
}
