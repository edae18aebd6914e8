/*
 * Polls an FTP server on demand and exposes the outcome as a one-record table variable named
 * "ftp". readVariableValue runs check. check reads the address and settings from device variables,
 * connects and logs in. It then lists the path when it is a folder or, if reading is enabled,
 * downloads the file either whole or incrementally. Incremental reads keep their offset and last
 * seen file size in a "localVariables" variable, so each poll resumes where the previous one
 * stopped. Exceptions inside check are recorded in the successful and error fields instead of
 * being thrown.
 */
package com.renretec.linkserver.plugin.device.ip.ftp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.IncrementalReader;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

public class FtpService extends SimpleService
{

	private static final String LOG = "ag.device.ip";
	public static String VF_FTP_FOLDER_CONTENTS = "folderContents";
	public static String VF_FTP_STATUS = "ftpStatus";
	public static String VF_FTP_FILE_RESULT_NAME = "fileName";
	public static String VF_FTP_FILE_RESULT_SIZE = "fileSize";
	public static String VF_FTP_FILE_RESULT_MODIFIED = "fileModifiedDate";
	public static String VF_FTP_FILE_CONTENTS = "fileContents";
	
	/**
	 * One record per matched file. The naming expression shows a no-files text for zero records,
	 * otherwise the record count followed by a found text.
	 */
	public static TableFormat VFT_FTP_FILE_RESULT = new TableFormat() {
		{
			addField(FieldFormat.create(VF_FTP_FILE_RESULT_NAME, FieldFormat.STRING_FIELD, Lres.get().getString("ftpFileName")));
			addField(FieldFormat.create(VF_FTP_FILE_RESULT_SIZE, FieldFormat.LONG_FIELD, Lres.get().getString("ftpFileSize")));
			addField(FieldFormat.create(VF_FTP_FILE_RESULT_MODIFIED, FieldFormat.DATE_FIELD, Lres.get().getString("ftpLastModificationDate")));
			
				setNamingExpression("{#records} == 0 ? '" + Lres.get().getString("ftpNoFilesMonitored") + "' : {#records} + ' " + Lres.get().getString("ftpFilesFound") + "'");
		}
	};

	/**
	 * Exactly one record (minimum and maximum 1). It embeds VFT_FTP_FILE_RESULT as the folder
	 * contents default, so that format must be declared above this one for static initialization.
	 * The name is ok when error is null, otherwise the error text.
	 */
	public static TableFormat VFT_FTP_RESULT = new TableFormat(1, 1)
	{
		{
			addField(CommonFieldFormat.FF_SUCCESSFUL);
			addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
			addField(FieldFormat.create(VF_FTP_STATUS, FieldFormat.STRING_FIELD, Lres.get().getString("ftpServerStatus"), "").setEditor("textarea"));
			addField(FieldFormat.create(VF_FTP_FOLDER_CONTENTS, FieldFormat.TABLE_FIELD, Lres.get().getString("ftpFolderContents"), new DataTable(VFT_FTP_FILE_RESULT, false)));
			addField(FieldFormat.create(VF_FTP_FILE_CONTENTS, FieldFormat.STRING_FIELD, Lres.get().getString("ftpFileContents"), "").setEditor("textarea"));
			setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':{error}"));
		}
	};
	
	private static final String VF_LOCAL_VARIABLES = "localVariables";
	private static final String VF_CURRENT_READ_POSITION = "currentReadPosition"; 
	private static final String VF_PREVIOUS_FILE_SIZE = "previousFileSize";
	/**
	 * Holds the incremental read offset and previous file size between polls; both are read with
	 * getLong below.
	 */
	private static final TableFormat VFT_LOCAL_VARIABLES = new TableFormat(1, 1);
	
	static {
		VFT_LOCAL_VARIABLES.addField(FieldFormat.create("<" + VF_CURRENT_READ_POSITION + ">" + "<L><A=0>"));
		VFT_LOCAL_VARIABLES.addField(FieldFormat.create("<" + VF_PREVIOUS_FILE_SIZE + ">" + "<L><A=0>"));
	}	
	
