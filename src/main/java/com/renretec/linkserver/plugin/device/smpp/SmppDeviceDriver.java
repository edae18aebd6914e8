/*
 * Sends SMS messages through an SMPP server for one device context, and exposes a sendSms function
 * and a read-only counter of sent messages. The connectionProperties record is read on each
 * connect and each function call, and makeSessionConfiguration turns it into a transceiver session
 * config for both paths. On connect, a throwaway client probes the server. sendSms keeps a client,
 * a session and a pending unbind task in instance fields across calls. destroyClientBootstrap
 * clears the client so that the next send binds again. A nested handler turns expired and inbound
 * PDUs into info events on the device context.
 */
package com.renretec.linkserver.plugin.device.smpp;

import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.commons.util.windowing.WindowFuture;
import com.cloudhopper.smpp.SmppBindType;
import com.cloudhopper.smpp.SmppConstants;
import com.cloudhopper.smpp.SmppSession;
import com.cloudhopper.smpp.SmppSessionConfiguration;
import com.cloudhopper.smpp.impl.DefaultSmppClient;
import com.cloudhopper.smpp.impl.DefaultSmppSessionHandler;
import com.cloudhopper.smpp.pdu.EnquireLink;
import com.cloudhopper.smpp.pdu.EnquireLinkResp;
import com.cloudhopper.smpp.pdu.PduRequest;
import com.cloudhopper.smpp.pdu.PduResponse;
import com.cloudhopper.smpp.pdu.SubmitSm;
import com.cloudhopper.smpp.tlv.Tlv;
import com.cloudhopper.smpp.type.Address;
import com.cloudhopper.smpp.type.SmppBindException;
import com.cloudhopper.smpp.type.SmppChannelException;
import com.cloudhopper.smpp.type.SmppInvalidArgumentException;
import com.cloudhopper.smpp.type.SmppTimeoutException;
import com.cloudhopper.smpp.type.UnrecoverablePduException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.event.EventHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Device driver that sends SMS through an SMPP server as a transceiver bind. Connecting only
 * probes the server with a bind, an enquire_link and an unbind; sendSms binds lazily and keeps the
 * session until a scheduled unbind.
 */
public class SmppDeviceDriver extends AbstractDeviceDriver
{

  /**
   * Public and static so the static nested handler can log through it without a driver instance.
   */
  public static Logger LOGGER = Logger.getLogger("ag.device.smpp");

  /**
   * Set on the context in setupDeviceContext.
   */
  public static final String DEVICE_TYPE = "smpp";
  public static final String DRIVER_DESCRIPTION = Lres.get().getString("smppDescription");

  // Connection properties variable fields
  public static final String VF_HOST = "host";
  public static final String VF_PORT = "port";
  public static final String VF_SENDER = "sender";
  public static final String VF_SYSTEM_ID = "systemId";
  public static final String VF_SYSTEM_TYPE = "systemType";
  public static final String VF_PASSWORD = "password";
  public static final String VF_INTERFACE_VERSION = "ifVersion";
  public static final String VF_SENDER_ADDR_TON = "senderAddrTon";
  public static final String VF_SENDER_ADDR_NPI = "senderAddrNpi";
  public static final String VF_RECIPIENT_ADDR_TON = "recipientAddrTon";
  public static final String VF_RECIPIENT_ADDR_NPI = "recipientAddrNpi";
  public static final String VF_DATA_CODING = "dataCoding";
  public static final String VF_MESSAGE_ENCODING = "messageEncoding";
  public static final String VF_WINDOW_SIZE = "windowSize";
  public static final String VF_LONG_MESSAGES_MODE = "longMessagesMode";
  public static final String VF_CONNECTION_TIMEOUT = "connectTimeout";
  public static final String VF_REQUEST_TIMEOUT = "requestTimeout";
  public static final String VF_REQUEST_EXPIRY_TIMEOUT = "requestExpiryTimeout";

