/*
 * Runs an HTTP check as a device service and publishes its outcome as one result variable. A read
 * of that variable goes to readVariableValue, which calls connect. connect loads the device's
 * settings table, builds the request through HttpDiscoverableService and HttpMonitor, and stores
 * the outcome in the reply field. hasConnection and getResultDataTable then read that same field.
 * When no outcome has been stored, a failed result with a localized "unable to connect" message
 * stands in for it.
 */
package com.renretec.linkserver.plugin.device.http;

import org.apache.log4j.Logger;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.ServiceWithStatus;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

public class HttpService extends ServiceWithStatus {
	protected static final String LOG = "ag.device.http";

    /**
     * Result format of exactly one record: success flag, response time, reply code, headers, reply
     * body and error text. Its naming expression shows "replyCode: <code>" when error is null,
     * otherwise the error text.
     */
    public static TableFormat VFT_HTTP_RESULT = new TableFormat(1, 1);
    /**
     * Header rows of name/value strings, from zero rows upward. An empty table of this format
     * becomes the default of the headers field.
     */
    public static TableFormat VFFT_HEADERS = new TableFormat(0,Integer.MAX_VALUE);

    public static final String VF_HTTP_RESULT_REPLY_CODE = "replyCode";

    public static final String VF_HTTP_RESULT_HEADERS = "headers";
    
    public static final String VF_RESULT_TIME = "time";
    public static final String VF_RESULT_SUCCESSFUL = "successful";
    /**
     * Private, but readVariableValue reads it to take the failure message from a result.
     */
    private static final String VF_RESULT_ERROR = "error";
    public static final String VF_HTTP_RESULT_REPLY = "reply";
    
    public static final String VF_HEADERS_NAME = "name";
    public static final String VF_HEADERS_VALUE = "value";
    
    /**
     * Latest request outcome, replaced on every completed connect and null until the first one.
     * readVariableValue, hasConnection and getResultDataTable all depend on it.
     */
    private HttpMonitoringResult reply;

    static {
        // VFFT_HEADERS must be filled before the headers field is built below, because that
        // field's default is a DataTable created from it.
        final FieldFormat name = FieldFormat.create("<name><S><D=" + Cres.get().getString("name") + ">");
        final FieldFormat value = FieldFormat.create("<value><S><D=" + Cres.get().getString("value") + ">");

        VFFT_HEADERS.addField(name);
        VFFT_HEADERS.addField(value);

        VFT_HTTP_RESULT.setNamingExpression(new Expression("{error} == null ? '" +  Lres.get().getString("replyCode") + ": '+{"+VF_HTTP_RESULT_REPLY_CODE+"} : {" + VF_RESULT_ERROR+"}"));
       
        VFT_HTTP_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
        
        // LimitsValidator bounds the response time to 0..Integer.MAX_VALUE, so a negative time
        // fails validation.
        VFT_HTTP_RESULT.addField(FieldFormat.create("<" + VF_RESULT_TIME + "><I><D=" + Lres.get().getString("responseTime") + ">")
        		.addValidator(new LimitsValidator(0, Integer.MAX_VALUE)));
        
        // The failure test expects this field to read back as null when the request fails.
        VFT_HTTP_RESULT.addField(FieldFormat.create("<" + VF_HTTP_RESULT_REPLY_CODE + "><I><F=N><D=" + Lres.get().getString("replyCode") + ">"));
        VFT_HTTP_RESULT.addField(FieldFormat.create("<" + VF_HTTP_RESULT_HEADERS + "><T><D=" + Lres.get().getString("headers") + "><A="+new DataTable(VFFT_HEADERS)+">"));
        VFT_HTTP_RESULT.addField(FieldFormat.create("<" + VF_HTTP_RESULT_REPLY + "><S><F=N><D=" + Lres.get().getString("reply") + ">").setEditor("textarea"));
        VFT_HTTP_RESULT.addField(CommonFieldFormat.error(VF_RESULT_ERROR, Lres.get().getString("error")));
        VFT_HTTP_RESULT.setNamingExpression(new Expression("{error} == null ? '" + Lres.get().getString("replyCode") + ": '+{" + VF_HTTP_RESULT_REPLY_CODE + "} : {" + VF_RESULT_ERROR + "}"));
    }

