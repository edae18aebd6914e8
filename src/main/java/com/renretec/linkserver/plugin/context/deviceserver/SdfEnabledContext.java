/*
 * Turns a Device Server's settings description (SDF) into context variables and serves reads and
 * writes of them as Device Server commands. fetchAndProcessSdf first asks for the version. A
 * programmable server then supplies its SDF line by line; for other servers a stored SDF is
 * selected by firmware version. Each normal SDF entry becomes a one-record variable named after
 * its 'I' element plus "_setting" and grouped under ds_settings. getVariableImpl and
 * setVariableImpl turn such a variable back into "G" and "S" commands. Every command goes through
 * sendCommand, which logs in once when the server answers "D" and fails unless the final answer is
 * "A"; subclasses supply the transport and the password.
 */
package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.ByteOutputBuffer;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.plugin.device.agent.deviceservers.DeviceServerUtils;
import com.renretec.linkserver.plugin.device.agent.deviceservers.IncomingDSCommand;
import com.renretec.linkserver.sdf.Sdf;
import com.renretec.linkserver.sdf.SdfEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base class for contexts exposing Device Server settings described by SDF.
 */
public abstract class SdfEnabledContext extends BaseServerContext {

  private static final int BLOCK_LENGTH = 1024; // initial capacity of the
                                                // buffer collecting SDF lines
  private static final String SDF_ENCODING = "UTF-8";

  /**
   * Type codes handed to FieldFormat.create; SETTING_TYPE_STRING is also the fallback when an
   * entry's 'T' element is missing or unknown.
   */
  private static final char SETTING_TYPE_INT = 'I';
  private static final char SETTING_TYPE_STRING = 'S';

  /**
   * Appended to the SDF setting name to form the variable name, and stripped again in
   * getVariableImpl and setVariableImpl to rebuild the command.
   */
  private static final String SETTING_VAR_SUFFIX = "_setting";

  /**
   * Tracks only the definitions that addSettingVariableDefinitions created, so
   * removeSettingVariableDefinitions removes those and leaves other variables alone.
   */
  private final List<VariableDefinition> deviceServerSettingVariables = Collections.synchronizedList(new LinkedList<VariableDefinition>());

  private static Map<String, Character> SETTING_TYPE_MAP = new Hashtable<>(); // this
                                                                              // map
                                                                              // defines
                                                                              // correspondence
                                                                              // between
                                                                              // Device
                                                                              // Server
                                                                              // data
                                                                              // types
                                                                              // and
                                                                              // LS
                                                                              // data
                                                                              // types

  static {
    SETTING_TYPE_MAP.put("INT", SETTING_TYPE_INT);
    SETTING_TYPE_MAP.put("STRING", SETTING_TYPE_STRING);
  }

  /**
   * Creates a context with the specified name.
   * 
   * @param name
   *             context name
   */
  public SdfEnabledContext(String name) {
    super(name);
  }

  protected void removeSettingVariableDefinitions() {
    // Iteration holds the list's lock, because the iterator of a synchronized list is not
    // synchronized by itself.
    synchronized (deviceServerSettingVariables) {
      for (VariableDefinition vd : deviceServerSettingVariables) {
        removeVariableDefinition(vd.getName());
      }

      deviceServerSettingVariables.clear();
    }
  }

  /**
   * A group entry sets the group for the normal entries after it, up to the next group entry;
   * entries before any group go straight into ds_settings. A name that is already defined keeps
   * its existing definition and is not tracked, so removal leaves it.
   */
  protected void addSettingVariableDefinitions(Sdf sdf) {
    String group = null;

    for (SdfEntry entry : sdf) {
      if (entry.getType() == SdfEntry.TYPE_NORMAL) {
        try {
          VariableDefinition vd = createVariableDefinition(entry);

          VariableDefinition existing = getVariableDefinition(vd.getName());
          if (existing != null) {
            continue;
          }

          vd.setGroup(group == null ? "ds_settings" : ContextUtils.createGroup(new String[] { "ds_settings", group }));
          addVariableDefinition(vd);
          deviceServerSettingVariables.add(vd);
        } catch (ContextException ex) {
          // A failing entry is logged and skipped while the rest are still added; the
          // IllegalArgumentException for a missing name is not caught here.
          Logger.getLogger("ag.device_server").warn("Error creating variable definition from SDF entry: " + entry, ex);
        }
      } else if (entry.getType() == SdfEntry.TYPE_GROUP) {
        group = entry.getElement("D");
      }
    }
  }

