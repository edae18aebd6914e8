/*
 * Receives a shared int pixel array with its size and reports them back.
 */
package gnu.awt;

public
interface PixelsOwner {
	int [] getPixels();
	void setPixelArray(int[] pixels, int width, int height);
	int getPixelWidth();
	int getPixelHeight();
}
