/*
 * Holds an acknowledgement as three mutable properties, set through the full constructor or
 * through the setters after the no-argument constructor.
 */
package com.renretec.aggregate.common.event;

import java.util.Date;

/**
 * A user's acknowledgement of an event: who, when and what was said.
 */
public class Acknowledgement
{
  private String author;
  private Date time;
  private String text;
  
  public Acknowledgement()
  {
  }
  
  public Acknowledgement(String author, Date time, String text)
  {
    this.author = author;
    this.time = time;
    this.text = text;
  }
  
  public String getAuthor()
  {
    return author;
  }
  
  public void setAuthor(String author)
  {
    this.author = author;
  }
  
  public Date getTime()
  {
    return time;
  }
  
  public void setTime(Date time)
  {
    this.time = time;
  }
  
  public String getText()
  {
    return text;
  }
  
  public void setText(String text)
  {
    this.text = text;
  }
  
  @Override
  public String toString()
  {
    // Because this is plain string concatenation, a null author, time or text appears as the text
    // null.
    return author + " (" + time + "): " + text;
  }
}
