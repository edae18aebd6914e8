/*
 * Contract for dialogs bound to one cell editor and released through shutdown.
 */
package com.renretec.web.model;

public interface EmbeddedEditor {
	
	void setEditor(CellEditor editor);
	
	void shutdown();
}
