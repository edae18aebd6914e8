/*
 * Always shows bindings when the client runs in debug mode. Otherwise it uses the base model's
 * setting.
 */
package com.renretec.aggregate.component.datatableeditor;

import com.renretec.aggregate.common.datatable.DataTableEditorModel;
import com.renretec.aggregate.component.ComponentHelper;

/**
 * Client implementation of datatable model
 */

public class ClientDataTableEditorModel extends DataTableEditorModel
{
  @Override
  public boolean isShowBindings()
  {
    return ComponentHelper.isDebug() ? true : super.isShowBindings();
  }
}
