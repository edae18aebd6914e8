/*
 * Describes the form for running a shell script on a remote host over SSH, and performs that run.
 * getInputFormat and getOutputFormat build the field layouts that RemoteExecutor registers. A
 * RemoteScript wraps one filled-in parameter table. execute reads that table's first record and
 * fetches the script data. It then hands everything to SSHHelper.executeScript and packs the
 * SSHResult into a new table in the output format.
 */
package com.renretec.linkserver.plugin.device.ip.ssh;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.DataFieldFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.plugin.device.ip.Lres;

public class RemoteScript
{
	public static final String VF_SCRIPT = "script";
	public static final String VF_PASSWORD = "password";
	public static final String VF_USER_NAME = "userName";
	public static final String VF_CONNECTION_TIMEOUT = "connectionTimeout";
	public static final String VF_EXECUTION_TIMEOUT = "executionTimeout";
	public static final String VF_PORT = "port";
	public static final String VF_ADDRESS = "address";
	
	/**
	 * Default execution timeout in milliseconds, matching the MIN_TIMEOUT_MILLIS-bounded range of
	 * the timeout fields: 60000 is one minute.
	 */
	public static final int DEFAULT_EXECUTION_TIMEOUT = 60000;
	
	/**
	 * Parameter table in the getInputFormat layout; set once by the constructor and read only by
	 * execute.
	 */
	private DataTable parameters;
	
	public RemoteScript (DataTable aParameters)
	{
		setParameters(aParameters);
	}
	
	private void setParameters (DataTable aParameters)
	{
		parameters = aParameters;
	}
	
	public static TableFormat getInputFormat() 
	{
		TableFormat format = new TableFormat(1, 1);
		format.addField(FieldFormat.create("<" + VF_ADDRESS + "><S><D=" + Cres.get().getString("ipOrHost") + ">"));
		FieldFormat ff;
		// Port is an integer field seeded with SshServiceDefinition.SSH_PORT and checked by the
		// shared port validator.
		ff = FieldFormat.create("<" + VF_PORT + "><I><D=" + Cres.get().getString("port") + "><A=" + SshServiceDefinition.SSH_PORT + ">");
		ff.addValidator(ValidatorHelper.PORT_VALIDATOR);
		format.addField(ff);
		// Both timeouts are long fields limited to the range MIN_TIMEOUT_MILLIS to
		// Integer.MAX_VALUE. A value above 2147483647 milliseconds, about 24.8 days, therefore
		// fails validation even though the field type is long.
		ff = FieldFormat.create("<" + VF_CONNECTION_TIMEOUT + "><L><A=" + CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT
						+ "><D=" + Lres.get().getString("connectionTimeout") + "><V=<L=" + CommonFieldFormat.MIN_TIMEOUT_MILLIS + " "
						+ Integer.MAX_VALUE + ">><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 1) + ">");
		format.addField(ff);
		ff = FieldFormat.create("<" + VF_EXECUTION_TIMEOUT + "><L><A=" + DEFAULT_EXECUTION_TIMEOUT
						+ "><D=" + Lres.get().getString("executionTimeout") + "><V=<L=" + CommonFieldFormat.MIN_TIMEOUT_MILLIS + " "
						+ Integer.MAX_VALUE + ">><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 1) + ">");
		format.addField(ff);
		format.addField(FieldFormat.create("<" + VF_USER_NAME + "><S><D=" + Cres.get().getString("username") + ">"));
		format.addField(FieldFormat.create("<" + VF_PASSWORD + "><S><D=" + Cres.get().getString("password") + "><E=" + "password" + ">"));
		// The key field name authPrivKey is written as a literal here and again in execute, so
		// renaming it means changing both places. The password and the private key are both always
		// passed on to SSHHelper.
		format.addField(FieldFormat.create("<" + "authPrivKey" + "><S><D=" + Lres.get().getString("sshAuthModePKey") + "><E=" + "textarea" + ">"));
		format.addField(CommonFieldFormat.password("authPrivKeyPassword", Lres.get().getString("privKeyPassword")));
		// Script is a data-block field edited as shell script text; execute calls fetchData on it
		// before use.
		ff = FieldFormat.create("<" + VF_SCRIPT + "><A><D=" + Lres.get().getString("scriptFile") + "><E=" + "dtext" + ">");
		ff.setEditorOptions(DataFieldFormat.encodeTextEditorOptions("shellscript"));
		format.addField(ff);
		return format;
	}
	
	public static TableFormat getOutputFormat()
	{
		TableFormat format = new TableFormat(1, 1);
		format.addField(FieldFormat.create("<successful><B><D=" + Lres.get().getString("successful") + ">"));
		format.addField(FieldFormat.create("<error><S><D=" + Lres.get().getString("error") + "><F=N>"));
		// The result is shown in a text area because command output can span many lines.
		FieldFormat sshResF = FieldFormat.create("<result><S><D=" + Lres.get().getString("result") + "><F=N>");
		sshResF.setEditor("textarea");
		format.addField(sshResF);
		// Names the result row by the localized ok string when error is null, and by the error
		// text otherwise.
		format.setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':{" + "error" + "}"));
		return format;
	}
	
	public DataTable execute() throws ContextException
	{
		// Only the first record is read, in line with the single-row input format.
		DataRecord parametersRecord = parameters.rec();
		
		String address = parametersRecord.getString(VF_ADDRESS);
		String userName = parametersRecord.getString(VF_USER_NAME);
		String password = parametersRecord.getString(VF_PASSWORD);
		String privKey = parametersRecord.getString("authPrivKey");
		String privKeyPassword = parametersRecord.getString("authPrivKeyPassword");
		
		// Numeric fields are read as typed: the port as an int, and both timeouts as long
		// milliseconds.
		int port = parametersRecord.getInt(VF_PORT);
		long connectionTimeout = parametersRecord.getLong(VF_CONNECTION_TIMEOUT);
		long executionTimeout = parametersRecord.getLong(VF_EXECUTION_TIMEOUT);
		Data scriptData = parametersRecord.getData(VF_SCRIPT);
		// Loads the script content through the server's context manager and caller controller
		// before SSHHelper reads it.
		scriptData.fetchData(Server.getContextManager(), Server.getCallerController());
		
		// The connection timeout and the execution timeout go in as separate long arguments on
		// either side of scriptData. Swapping them would still compile, so their order must be
		// kept.
		SSHResult result = SSHHelper.executeScript(address, port, userName, password, privKey, privKeyPassword, connectionTimeout, scriptData, executionTimeout);
		
		// Builds a fresh one-record table in the output format, copying whatever success flag,
		// error and result SSHHelper reported.
		DataTable dt = new DataTable(getOutputFormat());
		DataRecord rec = dt.addRecord();
		rec.setValue("successful", Boolean.valueOf(result.isSuccessful()));
		rec.setValue("error", result.getError());
		rec.setValue("result", result.getResult());
		return dt;
		
	}
}
