/*
 * Base for field editors that put an extra button to the right of the field: the button is created
 * through createActionButton when addOptionalButton lays it out, and its state is refreshed
 * through initActionButton after every reInitView.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class DataFieldEditorWithButton extends DataFieldEditorBase {
	/**
	 * Null until addOptionalButton has run.
	 */
	private JButton actionButton;
	

	public DataFieldEditorWithButton(DataEditor dataEditor, ContextManager cm, Context defaultContext) {
		super(dataEditor, cm, defaultContext);
	}
	

	@Override
	public void reInitView() {
		super.reInitView();
		initActionButton();
	}
	

	protected abstract void initActionButton();
	

	public JButton getActionButton() {
		return actionButton;
	}
	

	@Override
	protected void addOptionalButton(JPanel mainPanel, GridBagConstraints c) {
		// The button takes the next grid column, does not grow horizontally and keeps a 5-pixel
		// right gap.
		c.gridx++;
		c.weightx = 0;
		c.weighty = 1;
		c.insets = new Insets(0, 0, 0, 5);
		
		this.actionButton = createActionButton();
		mainPanel.add(actionButton, c);
		
		// The insets are reset so that later components do not inherit the gap.
		c.insets = new Insets(0, 0, 0, 0);
	}
	

	protected abstract JButton createActionButton();
}
