/*
 * Contract for authentication: authenticate runs the exchange over the given streams and returns
 * success, and getAuthScheme picks a client's scheme number.
 */
package gnu.rfb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface RFBAuthenticator
{
  public boolean authenticate(DataInputStream dis, DataOutputStream dos, RFBSocket rfb) throws IOException;

  public int getAuthScheme(RFBClient client);
}