	public HttpService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition, boolean isAlone) {
		super(aDeviceContext, aServiceDefinition, isAlone);
    }

    @Override
    public void innerStartSynchronization() {
    }

    @Override
    public void innerFinishSynchronization() {
    }
    
    @Override
    public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException {
        // A disabled service publishes no variables, so nothing is synchronized for it.
        if (!isEnabled()) {
            return Collections.emptyList();
        }
        
		// The one published variable is V_HTTP in the result format, paired with this service's
		// own synchronization handler.
		VariableDefinition vd = new VariableDefinition(HttpServiceDefinition.V_HTTP, VFT_HTTP_RESULT, true, false, Lres.get().getString("httpServer"),"remote");
		vd.setHelpId("ls_drivers_http");
        
		return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, this.createSynchronizationHandler()));
    }
    
	@Override
	public void connect() throws DeviceException {
		try {
			// The settings table is fetched from the device variable named by the definition,
			// under the context manager's caller controller.
			DataTable settings = this.getConnectionPropertiesTable();
			
			HttpDiscoverableService service = new HttpDiscoverableService(settings);
			
			String address = this.getAddress();
			DataRecord connectionProperties = service.getConnectionProperties().rec();
			
			// The timeout is read as a long and narrowed to int for HttpMonitor. For example, the
			// default 10000 passes through unchanged.
			long timeout = connectionProperties.getLong(HttpServiceDefinition.VF_HTTP_SETTINGS_TIMEOUT);
			
			// The outcome is stored even when the request failed. A ContextException in the steps
			// above skips this assignment and leaves the previous reply in place.
			this.reply = HttpMonitor.create(address, connectionProperties, (int) timeout).execute();
			
		} catch (ContextException ex) {
			// Failures in the settings lookup reach callers as a DeviceException.
			throw new DeviceException(ex.getMessage(), ex);
		}
	}
	
	@Override
	public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException {
		// Returns null while the service is disabled and for any variable other than V_HTTP.
		if (!this.isEnabled()) {
			return null;
		}

		if (!vd.getName().equals(HttpServiceDefinition.V_HTTP)) {
			return null;
		}
		
		this.status.startOperation("Reading value of " + vd.getName());
		
		try {
			try {
				// Every read runs a fresh request. A DeviceException from connect is rethrown as a
				// DisconnectionException prefixed with the localized "disconnected" text.
				this.connect();
			} catch (DeviceException ex) {
				throw new DisconnectionException(Cres.get().getString("disconnected") + ": " + ex.getMessage(), ex);
			}

			// A request that ran but came back unsuccessful also counts as a disconnection,
			// because hasConnection needs a successful reply.
			if (!this.hasConnection()) {
				throw new DisconnectionException(Cres.get().getString("disconnected"));
			}

		} catch (DisconnectionException ex) {
			String message = MessageFormat.format(Lres.get().getString("unableToReadVariableValue"), vd.toString()) + ": " + Lres.get().getString("errorEstablishingConnection") + ": " + ex.getMessage();

			// If handleException returns, the code below still builds a result table from whatever
			// reply holds.
			this.handleException(message, ex);
		}
		
		// With no stored reply, a failed result carrying the localized unable-to-connect message
		// is returned instead.
		DataTable dt = (this.reply == null ? new HttpMonitoringResult(Lres.get().getString("httpErrorUnableToConnect"), null) : this.reply).asDataTable();
		
		// A failed result has its error text reported to the status, yet the table is still
		// returned to the caller.
		if (!dt.rec().getBoolean(HttpService.VF_RESULT_SUCCESSFUL)) {
			String message = dt.rec().getString(HttpService.VF_RESULT_ERROR);
			this.status.reportError(message);
		}
		
		return dt;
	}
	
	@Override
	public String getEnabledFieldName() {
		// The settings format ties several fields' enabled state to this field through its
		// bindings.
		return HttpServiceDefinition.VF_CONNECTION_PROPERTIES_ENABLED;
	}

	@Override
	public String getServiceVariableName() {
		// The cast requires the definition to be an HttpServiceDefinition.
		return ((HttpServiceDefinition)this.definition).getSettingsVariableName();
	}
	
	@Override
	protected Logger getLog() {
		return Logger.getLogger(LOG); 
	}

	/**
	 * The result of the latest request, a failed one while none has completed.
	 */
	@Override
	protected DataTable getResultDataTable() {
		return (this.reply == null ? new HttpMonitoringResult(Lres.get().getString("httpErrorUnableToConnect"), null) : this.reply).asDataTable();
	}

	@Override
	public boolean hasConnection() {
		if (this.reply == null) 
			this.reply = null;
		
		// True only when a reply exists and reports success; no request yet, or a failed one,
		// gives false.
		if (this.reply != null && this.reply.isSuccess()) {
			return true;
		}
		
		return false;
	}

	private DataTable getConnectionPropertiesTable() throws ContextException {
		return this.getDeviceContext().getVariable(this.getServiceVariableName(), this.getDeviceContext().getContextManager().getCallerController());
	}
}