  /**
   * Name of the one function that readFunctionDefinitions returns; executeFunction runs sendSms
   * whatever definition it is given.
   */
  public static final String V_SEND_SMS_FUNCTION = "sendSms";
  public static final String VF_RECIPIENT = "recipient";
  public static final String VF_MESSAGE = "message";
  public static final String VF_CONFIRMATION = "confirmation";
  /**
   * Non-null only while sendSms holds a bound client; sendSms treats null as the signal to build a
   * new client, handler and session before sending.
   */
  DefaultSmppClient clientBootstrap = null;

  /**
   * Cached by getSession and reused while still open; after a bind in sendSms, currentSession
   * points to this same object.
   */
  private SmppSession session = null;

  /**
   * Last failure text from checkConnection, returned by getStatus; cleared at the start of each
   * probe and on disconnect.
   */
  private String errorStatus = null;

  /**
   * Running total of submits that returned without throwing; disconnect does not reset it, so it
   * counts across reconnects for the life of the driver.
   */
  private Integer messagesSent = 0;

  /**
   * Built on the first sendSms and reused by every later schedule. The unbind timeout it passes is
   * the connectionTimeout captured by the call that created it, while currentSession is read only
   * when the task runs.
   */
  Runnable runnable = null;

  /**
   * Handle of the most recently scheduled unbind task; each sendSms that completes its loop
   * replaces it.
   */
  ScheduledFuture<?> future = null;

  /**
   * Handler and session of the current sendSms bind; both are replaced together whenever
   * clientBootstrap has to be rebuilt.
   */
  DefaultSmppSessionHandler sessionHandler;
  SmppSession currentSession;

  private static final String VF_MESSAGES_SENT = "messagesSent";

  /**
   * Static, so every driver instance shares the one format that the static block below fills.
   */
  public static TableFormat VFT_CONNECTION_PROPERTIES = new TableFormat(1, 1);

