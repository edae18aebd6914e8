/*
 * Unit tests for FTPUserManager that check how it creates random users, looks them up, deletes
 * them and authenticates them by password. Each test builds its own empty manager, so no user
 * state is shared between tests. The class setup configures log4j and resets the Lres locale
 * before any test runs.
 */
package com.renretec.linkserver.plugin.device.ip.ftpserver;

import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Locale;

import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Description : Test class for FTP user manager
 * 
 */
public class TestFTPUserManager
{
  Logger logger = Logger.getLogger(getClass().getName());
  
  @BeforeClass
  public static void setUpBeforeClass() throws Exception
  {
    // BasicConfigurator sends log4j output to the console, so the manager's logging works without
    // a configuration file.
    BasicConfigurator.configure();
    // Resets the localized resources to English so that any messages the code loads are in a known
    // language.
    Lres.reinit(Locale.ENGLISH);
  }
  
  /**
   * Test for basics user managers operations
   * @throws FtpException 
   */
  @Test
  public void testCommon() throws FtpException
  {
    // A new manager starts with no users; the first assertion depends on this.
    FTPUserManager um = new FTPUserManager();
    
    // check initial parameters
    Assert.assertEquals("Initial users list should be empty", 0, um.getAllUserNames().length);
    
    String user1 = um.createRandomUser();
    // The test expects a generated name of exactly 14 characters and a generated password of the
    // same length.
    Assert.assertEquals("Wrong random user's name size", 14, user1.length());
    Assert.assertEquals("Wrong users' list size", 1, um.getAllUserNames().length);
    Assert.assertTrue("User hasn't been added", um.doesExist(user1));
    Assert.assertEquals("Wrong user's password size", 14, um.getUserByName(user1).getPassword().length());
    // The name list is expected in creation order: the first user created is at index 0 and the
    // second at index 1.
    Assert.assertEquals("Wrong user's name in array", user1, um.getAllUserNames()[0]);
    String user2 = um.createRandomUser();
    Assert.assertEquals("Wrong users' list size", 2, um.getAllUserNames().length);
    Assert.assertEquals("Wrong user's name in array", user1, um.getAllUserNames()[0]);
    Assert.assertEquals("Wrong user's name in array", user2, um.getAllUserNames()[1]);
    
    // Deleting the first user must move the second user to index 0.
    um.delete(user1);
    Assert.assertEquals("Wrong users' list size", 1, um.getAllUserNames().length);
    Assert.assertEquals("Wrong user's name in array", user2, um.getAllUserNames()[0]);

    um.delete(user2);
    Assert.assertEquals("Wrong users' list size", 0, um.getAllUserNames().length);
  }
  
  @Test
  public void testPasswordAuthentication()
  {
    FTPUserManager um = new FTPUserManager();
    String user = um.createRandomUser();
    // The generated password is read back so that the correct-password check below can use it.
    String pwd = um.getUserPassword(user);
    boolean wasEx = false;
    //Wrong password provided
    try
    {
      // A wrong password must end in AuthenticationFailedException, not in a null result.
      um.authenticate(new UsernamePasswordAuthentication(user, "wrong password"));
    }
    //AuthenticationFailedException expected
    catch (AuthenticationFailedException ex)
    {
      wasEx = true;
    }
    Assert.assertTrue("There was no exception about auth error", wasEx);
    
    wasEx = false;
    try
    {
      //Correct password provided
      Assert.assertTrue("Some problem with authentication", um.authenticate(new UsernamePasswordAuthentication(user, pwd)) != null);
    }
    catch (AuthenticationFailedException ex)
    {
      wasEx = true;
    }
    //No AuthenticationFailedException expected
    Assert.assertFalse("There was exception about auth error", wasEx);    
  }  
}
