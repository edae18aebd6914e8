package com.renretec.linkserver.plugin.device.ip.ssh;

import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.ftpserver.AbstractFileServer;
import com.renretec.linkserver.plugin.device.ip.ftpserver.FTPUserManager;
import com.renretec.linkserver.plugin.device.ip.ftpserver.FileManager;

import java.io.IOException;

import org.apache.sshd.SshServer;
import org.apache.sshd.common.Factory;
import org.apache.sshd.common.Session;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.FileSystemFactory;
import org.apache.sshd.server.FileSystemView;
import org.apache.sshd.server.PasswordAuthenticator;
import org.apache.sshd.server.SshFile;
import org.apache.sshd.server.command.ScpCommandFactory;
import org.apache.sshd.server.session.ServerSession;

/**
 * Runs an embedded SSH server limited to scp file transfer, with an optional shell. Passwords are
 * checked by the inherited user manager. Every path a client uses is resolved through the
 * inherited file manager for the logged-in user, and a file entry is created when the lookup finds
 * none. start must be called before stop has any effect.
 */
public class SSHServer extends AbstractFileServer
{

  public static final int SSH_PORT = 22;
  
  /**
   * Stays null until start runs; stop uses this to do nothing on a server that was never started.
   */
  SshServer sshd = null;

  public SSHServer(final ServerAddress _addressGetter)
  {
    super(_addressGetter);
  }
  
  public void start(int sshPort, final KeyStorage keyStorage) throws IOException
  {
    start(sshPort, keyStorage, null);
  }
  
  public void start(final int sshPort, final KeyStorage keyStorage, final Factory<Command> shellFactory) throws IOException
  {
    sshd = SshServer.setUpDefaultServer();
    // A negative port selects 22, while any other value, including 0, is passed through unchanged.
    sshd.setPort(sshPort < 0 ? SSH_PORT : sshPort);
    // Host keys come from the given KeyStorage through SSHDHostKeyProvider.
    sshd.setKeyPairProvider(new SSHDHostKeyProvider(keyStorage));

    // Remote commands are handled only by the scp command factory, which is given no delegate
    // factory.
    sshd.setCommandFactory(new ScpCommandFactory(null));
    if (shellFactory != null)
      sshd.setShellFactory(shellFactory);

    sshd.setPasswordAuthenticator(new SSHDPasswordAuthenticator(userManager));
    sshd.setFileSystemFactory(new SSHDFileSystemFactory(fileManager));

    sshd.start();

    IpHostDeviceDriver.LOGGER.info("SSH Server started at port " + sshd.getPort());
  }

  public void stop()
  {
    if (sshd != null)
      try
      {
        sshd.stop();
      }
      catch (InterruptedException ex)
      {
        IpHostDeviceDriver.LOGGER.info("SSH Server stop problem: " +  ex.getMessage());
      }
  }

  private final class SSHDPasswordAuthenticator implements PasswordAuthenticator
  {
    FTPUserManager um;

    public SSHDPasswordAuthenticator(final FTPUserManager _userManager)
    {
      um = _userManager;
    }

    @Override
    public boolean authenticate(final String username, final String password, final ServerSession session)
    {
      return um.authenticate(username, password);
    }
  }

  private final class SSHDFileSystemFactory implements FileSystemFactory
  {
    FileManager fm;

    public SSHDFileSystemFactory(final FileManager _fileManager)
    {
      fm = _fileManager;
    }

    @Override
    public FileSystemView createFileSystemView(final Session session)
    {
      return new FileSystemView()
      {

        @Override
        public SshFile getFile(final SshFile baseDir, final String file)
        {
          // The base directory is ignored, so a path is always resolved from the user's root as
          // the file manager sees it.
          return getFile(file);
        }

        @Override
        public SshFile getFile(final String file)
        {
          // A missing file is created through the file manager, so uploads to new names succeed
          // instead of failing.
          SshFile sf = fm.getFile(file, session.getUsername());
          if (sf != null)
            return sf;
          else
            return fm.createFile(file, session.getUsername(), true);
        }
      };
    }
  }

}
