/*
 * Unit tests for FileManager, which keeps in-memory byte-array files keyed by both file name and
 * user name. testCommon writes data through output streams, reads it back, and checks that a
 * lookup with an unknown name or unknown user returns null. It also checks that deleting one
 * user's files leaves another user's files untouched. testClearFilename fixes how clearFilename
 * normalizes path strings.
 */
package com.renretec.linkserver.plugin.device.ip.ftpserver;

import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.IOException;
import java.util.Locale;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Description : Test class for FTP file manager
 * 
 */
public class TestFileManager
{
  @BeforeClass
  public static void setUpBeforeClass() throws Exception
  {
    BasicConfigurator.configure();
    Lres.reinit(Locale.ENGLISH);
  }
  
  /**
   * Test for basic file manager operations
   * @throws IOException 
   */
  @Test
  public void testCommon() throws IOException
  {
    // Each test creates its own FileManager, so the file store starts empty.
    FileManager fm = new FileManager();
    String fileName11 = "file1";
    String fileName12 = "file2";
    String userName1 = "user1";
    String userName2 = "user2";
    // This has the same name as fileName11 but belongs to another user; files are expected to be
    // told apart by the name and user pair.
    String fileName21 = "file1";
    
    ByteArrayFile file11 = fm.createFile(fileName11, userName1);
    // Writing at offset 0 fills the new file from its start. ISO-8859-1 keeps one byte per
    // character, so the toString call below gets back the same text.
    file11.createOutputStream(0).write("TEST DATA 11".getBytes("ISO-8859-1")); 
    
    ByteArrayFile file12 = fm.createFile(fileName12, userName1);
    file12.createOutputStream(0).write("TEST DATA 12".getBytes("ISO-8859-1")); 
    
    ByteArrayFile file21 = fm.createFile(fileName21, userName2);
    file21.createOutputStream(0).write("TEST DATA 21".getBytes("ISO-8859-1")); 
    
    ByteArrayFile f;
    f = fm.getFile(fileName11, userName1);
    Assert.assertEquals("Wrong file's content", "TEST DATA 11", f.toString("ISO-8859-1"));
    
    f = fm.getFile(fileName12, userName1);
    Assert.assertEquals("Wrong file's content", "TEST DATA 12", f.toString("ISO-8859-1"));
    
    f = fm.getFile(fileName21, userName2);
    Assert.assertEquals("Wrong file's content", "TEST DATA 21", f.toString("ISO-8859-1"));
    
    // check for non-existant file
    Assert.assertTrue("Found non-existant file", fm.getFile("unknown file", userName1) == null);
    // A known file name with an unknown user must also return null, so lookups depend on the user
    // as well as the name.
    Assert.assertTrue("Found non-existant file", fm.getFile(fileName11, "unknown user") == null);

    // Removes every file owned by user1. The check at the end shows that user2's file with the
    // same name survives.
    fm.deleteAllByUser(userName1);
    Assert.assertTrue("Found non-existant file", fm.getFile(fileName11, userName1) == null);
    
    f = fm.getFile(fileName21, userName2);
    Assert.assertEquals("Wrong file's content", "TEST DATA 21", f.toString("ISO-8859-1"));    
  }
  
  @Test
  public void testClearFilename()
  {
    // A string made only of separators reduces to an empty name.
    Assert.assertEquals("", FileManager.clearFilename("/"));
    Assert.assertEquals("", FileManager.clearFilename("//"));
    Assert.assertEquals("", FileManager.clearFilename("////"));
    Assert.assertEquals("test", FileManager.clearFilename("/test"));
    // Leading and trailing whitespace and all leading or trailing slashes are removed, so " /test"
    // and "test/ " both become "test".
    Assert.assertEquals("test", FileManager.clearFilename(" /test"));
    Assert.assertEquals("test", FileManager.clearFilename("/test/"));
    Assert.assertEquals("test", FileManager.clearFilename("//test"));
    Assert.assertEquals("test", FileManager.clearFilename("/test/"));
    Assert.assertEquals("test", FileManager.clearFilename("//test//"));
    Assert.assertEquals("test", FileManager.clearFilename("test/"));
    Assert.assertEquals("test", FileManager.clearFilename("test/ "));
    // Backslashes are removed the same way as forward slashes.
    Assert.assertEquals("test", FileManager.clearFilename("\\test\\"));    
  }
}