  /**
   * An entry with I=XY and T=INT gives a variable XY_setting whose table has one integer field of
   * the same name and exactly one record.
   */
  private VariableDefinition createVariableDefinition(SdfEntry entry) throws ContextException {
    String sname = entry.getElement("I");

    if (sname == null) {
      throw new IllegalArgumentException("No name element ('I') in sdf entry: " + entry);
    }

    String vname = sname + SETTING_VAR_SUFFIX;
    char type = getType(entry);
    FieldFormat ff = FieldFormat.create(vname, type);

    String desc = entry.getElement("D");
    ff.setDescription(desc);

    setSelectionValues(entry, ff);

    TableFormat rf = new TableFormat(ff);

    rf.setMinRecords(1);
    rf.setMaxRecords(1);

    // Definitions for these setting names are marked not replicated.
    if (sname.equals("ON") || sname.equals("DN") || sname.equals("PW") || sname.equals("IP") || sname.equals("FE")) {
      ff.setNotReplicated(true);
    }

    return new VariableDefinition(vname, rf, true, true, desc);
  }

  private char getType(SdfEntry entry) {
    String stype = entry.getElement("T");
    char type = SETTING_TYPE_STRING;

    if (stype != null) {
      Character temp = SETTING_TYPE_MAP.get(stype);
      if (temp != null) {
        type = temp;
      }
    }
    return type;
  }

  /**
   * The 'O' element holds label/value pairs separated by '/'. For "Off/0/On/1" on an integer
   * field, odd-index parts are parsed as values and paired with the label before them, giving
   * 0→Off and 1→On. An unpaired last part is ignored, and LinkedHashMap keeps the listed order.
   */
  private void setSelectionValues(SdfEntry entry, FieldFormat ff) {
    String source = entry.getElement("O");

    if (source == null) {
      return;
    }

    String[] selValsData = source.split("/");

    Map<Object, String> selVals = new LinkedHashMap<>();

    for (int i = 0; i < selValsData.length; i++) {
      if (i % 2 == 1) {
        selVals.put(ff.valueFromString(selValsData[i]), selValsData[i - 1]);
      }
    }

    if (selVals.size() > 0) {
      ff.setSelectionValues(selVals);

      String control = entry.getElement("C");
      // A missing 'C' leaves the selection list as fixed as "STATIC" does; any other value marks
      // the list as extendable.
      if (control != null && !control.equals("STATIC")) {
        ff.setExtendableSelectionValues(true);
      }
    }
  }

  protected abstract String getPassword(CallerController caller) throws ContextException;

  protected abstract IncomingDSCommand sendCommandImpl(CallerController caller, String command, boolean waitForReply)
      throws IOException, ContextException;

  private IncomingDSCommand sendCommand(CallerController caller, String command, boolean waitForReply,
      boolean loginIfDenied) throws IOException, ContextException {
    IncomingDSCommand reply = sendCommandImpl(caller, command, waitForReply);

    // Without waitForReply the reply is returned as is, with no code check and no login.
    if (waitForReply) {
      // On a denial, logs in with "L" plus the password. A login answer other than "A" throws with
      // "L" as the command text, so the password stays out of the message. The original command is
      // resent only once, and a second denial fails the check below.
      if (reply.getCode().equals("D") && loginIfDenied) {
        String pwcmd = "L" + getPassword(caller);
        reply = sendCommandImpl(caller, pwcmd, true);

        boolean flag = !reply.getCode().equals("A");

        if (flag) {
          throw new ContextException(getErrorMessage("L", reply));
        } else {
          // sending the command again

          reply = sendCommandImpl(caller, command, waitForReply);
        }
      }

      if (!reply.getCode().equals("A")) {
        throw new ContextException(getErrorMessage(command, reply));
      }
    }

    return reply;
  }

