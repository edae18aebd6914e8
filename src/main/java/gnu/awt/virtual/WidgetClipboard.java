/*
 * Holds plain-text clipboard contents in memory in place of the system clipboard. setContents
 * extracts the string flavor and stores it as the single entry of a map under the null key.
 * getContents rebuilds a string transferable from that entry on each call.
 */
package gnu.awt.virtual;

import com.renretec.aggregate.common.Log;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import sun.awt.datatransfer.TransferableProxy;

public
class WidgetClipboard extends Clipboard{
	private final Map<String,String> clipboardBuffer = Collections.synchronizedMap(new HashMap<String, String>());

	public
	WidgetClipboard( String name )
	{
		super( name );
	}

	@Override
	public synchronized
	void setContents( Transferable contents, ClipboardOwner owner )
	{
		if ( null == contents )
		{
			throw new NullPointerException( "in setContents transferable is null" );
		}

		String data;
		try
		{
			data = ( String ) contents.getTransferData( DataFlavor.stringFlavor );
			// HashMap permits a null key, so this one slot is overwritten on each successful set;
			// the owner argument is not kept.
			this.clipboardBuffer.put(null, data);
		}
		catch ( UnsupportedFlavorException ex )
		{
			// On an unsupported flavor or a read failure the error is logged, and the previously
			// stored text stays.
			Log.MOBILE.error("setContents ",ex);
		}
		catch ( IOException ex )
		{
			Log.MOBILE.error("setContents ",ex);
		}

	}

	@Override
	public synchronized Transferable getContents( Object requestor )
	{
		String data = this.clipboardBuffer.get(null);
		Transferable irTrns;

		// Before any successful setContents the stored value is null, and it is still wrapped in a
		// StringSelection.
		irTrns = new TransferableProxy( new StringSelection(data), true );

		return irTrns;
	}

    public String getId() {
        return this.getName();
    }

}
