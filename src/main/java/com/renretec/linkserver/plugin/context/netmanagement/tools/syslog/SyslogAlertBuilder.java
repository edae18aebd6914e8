/*
 * Defines the fixed catalogue of syslog alerts that a grouped alert builder registers under one
 * group. A static list is filled once, when the class is initialized, by calling each factory
 * method in turn. Every factory returns an alert description bound to the same trigger event,
 * carrying a name, a localized title, a trigger expression over the event's facility, level and
 * message fields, and a localized notification text. The constructor hands the group name, its
 * localized title and that shared list to the superclass, so every builder instance exposes the
 * same descriptions in the same order.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.syslog;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AbstractEventTriggeredAlertDescription;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertDescription;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.GroupedAlertBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.TriggeredEventAlertDescription;

import java.util.LinkedList;
import java.util.List;

public class SyslogAlertBuilder extends GroupedAlertBuilder {
    /**
     * Group identifier passed to the superclass; all fifteen descriptions in the list are
     * registered under it.
     */
    static final String GROUP = "syslogAlerts";
    /**
     * Event name that every description is bound to; the trigger expressions test fields of this
     * event, so changing it detaches all fifteen alerts at once.
     */
    static final String TRIGGER_EVENT = "syslogAlert";

    /**
     * Filled by an instance initializer of an anonymous LinkedList subclass, which runs during
     * class initialization; the add order is the order the superclass receives. Because the
     * factories run only here, the localized strings passed to TriggeredEventAlertDescription
     * constructors are looked up once at that moment, whereas the anonymous
     * AbstractEventTriggeredAlertDescription subclasses look up their strings on every getter
     * call.
     */
    static List<AlertDescription> ALERT_DESCRIPTIONS = new LinkedList<AlertDescription>() {{
        // Failed login fires only when all three conditions hold: the message contains the
        // upper-case text FAILED LOGIN, facility is 4 and level is 5. A facility-4, level-5 event
        // whose message lacks that text does not match.
        add(getFailedLogin());

        //kernel
        add(getKernelAlert());
        add(getKernelEmergency());

        // mail
        add(getMailCritical());
        add(getMailEmergency());

        // security / authorization
        add(getSecurityOrAuthorizationAlert());
        add(getSecurityOrAuthorizationEmergency());

        // ftp
        add(getFtpLogOut());
        add(getFtpLogIn());

        // user
        add(getSuperuserLoginSuccess());
        add(getUserLoginSuccess());

        // daemon
        add(getDaemonAlert());
        add(getDaemonEmergency());

        // user level messages
        add(getUserLevelAlert());
        add(getUserLevelEmergency());
    }};

    /**
     * Matches facility 3 with level 1, which in standard syslog numbering is the daemon facility
     * at alert severity. The other pairs here follow the same numbering: kernel 0, user 1, mail 2,
     * security 4, ftp 11; emergency 0, alert 1, critical 2, notice 5, informational 6.
     */
    protected static AlertDescription getDaemonAlert() {
        return new TriggeredEventAlertDescription(TRIGGER_EVENT, "syslogAlertDaemonAlert", Lres.get().getString("syslogAlertDaemonAlert"),
                " {facility} == 3 &&  {level} == 1",
                Lres.get().getString("syslogAlertDaemonAlertMessage"));
    }

    protected static AlertDescription getDaemonEmergency() {
        return new TriggeredEventAlertDescription(TRIGGER_EVENT, "syslogAlertDaemonEmergency", Lres.get().getString("syslogAlertDaemonEmergency"),
                " {facility} == 3 &&  {level} == 0",
                Lres.get().getString("syslogAlertDaemonEmergencyMessage"));
    }

    public static AlertDescription getFailedLogin() {
        return new TriggeredEventAlertDescription(TRIGGER_EVENT, "syslogAlertFailedLogin", Lres.get().getString("syslogAlertFailedLogin"),
                "contains({message}, \"FAILED LOGIN\") &&  {facility} == 4 && {level} == 5",
                Lres.get().getString("syslogAlertFailedLoginMessage"));
    }


    /**
     * Built as an anonymous subclass rather than through the constructor form; the four getters
     * return the same kinds of values, but the description and message are fetched from Lres on
     * each call. The expression needs FTP LOGIN FROM in the message plus facility 11 and level 6.
     */
    public static AlertDescription getFtpLogIn() {
        return new AbstractEventTriggeredAlertDescription(TRIGGER_EVENT) {

            @Override
            public String getDescription() {
                return Lres.get().getString("syslogAlertFtpLogIn");
            }

            @Override
            public String getName() {
                return "syslogAlertFtpLogIn";
            }

            @Override
            public String getTriggerExpression() {
                return "contains({message}, \"FTP LOGIN FROM\")  &&  {facility} == 11 && {level} == 6";
            }

            @Override
            public String getTriggerMessage() {
                return Lres.get().getString("syslogAlertFtpLogInMessage");
            }
        };
    }

    /**
     * Shares facility 11 and level 6 with the FTP login alert, so only the substring FTP session
     * closed tells the two apart; a message matching neither substring fires neither alert.
     */
    public static AlertDescription getFtpLogOut() {
        return new AbstractEventTriggeredAlertDescription(TRIGGER_EVENT) {

            @Override
            public String getDescription() {
                return Lres.get().getString("syslogAlertFtpLogOut");
            }

            @Override
            public String getName() {
                return "syslogAlertFtpLogOut";
            }

            @Override
            public String getTriggerExpression() {
                return "contains({message}, \"FTP session closed\")  &&  {facility} == 11 && {level} == 6";
            }

            @Override
            public String getTriggerMessage() {
                return Lres.get().getString("syslogAlertFtpLogOutMessage");
            }
        };
    }

    public static AlertDescription getKernelAlert() {
        return new TriggeredEventAlertDescription(TRIGGER_EVENT, "syslogAlertKernelAlert", Lres.get().getString("syslogAlertKernelAlert"),
                " {facility} == 0 && {level} == 1",
                Lres.get().getString("syslogAlertKernelAlertMessage"));
    }

    /**
     * Same facility as the kernel alert but level 0 instead of 1, so a single event can fire at
     * most one of the two.
     */
    public static AlertDescription getKernelEmergency() {
        return new AbstractEventTriggeredAlertDescription(TRIGGER_EVENT) {

            @Override
            public String getDescription() {
                return Lres.get().getString("syslogAlertKernelEmergency");
            }

            @Override
            public String getName() {
                return "syslogAlertKernelEmergency";
            }

            @Override
            public String getTriggerExpression() {
                return " {facility} == 0 && {level} == 0";
            }

            @Override
            public String getTriggerMessage() {
                return Lres.get().getString("syslogAlertKernelEmergencyMessage");
            }
        };
    }

    public static AlertDescription getMailCritical() {
        return new AbstractEventTriggeredAlertDescription(TRIGGER_EVENT) {

            @Override
            public String getDescription() {
                return Lres.get().getString("syslogAlertMailCritical");
            }

            @Override
            public String getName() {
                return "syslogAlertMailCritical";
            }

            @Override
            public String getTriggerExpression() {
                return " {facility} == 2 && {level} == 2";
            }

            @Override
            public String getTriggerMessage() {
                return Lres.get().getString("syslogAlertMailCriticalMessage");
            }
        };
    }

    public static AlertDescription getMailEmergency() {
        return new AbstractEventTriggeredAlertDescription(TRIGGER_EVENT) {

            @Override
            public String getDescription() {
                return Lres.get().getString("syslogAlertMailEmergency");
            }

            @Override
            public String getName() {
                return "syslogAlertMailEmergency";
            }

            @Override
            public String getTriggerExpression() {
                return " {facility} == 2 && {level} == 0";
            }

            @Override
            public String getTriggerMessage() {
                return Lres.get().getString("syslogAlertMailEmergencyMessage");
            }
        };
    }

    public static AlertDescription getSecurityOrAuthorizationAlert() {
        return new AbstractEventTriggeredAlertDescription(TRIGGER_EVENT) {

            @Override
            public String getDescription() {
                return Lres.get().getString("syslogAlertSecurityOrAuthorizationAlert");
            }

            @Override
            public String getName() {
                return "syslogAlertSecurityOrAuthorizationAlert";
            }

            @Override
            public String getTriggerExpression() {
                return " {facility} == 4 && {level} == 1";
            }

            @Override
            public String getTriggerMessage() {
                return Lres.get().getString("syslogAlertSecurityOrAuthorizationAlertMessage");
            }
        };
    }

    public static AlertDescription getSecurityOrAuthorizationEmergency() {
        return new AbstractEventTriggeredAlertDescription(TRIGGER_EVENT) {

            @Override
            public String getDescription() {
                return Lres.get().getString("syslogAlertSecurityOrAuthorizationEmergency");
            }

            @Override
            public String getName() {
                return "syslogAlertSecurityOrAuthorizationEmergency";
            }

            @Override
            public String getTriggerExpression() {
                return " {facility} == 4 && {level} == 0";
            }

            @Override
            public String getTriggerMessage() {
                return Lres.get().getString("syslogAlertSecurityOrAuthorizationEmergencyMessage");
            }
        };
    }

    /**
     * Uses the same facility 4 and level 5 as the failed-login alert and differs only by requiring
     * the substring opened. An event whose message contains both texts therefore satisfies both
     * expressions.
     */
    protected static AlertDescription getSuperuserLoginSuccess() {
        return new TriggeredEventAlertDescription(TRIGGER_EVENT, "syslogAlertSuperuserLoginSuccess", Lres.get().getString("syslogAlertSuperuserLoginSuccess"),
                "contains({message}, \"opened\") &&  {facility} == 4 &&  {level} == 5",
                Lres.get().getString("syslogAlertSuperuserLoginSuccessMessage"));
    }

    protected static AlertDescription getUserLevelAlert() {
        return new TriggeredEventAlertDescription(TRIGGER_EVENT, "syslogAlertUserLevelAlert", Lres.get().getString("syslogAlertUserLevelAlert"),
                " {facility} == 1 &&  {level} == 1",
                Lres.get().getString("syslogAlertUserLevelAlertMessage"));
    }

    protected static AlertDescription getUserLevelEmergency() {
        return new TriggeredEventAlertDescription(TRIGGER_EVENT, "syslogAlertUserLevelEmergency", Lres.get().getString("syslogAlertUserLevelEmergency"),
                " {facility} == 1 &&  {level} == 0",
                Lres.get().getString("syslogAlertUserLevelEmergencyMessage"));
    }

    /**
     * Unlike the superuser alert, this one matches facility 1 at level 6 and needs the longer
     * substring session opened.
     */
    protected static AlertDescription getUserLoginSuccess() {
        return new TriggeredEventAlertDescription(TRIGGER_EVENT, "syslogAlertUserLoginSuccess", Lres.get().getString("syslogAlertUserLoginSuccess"),
                "contains({message}, \"session opened\") &&  {facility} == 1 &&  {level} == 6",
                Lres.get().getString("syslogAlertUserLoginSuccessMessage"));
    }

    /**
     * Passes the shared static list itself, so every instance receives that same list object; the
     * superclass constructor can throw DataTableException or ContextException.
     */
    public SyslogAlertBuilder() throws DataTableException, ContextException {
        super(GROUP, Lres.get().getString("syslogAlertsGroup"), ALERT_DESCRIPTIONS);
    }
}