  static
  {
    VFT_CONNECTION_PROPERTIES.addField(
        FieldFormat.create(VF_HOST, 'S', Cres.get().getString("ipOrHost")));
    // 2775 becomes the port in makeSessionConfiguration unless the user edits it.
    VFT_CONNECTION_PROPERTIES.addField(
        FieldFormat.create(VF_PORT, 'I', Cres.get().getString("port")).setDefault(2775));
    VFT_CONNECTION_PROPERTIES.addField(
        FieldFormat.create(VF_SENDER, 'S', Lres.get().getString("senderNumber")));
    VFT_CONNECTION_PROPERTIES.addField(
        FieldFormat.create(VF_SYSTEM_ID, 'S', Lres.get().getString("systemId")));
    VFT_CONNECTION_PROPERTIES.addField(
        FieldFormat.create(VF_SYSTEM_TYPE, 'S', Lres.get().getString("systemType")));
    VFT_CONNECTION_PROPERTIES.addField(
        FieldFormat.create(VF_PASSWORD, 'S', Cres.get().getString("password")));
    // A value of 0 or null leaves the library's own interface version in place, because
    // makeSessionConfiguration skips both.
    VFT_CONNECTION_PROPERTIES.addField(FieldFormat
        .create(VF_INTERFACE_VERSION, 'I', Lres.get().getString("interfaceVersion"))
        .setNullable(true).setSelectionValues(SmppHelper.getInterfaceVersionMap())
        .setExtendableSelectionValues(true).setDefault((byte) 0x34));
    // The TON and NPI fields offer SmppHelper's maps but accept other values too, since the
    // selections are extendable; makeSubmitSm narrows each one to a byte for the PDU addresses.
    VFT_CONNECTION_PROPERTIES.addField(
        FieldFormat.create(VF_SENDER_ADDR_TON, 'I', Lres.get().getString("senderAddrTon"))
            .setDefault(5).setSelectionValues(SmppHelper.getTonMap())
            .setExtendableSelectionValues(true));
    VFT_CONNECTION_PROPERTIES.addField(
        FieldFormat.create(VF_SENDER_ADDR_NPI, 'I', Lres.get().getString("senderAddrNpi"))
            .setDefault(1).setSelectionValues(SmppHelper.getNpiMap())
            .setExtendableSelectionValues(true));
    VFT_CONNECTION_PROPERTIES.addField(
        FieldFormat.create(VF_RECIPIENT_ADDR_TON, 'I', Lres.get().getString("recipientAddrTon"))
            .setDefault(1).setSelectionValues(SmppHelper.getTonMap()).setExtendableSelectionValues(
                true));
    VFT_CONNECTION_PROPERTIES.addField(
        FieldFormat.create(VF_RECIPIENT_ADDR_NPI, 'I', Lres.get().getString("recipientAddrNpi"))
            .setDefault(1).setSelectionValues(SmppHelper.getNpiMap())
            .setExtendableSelectionValues(true));
    // makeSubmitSm copies this onto every submit_sm; only a null value leaves the PDU's own data
    // coding untouched.
    VFT_CONNECTION_PROPERTIES.addField(
        FieldFormat.create(VF_DATA_CODING, 'I', Lres.get().getString("dataCoding"))
            .setSelectionValues(SmppHelper.getDataCodingMap()).setExtendableSelectionValues(true)
            .setDefault(0));
    // Passed as a charset name to CharsetUtil.encode, which turns each message into the bytes that
    // go on the wire.
    VFT_CONNECTION_PROPERTIES.addField(
        FieldFormat.create(VF_MESSAGE_ENCODING, 'S', Lres.get().getString("messageEncoding"))
            .setSelectionValues(SmppHelper.getMessageEncodingMap()).setDefault("GSM"));
    // Copied into the session config as the window size, which caps how many requests can await a
    // response at once.
    VFT_CONNECTION_PROPERTIES.addField(
        FieldFormat.create(VF_WINDOW_SIZE, 'I', Lres.get().getString("windowSize")).setDefault(1));
    // Chooses between the short_message field (false) and the message_payload TLV (true) in
    // makeSubmitSm.
    VFT_CONNECTION_PROPERTIES.addField(
        FieldFormat.create(VF_LONG_MESSAGES_MODE, 'B', Lres.get().getString("longMessagesMode"))
            .setDefault(false));
    // Also used as the unbind timeout and as the idle delay before the scheduled unbind in
    // sendSms.
    VFT_CONNECTION_PROPERTIES.addField(
        FieldFormat.create(VF_CONNECTION_TIMEOUT, 'L', Lres.get().getString("connectionTimeout"))
            .setDefault(10000).setEditor("period"));
    // Bounds the wait for the probe's enquire_link response and for each submit_sm response in
    // sendSms.
    VFT_CONNECTION_PROPERTIES.addField(
        FieldFormat.create(VF_REQUEST_TIMEOUT, 'L', Lres.get().getString("requestTimeout"))
            .setDefault(10000).setEditor("period"));
    // Drives the window monitor interval too, which runs at 1.5 times this value, so 30000 gives a
    // 45000 ms monitor.
    VFT_CONNECTION_PROPERTIES.addField(
        FieldFormat
            .create(VF_REQUEST_EXPIRY_TIMEOUT, 'L', Lres.get().getString("requestExpiryTimeout"))
            .setSelectionValues(SmppHelper.getRequestExpiryTimeoutMap())
            .setExtendableSelectionValues(true).setDefault(30000));
  }

  public static TableFormat FIFT_ADDITIONAL_RECIPIENT = new TableFormat();
  /**
   * Parameter format of sendSms; each record carries one recipient and one message, and the loop
   * sends one submit_sm per record.
   */
  public static TableFormat FIFT_SEND_SMS = new TableFormat();
  public static TableFormat VFT_SMPP_MESSAGES_SENT = new TableFormat(1, 1);

  static
  {
    FIFT_ADDITIONAL_RECIPIENT.addField(
        FieldFormat.create(VF_RECIPIENT, 'S', Lres.get().getString("recipientNumber")));
  }

  static
  {
    FIFT_SEND_SMS.addField(
        FieldFormat.create(VF_RECIPIENT, 'S', Lres.get().getString("recipientNumber")));
    FIFT_SEND_SMS.addField(FieldFormat.create(VF_MESSAGE, 'S', Cres.get().getString("message"))
        .setEditor("textarea"));
  }

