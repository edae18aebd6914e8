/*
 * Per-user container that lists, creates and groups scripts, each built as a ScriptContext sharing
 * this container's user. Its static block defines the four-field childInfo format (name,
 * description, source text, autorun) used by this list and, cloned, by each ScriptContext. It also
 * registers a resource builder that seeds a user's scripts with the SLA breakdown script read from
 * a bundled text resource.
 */
package com.renretec.linkserver.plugin.context.scripts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.server.ScriptsContextConstants;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.user.UserContext;

import java.io.IOException;
import java.io.InputStream;

public class ScriptsContext extends EditableChildrenContext implements ScriptsContextConstants {

    /**
     * Shared static format; ScriptContext clones it before changing field settings, so this
     * instance is not altered per script.
     */
    public static final TableFormat VFT_CHILD_INFO = new TableFormat(1, 1);
    public static final String SLA_BREAKDOWN = "slaBreakdown";
    private final UserContext userContext;

    static {
        // The name is validated for length and syntax, and its help text carries a warning about
        // renaming.
        FieldFormat ff = FieldFormat.create("<name><S><F=C><D=" + Lsres.get().getString("scrScriptName") + ">");

        ff.setHelp(Cres.get().getString("conNameChangeWarning"));
        ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
        ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);

        VFT_CHILD_INFO.addField(ff);
        ff = FieldFormat.create("<description><S><F=C><D=" + Lsres.get().getString("scrScriptDesc") + ">");
        ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
        ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);

        VFT_CHILD_INFO.addField(ff);
        // Source text is edited as Java code; ScriptContext un-hides this field in its own clone.
        ff = FieldFormat.create("<text><S><F=H><D=" + Lsres.get().getString("scrScriptText") + "><E=code><O=java>");
        VFT_CHILD_INFO.addField(ff);
        ff = FieldFormat.create("<autorun><B><D=" + Lsres.get().getString("scrScriptAutorun") + ">");
        VFT_CHILD_INFO.addField(ff);
        // The builder is registered for the scripts path pattern with % in place of the user name,
        // and build receives the concrete username.
        String pattern = ContextUtils.scriptsContextPath("%");
        RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, SLA_BREAKDOWN, Lsres.get().getString("scrScript"), Cres.get().getString("rcCore"), Lsres.get().getString("scrSLABreakdownScript"), true) {
            public void build(String username) throws ContextException {
                // Reads SLABreakdownScript.txt from this class's package as UTF-8 and creates it
                // through ScriptManager under the same name as SLA_BREAKDOWN. Read errors become a
                // ContextException.
                InputStream scriptStream = ScriptsContext.class.getResourceAsStream(SLABreakdownScript.class.getSimpleName() + ".txt");
                try {
                    String slaScript = new String(Util.readStream(scriptStream), StringUtils.UTF8_CHARSET);
                    ScriptManager.get().create(username, "slaBreakdown", Lsres.get().getString("scrSLABreakdownScript"), slaScript);
                } catch (IOException e) {
                    throw new ContextException(e.getMessage(), e);
                }
            }
        });

    }

    public ScriptsContext(UserContext userContext) {
        // Children are ScriptContext instances whose properties follow VFT_CHILD_INFO.
        super("scripts", Lsres.get().getString("scrScript"), ScriptContext.class, VFT_CHILD_INFO);
        this.userContext = userContext;
        setDescription(Lsres.get().getString("scrScripts"));
    }

    @Override
    public void setupMyself() throws ContextException {
        super.setupMyself();

        addCreateAction(false, null, "ls_scripts_properties");
        allowGrouping(Lsres.get().getString("scrScriptGroups"));
        setIconId("st_scripts");
        addHelpAction("ls_scripts");
    }

    /**
     * Each child is a ScriptContext owned by this container's user and named cname.
     */
    protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException {
        return new ScriptContext(userContext, cname);
    }
}
