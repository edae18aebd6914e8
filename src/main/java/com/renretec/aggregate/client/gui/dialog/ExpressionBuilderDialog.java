/*
 * Sets up an OK/Cancel dialog with the expression builder title, a help button keyed to expression
 * topics, and its own window icon; it adds no content of its own.
 */
package com.renretec.aggregate.client.gui.dialog;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.resource.ResourceManager;

import java.awt.HeadlessException;
import java.awt.Window;

public class ExpressionBuilderDialog extends OkCancelDialog
{
  public ExpressionBuilderDialog(final Window owner) throws HeadlessException
  {
    super(owner, Pres.get().getString("dteExpressionBuilder"), true, true);
    
    addHelpButton("ls_internals_expressions");
    
    setIconImage(ResourceManager.getImageIcon("fr_expression_builder").getImage());
  }
}