	public FtpService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition)
	{
		super(aDeviceContext, aServiceDefinition);
		// Registered at construction so the local variable exists before the first incremental
		// read looks up its fields.
		initLocalVariables(aDeviceContext);
	}
	
	private void initLocalVariables(DeviceContext deviceContext)
	{
		VariableDefinition vd = new VariableDefinition(VF_LOCAL_VARIABLES, VFT_LOCAL_VARIABLES, true, true);
        vd.setWritable(true);
        // Only manager permissions may overwrite the stored offset and size.
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());   
        deviceContext.addVariableDefinition(vd);
	}
	
	@Override
	public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
	{
		// A disabled service publishes no "ftp" variable at all.
		if (!isEnabled())
		{
			return Collections.emptyList();
		}
		
		VariableDefinition vd = new VariableDefinition("ftp", VFT_FTP_RESULT, true, false, Lres.get().getString("ftp"), "remote");
		vd.setHelpId("ls_drivers_ip_host_ftp_results");
		return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
	}
	
	@Override
	public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException
	{
		// Only the "ftp" variable is served here; any other name gives null.
		if (!vd.getName().equals("ftp"))
		{
			return null;
		}
		
		status.startOperation("Reading value of " + vd.getName());
		
		DataTable dt = check();
		
		// The table is returned even on error, so the error field stays visible; the status report
		// is in addition to it.
		if (isError(dt))
		{
			status.reportError(dt.rec().getString("error"));
		}
		
		return dt;
	}
	
	/**
	 * stage always holds the localized label of the current step, so a caught exception names
	 * where it failed. For example, a rejected login produces the stage-error text, the
	 * authenticating label and the unableToLogin message.
	 */
	private DataTable check()
	{
		DataTable dt = new DataTable(VFT_FTP_RESULT);
		DataRecord rec = dt.addRecord();
		FTPClient client = new FTPClient();
		String stage = "";
		
		try
		{
			// Getting configuration parameters.
			
			stage = Lres.get().getString("stageGettingParameters");
			
			CallerController caller = getDeviceContext().getContextManager().getCallerController();
			
			String address = getDeviceContext().getVariable("connectionProperties", caller).rec().getString("address");
			DataTable settings = getDeviceContext().getVariable("ftpSettings", caller);
			String userName = settings.rec().getString("userName");
			String password = settings.rec().getString("password");
			
			// An empty or missing user name or password falls back to an anonymous login with a
			// placeholder address as password.
			if (userName == null || userName.equals(""))
			{
				userName = "anonymous";
			}
			
			if (password == null || password.equals(""))
			{
				password = "someone@email.com";
			}
			
			int port = settings.rec().getInt("port");
			long timeout = settings.rec().getLong("timeout");
			
			// setConnectTimeout takes an int, so the value is clamped before the cast. Unclamped,
			// 3000000000 would cast to -1294967296; clamped, it becomes 2147483647.
			if (timeout > Integer.MAX_VALUE)
			{
				timeout = Integer.MAX_VALUE;
			}
			
			String filePath = settings.rec().getString(FtpServiceDefinition.VF_FTP_SETTINGS_FILE_PATH);
			
			// Connecting.
			
			stage = Lres.get().getString("stageConnecting");
			client.setConnectTimeout((int) timeout);
			IpHostDeviceDriver.LOGGER.debug("Connecting: " + address + ":" + port);
			client.connect(address, port);
			
			// The greeting reply after connect: a non-positive-completion code ends the poll with
			// an error record instead of an exception.
			int reply = client.getReplyCode();
			
			if (!FTPReply.isPositiveCompletion(reply))
			{
				client.disconnect();
				IpHostDeviceDriver.LOGGER.error(Lres.get().getString("ftpConnectionError") + ": " + reply);
				rec.setValue("successful", false);
				rec.setValue("error", Lres.get().getString("ftpConnectionError") + ": " + reply);
				return dt;
			}
			
			// Authenticating.
			
			stage = Lres.get().getString("stageAuthenticating");
			IpHostDeviceDriver.LOGGER.debug("Authenticating: '" + userName + "'");
			
			// login returns false on rejection; throwing sends that case to the catch, so the
			// error names the authenticating stage.
			if (!client.login(userName, password))
			{
				throw new IOException(Lres.get().getString("unableToLogin"));
			}
			
			String statusString = client.getStatus();
			
			if (statusString == null)
			{
				statusString = "";
			}
			
			rec.setValue(VF_FTP_STATUS, statusString);
			
			// Applied after login and before any transfer: passive mode for data connections, and
			// binary type so file bytes arrive unconverted.
			configure(client);
			
			// Now, doing things we need to do.
			
			String initialDirectory = client.printWorkingDirectory();
			
			if (client.changeWorkingDirectory(filePath))
			{
				// This really worked, so we have a folder, not a file to read.
				// Returning to initial directory to ensure relative paths to work.
				
				client.changeWorkingDirectory(initialDirectory);
				
				stage = Lres.get().getString("stageMonitoringFile");
				
				// Lists the path from the initial directory, so relative folder paths resolve as
				// configured.
				DataTable result = monitorFilesIfNeeded(filePath, client);
				IpHostDeviceDriver.LOGGER.debug("Result: " + result);
				rec.setValue(VF_FTP_FOLDER_CONTENTS, result);
			}
			else
			{
				// Either we have file to read or a non-existent folder.
				// Trying to read the file which would fail if the folder doesn't exist.
				
				if (settings.rec().getBoolean("readContents"))
				{
					String fileContents;

					if (settings.rec().getBoolean("incrementalReading"))
					{
						fileContents = readFileToStringIncremental(client, filePath);
					}
					else
					{
						fileContents = readFileToString(client, filePath);
					}

					// Both readers return null when the server refuses or fails to complete the
					// transfer. The reply code and text of that last command go into the error.
					if (fileContents == null)
					{
						reply = client.getReplyCode();
						String replyString = client.getReplyString();
						client.disconnect();
						IpHostDeviceDriver.LOGGER.error(Lres.get().getString("ftpReadFileError") + ": " + reply + " " + replyString);
						rec.setValue("successful", false);
						rec.setValue("error", Lres.get().getString("ftpReadFileError") + ": " + reply + " " + replyString);
						return dt;
					}
					
					rec.setValue(VF_FTP_FILE_CONTENTS, fileContents);
				}
			}
			
			// Disconnecting.
			
			IpHostDeviceDriver.LOGGER.debug("Disconnecting");
			stage = Lres.get().getString("stageDisconnecting");
			client.disconnect();
			// Reached only when no early return or exception occurred, so successful is true only
			// for a full run.
			rec.setValue("successful", true);
			
			IpHostDeviceDriver.LOGGER.debug("Finished");
		}
		catch (Exception ex)
		{
			IpHostDeviceDriver.LOGGER.error(Lres.get().getString("ftpMonitoringException"), ex);
			rec.setValue("successful", false);
			rec.setValue("error", Lres.get().getString("ftpStageError") + " " + stage + ": " + ex.getMessage());
		}
		finally
		{
			// Covers paths where an exception left the connection open. Close errors are swallowed
			// so they cannot replace the recorded result.
			if (client.isConnected())
			{
				try
				{
					client.disconnect();
				}
				catch (IOException ioe)
				{
					// No value added by this exception other than cosmetic.
				}
			}
		}
		
		return dt;
	}
	
	private void configure(FTPClient client) throws IOException
	{
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
	}
	
	private String readFileToString(FTPClient client, String filePath) throws IOException
	{
		// retrieveFileStream gives null when the server does not open the transfer; this becomes
		// the null read result handled in check.
		InputStream is = client.retrieveFileStream(filePath);
		if (is == null)
		{
			return null;
		}
		
		String str = IOUtils.toString(is);
		
		is.close();
		// completePendingCommand reads the transfer's final reply and must follow closing the
		// stream before further commands. A false result discards the contents.
		if (!client.completePendingCommand())
		{
			return null;
		}
		
		return str;
	}
	
	/**
	 * Lets IncrementalReader treat the remote file as seekable. seek only sets the restart offset
	 * for the next retrieve, so it must come before the first read. length comes from the listing
	 * taken at construction and is not refreshed.
	 */
	class FTPSeekableFile implements IncrementalReader.SeekableFile 
	{
		FTPClient client;
		FTPFile file;
		InputStream input;
		String filePath;

		
		FTPSeekableFile(FTPClient _client, String _filePath) throws IOException
		{
			client = _client;
			filePath = _filePath;
			// The first listing entry is taken as the file. An empty listing throws
			// FileNotFoundException, which check records as a stage error.
			FTPFile[] files = client.listFiles(filePath);
			if (files.length <= 0)
			{
				throw new FileNotFoundException(filePath);
			}
			
			file = files[0];
			input = null;
		}
		
		@Override
	    public void seek(long pos) throws IOException
		{
			client.setRestartOffset(pos);
		}
		
		@Override
	    public int read(byte[] b, int off, int len) throws IOException 
		{
			if (input == null)
			{
				// Opened lazily on the first read so that any restart offset from an earlier seek
				// applies to this transfer.
				input = client.retrieveFileStream(filePath);
			}
			
			return input.read(b, off, len);
		}
		
		@Override
	    public long length() throws IOException
		{
			return file.getSize();
		}
		
		@Override
	    public void close() throws IOException
		{
			if (input != null)
			{
				input.close();
				// Cleared so a later read would open a new transfer.
				input = null;
			}
		}
	}
	
	private String readFileToStringIncremental(FTPClient client, String filePath) throws ContextException, IOException
	{
		FTPSeekableFile sf = new FTPSeekableFile(client, filePath);
		IncrementalReader reader = new IncrementalReader(getCurrentReadPosition(), getMaxReadSize(), getPreviousFileSize(), getBacklog(), sf);
		
		String contents = reader.readFileToString();
		// For example, size 1000 and offset 1000 give true; offset 600 gives false.
		boolean toEnd = reader.getOffset() >= reader.getSize();
		sf.close();
		// A read stopped before the end of the file aborts the transfer, so the server's reply to
		// it is not an error. Otherwise a failed completion yields null, but the position and size
		// are still saved below.
		if (!client.completePendingCommand() && toEnd)
		{
			contents = null;
		}
		
		// Saved even when contents is null, so the next poll continues from the new offset.
		setCurrentReadPosition(reader.getOffset());
		setPreviousFileSize(reader.getSize());
		
		return contents;
	}
	
	private long getMaxReadSize() throws ContextException
	{
		// Settings are read again on each call, so edits take effect on the next poll.
		return getDeviceContext().getVariable("ftpSettings", getDeviceContext().getCallerController()).rec().getLong("maxReadSize");
	}
	
	private long getBacklog() throws ContextException
	{
		return getDeviceContext().getVariable("ftpSettings", getDeviceContext().getCallerController()).rec().getLong("backlog");
	}

	private long getCurrentReadPosition() throws ContextException
	{
		return getDeviceContext().getVariable(VF_LOCAL_VARIABLES, getDeviceContext().getCallerController()).rec().getLong(VF_CURRENT_READ_POSITION);
	}
	
	private boolean setCurrentReadPosition(long currentReadPosition) throws ContextException
	{
		// Writes one field of the persistent local variable. The boolean result is ignored by
		// readFileToStringIncremental.
		return getDeviceContext().setVariableField(VF_LOCAL_VARIABLES, VF_CURRENT_READ_POSITION, currentReadPosition, getDeviceContext().getCallerController());
	}	
	
	private long getPreviousFileSize() throws ContextException
	{
		return getDeviceContext().getVariable(VF_LOCAL_VARIABLES, getDeviceContext().getCallerController()).rec().getLong(VF_PREVIOUS_FILE_SIZE);
	}
	
	private boolean setPreviousFileSize(long prevFileSize) throws ContextException
	{
		return getDeviceContext().setVariableField(VF_LOCAL_VARIABLES, VF_PREVIOUS_FILE_SIZE, prevFileSize, getDeviceContext().getCallerController());
	}
	
	/**
	 * A null or empty path returns an empty listing without touching the server. A path that lists
	 * nothing throws, which check reports as an error.
	 */
	public static DataTable monitorFilesIfNeeded(String filePath, FTPClient client) throws IOException
	{
		DataTable result = new DataTable(VFT_FTP_FILE_RESULT, false);
		
		if (filePath == null || filePath.isEmpty())
		{
			IpHostDeviceDriver.LOGGER.debug("No files to monitor");
			return result;
		}
		
		IpHostDeviceDriver.LOGGER.debug("Monitoring files for " + filePath);
		IpHostDeviceDriver.LOGGER.debug("    in: " + client.printWorkingDirectory());
		
		// A folder path lists its entries; each returned entry becomes one record.
		FTPFile[] files = client.listFiles(filePath);
		
		if (files.length < 1)
		{
			IpHostDeviceDriver.LOGGER.error("File " + filePath + " not found");
			throw new IOException(Lres.get().getString("fileNotFound"));
		}
		
		for (FTPFile file : files)
		{
			Calendar modified = file.getTimestamp();
			IpHostDeviceDriver.LOGGER.debug("    modified: " + modified);
			long fileSize = file.getSize();
			IpHostDeviceDriver.LOGGER.debug("    size: " + fileSize);
			
			DataRecord rec = result.addRecord();
			rec.setValue(VF_FTP_FILE_RESULT_NAME, file.getName());
			rec.setValue(VF_FTP_FILE_RESULT_SIZE, fileSize);
			rec.setValue(VF_FTP_FILE_RESULT_MODIFIED, modified.getTime());
		}
		
		return result;
	}
	
	@Override
	public String getEnabledFieldName()
	{
		// Name of the settings field that turns the service on or off.
		return "enabled";
	}
	
	@Override
	public String getServiceVariableName()
	{
		// Same settings variable that check and the getters read.
		return "ftpSettings";
	}
	
	@Override
	protected Logger getLog()
	{
		return Logger.getLogger(LOG);
	}
	
}