  private String getErrorMessage(String command, IncomingDSCommand reply) {
    // The formatted text is followed directly by the command that failed.
    return MessageFormat.format(Lsres.get().getString("dsDsReturnedError"), reply, DeviceServerUtils.getErrorDescription(reply.getCode())) + command;
  }

  protected IncomingDSCommand sendCommand(CallerController caller, String command, boolean waitForReply)
      throws IOException, ContextException {
    return sendCommand(caller, command, waitForReply, true);
  }

  protected DataTable getVariableImpl(VariableDefinition def, CallerController caller, RequestController request)
      throws ContextException {
    try {
      // A name without the suffix is not a setting variable: getVariableImpl then returns null and
      // setVariableImpl returns false.
      String settingVar = StringUtils.removeSuffix(def.getName(), SETTING_VAR_SUFFIX);
      if (settingVar == null) {
        return null;
      }

      // For XY_setting this sends "GXY" and parses the reply's first parameter with the field's
      // own format.
      IncomingDSCommand res = sendCommand(caller, "G" + settingVar, true);
      Object val = def.getFormat().getField(def.getName()).valueFromString(res.getParameter(0));

      return new DataTable(def.getFormat(), new Object[] { val });
    } catch (ContextException ex) {
      throw ex;
    } catch (Exception ex) {
      // ContextException passes through unchanged; any other failure, such as a value that does
      // not parse, is wrapped.
      throw new ContextException(ex.getMessage(), ex);
    }
  }

  protected boolean setVariableImpl(VariableDefinition def, CallerController caller, RequestController request,
      DataTable value) throws ContextException {
    try {
      String settingVar = StringUtils.removeSuffix(def.getName(), SETTING_VAR_SUFFIX);

      if (settingVar == null) {
        return false;
      }
      // Name and value are joined with no separator, so value 5 for XY_setting sends "SXY5"; an
      // answer other than "A" raises ContextException.
      sendCommand(caller, "S" + settingVar + value.rec().getValueAsString(0), true);
      return true;
    } catch (ContextException ex) {
      throw ex;
    } catch (IOException ex) {
      throw new ContextException(ex.getMessage(), ex);
    }
  }

  /**
   * Reads the settings description from the Device Server and adds a variable
   * for each setting.
   */
  public void fetchAndProcessSdf(CallerController caller) throws IOException, ContextException {
    IncomingDSCommand reply = sendCommand(caller, "V", true);

    // The first parameter of the version reply decides between fetching the SDF from the server
    // and selecting a stored one.
    String versionStr = reply.getParameter(0);

    if (DeviceServerUtils.isProgrammable(versionStr)) {
      ByteOutputBuffer bob = new ByteOutputBuffer(BLOCK_LENGTH);

      // The count is parsed as an int, so a non-numeric reply raises NumberFormatException to the
      // caller.
      int numSettings = Integer.parseInt(sendCommand(caller, "C", true).getParameter(0));

      for (int i = 0; i < numSettings; i++) {
        // Lines are fetched for indexes 0 to count-1; each is URL-decoded as UTF-8 and written as
        // a text line, so fillSdf reads the buffer like an SDF file.
        String sdfLine = sendCommand(caller, "F" + String.valueOf(i), true).getData();

        try {
          sdfLine = URLDecoder.decode(sdfLine, SDF_ENCODING);
        } catch (Exception ex) {
          throw new ContextException("Error decoding SDF string '" + sdfLine + "'", ex);
        }
        bob.writeLn(sdfLine);
      }

      Sdf sdf = new Sdf();
      Server.getSdfManager().fillSdf(sdf, new ByteArrayInputStream(bob.toByteArray()));
      addSettingVariableDefinitions(sdf);
    } else {
      // Non-programmable servers get a stored SDF chosen by the numeric firmware version; if none
      // matches, only a warning is logged and no variables are added.
      int version = DeviceServerUtils.getFirmwareVersionValue(versionStr);
      Sdf sdf = Server.getSdfManager().selectSdf(version);

      if (sdf != null) {
        addSettingVariableDefinitions(sdf);
      } else {
        Logger.getLogger("ag.device_server").warn("Unable to find SDF file for Device Server firmware version: " + versionStr);
      }
    }
  }
}
