/*
 * Static factories build the field formats shared by service settings and result tables, each by
 * concatenating the name, a type element, the description and options into one format string for
 * FieldFormat.create. Constants alongside give the common field names and the default and minimum
 * timeouts. The VF_ names are the keys that other code reads, such as enabled in settings tables
 * and successful in result tables.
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
  public static FieldFormat port(String name, String description, int defaultValue)
  {
    // Port fields also carry the library's port validator on top of the string format.
    return FieldFormat.create("<" + name + ">" + "<I>" + "<F=EK>" + "<D=" + description + ">" + "<A=" + defaultValue + ">").
        addValidator(ValidatorHelper.PORT_VALIDATOR);
  }

  public static FieldFormat timeout(String name, String description, int defaultValue, int minMilliseconds)
  {
    // Default, description and lower limit are embedded as text; e.g. timeout("timeout",
    // "Timeout", 5000, 500) starts <timeout><L><A=5000><D=Timeout><V=<L=500 2147483647>> and then
    // adds the period editor and its options.
    return FieldFormat.create("<" + name + ">" + "<L>" + "<A=" + defaultValue + ">" + "<D=" + description + ">" +
        "<V=" + "<L=" + minMilliseconds + " " + Integer.MAX_VALUE + ">" + ">" +
        "<E=" + "period" + ">" +
        "<O=" + LongFieldFormat.encodePeriodEditorOptions(0, 1) + ">");
  }

  public static FieldFormat userName(String name, String description)
  {
    return FieldFormat.create("<" + name + ">" + "<S>" + "<D=" + description + ">");
  }

  public static FieldFormat password(String name, String description)
  {
    return FieldFormat.create("<" + name + ">" + "<S>" + "<D=" + description + ">" + "<E=" + "password" + ">");
  }

  public static FieldFormat enabled(String name, String description, boolean defaultValue)
  {
    return FieldFormat.create("<" + name + ">" + "<B>" + "<D=" + description + ">" + "<A=" + defaultValue + ">");
  }

  public static FieldFormat successful(String name, String description)
  {
    // Nullable so that a result can stay unknown; AbstractService.isError treats null as no error.
    return FieldFormat.create("<" + name + ">" + "<B>" + "<D=" + description + ">" + "<A=0>").setNullable(true);
  }

  public static FieldFormat error(String name, String description)
  {
    return FieldFormat.create("<" + name + ">" + "<S>" + "<D=" + description + ">" + "<F=N>");
  }

  public static FieldFormat protocol(String name, String description)
  {
    return FieldFormat.create("<" + name + ">" + "<B>" + "<D=" + description + ">" + "<A=1>").
        setSelectionValues(getProtocolSV());
  }

  private static Map getProtocolSV()
  {
    // Insertion order keeps UDP listed before TCP; true maps to UDP and false to TCP.
    Map map = new LinkedHashMap();
    map.put(true, "UDP");
    map.put(false, "TCP");
    return map;
  }

  public static FieldFormat time(String name, String description)
  {
    // The validator limits values to 0 through Integer.MAX_VALUE.
    return FieldFormat.create("<" + name + ">" + "<I>" + "<D=" + description + ">").addValidator(new LimitsValidator(0, Integer.MAX_VALUE));
  }
  
  public static int  DEFAULT_SERVICE_TIMEOUT = 5 * 1000;
  /**
   * 0.5 * 1000 is cast to int, giving 500 milliseconds; DEFAULT_SERVICE_TIMEOUT is 5000.
   */
  public static int  MIN_TIMEOUT_MILLIS = (int) (0.5 * 1000);

  public static final String VF_SETTINGS_USER_NAME = "userName";
  public static final String VF_SETTINGS_PASSWORD = "password";
  public static final String VF_SETTINGS_REPLY = "reply";
  public static final String VF_SETTINGS_ENABLED = "enabled";
  public static final String VF_SETTINGS_PORT = "port";
  public static final String VF_SETTINGS_RESULT = "result";
  public static final String VF_SETTINGS_TIMEOUT = "timeout";
  public static final String VF_SETTINGS_PROTOCOL = "protocol";

  /**
   * Same field name as VF_SETTINGS_ENABLED, so both refer to one enabled field.
   */
  public static final String VF_SERVICE_ENABLED = "enabled";

  public static final String VF_ADDRESS = "address";

  public static final String VF_RESULT_TIME = "time";
  public static final String VF_RESPONSE_TIME = "responseTime";
  public static final String VF_RESULT_SUCCESSFUL = "successful";
  public static final String VF_RESULT_ERROR = "error";

  /**
   * Built when the class loads, with its description taken from the Lsres resources.
   */
  public static final FieldFormat FF_SUCCESSFUL = successful(VF_RESULT_SUCCESSFUL, Lsres.get().getString("successful")); 
}
