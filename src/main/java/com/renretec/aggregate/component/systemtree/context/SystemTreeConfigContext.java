/*
 * Turns one system-tree node into the workspace configuration entry. On setup it runs the base
 * setup, sets a localized description and icon, registers a non-persistent password variable, adds
 * a popup item and adds a help operation. Both the popup item and a double-click open a properties
 * editor for this context in an internal frame. setVpassword receives a one-record table with two
 * password entries and either clears the password or sets it through ComponentHelper.
 */
package com.renretec.aggregate.component.systemtree.context;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.operation.ShowHelpOperation;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;
import com.renretec.aggregate.component.systemtree.SystemTree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class SystemTreeConfigContext extends SystemTreeContext
{
  private static final String                    WORKSPACE_PROPERTIES_FRAME_KEY = "workspaceProperties";
  
  private static final String                    V_PASSWORD = "password";
  
  private static final String                    VF_PASSWORD_PASSWORDRE = "passwordre", VF_PASSWORD_PASSWORD = "password";  
  /**
   * Its fields are added in the static block below, so the format is complete before any instance
   * uses it in setupMyself.
   */
  private static final TableFormat               VFT_PASSWORD = new TableFormat(1, 1);
  
  static
  {
    VFT_PASSWORD.addField("<" + VF_PASSWORD_PASSWORD + "><S><D=" + Cres.get().getString(VF_PASSWORD_PASSWORD) + "><E=" + V_PASSWORD + ">");
    VFT_PASSWORD.addField("<" + VF_PASSWORD_PASSWORDRE + "><S><D=" + Pres.get().getString("stPasswordRe") + "><E=" + V_PASSWORD + ">");        
  }
  
  public SystemTreeConfigContext(SystemTree systemTree)
  {
    // "config" is the context name handed to AbstractContext.
    super(systemTree, "config");
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    // Runs the base setup first, which turns off update events, permission checks and child
    // sorting and queues the refresh, expand and collapse popup items.
    super.setupMyself();
    
    // setDescription and setIcon both end in the base contextInfoChanged, so the tree node is
    // redrawn with the new text and icon.
    setDescription(Pres.get().getString("stConfiguration"));
    setIcon(ResourceManager.getImageIcon("st_config"));
    
    // Built on the shared static VFT_PASSWORD format, so every instance of this context describes
    // the password with the same two fields.
    VariableDefinition vd = new VariableDefinition(V_PASSWORD, VFT_PASSWORD, false, true, Pres.get().getString("stWorkspacePwd"), "default");
    vd.setPersistent(false);
    addVariableDefinition(vd);
    
    // The popup item and onDoubleClick both lead to configureWorkspace, so the two entry points
    // open the same editor.
    addPopupMenuItem(Pres.get().getString("stConfigureWorkspace"), new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        configureWorkspace();
      }
    });

    ShowHelpOperation op = new ShowHelpOperation(this, "cl_st_workspace_config");
    
    addOperation(op);
  }
  
  /**
   * Setter for the password variable; it takes effect only through ComponentHelper.setPassword
   * when both fields agree, or removes the password when the first field is empty.
   */
  @SuppressWarnings("unused")
  public void setVpassword(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    String pwd = value.rec().getString(VF_PASSWORD_PASSWORD);
    String pwdre = value.rec().getString(VF_PASSWORD_PASSWORDRE);
    
    // An empty first field removes the password before the comparison, so any repeat value is
    // ignored.
    if (pwd.length() == 0)
    {
      ComponentHelper.setPassword(null);
      return; // password removal - no test
    }
    
    // Matching entries, such as "abc" and "abc", set the password; "abc" and "abd" throw instead,
    // and ComponentHelper.setPassword is not called.
    if (pwd.equals(pwdre))
    {
      ComponentHelper.setPassword(pwd);
    }
    else
    {
      throw new ContextException(Pres.get().getString("stPwdsNotEqual"));
    }
  }
  
  @Override
  public void onDoubleClick()
  {
    configureWorkspace();
  }

  private void configureWorkspace()
  {
    // The editor is bound to this context and to "default", the same string given as the last
    // argument of the password VariableDefinition in setupMyself.
    PropertiesEditor pe = new PropertiesEditor(ComponentHelper.getMainFrame(), this, null, null, false, true, false, false, "default");
    pe.run();
    // The frame is keyed by WORKSPACE_PROPERTIES_FRAME_KEY and titled with this context's current
    // description, and it receives the editor only after run() has returned.
    InternalFrame.create(WORKSPACE_PROPERTIES_FRAME_KEY, getDescription(), pe, true, new WindowLocation(), "cl_properties_editor");
  }
}
