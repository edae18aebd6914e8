/*
 * Runs an e-mail round-trip check for a device: each run first looks in the receiving mailbox for
 * the test message sent by the previous run, then sends a new test message over SMTP with a fresh
 * random subject. execute drives the run, receive and send gather settings, the checkMessage chain
 * opens the store and INBOX, and sendMessage with prepareMessage handles SMTP. Each step turns its
 * failures into a localized error text instead of throwing, and setResult writes both texts into
 * the result table. The last sent subject is kept per instance in currentSubject, while the
 * subjects awaiting cleanup sit in a static list shared by all instances.
 */
package com.renretec.linkserver.plugin.device.ip.email.roundtrip;

import com.renretec.aggregate.common.Cres;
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
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.email.EmailParameters;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.search.SearchTerm;

import org.apache.log4j.Logger;

public class EmailRoundtripService extends SimpleService
{
  /**
   * Logger category returned by getLog; the other methods in this class log through
   * IpHostDeviceDriver.LOGGER instead.
   */
  private static final String LOG = "ag.device.ip";
  
  private static final String VF_RESULT_SUCCESSFUL = "successful";
  public static final String VF_RESULT_SEND_ERROR = "sendError";
  public static final String VF_RESULT_RECEIVE_ERROR = "receiveError";
  
  /**
   * Holds the successful flag and the two error texts; the naming expression shows the localized
   * "unknown" text while successful is null, otherwise the "ok" or "error" text depending on the
   * flag.
   */
  public static TableFormat VFT_RESULT = new TableFormat(1, 1);
  static
  {
    VFT_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
    VFT_RESULT.addField(FieldFormat.create(VF_RESULT_SEND_ERROR, FieldFormat.STRING_FIELD, Lres.get().getString("emailSendError"), ""));
    VFT_RESULT.addField(FieldFormat.create(VF_RESULT_RECEIVE_ERROR, FieldFormat.STRING_FIELD, Lres.get().getString("emailReceiveError"), ""));
    VFT_RESULT.setNamingExpression(new Expression(
                                                "{" + VF_RESULT_SUCCESSFUL + " == null } ? '" + Cres.get().getString("unknown") + "'" +
                                                        " : " +
                                                        "(" +
                                                        "{" + VF_RESULT_SUCCESSFUL + "}" +
                                                        "?" +
                                                        "'" + Cres.get().getString("ok") + "'" +
                                                        ":" +
                                                        "'" + Cres.get().getString("error") + "'" +
                                                        ")"
                                    ));
  }
  
  /**
   * Held by each instance of this class, so every device using this service reads and replaces its
   * own current subject. It stays null until the first send, and receiving reports no error while
   * it is null.
   */
  private String currentSubject = null;
  /**
   * Static, so it collects the subjects sent by every instance; getNewSubject appends each new
   * subject, and deleteOlderMessages removes one only when a matching message was flagged, so a
   * subject whose message never arrives stays and is searched again on later runs.
   */
  private static List<String> olderSubjects = new LinkedList<String>();
  


  public EmailRoundtripService(final DeviceContext aDeviceContext, final ServiceDefinition aServiceDefinition)
  {
    super(aDeviceContext, aServiceDefinition);
  }
  
  protected Logger getLog()
  {
    return Logger.getLogger(LOG);
  }
  

  /**
   * Names the enabled field of the emailSettings table that getServiceVariableName points to.
   */
  public String getEnabledFieldName()
  {
    return "enabled";
  }
  
  public String getServiceVariableName()
  {
    return EmailRoundtripServiceDefinition.V_SETTINGS;
  }

  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
  {
    // While the service is disabled the device gets no round-trip variable at all.
    if (!isEnabled())
    {
      return Collections.emptyList();
    }
    
    VariableDefinition vd = new VariableDefinition(EmailRoundtripServiceDefinition.V_EMAIL_ROUNDTRIP, VFT_RESULT, true, false, Lres.get().getString("emailRoundTrip"), "remote");
    vd.setHelpId("ls_drivers_ip_host_email_roundtrip_results");
    
    return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
  }
  
