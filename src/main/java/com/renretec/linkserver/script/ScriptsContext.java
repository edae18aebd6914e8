/*
 * Container context that holds a user's scripts and defines the record format of each script's
 * child info. That format has a name and a description, each with length and syntax validators,
 * plus Java source text with editor hints and an autorun flag. ScriptContext reads these field
 * names and clones this format. New children are built as ScriptContext objects tied to the same
 * user.
 */
package com.renretec.linkserver.script;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.user.UserContext;

public class ScriptsContext extends EditableChildrenContext
{
  /**
   * Field names of the child-info record. They are package-private because ScriptContext reads
   * them.
   */
  static final String VF_CHILD_INFO_NAME = "name", VF_CHILD_INFO_DESCRIPTION = "description", VF_CHILD_INFO_TEXT = "text",
      VF_CHILD_INFO_AUTORUN = "autorun";
  
  public static final TableFormat VFT_CHILD_INFO = new TableFormat(1, 1);
  static
  {
    FieldFormat ff = FieldFormat.create("<" + VF_CHILD_INFO_NAME + "><S><F=C><D=" + Lsres.get().getString("scrScriptName") + ">");
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    
    VFT_CHILD_INFO.addField(ff);
    
    ff = FieldFormat.create("<" + VF_CHILD_INFO_DESCRIPTION + "><S><F=C><D=" + Lsres.get().getString("scrScriptDesc") + ">");
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    
    VFT_CHILD_INFO.addField(ff);
    
    // The text field is given editor hints for Java text. ScriptContext unhides this field on its
    // own copy of the format.
    ff =
         FieldFormat.create("<" + VF_CHILD_INFO_TEXT + "><S><F=H><D=" + Lsres.get().getString("scrScriptText") + "><E=" + "text" + "><O="
             + "java" + ">");
    
    VFT_CHILD_INFO.addField(ff);
    
    ff = FieldFormat.create("<" + VF_CHILD_INFO_AUTORUN + "><B><D=" + Lsres.get().getString("scrScriptAutorun") + ">");
    VFT_CHILD_INFO.addField(ff);
  }
  
  private final UserContext userContext;
  
  public ScriptsContext(UserContext userContext)
  {
    // Registers a container named "scripts" whose children are ScriptContext objects described by
    // VFT_CHILD_INFO.
    super("scripts", Lsres.get().getString("scrScript"), ScriptContext.class, VFT_CHILD_INFO);
    
    this.userContext = userContext;
    
    setDescription(Lsres.get().getString("scrScripts"));
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    addCreateAction(false, null, "ls_scripts_properties");
    
    setIconId("st_scripts");
    
    addHelpAction("ls_conref_scripts");
  }
  
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    return new ScriptContext(userContext, cname);
  }
}
