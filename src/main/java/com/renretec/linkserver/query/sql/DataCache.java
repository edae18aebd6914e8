/*
 * Keeps data tables already fetched while processing SQL, keyed by context path and member
 * reference, so a member need not be read again. A key matches on an equal context name and on the
 * very same member reference object. Two equal-looking references are therefore separate entries.
 * null data is refused on put, and get returns null when nothing is stored.
 */
package com.renretec.linkserver.query.sql;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.query.sql.model.ContextMemberReference;

import java.util.HashMap;

public class DataCache
{
  private HashMap<DataCacheKey, DataTable> entries;

  public DataCache()
  {
    entries = new HashMap<DataCacheKey, DataTable>();
  }

  public void put(String contextName, ContextMemberReference member, DataTable data)
  {
    if (data == null)
    {
      throw new IllegalArgumentException("data is null");
    }

    // A new key object is built on every put and get; matching relies on DataCacheKey's equals and
    // hashCode.
    DataCacheKey entry = new DataCacheKey(contextName, member);
    entries.put(entry, data);
  }

  public DataTable get(String contextName, ContextMemberReference member)
  {
    DataCacheKey entry = new DataCacheKey(contextName, member);
    return entries.get(entry);
  }

  private class DataCacheKey
  {
    String contextName;
    ContextMemberReference member;

    public DataCacheKey(String contextName, ContextMemberReference member)
    {
      if (contextName == null)
      {
        // Both parts are required, so get with a null name or member throws rather than returning
        // null.
        throw new IllegalArgumentException("contextName is null");
      }

      if (member == null)
      {
        throw new IllegalArgumentException("member is null");
      }

      this.contextName = contextName;
      this.member = member;
    }

    @Override
    public boolean equals(Object o)
    {
      DataCacheKey e = (DataCacheKey) o;
      // member is compared by identity (==), not equals, while contextName is compared with
      // equals.
      if ((contextName == null ? e.contextName == null : contextName.equals(e.contextName)) && member == e.member)
      {
        return true;
      }
      return false;
    }

    @Override
    public int hashCode()
    {
      return (contextName == null ? 0 : contextName.hashCode()) << 10 + (member == null ? 0 : member.hashCode());
    }
  }
}