  static
  {
    VFT_SMPP_MESSAGES_SENT.addField(
        FieldFormat.create(VF_MESSAGES_SENT, 'I', Lres.get().getString("smppMessagesSent")));
  }

  /**
   * Hands the connection properties format to the base driver along with the name and description.
   */
  public SmppDeviceDriver()
  {
    super(Lres.get().getString("smpp"), DRIVER_DESCRIPTION, VFT_CONNECTION_PROPERTIES);
  }

  public String getStatus()
  {
    return errorStatus;
  }

  @Override
  public boolean isConnected()
  {
    return super.isConnected();
  }

  @Override
  public void setupDeviceContext(DeviceContext deviceContext) throws ContextException
  {
    // The base setup runs first, then the connectionProperties variable is added, which
    // checkConnection and executeFunction read later; only manager permissions may write it.
    super.setupDeviceContext(deviceContext);

    VariableDefinition vd = new VariableDefinition(
        "connectionProperties", VFT_CONNECTION_PROPERTIES, true, true,
        Cres.get().getString("connectionProperties"), "access");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setIconId("var_connection");
    deviceContext.addVariableDefinition(vd);

    deviceContext.setDeviceType(DEVICE_TYPE);

  }

  @Override
  public void connect() throws DeviceException
  {
    // The probe runs before super.connect, so a failed probe throws and the base connect step
    // never runs.
    LOGGER.debug("Connecting");
    checkConnection();
    super.connect();
  }

  @Override
  public void disconnect() throws DeviceException
  {
    LOGGER.debug("Disconnecting");
    // Clears the probe status and drops the sendSms client, so the first send after the next
    // connect performs a fresh bind.
    errorStatus = null;
    destroyClientBootstrap();
    super.disconnect();
  }

  public boolean isUsesAssets()
  {
    return false;
  }

  public boolean isUsesConnections()
  {
    return true;
  }

  public List<VariableDefinition> readVariableDefinitions()
      throws ContextException, DeviceException, DisconnectionException
  {
    LOGGER.debug("Starting readVariableDefinitions");
    // Returns one definition, smppMessagesSent, whose value readVariableValue supplies from the
    // counter.
    List<VariableDefinition> defs = new LinkedList<VariableDefinition>();

    VariableDefinition vd = new VariableDefinition("smppMessagesSent",
        VFT_SMPP_MESSAGES_SENT, true, false, Lres.get().getString("smppMessagesSent"), "remote");
    defs.add(vd);
    return defs;
  }

  public DataTable readVariableValue(VariableDefinition vd)
      throws DeviceException, ContextException, DisconnectionException
  {
    LOGGER.debug("Starting readVariableValue( " + vd.getName() + " )");
    // Builds a one-record table holding messagesSent, whatever vd is passed in.
    DataTable result = new DataTable(VFT_SMPP_MESSAGES_SENT);
    DataRecord record = result.addRecord();
    record.setValue(VF_MESSAGES_SENT, messagesSent);
    return result;
  }

