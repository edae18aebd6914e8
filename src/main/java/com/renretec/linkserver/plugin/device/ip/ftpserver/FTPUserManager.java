/*
 * Keeps the FTP server's accounts in a map from name to user, guarded by this object's lock, and
 * answers the server's lookups and logins from it. Callers make one-off accounts with
 * createRandomUser or named ones with addUser, read a password back with getUserPassword and
 * remove the account with delete. A login succeeds only with a user-name and password pair that
 * exactly matches a stored account.
 */
package com.renretec.linkserver.plugin.device.ip.ftpserver;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The users of the local file servers, kept in memory in creation order. Users are made for one
 * transfer (random name and password) and deleted after it.
 */
public class FTPUserManager implements UserManager
{
  public static final int RANDOM_NAME_LENGTH = 14;
  public static final int RANDOM_PASSWORD_LENGTH = 14;
  
  private static final String ADMIN_NAME = "admin";
  
  /**
   * getAllUserNames returns names in this map's insertion order, and a put under an existing name
   * keeps that name's first position.
   */
  private final Map<String, User> users = new LinkedHashMap<String, User>();
  
  /**
   * A new user with a random name and password; returns the name.
   */
  public synchronized String createRandomUser()
  {
    String name;
    do
    {
      // The first character is always a letter and the rest are letters or digits, all
      // lower-cased, giving RANDOM_NAME_LENGTH characters in all; a name already in use is drawn
      // again.
      name = RandomStringUtils.randomAlphabetic(1).toLowerCase() + RandomStringUtils.randomAlphanumeric(RANDOM_NAME_LENGTH - 1).toLowerCase();
    }
    while (users.containsKey(name));
    
    // The password keeps mixed case, unlike the name.
    return addUser(name, RandomStringUtils.randomAlphanumeric(RANDOM_PASSWORD_LENGTH));
  }
  
  /**
   * Adds (or replaces) a user; returns its name.
   */
  public synchronized String addUser(String name, String password)
  {
    BaseUser user = new BaseUser();
    user.setName(name);
    user.setPassword(password);
    user.setHomeDirectory("/");
    user.setEnabled(true);
    // the FTP server lets a user log in only where a permission allows its logins (0: no limit)
    List<Authority> authorities = Arrays.<Authority> asList(new WritePermission(), new ConcurrentLoginPermission(0, 0));
    user.setAuthorities(authorities);
    // An existing user of the same name is replaced, password and all.
    users.put(name, user);
    return name;
  }
  
  public synchronized String getUserPassword(String name)
  {
    User user = users.get(name);
    return user != null ? user.getPassword() : null;
  }
  
  public synchronized boolean authenticate(String name, String password)
  {
    User user = users.get(name);
    // The match is exact and case-sensitive, and a stored null password or an unknown name always
    // fails.
    return user != null && user.getPassword() != null && user.getPassword().equals(password);
  }
  
  @Override
  public synchronized User getUserByName(String name)
  {
    return users.get(name);
  }
  
  @Override
  public synchronized String[] getAllUserNames()
  {
    // The array is a snapshot taken under the lock, so later changes to the users do not show in
    // it.
    return users.keySet().toArray(new String[users.size()]);
  }
  
  @Override
  public synchronized void delete(String name)
  {
    users.remove(name);
  }
  
  @Override
  public synchronized void save(User user)
  {
    users.put(user.getName(), user);
  }
  
  @Override
  public synchronized boolean doesExist(String name)
  {
    return users.containsKey(name);
  }
  
  @Override
  public User authenticate(Authentication authentication) throws AuthenticationFailedException
  {
    if (authentication instanceof UsernamePasswordAuthentication)
    {
      UsernamePasswordAuthentication upa = (UsernamePasswordAuthentication) authentication;
      if (authenticate(upa.getUsername(), upa.getPassword()))
      {
        return getUserByName(upa.getUsername());
      }
    }
    // Any other kind of authentication, or a wrong pair, ends here.
    throw new AuthenticationFailedException("Authentication failed");
  }
  
  @Override
  public String getAdminName()
  {
    return ADMIN_NAME;
  }
  
  @Override
  public boolean isAdmin(String name)
  {
    // No name is reported as admin, ADMIN_NAME included.
    return false;
  }
}
