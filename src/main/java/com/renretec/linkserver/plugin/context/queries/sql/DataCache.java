/*
 * Remembers fetched member values per context path and member reference, so data read while
 * resolving formats can be reused later. Entries live in a synchronized HashMap, so each single
 * call is atomic, but a has followed by a get is not. Null values can be stored, and has tells a
 * cached null apart from a missing entry.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextEntityReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DataCache
{
  
  private final Map<DataCacheKey, DataTable> entries = Collections.synchronizedMap(new HashMap<DataCacheKey, DataTable>());
  
  public void put(String contextPath, ContextEntityReference member, DataTable data)
  {
    DataCacheKey entry = new DataCacheKey(contextPath, member);
    entries.put(entry, data);
  }
  
  public DataTable get(String contextPath, ContextEntityReference member)
  {
    DataCacheKey entry = new DataCacheKey(contextPath, member);
    return entries.get(entry);
  }
  
  public boolean has(String contextPath, ContextEntityReference member)
  {
    DataCacheKey entry = new DataCacheKey(contextPath, member);
    return entries.containsKey(entry);
  }
  
  /**
   * Map key pairing a context path with a member reference, both required to be non-null. Lookups
   * hit only when ContextEntityReference's own equals and hashCode treat two references to the
   * same member as equal.
   */
  private static class DataCacheKey
  {
    private final String contextPath;
    
    private final ContextEntityReference entityReference;
    
    public DataCacheKey(String contextName, ContextEntityReference entity)
    {
      if (contextName == null)
      {
        throw new IllegalArgumentException("Context path is null");
      }
      if (entity == null)
      {
        throw new IllegalArgumentException("Entity reference is null");
      }
      
      contextPath = contextName;
      entityReference = entity;
    }

    @Override
    public int hashCode()
    {
      // The usual multiply-by-31 combination over the same two fields that equals compares, which
      // keeps hashing consistent with equality.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((contextPath == null) ? 0 : contextPath.hashCode());
      result = prime * result + ((entityReference == null) ? 0 : entityReference.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      DataCacheKey other = (DataCacheKey) obj;
      if (contextPath == null)
      {
        if (other.contextPath != null)
          return false;
      }
      else if (!contextPath.equals(other.contextPath))
        return false;
      if (entityReference == null)
      {
        if (other.entityReference != null)
          return false;
      }
      else if (!entityReference.equals(other.entityReference))
        return false;
      return true;
    }
    
    @Override
    public String toString()
    {
      return "[context=" + contextPath + ", member=" + entityReference + "]";
    }
  }

}
