/*
 * Holds the shared table format for mail folder checks: a success flag, the message count, the
 * total message size and an error text. The static block fills the format once, when the class
 * loads. Its naming expression gives a row the localized "ok" text when error is null, and
 * otherwise the error text itself. Localized field descriptions come from Lres.
 */
package com.renretec.linkserver.plugin.device.ip.email;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.plugin.device.ip.Lres;

public class EmailHelper { 
    public static TableFormat VFT_MAIL_FOLDER_INFO = new TableFormat(1, 1);
    
    public static final String VF_MAIL_FOLDER_MESSAGES = "messages";
    
    public static final String VF_MAIL_FOLDER_MESSAGES_SIZE = "size";
    
    public static int DEFAULT_MAIL_TIMEOUT = 10000;
    
    static {
        VFT_MAIL_FOLDER_INFO.addField(CommonFieldFormat.FF_SUCCESSFUL);
        VFT_MAIL_FOLDER_INFO.addField(FieldFormat.create("<" + VF_MAIL_FOLDER_MESSAGES + "><I><D=" + Lres.get().getString("numberOfMessages") + "><F=N>"));
        VFT_MAIL_FOLDER_INFO.addField(FieldFormat.create("<" + VF_MAIL_FOLDER_MESSAGES_SIZE + "><L><D=" + Lres.get().getString("messagesSize") + "><F=N>"));
        VFT_MAIL_FOLDER_INFO.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
        // The expression checks {error} against null and falls back to the localized "ok" string
        // from Cres.
        VFT_MAIL_FOLDER_INFO.setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':{" + "error" + "}"));
    }
}
