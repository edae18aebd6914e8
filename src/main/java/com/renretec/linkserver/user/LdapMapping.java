/*
 * Carries one directory-group-to-server-user pair as a plain bean, with FORMAT describing the
 * matching table row of two string fields, group first and then user.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;

/**
 * One row of the LDAP authentication settings: members of the directory group log in as the
 * given server user.
 */
public class LdapMapping
{
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    // The field descriptions are read from the Lsres and Cres resources when the class first
    // loads, so those resources must be reachable at that point.
    FORMAT.addField("<group><S><D=" + Lsres.get().getString("userLdapGroup") + ">");
    FORMAT.addField("<user><S><D=" + Cres.get().getString("user") + ">");
  }
  
  private String group;
  private String user;
  
  public LdapMapping()
  {
  }
  
  public LdapMapping(String group, String user)
  {
    this.group = group;
    this.user = user;
  }
  
  public String getGroup()
  {
    return group;
  }
  
  public void setGroup(String group)
  {
    this.group = group;
  }
  
  public String getUser()
  {
    return user;
  }
  
  public void setUser(String user)
  {
    this.user = user;
  }
}
