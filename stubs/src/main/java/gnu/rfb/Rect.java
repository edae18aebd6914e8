// Stands in for the rectangle class of the GNU RFB (VNC) server library, which no registry serves.
package gnu.rfb;

import java.io.DataOutput;
import java.io.IOException;

/**
 * One rectangle of a FramebufferUpdate message. writeData writes the rectangle header (position
 * and size); subclasses follow it with their encoding type and data.
 */
public class Rect implements Cloneable
{
    public static final int ENCODING_RAW = 0;

    /** The encodings this server can write, best first. */
    private static final int[] SUPPORTED_ENCODINGS = { ENCODING_RAW };

    public int x;
    public int y;
    public int w;
    public int h;

    /** How many rectangles of the update message this object writes. */
    public int count = 1;

    public Rect(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public void writeData(DataOutput dataout) throws IOException
    {
        dataout.writeShort(x);
        dataout.writeShort(y);
        dataout.writeShort(w);
        dataout.writeShort(h);
    }

    /**
     * The first of the client's encodings (given in the client's order of preference) that this
     * server can write; raw when there is none.
     */
    public static int bestEncoding(int[] encodings)
    {
        for (int encoding : encodings)
        {
            for (int supported : SUPPORTED_ENCODINGS)
            {
                if (encoding == supported)
                {
                    return encoding;
                }
            }
        }
        return ENCODING_RAW;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public String toString()
    {
        return getClass().getSimpleName() + "[" + x + "," + y + " " + w + "x" + h + "]";
    }
}
