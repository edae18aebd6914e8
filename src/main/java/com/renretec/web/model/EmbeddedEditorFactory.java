/*
 * Maps each editor type to an embedded editor class and builds instances by reflection through a
 * SessionContext constructor, registering each result with the cell's table editor so it is shut
 * down along with it.
 */
package com.renretec.web.model;

import com.renretec.web.SessionContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class EmbeddedEditorFactory {
	
	private static EmbeddedEditorFactory instance = new EmbeddedEditorFactory();
	
	private Map<EditorType, Class<? extends EmbeddedEditor>> mapping = new LinkedHashMap<EditorType, Class<? extends EmbeddedEditor>>();

	public EmbeddedEditorFactory() {
		mapping.put(EditorType.COLOR, EmbeddedColorEditor.class);
		mapping.put(EditorType.TABLE, EmbeddedTableEditor.class);
		mapping.put(EditorType.FILE, EmbeddedFileEditor.class);
	}
	
	public static EmbeddedEditorFactory getEmbeddedEditorFactory() {
		return instance;
	}
	
	public EmbeddedEditor getEmbeddedEditor(CellEditor cellEditor, EditorType type, SessionContext sessionContext) {
		Class<? extends EmbeddedEditor> clazz = mapping.get(type);
		
		// Types with no mapping give null rather than an error.
		if (clazz == null) {
			return null;
		}
		
		EmbeddedEditor result = null;
		
		try {
			result = clazz.
					getConstructor(SessionContext.class).
					newInstance(sessionContext);
		} catch (Exception ex) {
			// Reflection failures, such as a mapped class without a public SessionContext
			// constructor, are rethrown unchecked.
			throw new RuntimeException(ex);
		}
		
		cellEditor.getEditor().addEmbeddedEditorToShutdown(result);
		
		return result;
	}

}
