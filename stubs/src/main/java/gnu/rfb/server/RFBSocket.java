// Stands in for the socket client type of the GNU RFB (VNC) server library, which no registry serves.
package gnu.rfb.server;

/**
 * An RFB client reached over a plain socket, as authenticators see it.
 */
public interface RFBSocket extends RFBClient
{
}
