/*
 * Sends a dynamic DNS update through the dnsjava library to register or remove the A record of one
 * host, reading every setting from the server configuration. It builds the update message and
 * configures a resolver for server, port, transport and timeout. It optionally signs the update
 * with a TSIG key and checks the reply code. Any reply other than NOERROR becomes an
 * AggreGateException carrying the whole response.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TSIG;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;
import org.xbill.DNS.Update;
import org.xbill.DNS.utils.base64;

public class Dns
{
  private static final String ABSOLUTE_SUFFIX = ".";
  public static final String DDNS_DS_NAME_PATTERN = "$n";
  public static final String DDNS_DS_OWNER_PATTERN = "$o";

  public static void updateHost(String hostname, String ip, boolean add) throws TextParseException, IOException, AggreGateException
  {
    Logger.getLogger("ag.dns").info("Performing dynamic DNS update");

    // Appending the dot makes the zone name absolute, so the hostname below is taken relative to
    // it; e.g. zone "example.org" and hostname "dev1" give "dev1.example.org.".
    String zoneName = Server.getConfig().getDdnsZone() + ABSOLUTE_SUFFIX;
    Name zone = Name.fromString(zoneName);
    Name host = Name.fromString(hostname, zone);
    
    Logger.getLogger("ag.dns").debug("Updating DNS zone '" + zoneName + "'");
    Logger.getLogger("ag.dns").info((add ? "Registering" : "Unregistering") + " dynamic DNS hostname '" + host + "' for IP: " + ip);
    Logger.getLogger("ag.dns").debug("DNS record TTL " + Server.getConfig().getDdnsTtl() + " seconds");
    
    Update dnsUpdate = new Update(zone);

    if (add)
    {
      // replace removes every existing A record of the host before adding one pointing at ip, so
      // the host ends with a single address.
      dnsUpdate.replace(host, Type.A, Server.getConfig().getDdnsTtl(), ip);
    }
    else
    {
      // Deletes all A records of the host whatever their address; ip is only used for logging on
      // this path.
      dnsUpdate.delete(host, Type.A);
    }

    Resolver res = new SimpleResolver(Server.getConfig().getDdnsServerIp());
    res.setTCP(Server.getConfig().isDdnsTcpMode());
    res.setTimeout(Server.getConfig().getDdnsTimeout());
    res.setPort(Server.getConfig().getDdnsServerPort());
    
    Logger.getLogger("ag.dns").debug("Contacting DNS server at " + Server.getConfig().getDdnsServerIp() + ":" + Server.getConfig().getDdnsServerPort() + ", TCP mode: " + Server.getConfig().isDdnsTcpMode());

    if (Server.getConfig().isDdnsUseTsigKeys())
    {
      String tsigNameStr = Server.getConfig().getDdnsTsigKeyName();
      
      Logger.getLogger("ag.dns").debug("Using TSIG key '" + tsigNameStr + "'");
      
      // The key value is kept base64-encoded in the configuration and is decoded here before it is
      // used for signing.
      res.setTSIGKey(new TSIG(Name.fromString(tsigNameStr), base64.fromString(Server.getConfig().getDdnsTsigKeyValue())));
    }

    Logger.getLogger("ag.dns").debug("Sending DNS update: " + dnsUpdate);
    
    // Blocks until the server answers or the configured timeout passes; a network failure or
    // timeout surfaces as an IOException.
    Message response = res.send(dnsUpdate);
    if (response.getRcode() != Rcode.NOERROR)
    {
      throw new AggreGateException(Lsres.get().getString("dnsServerErr") + response);
    }

    Logger.getLogger("ag.dns").debug("DNS update successful");  
  }
}
