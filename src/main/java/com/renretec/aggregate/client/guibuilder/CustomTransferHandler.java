/*
 * Contract for drop targets in the GUI builder: a transfer is first vetted, then given prompt
 * text, then imported, which may create components through insertNewComponent.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.common.widget.component.WContainer;

import java.awt.datatransfer.Transferable;

public interface CustomTransferHandler
{
  String getImportSuggest(Transferable importedObj);
  
  void doImport(Transferable importedObj);
  
  TemplateResourcesTreeModel.TemplateResourceNode insertNewComponent(GUIBuilder guiBuilder, String key, WContainer component);
  
  boolean canImport(Transferable importedObj);
}