  /**
   * Bind probe run on connect. It binds a throwaway client, sends one enquire_link, then unbinds
   * and destroys that client, so it leaves no session behind. A missing response or any exception
   * becomes a DeviceException and sets errorStatus. A response that arrives but fails only sets
   * errorStatus and lets the connect go on.
   */
  private void checkConnection() throws DeviceException
  {
    errorStatus = null;
    DataRecord settings;
    try
    {
      // Read through the caller's controller; a ContextException is rethrown as a DeviceException
      // carrying the same message.
      settings =
          getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec();
    }
    catch (ContextException ex)
    {
      throw new DeviceException(ex.getMessage());
    }
    SmppSessionConfiguration config = makeSessionConfiguration(settings);
    DefaultSmppSessionHandler handler = new ClientSmppSessionHandler(getDeviceContext());
    // A separate client from clientBootstrap, so the probe neither reuses nor disturbs a session
    // that sendSms holds.
    DefaultSmppClient currentClientBootstrap = new DefaultSmppClient();

    LOGGER.debug("Starting bind ... ");
    SmppSession current = null;
    try
    {
      // Any bind failure throws here and lands in the catch below, which destroys the client and
      // fails the connect.
      current = currentClientBootstrap.bind(config, handler);

      Long requestTimeout = settings.getLong(VF_REQUEST_TIMEOUT);
      // The true flag makes the request synchronous, so the future holds the response that await
      // and getResponse read below.
      WindowFuture<Integer, PduRequest, PduResponse> enquireFuture =
          current.sendRequestPdu(new EnquireLink(), requestTimeout, true);
      // await() returning false means no response came within requestTimeout. That case fails the
      // connect.
      if (!enquireFuture.await())
      {
        String message = "Failed to receive enquire_link_resp within specified time";
        LOGGER.error(message);
        errorStatus = message;
        throw new DeviceException(message);
      }
      else if (enquireFuture.isSuccess())
      {
        EnquireLinkResp enquireLinkResp = (EnquireLinkResp) enquireFuture.getResponse();
        LOGGER.debug("enquire_link_resp #2: commandStatus [" + enquireLinkResp.getCommandStatus()
            + "=" + enquireLinkResp.getResultMessage() + "]");
      }
      else
      {
        // The call completed but was not successful. This is recorded as status only and is not
        // thrown.
        String message =
            "Failed to properly receive enquire_link_resp: " + enquireFuture.getCause();
        LOGGER.debug(message);
        errorStatus = message;
      }

      Long connectionTimeout = settings.getLong(VF_CONNECTION_TIMEOUT);
      LOGGER.debug("Unbinding session");
      // The connection timeout also bounds the unbind; the client is destroyed after it, so
      // nothing from the probe outlives the call.
      current.unbind(connectionTimeout);
      currentClientBootstrap.destroy();

    }
    catch (Exception ex)
    {
      // This catch also receives the DeviceException thrown for a missing response, so that path
      // closes the session and destroys the client too, then rethrows with the same message.
      LOGGER.debug(ex.getMessage());
      errorStatus = ex.getMessage();
      if (current != null)
      {
        // Closes the session instead of unbinding it, since the session may have failed partway
        // through the exchange.
        current.close();
      }
      currentClientBootstrap.destroy();
      throw new DeviceException(ex.getMessage());
    }

  }

  /**
   * Reuses the cached session unless it is null or closed. The config and client are used only
   * when a new bind is needed.
   */
  private SmppSession getSession(
      SmppSessionConfiguration config, DefaultSmppSessionHandler handler, DefaultSmppClient client)
      throws SmppTimeoutException, SmppChannelException, SmppBindException,
      UnrecoverablePduException,
      InterruptedException
  {
    // A closed session is treated like a missing one, so a session dropped by the server leads to
    // a new bind on the given client.
    if (session == null || session.isClosed())
    {
      LOGGER.debug("Creating new SMPP Session");
      session = client.bind(config, handler);
    }
    else
    {
      LOGGER.debug("Getting last SMPP Session");
    }

    return session;
  }

