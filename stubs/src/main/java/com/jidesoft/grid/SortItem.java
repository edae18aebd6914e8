// Stand-in for a commercial grid component suite: one sorted column and its direction.
package com.jidesoft.grid;

public class SortItem
{
  private final int column;
  private final boolean ascending;

  public SortItem(int column, boolean ascending)
  {
    this.column = column;
    this.ascending = ascending;
  }

  public int getColumn()
  {
    return column;
  }

  public boolean isAscending()
  {
    return ascending;
  }

  @Override
  public String toString()
  {
    return column + (ascending ? " asc" : " desc");
  }
}
