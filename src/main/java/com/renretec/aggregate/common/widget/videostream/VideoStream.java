/*
 * A single reader thread, started by start and ended by unhook, loops in run. Each round opens the
 * URL, reads one picture or a whole motion JPEG stream, closes the input and sleeps for the
 * refresh period. Every picture goes through pictureRead, which publishes it in current, records
 * its time for getFPS and notifies the listeners. The fields shared with other threads are
 * guarded: running, input and current are volatile, the listener list is copy-on-write, and
 * frameTimes is locked.
 */
package com.renretec.aggregate.common.widget.videostream;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.widget.context.WVideoPlayerContext;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Reads the pictures of a network camera in a thread of its own: a motion JPEG stream (one HTTP
 * response holding the frames one after another), or a single JPEG picture fetched again every
 * refresh period. Listeners are told of each new picture. A broken connection is opened again
 * after the refresh period, up to the given number of retries in a row.
 */
public class VideoStream implements Runnable
{
  private static final int CONNECT_TIMEOUT = 10000;
  /**
   * Milliseconds; a read that stalls fails after 30 seconds and counts as a failure.
   */
  private static final int READ_TIMEOUT = 30000;
  private static final int FPS_FRAMES = 10;
  
  private final URL url;
  private final String name;
  private final Proxy proxy;
  private final int retries;
  private final int refreshRate;
  private final ExceptionReporter reporter;
  private final WVideoPlayerContext.VIDEO_PLAYER_MODE mode;
  private final String username;
  private final String password;
  
  private final List<ImageChangeListener> listeners = new CopyOnWriteArrayList<ImageChangeListener>();
  private final LinkedList<Long> frameTimes = new LinkedList<Long>();
  
  private volatile Image current;
  private volatile boolean running;
  /**
   * Kept so that unhook, on another thread, can close the stream the reader is using.
   */
  private volatile InputStream input;
  private Thread thread;
  
  /**
   * @param proxy
   *          proxy to connect through, null for a direct connection
   * @param retries
   *          connection failures in a row after which the stream gives up
   * @param refreshRate
   *          milliseconds between two pictures in JPEG mode, and before a new connection attempt
   */
  public VideoStream(URL url, String name, Proxy proxy, int retries, int refreshRate, ExceptionReporter reporter, WVideoPlayerContext.VIDEO_PLAYER_MODE mode, String username,
      String password)
  {
    this.url = url;
    this.name = name;
    this.proxy = proxy;
    this.retries = retries;
    this.refreshRate = refreshRate;
    this.reporter = reporter;
    // Any mode other than JPEG, including a null one, reads a motion JPEG stream.
    this.mode = mode != null ? mode : WVideoPlayerContext.VIDEO_PLAYER_MODE.MJPEG;
    this.username = username;
    this.password = password;
  }
  
  public void addImageChangeListener(ImageChangeListener listener)
  {
    listeners.add(listener);
  }
  
  public void removeImageChangeListener(ImageChangeListener listener)
  {
    listeners.remove(listener);
  }
  
  public synchronized void start()
  {
    // A second start while running is ignored, so only one reader thread exists.
    if (running)
    {
      return;
    }
    running = true;
    thread = new Thread(this, "VideoStream " + (name != null && name.length() > 0 ? name : url.toString()));
    thread.setDaemon(true);
    thread.start();
  }
  
  /**
   * Stops reading, closes the connection and forgets the listeners.
   */
  public synchronized void unhook()
  {
    running = false;
    listeners.clear();
    // An exception that a read raises once the input is closed is discarded by run, since running
    // is already false.
    closeInput();
    if (thread != null)
    {
      thread.interrupt();
      thread = null;
    }
  }
  
  public boolean isRunning()
  {
    return running;
  }
  
  /**
   * The last picture read, null before the first one.
   */
  public Image getCurrent()
  {
    return current;
  }
  
  /**
   * Pictures per second over the last pictures read.
   */
  public double getFPS()
  {
    synchronized (frameTimes)
    {
      if (frameTimes.size() < 2)
      {
        return 0;
      }
      long span = frameTimes.getLast() - frameTimes.getFirst();
      // Example: 10 pictures spanning 900 ms from first to last give 9 intervals, and 9 * 1000 /
      // 900 = 10 per second.
      return span > 0 ? (frameTimes.size() - 1) * 1000.0 / span : 0;
    }
  }
  