  @Override
  public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException
  {
    // Only the round-trip result variable is served here; any other name yields null.
    if (!vd.getName().equals(EmailRoundtripServiceDefinition.V_EMAIL_ROUNDTRIP))
    {
      return null;
    }
    
    status.startOperation("Reading value of " + vd.getName());
    
    // Every read runs a full round trip, so each read both checks for the previous test message
    // and sends a new one.
    DataTable dt = execute(getDeviceContext());
    
    // Gathers whichever of the two error texts are non-empty and reports them together; setResult
    // stores empty strings, not null, for steps without an error.
    if (isError(dt))
    {
      String sendError = dt.rec().getString(VF_RESULT_SEND_ERROR);
      String receiveError = dt.rec().getString(VF_RESULT_RECEIVE_ERROR);
      List<String> errors = new LinkedList<String>();
      if (sendError != null && sendError.length() > 0)
      {
        errors.add(sendError);
      }
      if (receiveError != null && receiveError.length() > 0)
      {
        errors.add(receiveError);
      }
      status.reportError(StringUtils.print(errors));      
    }
    
    return dt;
  }

  /**
   * Receives before sending, so the search looks for the subject sent during the previous call;
   * reversing the order would make each run look for the message it has only just sent.
   */
  public DataTable execute(DeviceContext aDeviceContext)
  {
    String receiveError = null;
    String sendError = null;
    
    try
    {
      String address = getAddress();
      // For example, the first call finds currentSubject null, so receiving reports no error and
      // sending sets subject A; the second call searches INBOX for A, then sends with subject B.
      receiveError = receive(address, aDeviceContext);
      sendError = send(address, aDeviceContext);
    }
    catch (Exception ex)
    {
      IpHostDeviceDriver.LOGGER.error("Exception while round-trip E-Mail monitoring: " + ex.getMessage(), ex);
      
      receiveError = Lres.get().getString("unableToGetServerAddress") + ": " + ex.getMessage();
      sendError = Lres.get().getString("unableToGetServerAddress") + ": " + ex.getMessage();
    }
    
    DataTable dt = new DataTable(VFT_RESULT);
    // successful ends up true only when both texts are null.
    setResult(dt.addRecord(), receiveError, sendError);
    
    return dt;
  }
  
  private String receive(String address, DeviceContext deviceContext)
  {
    String protocol = null;
    EmailParameters parameters = null;
    // Reads the source field from emailSettings, then the imapSettings or pop3Settings record it
    // selects; any failure here, including a null source, becomes the no-parameters error without
    // contacting the mail server.
    try
    {
      protocol = deviceContext.getVariable(EmailRoundtripServiceDefinition.V_SETTINGS, Server.getCallerController()).rec().getString(EmailRoundtripServiceDefinition.VF_SETTINGS_PROTOCOL);
      parameters = new EmailParameters(deviceContext.getVariable(getProtocolSettingsVariableName(protocol), Server.getCallerController()).rec());
    }
    catch (Exception ex)
    {
      IpHostDeviceDriver.LOGGER.error("Unable to read " + protocol + " parameters trying to receive e-mail while checking e-mail round-trip: " + ex.getMessage(), ex);
      return Lres.get().getString("emailErrorReceiving_noParameters");
    }
    
    return checkMessage(address, protocol, parameters);
  }

  private String send(String address, DeviceContext deviceContext)
  {
    SendingEmailParameters parameters = null;
    try
    {
      // SMTP connection settings come from the smtpSettings variable, while sender and recipient
      // come from emailSettings.
      DataTable smtpSettingsTable = deviceContext.getVariable("smtpSettings", Server.getCallerController());
      parameters = new SendingEmailParameters(deviceContext.getVariable(EmailRoundtripServiceDefinition.V_SETTINGS, Server.getCallerController()).rec(), smtpSettingsTable.rec());
    }
    catch (Exception ex)
    {
      IpHostDeviceDriver.LOGGER.error("Unable to read SMTP parameters trying to send e-mail message while checking e-mail round-trip: " + ex.getMessage(), ex);
      return Lres.get().getString("emailErrorSending_noParameters");
    }
    
    return sendMessage(parameters.getSender(), parameters.getRecipient(), parameters.getSession(address));
  }
  
