/*
 * Acts as a frame peer with no native window. The frame draws into an in-memory image, and the
 * image's int pixel array is handed to a PixelsOwner. The image is built lazily from the peer's
 * current size, either by getGraphics or by a resize in setBounds. Each build also installs a
 * matching graphics configuration on the component through AWTAccessor. A size change discards the
 * old image, so the next build uses the new dimensions and gives the owner a fresh array. Most
 * window operations, such as titles, menus, stacking and window focus, are ignored or answer false
 * or null.
 */
package gnu.awt.virtual;

import gnu.awt.PixelsOwner;

import java.awt.AWTException;
import java.awt.BufferCapabilities;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuBar;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.VolatileImage;
import java.awt.image.WritableRaster;
import java.awt.peer.ComponentPeer;
import java.awt.peer.FramePeer;

import sun.awt.AWTAccessor;
import sun.java2d.pipe.Region;

public
class VirtualFramePeer
extends VirtualComponentPeer
implements FramePeer
{
	/**
	 * Receives each newly built pixel array, and is told again after every resize.
	 */
	private final PixelsOwner pixelsOwner;
	/**
	 * Zero insets, returned as one shared instance, so content fills the whole image from its
	 * origin.
	 */
	private final Insets insets = new Insets(0, 0, 0, 0);
	/**
	 * Current backing image. It is null until first built and again after resetImage, which makes
	 * the next getVirtualBuffer rebuild it.
	 */
	private BufferedImage image = null;
	public
	VirtualFramePeer( Frame co, PixelsOwner pixelsOwner)
	{
		super(co);
		this.pixelsOwner = pixelsOwner;
	}
	
	@Override
	public void setTitle(String title) {
	}
	
	public void setIconImage(Image im) {
	}

        @Override
	public void setMenuBar(MenuBar mb) {
	}

        @Override
	public void setResizable(boolean resizeable) {
	}

        @Override
	public int getState() {
		// 0 matches Frame.NORMAL, so the peer never reports an iconified or maximized state.
		return 0;
	}

        @Override
	public void setState(int state) {
	}

        @Override
	public void toFront() {
	}

        @Override
	public void toBack() {		
	}

        @Override
	public Insets getInsets() {
		return insets;
	}
	
	@Override
	public void beginValidate() {	
	}
	
	@Override
	public void endValidate() {
	}

	public Insets insets() {
		return getInsets();
	}
	
	@Override
	public void setVisible( boolean b)
	{
		if(b) {
			// Paints the whole component once into the backing image when shown; hiding does
			// nothing.
			component.paint(getGraphics());
		}
	}

	/**
	 * Returns the cached image, or builds one at the current size. With a zero or negative width
	 * or height it builds nothing and returns null, so callers must handle null; a 0x300 size, for
	 * example, yields null until a later resize.
	 */
	private BufferedImage getVirtualBuffer() {
		// Normal mode - draw into our "backbuffering" image.
		if (image == null && size.width > 0 && size.height > 0) {
			image = createVirtualImage(pixelsOwner, size.width, size.height);
		}
		return image;
	}

	private static VirtualGraphicsConfiguration
	createAndSetVirtualGraphicsConfiguration(final Component component,
			final BufferedImage image) {
		// Wraps the image in a configuration so the component reports graphics settings that match
		// the buffer it is drawn into.
		VirtualGraphicsConfiguration gc = new VirtualGraphicsConfiguration
		(image, component);
		setVirtualGraphicsConfiguration(component, gc);
		return gc;
	}

	public static void setVirtualGraphicsConfiguration(final Component component,
			final VirtualGraphicsConfiguration gc) {
		AWTAccessor.getComponentAccessor().
		setGraphicsConfiguration(component, gc);
	}

        @Override
	public Graphics getGraphics()
	{
		// Only the first call, or the first after a reset, builds the buffer and installs its
		// configuration; later calls just open a new Graphics on the cached image.
		if (this.image == null) {
			BufferedImage image = getVirtualBuffer();
			if (image == null) {
				return null;
			}
			createAndSetVirtualGraphicsConfiguration(component, image);
		}
		// Here image refers to the field, which getVirtualBuffer has set, not to the block-local
		// variable.
		return image.getGraphics();
	}

	@Override
	public Image createImage(int width, int height) {

        // Requires the inherited color model to be a DirectColorModel; any other kind makes this
        // cast throw ClassCastException.
        DirectColorModel colorModel = (DirectColorModel) getColorModel();

        SampleModel model = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, width, height, colorModel.getMasks());
        // Passing null as the origin places the raster at 0,0. The raster allocates its own
        // buffer, so unlike the backing image this one is not shared with the PixelsOwner.
        WritableRaster raster = java.awt.image.Raster.createWritableRaster(model, null);
        // true marks the alpha as premultiplied.
        return new BufferedImage(colorModel, raster, true, null);
    }
	@Override
	public void setMaximizedBounds( Rectangle arg0 ) {

	}


	@Override
	public void beginLayout() {

	}

	@Override
	public void endLayout() {

	}

	public boolean isPaintPending() {
		return false;
	}

	@Override
	public boolean canDetermineObscurity() {
		return false;
	}

	@Override
	public void createBuffers(int numBuffers, BufferCapabilities caps)	throws AWTException {

	}

	@Override
	public VolatileImage createVolatileImage(int arg0, int arg1) {
		return null;
	}

	@Override
	public void destroyBuffers() {

	}

	public void flip(BufferCapabilities.FlipContents arg0) {

	}

	@Override
	public Image getBackBuffer() {
		return null;
	}

	@Override
	public boolean handlesWheelScrolling() {		return false;
	}

	@Override
	public boolean isFocusable() {
		return false;
	}

	@Override
	public boolean isObscured() {
		return false;
	}

	public boolean requestFocus(Component arg0, boolean arg1, boolean arg2, long arg3) {
		return false;
	}

	@Override
	public void updateCursorImmediately() {

	}

	@Override
	public void setBoundsPrivate(int arg0, int arg1, int arg2, int arg3) {

	}

	@Override
	public void updateFocusableWindowState() {

	}

	public boolean requestWindowFocus() {
		return false;
	}

	public void updateAlwaysOnTop() {

	}

	public void cancelPendingPaint(int x, int y, int w, int h) {

	}

	public boolean isRestackSupported() {
		return false;
	}

	public void restack() {

	}

	public Rectangle getBounds() {
		// Builds a new Rectangle on each call, so callers can modify it without touching the
		// peer's location or size.
		return new Rectangle(location,size);
	}

	@Override
	public boolean isReparentSupported()
	{
		return false;
	}

	@Override
	public void layout()
	{
	}

	@Override
	public void setBounds( int x, int y, int width, int height, int op ) {
		// op selects which part of the bounds changes; SET_BOUNDS runs both the location and the
		// size branches.
		if(op == SET_LOCATION || op == SET_BOUNDS) {
			setLocation(x, y);
		}
		if(op == SET_SIZE || op == SET_BOUNDS) {
			// Locking on the component keeps the reset, resize and rebuild together as one step
			// against other code that synchronizes on the same component.
			synchronized (component) {
				// Clearing first is required because getVirtualBuffer only builds when the image
				// is null; skipping it would keep the old-sized buffer. Resizing from 800x600 to
				// 1024x768 thus allocates a new 786432-int array and passes it to the owner.
				resetImage();
				setSize(width, height);
				BufferedImage image = getVirtualBuffer();
				// A non-positive width or height leaves no image, and the previous configuration
				// stays on the component.
				if (image != null) {
					createAndSetVirtualGraphicsConfiguration(component, image);
				}
			}
		}
	}
  	
	@Override
	public Rectangle getBoundsPrivate() {
		return null;
	}

	@Override
	public void repositionSecurityWarning() {

	}

	@Override
	public void updateAlwaysOnTopState() {

	}

	public void setAlwaysOnTop(boolean value) {

	}

	@Override
	public void setModalBlocked(Dialog blocker, boolean blocked) {

	}

	@Override
	public void setOpacity(float opacity) {

	}

	@Override
	public void setOpaque(boolean isOpaque) {

	}

	@Override
	public void updateIconImages() {

	}
	@Override
	public void updateMinimumSize() {

	}

	@Override
	public void updateWindow() {
		
	}

	@Override
	public void applyShape(Region shape)
	{
		
	}

	@Override
	public void setZOrder(ComponentPeer above)
	{
		
	}

	@Override
	public void flip(int x1, int y1, int x2, int y2, BufferCapabilities.FlipContents flipAction)
	{
		
	}

	@Override
	public boolean requestFocus(Component lightweightChild, boolean temporary,
			boolean focusedWindowChangeAllowed, long time, FocusEvent.Cause cause)
	{
		// Focus for a lightweight child is handed to that child's own peer, and its answer is
		// returned.
		ComponentPeer cp= AWTAccessor.getComponentAccessor().getPeer(lightweightChild);
		return cp.requestFocus(lightweightChild, temporary, focusedWindowChangeAllowed, time, cause);
	}

	@Override
	public void emulateActivation(boolean activate) {
	}

	public void resetImage() {
		// Only drops the reference; the next getGraphics or size change builds a new buffer and
		// hands a new array to the owner.
		image = null;
	}
    /**
     * Builds a BufferedImage directly over a fresh width*height int array, one packed pixel per
     * int in row order. It passes that same array to the owner before returning, so anything drawn
     * into the image shows up in the owner's array without copying. A 640x480 frame gets a
     * 307200-element array.
     */
    private BufferedImage createVirtualImage( PixelsOwner pixelsOwner, int width, int height )
    {
        DirectColorModel		colorModel;
        DataBuffer		dataBuffer;
        int		[]pixels;
        SampleModel		standardSampleModel;
        WritableRaster		alphaRaster;
        BufferedImage image;
        colorModel = ( DirectColorModel ) getColorModel();

        pixels = new int[ width * height ];

        // DataBufferInt wraps the given array rather than copying it, which is what makes the
        // pixels shared.
        dataBuffer = new DataBufferInt( pixels, pixels.length );

        // The color model's masks define where each channel sits within one int, keeping the
        // raster and color model in agreement.
        standardSampleModel = new SinglePixelPackedSampleModel( DataBuffer.TYPE_INT,
                                                                width,
                                                                height,
                                                                colorModel.getMasks() );

        alphaRaster = Raster.createWritableRaster( standardSampleModel, dataBuffer, null );

        pixelsOwner.setPixelArray( pixels, width, height );
        image =  new BufferedImage(colorModel, alphaRaster, true, null);
        return image;
    }
}
