/*
 * Decodes an in-memory audio file and streams it in blocks to a line on the calling thread. play()
 * blocks until the sound ends. stop(), called from another thread, sets the shared volatile flag
 * and halts the open line, which ends the copy loop. Each play() opens a new stream over the same
 * bytes and resets the flag, so one player can be played again.
 */
package com.renretec.aggregate.client.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Plays a sound held as the bytes of an audio file (WAV, AU, AIFF) on the default output.
 */
public class AudioPlayer
{
  private static final int BUFFER_SIZE = 16384;
  
  private final byte[] data;
  /**
   * Written by stop() and read by the play loop on another thread; volatile so the loop sees the
   * change on its next check.
   */
  private volatile boolean stopped;
  /**
   * Holds the open line while play() runs and null otherwise; stop() reads it once into a local,
   * so a concurrent reset to null cannot land between its check and its use.
   */
  private volatile SourceDataLine line;
  
  public AudioPlayer(byte[] data)
  {
    this.data = data;
  }
  
  /**
   * Plays the sound to its end, or until stop is called; returns when playing ends.
   */
  public void play() throws UnsupportedAudioFileException, IOException, LineUnavailableException
  {
    stopped = false;
    
    AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
    try
    {
      AudioFormat format = in.getFormat();
      
      // Compressed encodings are decoded to signed PCM first.
      if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED && format.getEncoding() != AudioFormat.Encoding.PCM_UNSIGNED)
      {
        // The target is 16-bit little-endian signed PCM at the source rate. A frame is channels
        // times two bytes, e.g. 4 for stereo, and the frame rate equals the sample rate.
        AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, format.getSampleRate(), 16, format.getChannels(), format.getChannels() * 2,
            format.getSampleRate(), false);
        in = AudioSystem.getAudioInputStream(pcm, in);
        format = pcm;
      }
      
      SourceDataLine l = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
      line = l;
      l.open(format);
      l.start();
      try
      {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        // Reads up to 16384 bytes per pass, and -1 marks the end of the stream. The stopped test
        // comes first, so no new block is read once stop() has run.
        while (!stopped && (n = in.read(buffer, 0, buffer.length)) != -1)
        {
          l.write(buffer, 0, n);
        }
        // Draining waits for the buffered sound to finish playing. It is skipped after stop(), so
        // play() returns at once.
        if (!stopped)
        {
          l.drain();
        }
      }
      finally
      {
        // Runs on a normal end, on stop and on failure, so the line is released and cleared before
        // play() returns or throws.
        l.stop();
        l.close();
        line = null;
      }
    }
    finally
    {
      in.close();
    }
  }
  
  /**
   * Ends playing at once.
   */
  public void stop()
  {
    // Setting the flag ends the read loop at its next check. Stopping and flushing the line
    // discards the sound still queued in it.
    stopped = true;
    SourceDataLine l = line;
    if (l != null)
    {
      l.stop();
      l.flush();
    }
  }
}