  private String checkMessage(String address, String protocol, EmailParameters parameters)
  {
    try
    {
      // A failure to obtain or connect the store is reported here; once a store exists the inner
      // checkMessage takes over and closes it.
      return checkMessage(parameters, parameters.getAndConnectToStore(address, protocol));
    }
    catch (MessagingException ex)
    {
      IpHostDeviceDriver.LOGGER.error("Exception while checking message: " + ex.getMessage(), ex);
      return Lres.get().getString("emailErrorReceiving_exception");
    }
  }
  
  private String checkMessage(EmailParameters parameters, Store store)
  {
    try
    {
      return checkMessageInStore(parameters, store);
    }
    catch (MessagingException ex)
    {
      IpHostDeviceDriver.LOGGER.error("Exception while checking message in store: " + ex.getMessage(), ex);
      return Lres.get().getString("emailErrorReceiving_exception");
    }
    finally
    {
      // Runs whether the check returned or failed, so the store is closed on every path after
      // connecting.
      closeStoreIgnoringMessages(store);
    }
  }





  private String checkMessageInStore(EmailParameters parameters, Store store) throws MessagingException
  {
    // Outside the try: if INBOX cannot be opened the exception reaches checkMessage(parameters,
    // store), which still closes the store.
    Folder folder = getAndOpenFolder(store);
    try
    {
      return checkMessageInFolder(parameters, folder);
    }
    catch (MessagingException ex)
    {
      IpHostDeviceDriver.LOGGER.error("Exception while checking message in folder: " + ex.getMessage(), ex);
      return Lres.get().getString("emailErrorReceiving_exception");
    }
    finally
    {
      closeFolderIgnoringExceptions(folder);
    }
  }



  private String checkMessageInFolder(EmailParameters parameters, Folder folder) throws MessagingException
  {
    // Before the first send there is nothing to look for, so the result is null, meaning no error,
    // and the deletion pass is skipped too.
    String subject = getCurrentSubject();
    if (subject == null)
    {
      return null;
    }
    
    String userName = parameters.getUserName();
    
    // The current subject is also in olderSubjects, so a message found here is flagged for
    // deletion in the next step.
    String result = findTestMessages(folder, subject, userName);
    deleteOlderMessages(userName, folder);
    
    return result;
  }


  private static String findTestMessages(Folder folder, String subject, String userName) throws MessagingException
  {
    // Any match, even several, counts as success; zero matches gives the did-not-find error.
    Message[] expectedMessages = folder.search(new MessageSearcher(userName, subject));

    String result = expectedMessages.length < 1 ? Lres.get().getString("emailErrorReceiving_didNotFind") : null;
    return result;
  }


  private static void deleteOlderMessages(String userName, Folder folder) throws MessagingException
  {
    // Matches for all remaining subjects are gathered first and flagged afterwards. For example,
    // with olderSubjects [A, B] and only A's message present, A's message is flagged and A
    // removed, leaving [B] for the next run.
    List<Message> messagesToDelete = new LinkedList<Message>();
    for (String eachSubject : olderSubjects)
    {
      Message[] olderMessages = folder.search(new MessageSearcher(userName, eachSubject));
      for (Message eachMessage : olderMessages)
      {
        messagesToDelete.add(eachMessage);
      }
    }
    for (Message each : messagesToDelete)
    {
      each.setFlag(Flags.Flag.DELETED, true);
      olderSubjects.remove(each.getSubject());
    }
  }


  private static Folder getAndOpenFolder(Store store) throws MessagingException
  {
    Folder folder = store.getFolder("INBOX");
    // Opened read-write so messages can be flagged as deleted.
    folder.open(Folder.READ_WRITE);
    return folder;
  }
  
  private String sendMessage(String sender, String recipient, Session session)
  {
    try
    {
      // A missing smtp provider is reported as a sending error.
      Transport transport = session.getTransport("smtp");
      return sendMessage(sender, recipient, session, transport);
    }
    catch (NoSuchProviderException ex)
    {
      IpHostDeviceDriver.LOGGER.error("Exception while sending message: " + ex.getMessage(), ex);
      return Lres.get().getString("emailErrorSending_exception");
    }
  }

