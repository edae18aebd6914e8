/*
 * Manual experiments against network services, each reporting to standard output. main runs an
 * ICMP traceroute through TracerouteHelper while a background thread from startICMPReader prints
 * every ICMP packet arriving at a raw socket. The other non-empty methods try a reverse DNS
 * lookup, an SSH upload and run, SSH connect timing, an SSH command with both output streams, a
 * DNS discovery check and a plain socket greeting read. They share no state beyond the static
 * helpers they call.
 */
package com.renretec.linkserver.plugin.device.ip.tests.sandbox;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.savarese.rocksaw.net.RawSocket;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.aggregate.common.util.SocketHelper;
import com.renretec.linkserver.plugin.device.ip.dns.DnsDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.dns.DnsServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHHelper;
import com.renretec.linkserver.util.ping.PingHelper;
import com.renretec.linkserver.util.ping.TracerouteHelper;
import com.renretec.linkserver.util.ping.TracerouteRequestResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.savarese.vserv.tcpip.ICMPEchoPacket;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class Test
{

	public static void main(String[] args)
	{
	  try
	  {
	    int id = PingHelper.getNewProcessID();

	    InetAddress destination = InetAddress.getByName("ya.ru");
	    InetAddress	source = TracerouteHelper.getLocalHostAddress();
	    
	    // The reader starts before the traceroute so replies arriving during the trace are already
	    // printed; its argument is passed to createRawSocket as the socket timeout.
	    startICMPReader(5);

	    int j;
	    int hopsCount = 3;
  
	    Map<Integer, TracerouteRequestResult[]> ress = TracerouteHelper.icmpTraceroute(destination, source, id ,
	    		10000L, 3, 16);
	    
	    Set<Integer> keySet = ress.keySet();
	    	    
	    // Each key is a hop number and its array is read at indices 0 to hopsCount-1, so every
	    // array must hold at least three entries; null entries are skipped. The hop number and
	    // first reply share a line, e.g. "1.12 ms. gw", and later replies get lines of their own.
	    for (Integer integer : keySet)
	    {
			int num = integer;
			System.out.print(num+".");
			for (j = 0; j < hopsCount; j++)
			{
				TracerouteRequestResult res = ress.get(num)[j];
				if (res != null)
				{					
					String addr = "unknown";
					if (res.getAddress() != null)
					{
						// getHostName does a reverse lookup and falls back to the textual address
						// when no name is found.
						InetAddress iaddr = InetAddress.getByAddress(res.getAddress());
						addr = iaddr.getHostName();						
					}
					System.out.println(res.getTime()+" ms. "+addr);
				}
			} 	    	
		}
	    
	    
  } catch (final UnknownHostException ex)
  {
	// host could not be resolved, nothing to trace
  }
	}
	
	public static void startICMPReader (final int timeout)
	{
        new Thread(new Runnable()
        		{
		        	@Override
		        	public void run()
		        	{
		        		try
		        		{	        	
		    	            ICMPEchoPacket	recvPacket = new ICMPEchoPacket(1);
				            byte[]					recvData = new byte[2000];		    	            
				             recvPacket.setData(recvData);
				             String addr;

		    	            // Four bytes, so only IPv4 source addresses fit.
		    	            byte[] srcAddress = new byte[4];	    	            
		    	            // protocol 1 is ICMP
		    	            RawSocket	readSocket = TracerouteHelper.createRawSocket(timeout, 1);
		    	            readSocket.bind(TracerouteHelper.getLocalHostAddress());
		    	            
				            // Runs for the life of the process: a failed or timed-out read is
				            // skipped with continue, and only errors in creating or binding the
				            // socket reach the outer catch.
				            while (true)
				            {
		                    	try
		                    	{		                    	
		                    		readSocket.read(recvData, srcAddress);
		                    	} catch (Exception ex)
		                    	{		                    	
		                    		//ignore
		                    		continue;
		                    	}
				                // Each read refills recvData in place, and setData makes the
				                // packet view reflect the new bytes before type and code are read.
				                recvPacket.setData(recvData);
				                addr = InetAddress.getByAddress(srcAddress).toString();
				                
				                System.out.println("Reply from address: " + addr + " reply type: " + recvPacket.getType() + ", code: " + recvPacket.getCode());
				            }
				        }
				        catch (Exception ex)
				        {
				            Log.DEVICE.error("Failed to send udp packet: " + ex.getMessage(), ex);
				        }
		        	}
	        	}).start();
	}
	
    private static void dnsTest () throws IOException
    {
  	// Sends a PTR query over UDP to one fixed server; the query name is the in-addr.arpa form of
  	// that same server's address.
  	Resolver res = new SimpleResolver("203.0.113.10");
  	res.setTCP(false);
  	res.setTimeout(10);
  	res.setPort(53);

  	Lookup lookup = new Lookup("10.113.0.203.in-addr.arpa", Type.PTR, DClass.IN);
  	lookup.setResolver(res);

  	Record[] records = lookup.run();
  	// run() returns null when the lookup fails, and each record is cast to PTRRecord because only
  	// PTR was requested.
  	if (records == null)
  		return;
  	
  	for (int i = 0; i < records.length; i++) {
  		PTRRecord ptr = (PTRRecord) records[i];
  		System.out.println("Host " + ptr.getTarget());
  	}
    }
    
    public static void telnetTest ()
    {  	
    }
    
    public static void testSSH()
    {
    	String hostname = "host.example";
        String username = "testuser";
        String password = "<password>";

        try {

            /* Create a connection instance */

            Connection conn = new Connection(hostname);

            /* Now connect */

            long startTime = System.currentTimeMillis();

            // Ganymed's connect takes a host key verifier, then connect and key-exchange timeouts
            // in milliseconds.
            conn.connect(null, 5000, 5000);

            System.out.println("Connection took " + (System.currentTimeMillis() - startTime) + " milliseconds");

            /* Authenticate. */

            boolean isAuthenticated = conn.authenticateWithPassword(username, password);

            if (isAuthenticated == false)
                    throw new IOException("Authentication failed.");

        	// The steps run in this order: remove any old remote copy, set execute rights on that
        	// path, upload the local script by SCP as txt.txt in mula_bandha with mode 0744, then
        	// run it with sh.
        	SSHHelper.execCommand(conn, "rm mula_bandha/txt.txt");
        	String scriptName = "mula_bandha/txt.txt";
        	
        	SSHHelper.setExecRights(scriptName, conn);
        	
        	Session sess = conn.openSession();
        	
        	File f = new File("D:\\common\\unix.sh");
        	FileInputStream fis=new FileInputStream(f);
        	
        	SSHHelper.sendFileViaScp(sess, fis, "txt.txt", "mula_bandha", "0744");
        	
        	// A session carries one remote command, so the SCP session is closed and a fresh one
        	// is opened for the run.
        	sess.close();

        	sess = conn.openSession();
        	sess.execCommand("sh mula_bandha/txt.txt");

            System.out.println("Here is some information about the remote host:");

            /*
             * This basic example does not handle stderr.
             */

            InputStream stdout = new StreamGobbler(sess.getStdout());

            // StreamGobbler drains the channel on its own thread; readLine returning null means
            // the remote side closed stdout.
            BufferedReader br = new BufferedReader(new InputStreamReader(stdout));

            while (true)
            {
                    String line = br.readLine();
                    if (line == null)
                            break;
                    System.out.println(line);
            }

            /* Close this session */

            System.out.println("ExitCode: " + sess.getExitStatus());

            sess.close();

            /* Close the connection */

            conn.close();

    } catch (IOException e)
    {
            e.printStackTrace(System.err);
            // Any SSH or file error ends the JVM with status 2.
            System.exit(2);
    }

    }	

  	    public static void sshTimeoutTest()
  	    {
  	     Connection conn = new Connection("ya.ru", 22);
  	      long startTime = System.currentTimeMillis();
  	      try
  	      {
  	        // A 70 ms connect timeout with a 7000 ms key-exchange timeout; the printed time shows
  	        // how long the attempt took, whether it succeeded or threw.
  	        conn.connect(null, 70, 7000);
  	      } catch (IOException ex)
  	      {
  	        System.out.println(ex);
  	        
  	      }
  	      System.out.println("Connection time: "+(System.currentTimeMillis() - startTime));
  	    }
  	    
  	    
  	    public static void sshComandTest(String address, String userName, String password, String command) throws IOException
  	    {
  	      Connection conn = new Connection(address);
  	      long startTime = System.currentTimeMillis();
  	      try
  	      {
  	        // A connect timeout of 0 waits with no limit, and a connect failure is only printed.
  	        conn.connect(null, 0, 7000);
  	      } catch (IOException ex)
  	      {
  	        System.out.println(ex);
  	      }
  	      
  	      System.out.println("Connection time: "+(System.currentTimeMillis() - startTime));
  	      
  	      boolean isAuthenticated = conn.authenticateWithPassword(userName, password);

          if (isAuthenticated == false)
                  throw new IOException("Authentication failed.");

          Session sess = conn.openSession();

          sess.execCommand(command);

          System.out.println("Here is some information about the remote host:");

          InputStream stdout = new StreamGobbler(sess.getStdout());
          // Both streams are wrapped in gobblers before either is read, so stderr is buffered
          // while stdout is drained and printed first.
          InputStream errout = new StreamGobbler(sess.getStderr());
          
          BufferedReader br = new BufferedReader(new InputStreamReader(stdout));

          String line;
          
          while (true)
          {
                  line = br.readLine();
                  if (line == null)
                          break;
                  System.out.println(line);                  
          }
          br = new BufferedReader(new InputStreamReader(errout));
          
          while (true)
          {
                  line = br.readLine();
                  if (line == null)
                          break;
                  System.out.println(line);                  
          }

          /* Close this session */

          System.out.println("ExitCode: " + sess.getExitStatus());

          sess.close();
  	    }
  	    
  	    public static void testDnsService ()
  	    {
  	      // One-record settings table built from the short DNS settings format and passed to the
  	      // service as its properties.
  	      DataTable props = new DataTable(DnsServiceDefinition.VFT_DNS_SETTINGS_SHORT, 1);
		    DnsDiscoverableService dnsService = new DnsDiscoverableService(props);
	  	    List<DiscoveryResultItem> res = dnsService.check(null, "203.0.113.10", 0L, 1);
	  	    System.out.println("dns service check result: "+res);
	  	  }
  	    
      public static void testPop3Service()
      {
        boolean success = true;
        try
        {
          // Success requires both that the socket opens and that readSocketInput returns a
          // non-null greeting; any IOException marks failure.
          Socket socket = SocketHelper.createSocket("mail.example", 143, 5000L);
          BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()), 50000);
          
          String response = SocketHelper.readSocketInput(reader, 50000);
          if (response == null)
            success = false;          
        } catch (final IOException ex)
        {
          success = false;
        }
        if (success)
          System.out.println("Test is successful");
        else
          System.out.println("Test failed");
      }
  	    
}
