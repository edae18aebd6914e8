/*
 * Holds the SMTP session used to build and send outgoing mail, and the raw mail properties that
 * the incoming checker reuses. The constructor layers the supplied properties over local SMTP
 * settings and attaches an authenticator only when an outgoing username is set. createEmptyMessage
 * fills subject and sender. The multipart send builds on it and hands off to the list-based send,
 * which checks the enable flag, fires an info event and transmits.
 */
package com.renretec.linkserver.mail;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.event.EventHelper;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class MailManager
{
  static final String HTML_MIME_TYPE = "text/html";
  /**
   * Compared with startsWith elsewhere, so types with parameters such as a charset still match.
   */
  static final String TEXT_MIME_TYPE = "text/plain";
  
  /**
   * Kept exactly as supplied, without the SMTP base settings, so getProperties returns only what
   * the caller passed in.
   */
  private final Properties properties;
  /**
   * Built once in the constructor; every message created here is bound to it, and Transport.send
   * uses that binding.
   */
  private Session session;
  
  public MailManager(Properties properties) throws AggreGateException
  {
    this.properties = properties;
    
    Logger.getLogger("ag.mail").info("Starting mail manager");
    
    try
    {
      Properties props = new Properties(); // Base properties from local configuration
      
      props.setProperty("mail.transport.protocol", "smtp");
      props.setProperty("mail.host", Server.getConfig().getMailOutgoingAddress());
      
      String username = Server.getConfig().getMailOutgoingUsername();
      String password = Server.getConfig().getMailOutgoingPassword();
      
      Authenticator authenticator = null;
      
      // An empty or null username leaves the authenticator null, so the session sends without
      // authenticating.
      if (username != null && username.length() > 0)
      {
        props.setProperty("mail.user", username);
        props.setProperty("mail.password", password);
        
        authenticator = outgoingAuthenticator;
      }
      
      // Applied last so any supplied key, such as "mail.host", replaces the value built from local
      // configuration.
      props.putAll(properties); // Supplied mail properties, can override base ones
      
      session = Session.getInstance(props, authenticator);
      session.getTransport().addTransportListener(new MailTransportListener());
    }
    catch (Exception ex)
    {
      throw new AggreGateException(Lsres.get().getString("mailErrStartingManager"), ex);
    }
  }
  
  public Message createEmptyMessage(String subject) throws UnsupportedEncodingException, MessagingException
  {
    Message msg = new MimeMessage(session);
    
    msg.setSubject(subject);
        
    // An empty sender name is turned into null so the From address has no display name and does
    // not show an empty one.
    String fromName = Server.getConfig().getMailSenderName().length() > 0 ? Server.getConfig().getMailSenderName() : null;    
    msg.setFrom(fromName != null ? new InternetAddress(Server.getConfig().getMailSenderAddress(), fromName) : new InternetAddress(Server.getConfig().getMailSenderAddress()));
    
    return msg;
  }
  
  /**
   * Sends a mail message to the specified recipients.
   */
  public void send(List<InternetAddress> recipients, Message message) throws AddressException, MessagingException, UnsupportedEncodingException
  {
    // When sending is disabled this throws before logging or setting recipients, so callers see a
    // MessagingException, not a silent drop.
    if (!Server.getConfig().isMailSendingEnabled())
    {
      throw new MessagingException(Lsres.get().getString("alMailSendingDisabled"));
    }
    
    String logMsg = MessageFormat.format(Lsres.get().getString("mailSendingEmail"), message.getSubject(), StringUtils.print(recipients));
    EventHelper.fireInfoEvent("administration", EventLevel.INFO, logMsg);
    
    // Replaces any TO recipients already on the message with the given list.
    message.setRecipients(Message.RecipientType.TO, recipients.toArray(new InternetAddress[] {}));
    
    session.getTransport();
    
    Transport.send(message);
  }
  
  /**
   * Builds a multipart/alternative message whose parts depend on which bodies are non-null. The
   * plain text part is added before the HTML part, which mail clients treat as the preferred
   * version.
   */
  public void send(List<InternetAddress> recipients, String subject, String textBody, String htmlBody) throws AddressException, MessagingException, UnsupportedEncodingException
  {
    Message msg = createEmptyMessage(subject);
    
    Multipart mp = new MimeMultipart("alternative");

    if (textBody != null)
    {
      MimeBodyPart textPart = new MimeBodyPart();
      textPart.setContent(textBody, TEXT_MIME_TYPE);

      mp.addBodyPart(textPart);
    }
    
    if (htmlBody != null)
    {
      MimeBodyPart htmlPart = new MimeBodyPart();
      htmlPart.setContent(htmlBody, HTML_MIME_TYPE);

      mp.addBodyPart(htmlPart);
    }
    
    msg.setContent(mp);
    
    send(recipients, msg);
  }
  
  public Properties getProperties()
  {
    return properties;
  }
  
  private class MailTransportListener implements TransportListener
  {
    @Override
    public void messageDelivered(TransportEvent transportEvent)
    {
      Logger.getLogger("ag.mail").info("Message delivered: " + transportEvent.getMessage());
    }

    @Override
    public void messageNotDelivered(TransportEvent transportEvent)
    {
      Logger.getLogger("ag.mail").warn("Message not delivered: " + transportEvent.getMessage());
    }

    @Override
    public void messagePartiallyDelivered(TransportEvent transportEvent)
    {
      Logger.getLogger("ag.mail").warn("Message partially delivered: " + transportEvent.getMessage());
    }    
  }
  
  /**
   * Static, and reads the outgoing credentials from the configuration on every authentication
   * request rather than caching them.
   */
  private static Authenticator outgoingAuthenticator = new Authenticator()
  {
    @Override
    public PasswordAuthentication getPasswordAuthentication()
    {
      return new PasswordAuthentication(Server.getConfig().getMailOutgoingUsername(), Server.getConfig().getMailOutgoingPassword());
    }
  };
    
}
