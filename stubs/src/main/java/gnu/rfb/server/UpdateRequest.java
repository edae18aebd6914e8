// Stands in for the update request class of the GNU RFB (VNC) server library, which no registry serves.
package gnu.rfb.server;

/**
 * A client's FramebufferUpdateRequest: the region it wants and whether only changes are asked
 * for. Equal requests are equal values, so a queue of them holds each once.
 */
public class UpdateRequest
{
    public final boolean incremental;
    public final int x;
    public final int y;
    public final int w;
    public final int h;

    public UpdateRequest(boolean incremental, int x, int y, int w, int h)
    {
        this.incremental = incremental;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof UpdateRequest))
        {
            return false;
        }
        UpdateRequest other = (UpdateRequest) obj;
        return incremental == other.incremental && x == other.x && y == other.y && w == other.w && h == other.h;
    }

    public int hashCode()
    {
        int result = incremental ? 1 : 0;
        result = 31 * result + x;
        result = 31 * result + y;
        result = 31 * result + w;
        result = 31 * result + h;
        return result;
    }

    public String toString()
    {
        return "UpdateRequest[" + (incremental ? "incremental " : "") + x + "," + y + " " + w + "x" + h + "]";
    }
}
