/*
 * Polls a POP3 inbox, turns each message into either an event acknowledgement or an "email" event,
 * and then deletes it from the server. checkIncomingMail is the entry point: it connects with the
 * configured incoming credentials, walks the inbox and passes each message with a sender to
 * processMessage, which picks the path from the subject. For acknowledgements, the reply text is
 * pulled out by messageToString, which tries getTextContent first and falls back to
 * getContentAsText. getFirstLine then keeps only its first non-blank line.
 */
package com.renretec.linkserver.mail;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.event.EventHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class MailChecker
{
  private static final String POP3_PROTOCOL = "pop3";
  private static final String INBOX_FOLDER = "INBOX";

  /**
   * Matches subjects carrying a tag such as "Re: alert <users.admin:alarm:42>", which yields
   * context "users.admin", event "alarm" and id "42". The leading greedy ".*" means the last such
   * tag in a subject wins.
   */
  private static final Pattern EVENT_ID_PATTERN = Pattern.compile(".*<([\\w|\\.]+):(\\w+):([0-9]+)>.*");
  
  /**
   * Errors anywhere in the connection or loop are logged and swallowed, so a caller can invoke
   * this on a schedule without handling exceptions.
   */
  public static void checkIncomingMail()
  {
    try
    {
      // Nothing is read before the context manager has started, because processing needs the
      // "events" and "administration" contexts.
      if (!Server.getContextManager().isStarted())
      {
        return;
      }

      if (Server.getConfig().getMailIncomingUsername().length() == 0)
      {
        Logger.getLogger("ag.mail").info("Incoming mail server username is not specified, skipping incoming mail processing");
        return;
      }
      
      Logger.getLogger("ag.mail").debug("Checking incoming mail");
      
      // The session uses the properties supplied to the mail manager, not its SMTP base set;
      // store.connect below also passes the credentials explicitly.
      Session session = Session.getInstance(Server.getMailManager().getProperties(), incomingAuthenticator);

      Store store = session.getStore(POP3_PROTOCOL);
      
      store.connect(Server.getConfig().getMailIncomingAddress(), Server.getConfig().getMailIncomingUsername(), Server.getConfig().getMailIncomingPassword());

      Folder folder = store.getFolder(INBOX_FOLDER);
      // The folder is opened READ_WRITE because processed messages are flagged DELETED and
      // expunged on close.
      folder.open(Folder.READ_WRITE);

      Message[] msgs = folder.getMessages();
      
      if (msgs.length > 0)
      {
        Logger.getLogger("ag.mail").info("Read " + msgs.length + " messages from mail server");
      }
      
      for (int i = 0; i < msgs.length; i++)
      {
        Message msg = msgs[i];
        
        // Messages with no From header are skipped and not flagged, so they stay on the server and
        // are read again on every poll.
        if (msg.getFrom() != null)
        {
          Logger.getLogger("ag.mail").info("Processing message #" + i + " from " + msg.getFrom()[0] + ", subject '" + msg.getSubject() + "'");
          
          try
          {
            processMessage(msg);
          }
          catch (Exception ex)
          {
            Logger.getLogger("ag.mail").error("Error processing message from " + msg.getFrom()[0] + ", subject '" + msg.getSubject() + "'", ex);
          }
          
          // The message is flagged DELETED even when processing threw, so a message that fails is
          // dropped rather than retried on each poll.
          msg.setFlag(Flags.Flag.DELETED, true);
        }
      }
      
      // The true argument expunges the flagged messages; without it every processed message would
      // be read again next time.
      folder.close(true);
      store.close();
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.mail").error("Error checking incoming mail", ex);
    }
  }
    
  /**
   * Subjects with an event tag call the "acknowledge" function of the "events" context; all other
   * messages are fired as an "email" event in the "administration" context with sender, subject
   * and body.
   */
  private static void processMessage(Message msg)
  {
    try
    {
      Matcher matcher = EVENT_ID_PATTERN.matcher(msg.getSubject());

      if (matcher.matches())
      {
        // Processing acknowledgement

        String context = null;
        String event = null;
        Long id = null;

        try
        {
          context = matcher.group(1);
          event = matcher.group(2);
          // An id too long for a long makes valueOf throw; the empty catch leaves id null and the
          // check below drops the message.
          id = Long.valueOf(matcher.group(3));
        }
        catch (Exception ex)
        {
        }

        if (context == null || event == null || id == null)
        {
          return;
        }
        
        Context eventContext = Server.getContextManager().get("events", Server.getCallerController());

        // Only the first non-blank line of the body is used as the acknowledgement text, so quoted
        // replies below it are ignored.
        String ack = getFirstLine(messageToString(msg));

        String author = "Undefined e-mail";

        // The author is the bare address for internet addresses; other address types fall back to
        // their toString form.
        if (msg.getFrom().length > 0)
        {
          Address addr = msg.getFrom()[0];

          if (addr instanceof InternetAddress)
          {
            InternetAddress internetAddress = (InternetAddress) msg.getFrom()[0];
            author = internetAddress.getAddress();
          }
          else
          {
            author = addr.toString();
          }
        }

        eventContext.callFunction("acknowledge", Server.getCallerController(), new Object[] {context, event, id, ack, author});

        // The localized message is formatted with context, event and id, and the acknowledgement
        // text is appended after it.
        EventHelper.fireInfoEvent("administration", EventLevel.INFO, MessageFormat.format(Lsres.get().getString("mailEventAck"), context, event, id) + ack);

      }
      else
      {
        String sender = StringUtils.print(msg.getFrom());

        String content = null;

        if (msg.getContent() instanceof String)
        {
          content = msg.getContent().toString();
        }
        else if (msg.getContent() instanceof Multipart)
        {
          MimeMultipart mp = (MimeMultipart) msg.getContent();

          for (int j = 0; j < mp.getCount(); j++)
          {
            BodyPart part = mp.getBodyPart(j);

            // The loop does not break, so the last text/plain part wins; with parts [html, text]
            // the content is the text part. The prefix check also matches types with a charset
            // parameter.
            if (part.getContentType() != null && part.getContentType().startsWith(MailManager.TEXT_MIME_TYPE))
            {
              content = part.getContent().toString();
            }
          }

          // If no part is plain text, the first part is used whatever its type.
          if (content == null && mp.getCount() > 0)
          {
            content = mp.getBodyPart(0).getContent().toString();
          }
        }

        if (content == null)
        {
          // Covers content that is neither a String nor a Multipart, as well as multipart content
          // with no parts.
          content = msg.getContent().toString();
        }

        Server.getContextManager().get("administration", Server.getCallerController()).fireEvent("email", EventLevel.INFO, new Object[] {sender, msg.getSubject(), content});
      }
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.mail").error("Error processing mail message", ex);
    }
  }

  /**
   * Prefers the first text/plain part found; if there is none, the raw data stream of the whole
   * message is returned.
   */
  private static String messageToString(Message msg) throws MessagingException, IOException
  {
    String textContent = getTextContent(msg.getContent());

    if (textContent != null)
    {
      return textContent;
    }

    return getContentAsText(msg);
  }

  /**
   * Only the top level of a multipart is searched. Each BodyPart is checked as a Part, and a part
   * whose type is not text/plain gives null, so the search goes on to the next part.
   */
  private static String getTextContent(Object content) throws MessagingException, IOException
  {
    if (content instanceof Multipart)
    {
      Multipart mp = (Multipart) content;

      for (int i = 0; i < mp.getCount(); i++)
      {
        String text = getTextContent(mp.getBodyPart(i));

        if (text != null)
        {
          return text;
        }
      }

      return null;
    }
    else if (content instanceof Part)
    {
      Part part = (Part) content;

      if (part.getContentType().startsWith(MailManager.TEXT_MIME_TYPE))
      {
        return ((String) part.getContent()).trim();
      }

      return null;
    }
    else
    {
      return null;
    }
  }

  /**
   * Reads the message's data handler stream line by line, so every line ending becomes '\n',
   * including a final one.
   */
  private static String getContentAsText(Message msg) throws IOException, MessagingException
  {
    StringBuilder sb = new StringBuilder();

    BufferedReader br = new BufferedReader(new InputStreamReader(msg.getDataHandler().getInputStream()));

    String line;

    do
    {
      line = br.readLine();

      if (line != null)
      {
        sb.append(line).append('\n');
      }
    }
    while (line != null);

    return sb.toString();
  }

  /**
   * Returns the first line that is not blank, trimmed; for "\n  OK \nmore" it gives "OK". Returns
   * null when every line is blank or the text is empty.
   */
  private static String getFirstLine(String text) throws IOException, MessagingException
  {
    // Encoding with getBytes and decoding with InputStreamReader both use the platform default
    // charset, so the text makes the round trip unchanged.
    BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(text.getBytes())));

    String line;

    do
    {
      line = br.readLine();

      if (line != null)
      {
        String trimmed = line.trim();

        if (trimmed.length() > 0)
        {
          return trimmed;
        }
      }
    }
    while (line != null);

    return null;
  }
  
  /**
   * Reads the incoming credentials from the configuration each time it is asked, so configuration
   * changes take effect on the next session.
   */
  private static Authenticator incomingAuthenticator = new Authenticator()
  {
    @Override
    public PasswordAuthentication getPasswordAuthentication()
    {
      return new PasswordAuthentication(Server.getConfig().getMailIncomingUsername(), Server.getConfig().getMailIncomingPassword());
    }
  };
}