  public void run()
  {
    // Counts failures in a row; any successful round resets it.
    int failures = 0;
    
    while (running)
    {
      try
      {
        if (mode == WVideoPlayerContext.VIDEO_PLAYER_MODE.JPEG)
        {
          readPicture();
          failures = 0;
        }
        else
        {
          readStream();
          failures = 0;
          // A motion stream that ends without error is not a failure; the loop reconnects after
          // the sleep.
          reporter.reportNote("Video stream ended: " + url);
        }
      }
      catch (Exception ex)
      {
        // An error after unhook comes from the closed input and is not counted.
        if (!running)
        {
          break;
        }
        failures++;
        Log.WIDGETS.debug("Error reading video stream " + url + ": " + ex.getMessage(), ex);
        reporter.reportError(ex);
        // Example: with retries set to 2, the third failure in a row stops the stream for good,
        // and running becomes false.
        if (failures > retries)
        {
          reporter.reportFailure("Giving up video stream " + url + " after " + failures + " failed attempts: " + ex.getMessage());
          running = false;
          break;
        }
      }
      finally
      {
        closeInput();
      }
      
      try
      {
        // In JPEG mode this sets the picture rate; in MJPEG mode it is the pause before
        // reconnecting.
        Thread.sleep(refreshRate);
      }
      catch (InterruptedException ex)
      {
        break;
      }
    }
  }
  
  private InputStream open() throws IOException
  {
    URLConnection con = proxy != null ? url.openConnection(proxy) : url.openConnection();
    con.setConnectTimeout(CONNECT_TIMEOUT);
    con.setReadTimeout(READ_TIMEOUT);
    con.setUseCaches(false);
    if (username != null && username.length() > 0)
    {
      // Basic authentication: user:password encoded in UTF-8, then Base64; a null password is sent
      // as empty.
      String credentials = username + ":" + (password != null ? password : "");
      con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    con.connect();
    // Only HTTP connections have a status to check; a non-200 answer becomes an IOException and so
    // counts as a failure.
    if (con instanceof HttpURLConnection)
    {
      int code = ((HttpURLConnection) con).getResponseCode();
      if (code != HttpURLConnection.HTTP_OK)
      {
        throw new IOException("HTTP " + code + " " + ((HttpURLConnection) con).getResponseMessage());
      }
    }
    // Buffered because readStream reads one byte at a time.
    input = new BufferedInputStream(con.getInputStream());
    return input;
  }
  
  private void closeInput()
  {
    InputStream is = input;
    input = null;
    if (is != null)
    {
      try
      {
        is.close();
      }
      catch (IOException ex)
      {
        // Nothing to do
      }
    }
  }
  
  private void readPicture() throws IOException
  {
    InputStream is = open();
    Image image = ImageIO.read(is);
    if (image == null)
    {
      throw new IOException("Not a picture: " + url);
    }
    pictureRead(image);
  }
  
  /**
   * Reads the pictures of a motion JPEG stream: each one is taken from its JPEG start marker to
   * its end marker, so the part headers between them do not matter.
   */
  private void readStream() throws IOException
  {
    InputStream is = open();
    ByteArrayOutputStream frame = new ByteArrayOutputStream(64 * 1024);
    boolean inFrame = false;
    int prev = -1;
    int b;
    
    while (running && (b = is.read()) != -1)
    {
      if (!inFrame)
      {
        // Example: for bytes 0D 0A FF D8 FF E0 … FF D9, the two header bytes are skipped, and the
        // frame starts at FF D8 and ends after FF D9.
        if (prev == 0xFF && b == 0xD8)
        {
          inFrame = true;
          frame.reset();
          frame.write(0xFF);
          frame.write(0xD8);
          prev = -1;
          continue;
        }
      }
      else
      {
        frame.write(b);
        // The end marker is written before the test, so the decoded bytes run from FF D8 to FF D9
        // inclusive.
        if (prev == 0xFF && b == 0xD9)
        {
          inFrame = false;
          Image image = ImageIO.read(new ByteArrayInputStream(frame.toByteArray()));
          // Frames that ImageIO cannot decode are dropped without counting as a failure.
          if (image != null)
          {
            pictureRead(image);
          }
          prev = -1;
          continue;
        }
      }
      prev = b;
    }
  }
  
  private void pictureRead(Image image)
  {
    // Set before the listeners run, so getCurrent called in a listener returns this picture.
    current = image;
    synchronized (frameTimes)
    {
      frameTimes.add(System.currentTimeMillis());
      while (frameTimes.size() > FPS_FRAMES)
      {
        frameTimes.removeFirst();
      }
    }
    ImageChangeEvent event = new ImageChangeEvent(this);
    // Listeners are called on the reader thread; a listener that throws here ends the round as a
    // failure.
    for (ImageChangeListener listener : listeners)
    {
      listener.imageChanged(event);
    }
  }
}
