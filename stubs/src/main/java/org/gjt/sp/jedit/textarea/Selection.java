// Stand-in for a text editor component (jEdit): a selected part of the text.
package org.gjt.sp.jedit.textarea;

public abstract class Selection
{
  protected final int start;
  protected final int end;

  protected Selection(int start, int end)
  {
    this.start = Math.min(start, end);
    this.end = Math.max(start, end);
  }

  public int getStart()
  {
    return start;
  }

  public int getEnd()
  {
    return end;
  }

  public static class Range extends Selection
  {
    public Range(int start, int end)
    {
      super(start, end);
    }
  }
}
