/*
 * A Frame that reports a supplied Toolkit, and falls back to the default lookup when none was
 * given.
 */
package gnu.awt;

import java.awt.Frame;
import java.awt.Toolkit;

public
class ToolkitFrame extends Frame
{
	private Toolkit toolkit;

public
	ToolkitFrame( Toolkit t, String s )
	{
		super(s);
		toolkit = t;
	}

public
	ToolkitFrame( Toolkit t )
	{
		toolkit = t;
	}

	@Override
public Toolkit
	getToolkit()
	{
		if (toolkit == null)
			return super.getToolkit();
		return toolkit;
	}
}
