// Stands in for the pixel format class of the GNU RFB (VNC) server library, which no registry serves.
package gnu.rfb;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The RFB pixel format, without its three trailing padding bytes (the callers read and write
 * those), and the conversion of 0xRRGGBB pixels into it.
 */
public class PixelFormat
{
    public int bitsPerPixel;
    public int depth;
    public boolean bigEndian;
    public boolean trueColour;
    public int redMax;
    public int greenMax;
    public int blueMax;
    public int redShift;
    public int greenShift;
    public int blueShift;

    public PixelFormat(int bitsPerPixel, int depth, boolean bigEndian, boolean trueColour, int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift)
    {
        this.bitsPerPixel = bitsPerPixel;
        this.depth = depth;
        this.bigEndian = bigEndian;
        this.trueColour = trueColour;
        this.redMax = redMax;
        this.greenMax = greenMax;
        this.blueMax = blueMax;
        this.redShift = redShift;
        this.greenShift = greenShift;
        this.blueShift = blueShift;
    }

    public PixelFormat(DataInput input) throws IOException
    {
        bitsPerPixel = input.readUnsignedByte();
        depth = input.readUnsignedByte();
        bigEndian = input.readUnsignedByte() != 0;
        trueColour = input.readUnsignedByte() != 0;
        redMax = input.readUnsignedShort();
        greenMax = input.readUnsignedShort();
        blueMax = input.readUnsignedShort();
        redShift = input.readUnsignedByte();
        greenShift = input.readUnsignedByte();
        blueShift = input.readUnsignedByte();
    }

    public void writeData(DataOutput output) throws IOException
    {
        output.writeByte(bitsPerPixel);
        output.writeByte(depth);
        output.writeByte(bigEndian ? 1 : 0);
        output.writeByte(trueColour ? 1 : 0);
        output.writeShort(redMax);
        output.writeShort(greenMax);
        output.writeShort(blueMax);
        output.writeByte(redShift);
        output.writeByte(greenShift);
        output.writeByte(blueShift);
    }

    /**
     * Writes one 0xRRGGBB pixel in this format: each component scaled to its maximum, shifted
     * into place, and the pixel written in bitsPerPixel / 8 bytes of the format's byte order.
     */
    public void writePixel(DataOutput output, int rgb) throws IOException
    {
        int r = ((rgb >> 16) & 0xff) * redMax / 255;
        int g = ((rgb >> 8) & 0xff) * greenMax / 255;
        int b = (rgb & 0xff) * blueMax / 255;
        int value = (r << redShift) | (g << greenShift) | (b << blueShift);
        int bytes = Math.max(1, bitsPerPixel / 8);
        for (int i = 0; i < bytes; i++)
        {
            int shift = bigEndian ? (bytes - 1 - i) * 8 : i * 8;
            output.writeByte(value >>> shift);
        }
    }

    public String toString()
    {
        return "PixelFormat[bpp=" + bitsPerPixel + ", depth=" + depth + ", bigEndian=" + bigEndian + ", trueColour=" + trueColour + ", max=" + redMax + "/" + greenMax + "/" + blueMax
                + ", shift=" + redShift + "/" + greenShift + "/" + blueShift + "]";
    }
}
