/*
 * Holds an ordered, mutable list of Permission rules, decoded from and encoded to comma-separated
 * text. DefaultPermissionChecker iterates the list in order and stops at the first matching rule.
 * Adding a rule at the front or at the end therefore changes which rule decides, and equals
 * compares the rules in order.
 */
package com.renretec.aggregate.common.security;

import com.renretec.aggregate.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of permission rules. The first rule that matches a context (and entity) decides
 * its level, so narrower rules go before wider ones. Encoded as the rules joined by commas.
 */
public class Permissions implements Iterable<Permission>, Cloneable
{
  public static final String SEPARATOR = ",";
  
  /**
   * Non-null after every constructor; a null encoded string leaves it empty.
   */
  private List<Permission> permissions = new ArrayList<Permission>();
  
  public Permissions()
  {
  }
  
  public Permissions(String encoded)
  {
    this(encoded, (PermissionChecker) null);
  }
  
  /**
   * One rule granting the level to the context (a path or a mask).
   */
  public Permissions(String context, String level)
  {
    permissions.add(new Permission(context, level));
  }
  
  public Permissions(String encoded, PermissionChecker checker)
  {
    if (encoded == null)
    {
      return;
    }
    
    // An empty string is one rule with the empty level, which grants nothing but is met by all.
    for (String part : encoded.split(SEPARATOR, -1))
    {
      // Spaces around each rule are trimmed, so "users.a:admin, observer" gives two rules.
      permissions.add(new Permission(part.trim(), checker));
    }
  }
  
  public Permissions(List<Permission> permissions)
  {
    // Copies the elements into this object's own list; the Permission objects themselves are
    // shared with the caller.
    this.permissions.addAll(permissions);
  }
  
  public void add(Permission permission)
  {
    permissions.add(permission);
  }
  
  public void add(int index, Permission permission)
  {
    // Inserting at 0 makes the rule take precedence over all present ones.
    permissions.add(index, permission);
  }
  
  public void addAll(Permissions other)
  {
    if (other != null)
    {
      // Appended rules rank after the present ones, so they decide only where none of the present
      // rules matches.
      permissions.addAll(other.permissions);
    }
  }
  
  public Permission get(int index)
  {
    return permissions.get(index);
  }
  
  public int size()
  {
    return permissions.size();
  }
  
  public boolean isEmpty()
  {
    return permissions.isEmpty();
  }
  
  public List<Permission> getPermissions()
  {
    // The live list; changes made through it change this set.
    return permissions;
  }
  
  public Iterator<Permission> iterator()
  {
    return permissions.iterator();
  }
  
  public String encode()
  {
    List<String> parts = new ArrayList<String>();
    for (Permission p : permissions)
    {
      parts.add(p.encode());
    }
    // E.g. rules "users.a:admin" and "observer" give "users.a:admin,observer".
    return StringUtils.print(parts, SEPARATOR);
  }
  
  @Override
  public Permissions clone()
  {
    try
    {
      Permissions clone = (Permissions) super.clone();
      clone.permissions = new ArrayList<Permission>();
      for (Permission p : permissions)
      {
        clone.permissions.add(p.clone());
      }
      return clone;
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex);
    }
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof Permissions))
    {
      return false;
    }
    return permissions.equals(((Permissions) obj).permissions);
  }
  
  @Override
  public int hashCode()
  {
    return permissions.hashCode();
  }
  
  @Override
  public String toString()
  {
    return encode();
  }
}