  private String sendMessage(String sender, String recipient, Session session, Transport transport)
  {
    try
    {
      // The new subject is created inside prepareMessage after connecting, so a failed connect
      // leaves currentSubject unchanged, while a failure after prepareMessage keeps the new
      // subject, and the next receive then reports it as not found.
      transport.connect();
      MimeMessage message = prepareMessage(sender, recipient, session);
      transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
    }
    catch (Exception ex)
    {
      IpHostDeviceDriver.LOGGER.error("Exception while sending message: " + ex.getMessage(), ex);
      return Lres.get().getString("emailErrorSending_exception");
    }
    finally
    {
      try
      {
        // Runs on every path; a close failure is only logged and does not change the result.
        transport.close();
      }
      catch (MessagingException ex)
      {
        IpHostDeviceDriver.LOGGER.error("Exception closing transport while sending message: " + ex.getMessage(), ex);
      }
    }
    
    // null means the message was sent without error.
    return null;
  }

  private MimeMessage prepareMessage(String sender, String recipient, Session session) throws MessagingException, AddressException
  {
    MimeMessage message = new MimeMessage(session);
    message.setFrom(new InternetAddress(sender));
    // Each message gets a new random subject, which becomes the one the next run searches for.
    message.setSubject(getNewSubject());
    message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
    // Empty HTML body; the subject alone identifies the test message.
    message.setContent("", "text/html; charset=ISO-8859-1");
    return message;
  }

  
  private String getCurrentSubject()
  {
    return currentSubject;
  }

  private String getNewSubject()
  {
    // Replaces the per-instance current subject and records it in the shared list for later
    // deletion.
    currentSubject = UUID.randomUUID().toString();
    olderSubjects.add(currentSubject);
    return currentSubject;
  }

  /**
   * Search term that Folder.search applies to each message in the folder.
   */
  private static final class MessageSearcher extends SearchTerm
  {
    private final String username;
    private final String subject;

    public MessageSearcher(String usernameString, String subjectString)
    {
      username = usernameString;
      subject = subjectString;
    }

    @Override
    public boolean match(Message aMessage)
    {
      try
      {
        Address[] from = aMessage.getFrom();
        if (from == null || from.length == 0)
        {
          return false;
        }
        
        // Compares the whole text of the first From address with the receiving user name exactly;
        // a message from any other sender is skipped.
        if (!from[0].toString().equals(username))
        {
          return false;
        }
              
        if (subject.equals(aMessage.getSubject()))
        {
          return true;
        }
        else 
        {
          return false;
        }
      }
      catch (MessagingException ex)
      {
        // A message that cannot be read counts as not matching instead of aborting the search.
        return false;
      }
    }
  }

  private static void closeStoreIgnoringMessages(Store store)
  {
    try
    {
      store.close();
    }
    catch (MessagingException ex)
    {
      IpHostDeviceDriver.LOGGER.error("Exception closing store while receiving messages: " + ex.getMessage(), ex);
    }
  }

  private static void closeFolderIgnoringExceptions(Folder folder)
  {
    try
    {
      // Passing true expunges the messages flagged as deleted while closing, which is what removes
      // the older test messages.
      folder.close(true);
    }
    catch (MessagingException ex)
    {
      IpHostDeviceDriver.LOGGER.error("Exception closing folder while receiving messages: " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Get settings variable name for the given protocol. Assumes only imap and pop3 will be passed as protocol parameter.
   * @param protocol imap or pop3.
   * @return settings variable name.
   */
  private static String getProtocolSettingsVariableName(String protocol)
  {
    // Any value other than "imap" gives pop3Settings; a null protocol throws NullPointerException,
    // which receive catches.
    return protocol.equals("imap") ? "imapSettings" : "pop3Settings";
  }

  /**
   * Set test result to the given data record
   * @param rec - target data record
   * @param receiveErrorMessage - a descriptive error that occurred while trying to receive a test message or null if receiving succeeded.
   * @param sendErrorMessage - a descriptive error that occurred while trying to send a test message or null if sending succeeded.
   */
  private static void setResult(DataRecord rec, String receiveErrorMessage, String sendErrorMessage)
  {
    // Error fields get an empty string instead of null, so the stored texts are never null.
    rec.setValue(VF_RESULT_SUCCESSFUL, receiveErrorMessage == null && sendErrorMessage == null);
    rec.setValue(VF_RESULT_RECEIVE_ERROR, receiveErrorMessage != null ? receiveErrorMessage : "");
    rec.setValue(VF_RESULT_SEND_ERROR, sendErrorMessage != null ? sendErrorMessage : "");
  }
}
