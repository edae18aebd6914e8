/*
 * Builds the platform's field formats for the settings and result fields that services share, such
 * as port, timeout, credentials, enabled flag, protocol choice and time, by concatenating a format
 * string from the given name, description and default. The string constants name the standard
 * settings and result fields; "successful" and "error" are the fields that service status code
 * reads from a result variable. FF_SUCCESSFUL is a ready-made "successful" field with a localized
 * description.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.Lsres;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonFieldFormat
{
    
    /**
     * Default timeout in milliseconds (5000 ms, five seconds); the field is public and not final.
     */
    public static int DEFAULT_SERVICE_TIMEOUT = 5000;
    
    /**
     * Smallest timeout in milliseconds meant as the lower limit of timeout fields.
     */
    public static int MIN_TIMEOUT_MILLIS = 500;
    
    public static FieldFormat port(String name, String description, int defaultValue)
    {
        // Name and description are inserted without escaping; the result carries the given default
        // and the platform's port validator.
        return FieldFormat.create("<" + name + "><I><F=EK><D=" + description + "><A=" + defaultValue + ">").addValidator(ValidatorHelper.PORT_VALIDATOR);
    }
    
    public static FieldFormat timeout(String name, String description, int defaultValue, int minMilliseconds)
    {
        // Limits values to the range from minMilliseconds to Integer.MAX_VALUE and uses the period
        // editor. For example, DEFAULT_SERVICE_TIMEOUT and MIN_TIMEOUT_MILLIS give a default of
        // 5000 and a lower limit of 500.
        return FieldFormat.create("<" + name + "><L><A=" + defaultValue + "><D=" + description + "><V=<L=" + minMilliseconds + " " + Integer.MAX_VALUE + ">><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 1) + ">");
    }
    
    public static FieldFormat userName(String name, String description)
    {
        return FieldFormat.create("<" + name + "><S><D=" + description + ">");
    }
    
    public static FieldFormat password(String name, String description)
    {
        return FieldFormat.create("<" + name + "><S><D=" + description + "><E=" + "password" + ">");
    }
    
    public static FieldFormat enabled(String name, String description, boolean defaultValue)
    {
        return FieldFormat.create("<" + name + "><B><D=" + description + "><A=" + defaultValue + ">");
    }
    
    public static FieldFormat successful(String name, String description)
    {
        return FieldFormat.create("<" + name + "><B><D=" + description + "><A=0>");
    }
    
    public static FieldFormat error(String name, String description)
    {
        return FieldFormat.create("<" + name + "><S><D=" + description + "><F=N>");
    }
    
    public static FieldFormat protocol(String name, String description)
    {
        // Combined with the selection map below so the boolean is edited as a protocol choice.
        return FieldFormat.create("<" + name + "><B><D=" + description + "><A=1>").setSelectionValues(getProtocolSV());
    }
    
    private static Map getProtocolSV()
    {
        // A LinkedHashMap keeps UDP listed before TCP in the selection; true maps to UDP and false
        // to TCP.
        Map map = new LinkedHashMap();
        map.put(true, "UDP");
        map.put(false, "TCP");
        return map;
    }
    
    public static FieldFormat time(String name, String description)
    {
        // Values are limited to the range from 0 to Integer.MAX_VALUE, so negative times are
        // rejected.
        return FieldFormat.create("<" + name + "><I><D=" + description + ">").addValidator(new LimitsValidator(0, Integer.MAX_VALUE));
    }
    
    public static final String VF_SETTINGS_USER_NAME = "userName";
    
    public static final String VF_SETTINGS_PASSWORD = "password";
    
    public static final String VF_SETTINGS_REPLY = "reply";
    
    public static final String VF_SETTINGS_ENABLED = "enabled";
    
    public static final String VF_SETTINGS_PORT = "port";
    
    public static final String VF_SETTINGS_RESULT = "result";
    
    public static final String VF_SETTINGS_TIMEOUT = "timeout";
    
    public static final String VF_SETTINGS_PROTOCOL = "protocol";
    
    /**
     * Same field name as VF_SETTINGS_ENABLED, which is also the field that
     * AbstractServiceDefinition sets when enabling a service.
     */
    public static final String VF_SERVICE_ENABLED = VF_SETTINGS_ENABLED;
    
    public static final String VF_ADDRESS = "address";
    
    // Standard variable for describing service state.
    public static final String VF_RESULT_SUCCESSFUL = "successful";
    
    // Standard variable for describing errors.
    public static final String VF_RESULT_ERROR = "error";
    
    public static final String VF_RESULT_TIME = "time";
    
    // Format of the standard "successful" field.
    public static final FieldFormat FF_SUCCESSFUL = successful(VF_RESULT_SUCCESSFUL, Lsres.get().getString("successful"));
}