  @Override
  public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceValue)
      throws ContextException, DeviceException, DisconnectionException
  {
    LOGGER.debug("Start writeVariableValue( " + vd.getName() + " )");
    // Only logs and delegates; this driver adds no device-side write logic.
    super.writeVariableValue(vd, value, deviceValue);
  }

  public List<FunctionDefinition> readFunctionDefinitions()
      throws ContextException, DeviceException, DisconnectionException
  {
    List<FunctionDefinition> defs = new LinkedList<FunctionDefinition>();

    // The null output format matches executeFunction, which returns a table with no fields.
    FunctionDefinition vd = new FunctionDefinition(
        V_SEND_SMS_FUNCTION, FIFT_SEND_SMS, null, Lsres.get().getString("conSendSms"), "remote");
    defs.add(vd);

    return defs;
  }

  public DataTable executeFunction(FunctionDefinition fd, DataTable parameters)
      throws ContextException, DeviceException, DisconnectionException
  {
    DataTable result = new DataTable();
    // Settings are read fresh on each call, but they shape the session only when sendSms has to
    // bind again; window size, host and timeouts of a held session stay as bound.
    DataRecord settings =
        getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec();
    // Errors surface as DeviceException from sendSms; on success the caller gets an empty table.
    sendSms(settings, parameters);
    return result;
  }

  /**
   * Sends one submit_sm for each parameter record whose recipient passes checkValue. Records that
   * fail the check are only logged and are not counted. After each call, any pending unbind is
   * cancelled and a new one is scheduled, so the session stays bound until connectionTimeout ms
   * pass with no sends.
   */
  private void sendSms(DataRecord settings, DataTable parameters) throws DeviceException
  {
    LOGGER.debug("Starting SendSms function...");
    try
    {
      // The client and session are created only when clientBootstrap is null.
      // destroyClientBootstrap resets it to null after an error or a scheduled unbind, which
      // forces a fresh bind on the next call.
      if (clientBootstrap == null)
      {
        // The handler and config are built before getSession. getSession may still return the
        // cached session if it has not been closed, in which case the new config is not used.
        clientBootstrap = new DefaultSmppClient();
        sessionHandler = new ClientSmppSessionHandler(getDeviceContext());
        final SmppSessionConfiguration config = makeSessionConfiguration(settings);
        currentSession = getSession(config, sessionHandler, clientBootstrap);
      }

      // Read once per call and passed to makeSubmitSm as a Boolean, where it is unboxed to choose
      // the message field.
      Boolean longMessagesMode = settings.getBoolean(VF_LONG_MESSAGES_MODE);

      LOGGER.debug("Sms count: " + parameters.getRecordCount());
      Long requestTimeout = settings.getLong(VF_REQUEST_TIMEOUT);

      for (DataRecord rec : parameters.getRecords())
      {
        String recipient = rec.getString(VF_RECIPIENT);
        String message = rec.getString(VF_MESSAGE);
        LOGGER.debug("The recipient number: " + recipient);
        LOGGER.debug("Message: " + message);

        if (checkValue(recipient))
        {
          // submit blocks until the submit_sm_resp arrives or requestTimeout passes. With three
          // records where the second throws, the counter rises by one, the third is never sent,
          // and the catch below tears down the client.
          currentSession.submit(makeSubmitSm(settings, recipient, message, longMessagesMode),
              requestTimeout);

          // Counts only submits that returned without an exception. readVariableValue reports this
          // total.
          messagesSent++;
        }
        else
        {
          LOGGER.error("The recipient number is wrong: " + recipient);
        }
      }
      LOGGER.debug("sendWindow.size: " + currentSession.getSendWindow().getSize());
      LOGGER.debug("longMessagesMode: " + longMessagesMode);

      // Read on each call for the reschedule delay below; the runnable keeps the value captured
      // when it was first built.
      Long connectionTimeout = settings.getLong(VF_CONNECTION_TIMEOUT);

      // time for session automatic unbind
      if (runnable == null)
      {
        runnable = new Runnable()
        {
          @Override
          public void run()
          {
            LOGGER.debug("Unbinding session");
            // Runs on the timer pool thread, not the caller's. It unbinds whatever session
            // currentSession points to when the timer fires.
            currentSession.unbind(connectionTimeout);
            // Clearing the client here makes the next sendSms bind again instead of reusing an
            // unbound session.
            destroyClientBootstrap();
          }
        };
      }
      LOGGER.debug("Sheduling task for unbind session after " + connectionTimeout + " ms");
      // Cancel with false does not interrupt an unbind that is already running. The task is
      // cancelled only while it is still pending.
      if (future != null && !future.isDone() && !future.isCancelled())
      {
        LOGGER.debug("Cancelling task");
        future.cancel(false);
      }
      // Each successful call pushes the unbind back. For example, with a 10000 ms timeout and
      // sends at 0 ms and 4000 ms, the first task is cancelled and the unbind runs at about 14000
      // ms.
      future = Server.getSyncTimersPool().schedule(
          runnable, connectionTimeout, TimeUnit.MILLISECONDS);
    }
    catch (Throwable ex)
    {
      // Throwable covers the checked SMPP exceptions and InterruptedException from bind and
      // submit, as well as runtime errors such as a missing setting; each one drops the client and
      // becomes a DeviceException.
      LOGGER.error("Error: " + ex.getMessage());
      destroyClientBootstrap();
      throw new DeviceException(ex.getMessage(), ex);
    }

    // Reached only when the try block completes, so the counter dump runs only after a successful
    // call.
    LOGGER.debug("Cleaning up session... (final counters)");
    if (currentSession.hasCounters())
    {
      LOGGER.debug("\ttx-enquireLink: " + currentSession.getCounters().getTxEnquireLink());
      LOGGER.debug("\ttx-submitSM: " + currentSession.getCounters().getTxSubmitSM());
      LOGGER.debug("\ttx-deliverSM: " + currentSession.getCounters().getTxDeliverSM());
      LOGGER.debug("\ttx-dataSM: " + currentSession.getCounters().getTxDataSM());
      LOGGER.debug("\trx-enquireLink: " + currentSession.getCounters().getRxEnquireLink());
      LOGGER.debug("\trx-submitSM: " + currentSession.getCounters().getRxSubmitSM());
      LOGGER.debug("\trx-deliverSM: " + currentSession.getCounters().getRxDeliverSM());
      LOGGER.debug("\trx-dataSM: " + currentSession.getCounters().getRxDataSM());

    }
    LOGGER.debug("Done. Exiting");
  }

  /**
   * Shared by disconnect, the sendSms error path and the scheduled unbind. The null guard makes a
   * second call do nothing, so these can overlap without destroying the client twice.
   */
  void destroyClientBootstrap()
  {
    if (clientBootstrap != null)
    {
      LOGGER.debug("Destroying clientBootstrap");
      clientBootstrap.destroy();
      clientBootstrap = null;
    }
  }

  /**
   * A recipient must be non-null, non-empty and free of spaces. For example, "123 45" is rejected.
   */
  private boolean checkValue(String value)
  {
    return value != null && !value.isEmpty() && !value.contains(" ");
  }

  /**
   * Builds a submit_sm that requests a delivery receipt. The text is encoded with the configured
   * charset name. A null data coding leaves the PDU default in place.
   */
  private SubmitSm makeSubmitSm(
      DataRecord settings, String destinationAddress, String message, Boolean longMessagesMode)
      throws SmppInvalidArgumentException
  {

    // The name comes straight from the messageEncoding setting, so the user's choice applies to
    // every message in the call.
    String charsetName = settings.getString(VF_MESSAGE_ENCODING);

    String text = message;

    byte[] textBytes = CharsetUtil.encode(text, charsetName);

    SubmitSm submit = new SubmitSm();
    submit.setRegisteredDelivery((byte) 1);

    Integer sourceTon = settings.getInt(VF_SENDER_ADDR_TON);
    Integer sourceNpi = settings.getInt(VF_SENDER_ADDR_NPI);
    Integer destinationTon = settings.getInt(VF_RECIPIENT_ADDR_TON);
    Integer destinationNpi = settings.getInt(VF_RECIPIENT_ADDR_NPI);
    String sourceAddress = settings.getString(VF_SENDER);
    // Read as an Integer so that a null setting can be told apart from 0 below.
    Integer dataCoding = settings.getInt(VF_DATA_CODING);

    if (dataCoding != null)
    {
      submit.setDataCoding(dataCoding.byteValue());
    }

    // byteValue keeps only the low eight bits, so a TON or NPI setting such as 200 goes on the
    // wire as 0xC8. A null TON or NPI setting fails with an exception here.
    Address sourceAddr = new Address(sourceTon.byteValue(), sourceNpi.byteValue(), sourceAddress);

    Address destinationAddr =
        new Address(destinationTon.byteValue(), destinationNpi.byteValue(), destinationAddress);

    submit.setSourceAddress(sourceAddr);
    submit.setDestAddress(destinationAddr);

    LOGGER.debug("Source address:" + sourceAddr);
    LOGGER.debug("Destination address:" + destinationAddr);

    // In long mode the whole encoded text goes into the message_payload TLV and short_message
    // stays empty. Otherwise the bytes go into short_message, whose length limit the library
    // enforces.
    if (longMessagesMode)
    {
      Tlv tlv = new Tlv(SmppConstants.TAG_MESSAGE_PAYLOAD, textBytes, "message_payload");
      submit.setOptionalParameter(tlv);
    }
    else
    {
      submit.setShortMessage(textBytes);
    }

    return submit;
  }

  /**
   * Maps the connection properties onto a transceiver session config. Byte logging and counters
   * are turned on, and the counters feed the debug dump at the end of sendSms.
   */
  private SmppSessionConfiguration makeSessionConfiguration(DataRecord settings)
  {
    final SmppSessionConfiguration config = new SmppSessionConfiguration();

    // A null or zero version leaves the library's default version in the config.
    Integer ifVersion = settings.getInt(VF_INTERFACE_VERSION);

    if (ifVersion != null && !ifVersion.equals(0))
    {
      config.setInterfaceVersion(ifVersion.byteValue());
    }

    String host = settings.getString(VF_HOST);
    Integer port = settings.getInt(VF_PORT);
    // The same setting bounds the TCP connect here, the unbinds, and the idle delay before the
    // scheduled unbind in sendSms.
    Long connectionTimeout = settings.getLong(VF_CONNECTION_TIMEOUT);
    String systemId = settings.getString(VF_SYSTEM_ID);
    String systemType = settings.getString(VF_SYSTEM_TYPE);
    String password = settings.getString(VF_PASSWORD);
    Long requestExpiryTimeout = settings.getLong(VF_REQUEST_EXPIRY_TIMEOUT);
    // Window size and the timeouts are copied as read; a null value here fails when it is unboxed
    // into the config.
    Integer windowSize = settings.getInt(VF_WINDOW_SIZE);

    config.setName("SMPP Session");
    // A transceiver bind lets one session both submit messages and receive inbound PDUs, which the
    // handler below reports.
    config.setType(SmppBindType.TRANSCEIVER);
    config.setWindowSize(windowSize);
    config.setHost(host);
    config.setPort(port);
    config.setConnectTimeout(connectionTimeout);
    config.setSystemId(systemId);
    config.setSystemType(systemType);
    config.setPassword(password);
    // Logs raw PDU bytes through the library's logger for each session built from this config.
    config.getLoggingOptions().setLogBytes(true);

    config.setRequestExpiryTimeout(requestExpiryTimeout);

    // For example, an expiry of 30000 ms gives a monitor interval of 45000 ms.
    config.setWindowMonitorInterval((long) (requestExpiryTimeout * 1.5));

    config.setCountersEnabled(true);

    return config;
  }

  @Override
  public void accessSettingUpdated(String nameString)
  {
    super.accessSettingUpdated(nameString);
  }

  /**
   * Reports expired and incoming PDUs as info events on the device context. Every incoming request
   * gets its default response.
   */
  private static class ClientSmppSessionHandler extends DefaultSmppSessionHandler
  {
    /**
     * Context that receives the info events; fixed for the handler's lifetime.
     */
    DeviceContext deviceContext;

    public ClientSmppSessionHandler(final DeviceContext context)
    {
      this.deviceContext = context;
    }

    @Override
    public void firePduRequestExpired(PduRequest pduRequest)
    {
      LOGGER.debug("PDU request expired: " + pduRequest);
      // Fires one info event for each expired request, carrying the PDU's text form.
      EventHelper.fireInfoEvent(deviceContext, EventLevel.INFO, "Expired: " + pduRequest.toString());
    }

    @Override
    public PduResponse firePduRequestReceived(PduRequest pduRequest)
    {
      LOGGER.debug("PDU request received: " + pduRequest);
      EventHelper.fireInfoEvent(
          deviceContext, EventLevel.INFO, "Received:" + pduRequest.toString());
      // Answers each inbound request with the library's default response for that request type, so
      // the server gets a reply.
      PduResponse response = pduRequest.createResponse();
      return response;
    }
  }
}
