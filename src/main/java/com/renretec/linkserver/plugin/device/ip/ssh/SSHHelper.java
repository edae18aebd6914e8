/*
 * Uploads a shell script to a remote host over SSH, runs it, collects its output and deletes it
 * again, and also holds the low-level SSH helpers this uses. executeScript with a timeout runs the
 * connecting overload on a worker thread. That overload connects and authenticates, then uploads
 * the script under a unique name. It uses scp first and falls back to one echo command per
 * fragment if scp fails. It then runs the script with executeUploadedScript and always removes the
 * file in its finally block. Failures are reported as unsuccessful SSHResult objects, not as
 * exceptions, except in the public helpers, which throw IOException.
 */
package com.renretec.linkserver.plugin.device.ip.ssh;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.renretec.aggregate.common.data.Data;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SSHHelper
{

	/**
	 * Used only when the script Data has content but no name; a random suffix is always appended
	 * before upload.
	 */
	private static final String DEFAULT_SCRIPT_NAME = "script.sh";
	
	// wraps a value in single quotes so the remote shell treats it as one literal word
	private static String quoteForShell(String value)
	{
		// Each embedded quote becomes '\'' (close the quote, add an escaped quote, reopen it), so
		// it's turns into 'it'\''s'; String.valueOf turns a null value into the word 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	public static void writeScriptViaSSH(final Connection conn, final InputStream fin, final String scriptName) throws IOException
	{
		// Rebuilds the stream line by line on the remote side with echo commands, one SSH session
		// per command. The text between quote characters is echoed inside single quotes, and each
		// quote character is echoed separately in the opposite kind of quote.
		BufferedReader myInput = new BufferedReader(new InputStreamReader(fin));
		// arrows is declared outside the line loop, so only the very first echo of the whole file
		// uses > to create or truncate the file, and everything after appends with >>.
		String thisLine, arrows = ">";
		while ((thisLine = myInput.readLine()) != null)
		{
			// The -1 limit keeps trailing empty fragments. For the line echo "hi" this gives
			// ["echo ", "hi", ""], so there is always one fragment more than there are quotes.
			String split[] = thisLine.split("['\"]{1}", -1);
			int nextQuote = 0;
			String mayBeNOption = "-n";
			for (int i = 0; i < split.length; i++)
			{
				// Only the last fragment of a line drops -n, so its echo also writes the newline;
				// an empty last fragment writes just the newline.
				if (i == split.length - 1)
					mayBeNOption = "";
				// nextQuote tracks the index of the quote after this fragment. In echo "hi" it is
				// 5 after the first fragment and 8 after the second, and the nextQuote++ below
				// steps past the quote itself.
				nextQuote += split[i].length();
				{
					String signal = SSHHelper.execCommand(conn, "echo " + mayBeNOption + " '" + split[i] + "' " + arrows + " " + quoteForShell(scriptName));
					if (i == 0)
						arrows = ">>";
					if (signal != null)
						throw new IOException(Lres.get().getString("errorWritingScript") + signal);
					if (i != split.length - 1)
					{
						if (thisLine.substring(nextQuote, nextQuote + 1).equals("\""))
						{
							signal = SSHHelper.execCommand(conn, "echo -n '\"' >> " + quoteForShell(scriptName));
							if (signal != null)
								throw new IOException(Lres.get().getString("errorWritingScript") + signal);
						}
						else
						{
							signal = SSHHelper.execCommand(conn, "echo -n \"'\" >> " + quoteForShell(scriptName));
							if (signal != null)
								throw new IOException(Lres.get().getString("errorWritingScript") + signal);
						}
					}
				}
				nextQuote++;
			}
		}
	}

	public static String execCommand(final Connection conn, String command) throws IOException
	{
		// Each call uses its own session. waitForCondition with timeout 0 waits without a time
		// limit until the remote command reports an exit status or signal. The result is null on
		// success, otherwise the text from extractSignal.
		Session sess = conn.openSession();
		sess.execCommand(command);
		sess.waitForCondition(ChannelCondition.EXIT_STATUS | ChannelCondition.EXIT_SIGNAL, 0);
		String signal = SSHHelper.extractSignal(sess);
		sess.close();
		return signal;
	}

	public static String extractSignal(Session sess)
	{
		// An empty signal name counts as no signal. A missing exit status also gives null, so only
		// a reported non-zero status or a signal is treated as failure; for example, status 1
		// gives the localized prefix followed by 1.
		String signal = sess.getExitSignal();
		Integer status = sess.getExitStatus();
		if (signal != null && signal.length() == 0)
			signal = null;
		if (signal == null && status != null && status.intValue() != 0)
			signal = Lres.get().getString("commandExitStatus") + status;
		return signal;
	}

	public static String setExecRights(final String scriptName, final Connection conn) throws IOException
	{
		return execCommand(conn, "chmod u+x " + quoteForShell(scriptName));
	}

	// scp file dataStream to the remote host
	public static void sendFileViaScp(Session sess, InputStream dataStream, String remoteName, String mode) throws IOException
	{
		sendFileViaScp(sess, dataStream, remoteName, null, mode);
	}

	public static void sendFileViaScp(Session sess, InputStream dataStream, String remoteName, String remoteTargetDirectory, String mode) throws IOException
	{
		// scp -t starts the remote scp in sink mode, reading from our stdin. -d makes it require
		// the target to be a directory.
		String cmd = remoteTargetDirectory == null ? "scp -t" : "scp -t -d " + remoteTargetDirectory;
		sess.execCommand(cmd);

		byte[] buffer = new byte[8192];

		OutputStream os = new BufferedOutputStream(sess.getStdin(), 40000);
		InputStream is = new BufferedInputStream(sess.getStdout(), 512);

		// Every protocol step is acknowledged by the remote with a single 0 byte, checked by
		// readResponse.
		readResponse(is);

		// available() is taken as the file length, so the stream must report all of its remaining
		// bytes at once, as a ByteArrayInputStream does. The header then reads, for example, C0744
		// 120 name followed by a newline.
		long remain = dataStream.available();

		String cline = "C" + mode + " " + remain + " " + remoteName + "\n";

		os.write(cline.getBytes());
		os.flush();

		readResponse(is);

		try
		{
			int trans;

			while (remain > 0)
			{
				if (remain > buffer.length)
					trans = buffer.length;
				else
					trans = (int) remain;

				// A short read aborts the transfer, because the header has already promised
				// exactly remain bytes.
				if (dataStream.read(buffer, 0, trans) != trans)
					throw new IOException(Lres.get().getString("cannotReadEnough"));

				os.write(buffer, 0, trans);

				remain -= trans;
			}
		}
		finally
		{
			dataStream.close();
		}

		// A single 0 byte ends the file content and must be acknowledged before E is sent.
		os.write(0);
		os.flush();
		readResponse(is);
		os.write("E\n".getBytes());
		os.flush();
	}

	private static void readResponse(InputStream is) throws IOException
	{
		// Byte 0 means OK and -1 means the stream ended. Byte 2 is reported without reading a
		// message, while byte 1 is followed by a message line that is read and added to the
		// exception.
		int c = is.read();

		if (c == 0)
			return;
		if (c == -1)
			throw new IOException(Lres.get().getString("remoteScpTerminatedUnexpectedly"));
		if (c != 1 && c != 2)
			throw new IOException(Lres.get().getString("remoteScpSentIllegalErrorCode"));

		if (c == 2)
			throw new IOException(Lres.get().getString("remoteScpTerminatedWithError"));

		String err = receiveLine(is);
		throw new IOException(Lres.get().getString("remoteScpTerminatedWithError") + " (" + err + ")");
	}

	private static String receiveLine(InputStream is) throws IOException
	{
		StringBuffer sb = new StringBuffer(30);
		while (true)
		{
			// The length is checked before each read, so at most 8193 characters are accepted.
			// Each byte is taken as one char.
			if (sb.length() > 8192)
				throw new IOException(Lres.get().getString("remoteScpSentTooLongLine") + ".");

			int c = is.read();
			if (c < 0)
				throw new IOException(Lres.get().getString("remoteScpTerminatedUnexpectedly") + ".");
			if (c == '\n')
				break;
			sb.append((char) c);
		}
		return sb.toString();
	}

	public static SSHResult executeScript(final String address, final int port, final String userName, final String password, final String privKey, final String privKeyPassword, final long connectionTimeout,
			final Data scriptData,
			final long executionTimeout)
	{
		// The single-thread executor is shut down straight away; the queued task still runs and
		// the thread ends when it finishes. Every outcome, including a timeout, returns an
		// SSHResult instead of throwing.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<SSHResult> future = executor.submit(new Callable<SSHResult>()
		{

			@Override
			public SSHResult call()
			{
				return executeScript(address, port, userName, password, privKey, privKeyPassword, connectionTimeout, scriptData);
			}
		});
		executor.shutdown();

		try
		{
			return future.get(executionTimeout, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException ex)
		{
			return createErrorSSHResult(Lres.get().getString("sshErrorInterrupted") + ": " + ex.getMessage());
		}
		catch (ExecutionException ex)
		{
			return createErrorSSHResult(Lres.get().getString("sshErrorExecutionException") + ": " + ex.getMessage());
		}
		catch (TimeoutException ex)
		{
			// cancel(true) interrupts the worker thread; the caller gets the timeout error without
			// waiting for the worker to finish.
			future.cancel(true);
			return createErrorSSHResult(Lres.get().getString("sshErrorTimeout"));
		}

	}

	static boolean authenticate(final Connection conn, final String userName, final String password, final String privKey, final String privKeyPassword)
			throws IOException
	{
		// A non-empty private key, passed as key text with its own password, is tried first. The
		// password is tried only if the key is absent or rejected, and false means neither
		// succeeded.
		if (privKey != null && !privKey.isEmpty() && conn.authenticateWithPublicKey(userName, privKey.toCharArray(), privKeyPassword))
			return true;
		else if (password != null && !password.isEmpty() && conn.authenticateWithPassword(userName, password))
			return true;
		else
			return false;
	}

	static SSHResult executeScript(final String address, final int port, final String userName, final String password, final String privKey, final String privKeyPassword, final long connectionTimeout,
			final Data scriptData)
	{
		Connection conn = new Connection(address, port);
		Session sess = null;
		SSHResult result;
		try
		{
			try
			{
				// The same timeout, cast to int, limits both the TCP connect and the key exchange.
				conn.connect(null, (int) connectionTimeout, (int) connectionTimeout);
				if (!authenticate(conn, userName, password, privKey, privKeyPassword))
					return createErrorSSHResult(Lres.get().getString("errorAuthenticating"));
			}
			catch (IOException ex)
			{
				IpHostDeviceDriver.LOGGER.info("Unable to connect via SSH" + ex.getMessage(), ex);
				if (ex.getCause() instanceof UnknownHostException)
					return createErrorSSHResult(Lres.get().getString("errorConnecting") + ex.getMessage() + " : " + Lres.get().getString("unknownHost"));
				else
					return createErrorSSHResult(Lres.get().getString("errorConnecting") + ex.getMessage());
			}
			// A Data with neither name nor content counts as an empty, successful run, and no
			// upload happens. Note that the finally block still issues its delete command.
			if (scriptData.getName() == null)
				if (scriptData.getData() == null){
					SSHResult emptyResult = new SSHResult();
					emptyResult.setSuccessful(true);
					return emptyResult;
				}
				else
					scriptData.setName(DEFAULT_SCRIPT_NAME);
			// The random suffix, for example script.sh.<uuid>, keeps parallel runs from
			// overwriting each other's files. Writing it back into scriptData changes the caller's
			// object and lets the upload, execution and cleanup all use the same name.
			String uniqueScriptName = scriptData.getName() + "." + UUID.randomUUID();
			scriptData.setName(uniqueScriptName);

			ByteArrayInputStream bis = new ByteArrayInputStream(scriptData.getData());

			try
			{
				sess = conn.openSession();
				// The file goes into the remote login directory (.) with mode 0744, so no separate
				// chmod is needed on this path.
				SSHHelper.sendFileViaScp(sess, bis, scriptData.getName(), ".", "0744");
				String errOut = readFromErrorOut(sess, " ");
				// Any text on the scp session's stderr is treated as an upload failure.
				if (errOut.length() > 0)
					return createErrorSSHResult(Lres.get().getString("errorUploadingFile") + errOut);
			}
			catch (IOException ex)
			{
				IpHostDeviceDriver.LOGGER.info("Failed to upload script via scp: " + ex.getMessage(), ex);
				try
				{
					IpHostDeviceDriver.LOGGER.info("Trying to upload script by echo commands: " + ex.getMessage(), ex);
					// The fallback path creates the file with echo, so it has to set the execute
					// bit with an explicit chmod and then check both stderr and the exit status.
					SSHHelper.writeScriptViaSSH(conn, bis, scriptData.getName());
					sess = conn.openSession();
					sess.execCommand("chmod u+x " + quoteForShell(scriptData.getName()));
					String errOut = readFromErrorOut(sess, " ");
					if (errOut.length() > 0)
						return createErrorSSHResult(Lres.get().getString("errorUploadingFile") + errOut);
					String signal = SSHHelper.extractSignal(sess);
					sess.close();
					if (signal != null)
						return createErrorSSHResult(Lres.get().getString("errorChangingMode") + signal);
				}
				catch (IOException uploadEx)
				{
					return createErrorSSHResult(Lres.get().getString("errorUploadingScript") + address);
				}
			}
			try
			{
				result = SSHHelper.executeUploadedScript(conn, scriptData);
			}
			catch (IOException ex)
			{
				return createErrorSSHResult(Lres.get().getString("errorExecuting") + ": " + ex.getMessage());
			}
		}
		finally
		{
			if (sess != null)
				sess.close();
			try
			{
				// The cleanup runs whatever the outcome, including authentication and upload
				// failures. A failed delete is only logged and never changes the returned result.
				Session s = conn.openSession();
				s.execCommand("rm -r " + quoteForShell(scriptData.getName()));
			}
			catch (Exception ex)
			{
				IpHostDeviceDriver.LOGGER.warn("Unable to delete script file " + scriptData.getName() + ": " + ex.getMessage(), ex);
			}
			conn.close();
		}
		return result;
	}

	public static SSHResult executeUploadedScript(Connection aConnection, Data scriptData) throws IOException
	{
		// The script is run through sh, so it does not depend on the execute bit.
		Session session = aConnection.openSession();
		
		try
		{
			session.execCommand("sh " + quoteForShell(scriptData.getName()));

			// StreamGobbler keeps consuming stdout in the background while stderr is read to its
			// end first, so a script writing a lot of output is not stalled.
			InputStream stdout = new StreamGobbler(session.getStdout());

			String errOut = readFromErrorOut(session, " ");

			// Any stderr output marks the run as failed even when the script exits with 0; the
			// exit status itself is not checked here.
			if (errOut.length() > 0)
			{
				return createErrorSSHResult(Lres.get().getString("errorExecuting") + errOut);
			}
			else
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
				StringBuilder sb = new StringBuilder();
				String tail = "";

				while (true)
				{
					String line = br.readLine();
					if (line == null)
						break;
					// Lines are joined with CRLF and no trailing delimiter, so remote output
					// "a\nb\n" becomes "a\r\nb".
					sb.append(tail);
					sb.append(line);
					tail = "\r\n";
				}

				SSHResult result = new SSHResult();
				result.setSuccessful(true);
				result.setResult(sb.toString());

				return result;
			}
			
		}
		
		finally
		{
			session.close();
		}
	}

	public static String readFromErrorOut(Session sess, String lineDelimiter) throws IOException
	{
		// Reads stderr until the remote side closes it and joins the lines with lineDelimiter. An
		// empty string means nothing was written.
		InputStream stderr = new StreamGobbler(sess.getStderr());
		BufferedReader errr = new BufferedReader(new InputStreamReader(stderr));
		StringBuilder sb = new StringBuilder();
		String tail = "";
		while (true)
		{
			String line = errr.readLine();
			if (line == null)
				break;
			sb.append(tail);
			sb.append(line);
			tail = lineDelimiter;
		}
		errr.close();
		return sb.toString();
	}

	private static SSHResult createErrorSSHResult(String error)
	{
		// result keeps its default "Unknown"; only the error text and the failed flag are set.
		SSHResult result = new SSHResult();
		result.setError(error);
		result.setSuccessful(false);

		return result;
	}

}
