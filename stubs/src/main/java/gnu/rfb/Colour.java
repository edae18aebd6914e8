// Stands in for the colour map entry class of the GNU RFB (VNC) server library, which no registry serves.
package gnu.rfb;

import java.io.DataInput;
import java.io.IOException;

/**
 * One colour map entry: 16-bit red, green and blue intensities.
 */
public class Colour
{
    public int r;
    public int g;
    public int b;

    public void readData(DataInput input) throws IOException
    {
        r = input.readUnsignedShort();
        g = input.readUnsignedShort();
        b = input.readUnsignedShort();
    }

    public String toString()
    {
        return "Colour[" + r + "," + g + "," + b + "]";
    }
}
