/*
 * Serializes a desktop size for the RFB stream: after the inherited Rect header it writes a marker
 * int, a screen count with padding, and one screen record built from this rectangle's position and
 * size.
 */
package gnu.rfb;

import java.io.DataOutput;
import java.io.IOException;

public class ExtendedDesktopSize extends Rect
{
    public static final int SCREENS_NUMBER = 1;

    public ExtendedDesktopSize(int w, int h)
    {
        super(1, 0, w, h);
    }

    public void writeData(DataOutput dataout) throws IOException
    {
        super.writeData(dataout);
        dataout.writeInt(-308);
        // Must match the single screen record written below; the three zero bytes pad the count to
        // four bytes.
        dataout.writeByte(SCREENS_NUMBER);
        dataout.writeByte(0);
        dataout.writeByte(0);
        dataout.writeByte(0);
        dataout.writeInt(1);
        dataout.writeShort(x);
        dataout.writeShort(y);
        dataout.writeShort(w);
        dataout.writeShort(h);
        dataout.writeInt(0);
    }

    public Object clone() throws CloneNotSupportedException
    {
        return new ExtendedDesktopSize(w, h);
    }
}
