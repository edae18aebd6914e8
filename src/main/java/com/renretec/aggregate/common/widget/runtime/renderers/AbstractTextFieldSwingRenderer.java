/*
 * Renders a text field component as a Swing text field built by a subclass, copying its text,
 * enabled and editable state and alignment, and adding undo and redo keys. In interactive mode one
 * shared focus and action listener reports edited text back through the property named by
 * getTextSimilarPropertyName. Incoming changes to that property are pushed into the Swing field. A
 * new field is built on each createRender, so the listener is taken off the old field first and
 * removed again in stop.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.jidesoft.swing.DelayUndoManager;
import com.renretec.aggregate.common.widget.component.WTextComponent;
import com.renretec.aggregate.common.widget.component.WTextField;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WTextFieldContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.util.TextEditingComponentListener;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public abstract class AbstractTextFieldSwingRenderer<T extends WTextFieldContext, O extends JTextField> extends DefaultSwingComponentRenderer<WTextField, WTextFieldContext<WComponentContext, WTextField>, JTextField, SwingRendererSupport>
{
	/**
	 * Returns true only when prop is the text-like property, telling the caller the change is
	 * fully handled. The field is rewritten only if its text differs from the component's, so
	 * identical text leaves the document untouched.
	 */
	public static boolean textFieldPropertyChanged(WTextFieldContext tfContext, String prop, JTextField textField, String textSimilarProperty)
	{
		if (prop.equals(textSimilarProperty))
		{
			if (!textField.getText().equals(((WTextComponent)tfContext.getComponent()).getText()))
			{
				textField.setText(((WTextField)tfContext.getComponent()).getText());
			}
			
			return true;
		}
		
		return false;
	}
	
	public static void enableUndo(JTextComponent textComponent)
	{
		final UndoManager undoManager = new DelayUndoManager();
		textComponent.getDocument().addUndoableEditListener(undoManager);
		
		KeyAdapter keyAdapter = new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Ctrl+Shift+Z must be tested before plain Ctrl+Z, because the second test ignores
				// Shift and would otherwise turn every redo into an undo. An empty history is
				// swallowed rather than thrown.
				if (e.getKeyCode() == KeyEvent.VK_Z && e.isControlDown() && e.isShiftDown())
				{
					try
					{
						undoManager.redo();
					}
					catch (CannotRedoException cre)
					{
						// Ignore.
					}
				}
				else if (e.getKeyCode() == KeyEvent.VK_Z && e.isControlDown())
				{
					try
					{
						undoManager.undo();
					}
					catch (CannotUndoException cue)
					{
						// Ignore.
					}
				}
			}
		};
		
		textComponent.addKeyListener(keyAdapter);
	}
	
	private final TextEditingComponentListener listener = new TextEditingComponentListener(getTextSimilarPropertyName(), getComponentContext())
	{
		
		@Override
		public String getSwingComponentText()
		{
			// Reads the field when called, so it returns the text of the field built by the latest
			// createRender.
			return textField.getText();
		}
	};
	
	private O textField;
	
	private final OnScreenKeyboard onScreenKeyboard = new OnScreenKeyboard();
	
	public AbstractTextFieldSwingRenderer(T component, AbstractSwingWidgetEngine engine)
	{
		super(component, engine);
	}
	
	protected abstract O createTextComponent();
	
	public abstract String getTextSimilarPropertyName();
	
	@Override
	public void start()
	{
		super.start();
		// The on-screen keyboard is created only after the superclass has started.
		onScreenKeyboard.createVirtualKeyboard(this, getComponent().getOnscreenKeyboard());
	}
	
	@Override
	public O createRender()
	{
		if (getRendererSupport().isInteractive() && textField != null)
		{
			textField.removeFocusListener(listener);
			textField.removeActionListener(listener);
		}
		
		textField = createTextComponent();
		enableUndo(textField);
		WTextField comp = (WTextField)((WTextFieldContext)getComponentContext()).getComponent();
		textField.setText(comp.getText());
		textField.setEnabled(comp.isEnabled());
		textField.setEditable(comp.isEditable());
		// Moves the caret back to the start after setText, so long text is shown from its
		// beginning.
		textField.setCaretPosition(0);
		textField.setHorizontalAlignment(comp.getHorizontalAlignment());
		
		if (getRendererSupport().isInteractive())
		{
			textField.addFocusListener(listener);
			textField.addActionListener(listener);
		}
		
		return textField;
	}
	
	@Override
	public void componentPropertyChanged(String prop)
	{
		// Outside interactive mode the text property is not handled here and falls through to the
		// default handling.
		if (getRendererSupport().isInteractive() && textFieldPropertyChanged((WTextFieldContext)getComponentContext(), prop, getRender(), getTextSimilarPropertyName()))
		{
			return;
		}
		
		super.componentPropertyChanged(prop);
	}
	
	@Override
	public void stop()
	{
		if (getRendererSupport().isInteractive() && textField != null)
		{
			textField.removeFocusListener(listener);
			textField.removeActionListener(listener);
		}
		
		super.stop();
	}
	
}
