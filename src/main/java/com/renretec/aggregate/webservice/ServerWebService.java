/*
 * Exposes a SOAP-style server API for reading and writing context variables and calling context
 * functions. Every public operation logs in first, then resolves the context path with that
 * caller. It then checks that the variable or function exists. Values cross the wire as
 * URL-encoded UTF-8 strings holding either the table's native encoding, XML, or a flat array of
 * field strings. Incoming strings are decoded into a DataTable before the context is touched, and
 * results are encoded on the way out. Failures reach the client as AxisFault. The only shared
 * state is the static XML encoding settings.
 */
package com.renretec.aggregate.webservice;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConstruction;
import com.renretec.aggregate.common.datatable.EncodingUtils;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.XMLEncodingHelper;
import com.renretec.aggregate.common.datatable.encoding.XMLEncodingSettings;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerCallerData;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import org.apache.axis.AxisFault;

public class ServerWebService {
  /**
   * Shared, read-only after class initialization, by every XML-producing operation (getXML,
   * callXML, callByStringArray).
   */
  private static final XMLEncodingSettings ENCODING_SETTINGS = new XMLEncodingSettings(true, null, false, null);
  
  static {
    // Runs once in the static initializer, so all fields are turned on before any request can use
    // the settings.
    ENCODING_SETTINGS.setAllFields(true);
  }

  /**
   * Creates a fresh caller controller for each request, so no session survives between calls. It
   * invokes the root context's "login" function with the credentials, which runs under that
   * controller. Any ContextException from that call is turned into an AxisFault and stops the
   * operation.
   */
  private CallerController login(String username, String password) throws AxisFault {
    DefaultCallerController callerController = new DefaultCallerController(new ServerCallerData());
    callerController.setType(Lsres.get().getString("mWebService"));
    try {
      Context rc = Server.getContextManager().getRoot();
      rc.callFunction("login", callerController, new Object[] { username, password});
      return callerController;
    } catch (ContextException ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }

  }

  /**
   * Returns the variable in the table's native text encoding, URL-encoded with UTF-8, so the
   * client must URL-decode before parsing. The lookup uses the definition's name, not the raw
   * argument.
   */
  public String get(String username, String password, String context, String variable) throws AxisFault {
    CallerController callerController = login(username, password);
    Context con = Server.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    VariableDefinition vd = con.getVariableDefinition(variable);
    if (vd == null) {
      throw new AxisFault(Cres.get().getString("conVarNotAvail") + variable);
    }
    try {
      DataTable value = con.getVariable(vd.getName(), callerController);
      return URLEncoder.encode(value.encode(), StringUtils.UTF8_CHARSET.name());
    } catch (ContextException ex) {
      throw new AxisFault(ex.getMessage(), ex);
    } catch (UnsupportedEncodingException ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }

  /**
   * Same lookups as get, but the value is rendered as XML with the shared settings before
   * URL-encoding; any exception becomes an AxisFault.
   */
  public String getXML(String username, String password, String context, String variable) throws AxisFault {
    CallerController callerController = login(username, password);
    Context con = Server.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    VariableDefinition vd = con.getVariableDefinition(variable);
    if (vd == null) {
      throw new AxisFault(Cres.get().getString("conVarNotAvail") + variable);
    }
    try {
      String encodedTable = EncodingUtils.encodeToXML(con.getVariable(vd.getName(), callerController), callerController, con.getContextManager(),
          ENCODING_SETTINGS);
      return URLEncoder.encode(encodedTable, StringUtils.UTF8_CHARSET.name());
    } catch (Exception ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }

  /**
   * Accepts the inverse of get's output: a URL-encoded native table string. It is URL-decoded and
   * then parsed by the DataTable constructor before being stored.
   */
  public void set(String username, String password, String context, String variable, String value) throws AxisFault {
    CallerController callerController = login(username, password);

    Context con = Server.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    VariableDefinition vd = con.getVariableDefinition(variable);
    if (vd == null) {
      throw new AxisFault(Cres.get().getString("conVarNotAvail") + variable);
    }
    try {
      DataTable valueTable = new DataTable(URLDecoder.decode(value, StringUtils.UTF8_CHARSET.name()));
      con.setVariable(vd.getName(), callerController, valueTable);
    } catch (Exception ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }

  /**
   * Builds the new value from plain field strings rather than an encoded table. The variable is
   * checked inside obtainVariableFormat, so no separate definition lookup is done here.
   */
  public void setByStringArray(String username, String password, String context, String variable, String... values) throws AxisFault {
    CallerController callerController = login(username, password);

    Context con = Server.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    try {
      TableFormat format = obtainVariableFormat(variable, callerController, con);
      DataTable valueTable = DataTableConstruction.constructTable(decodeParamsFromArray(values), format);
      con.setVariable(variable, callerController, valueTable);
    } catch (Exception ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }

  /**
   * Prefers the format declared on the definition. If none is declared, it falls back to the
   * format of the variable's current value, and fails if that value is null. Callers catch
   * Exception, so a fault thrown here is rewrapped in a new AxisFault with the same message.
   */
  private TableFormat obtainVariableFormat(String variable, CallerController callerController, Context con) throws ContextException, AxisFault {
    VariableDefinition vd = con.getVariableDefinition(variable, callerController);
    if (vd == null) {
      throw new AxisFault(Cres.get().getString("conVarNotAvail") + variable);
    }

    TableFormat format;
    if (vd.getFormat() == null) {
      DataTable oldVal = con.getVariable(vd.getName(), callerController);
      if (oldVal == null) {
        throw new AxisFault("Unable to obtain DataTable format for variable: " + vd.getName());
      }
      format = oldVal.getFormat();
    } else {
      format = vd.getFormat();
    }
    return format;
  }

  /**
   * Parameters arrive as a URL-encoded native table string and the result goes back in the same
   * form, mirroring get and set for functions.
   */
  public String call(String username, String password, String context, String function, String parameters) throws AxisFault {
    CallerController callerController = login(username, password);

    Context con = Server.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    FunctionDefinition fd = con.getFunctionDefinition(function);
    if (fd == null) {
      throw new AxisFault(Cres.get().getString("conFuncNotAvail") + function);
    }
    try {
      // Parsing here relies on the encoded string alone; unlike callXML, the function's declared
      // input format is not applied.
      DataTable paramTable = new DataTable(URLDecoder.decode(parameters, StringUtils.UTF8_CHARSET.name()));

      DataTable result = con.callFunction(fd.getName(), callerController, paramTable);
      return URLEncoder.encode(result.encode(), StringUtils.UTF8_CHARSET.name());
    } catch (ContextException ex) {
      throw new AxisFault(ex.getMessage(), ex);
    } catch (UnsupportedEncodingException ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }

  /**
   * XML in, XML out: the decoded parameter XML is read against the function's input format, and
   * the output is XML-encoded with the shared settings.
   */
  public String callXML(String username, String password, String context, String function, String parameters) throws AxisFault {
    CallerController callerController = login(username, password);

    Context con = Server.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    FunctionDefinition fd = con.getFunctionDefinition(function);
    if (fd == null) {
      throw new AxisFault(Cres.get().getString("conFuncNotAvail") + function);
    }
    try {
      TableFormat inputFormat = fd.getInputFormat();
      String decodedTable = URLDecoder.decode(parameters, StringUtils.UTF8_CHARSET.name());
      DataTable input = XMLEncodingHelper.decodeFromXML(decodedTable, StringUtils.UTF8_CHARSET.name(), inputFormat);
      DataTable output = con.callFunction(fd.getName(), callerController, input);
      String encodedTable = EncodingUtils.encodeToXML(output, callerController, con.getContextManager(), ENCODING_SETTINGS);
      return URLEncoder.encode(encodedTable, StringUtils.UTF8_CHARSET.name());
    } catch (Exception ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }

  /**
   * Input is a flat array of field strings shaped by the function's input format. The result is
   * returned as URL-encoded XML, not native encoding, unlike call.
   */
  public String callByStringArray(String username, String password, String context, String function, String... values) throws AxisFault {
    CallerController callerController = login(username, password);

    Context con = Server.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    FunctionDefinition fd = con.getFunctionDefinition(function);
    if (fd == null) {
      throw new AxisFault(Cres.get().getString("conFuncNotAvail") + function);
    }
    try {
      List<String> params = decodeParamsFromArray(values);
      DataTable result = con.callFunction(fd.getName(), callerController,
          DataTableConstruction.constructTable(params, fd.getInputFormat()));
      String encodedTable = EncodingUtils.encodeToXML(result, callerController, con.getContextManager(), ENCODING_SETTINGS);
      return URLEncoder.encode(encodedTable, StringUtils.UTF8_CHARSET.name());
    } catch (Exception ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }

  /**
   * URL-decodes each non-null value and keeps nulls as null in the same slot, so positions still
   * line up with the target format's fields. For example, ["a%20b", null, "x"] becomes ["a b",
   * null, "x"].
   */
  private List<String> decodeParamsFromArray(String... values) throws UnsupportedEncodingException {
    List<String> params = new LinkedList<>();    
    for (String val : values) {
      if (val != null) {
        val = URLDecoder.decode(val, StringUtils.UTF8_CHARSET.name());
      }
      params.add(val);
    }
    return params;
  }

  /**
   * Decodes XML against the variable's format from obtainVariableFormat, so the XML is read with
   * the same format rules that setByStringArray uses.
   */
  public void setXML(String username, String password, String context, String variable, String value) throws AxisFault {
    CallerController callerController = login(username, password);
    Context con = Server.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    try {
      TableFormat format = obtainVariableFormat(variable, callerController, con);
      DataTable valueTable = XMLEncodingHelper.decodeFromXML(URLDecoder.decode(value, StringUtils.UTF8_CHARSET.name()), StringUtils.UTF8_CHARSET.name(),
          format);
      con.setVariable(variable, callerController, valueTable);
    } catch (Exception ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }

  /**
   * Appends rather than replaces. It reads the current value and builds new records from the
   * strings in that value's format. It adds each record to the current table, then writes the
   * whole table back. ExceptionsSetter uses this to append one record.
   */
  public void addRecordByStringArray(String username, String password, String context, String variable, String... values) throws AxisFault {
    CallerController callerController = login(username, password);
    Context con = Server.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    VariableDefinition vd = con.getVariableDefinition(variable, callerController);
    if (vd == null) {
      throw new AxisFault(Cres.get().getString("conVarNotAvail") + variable);
    }
    try {
      DataTable baseValue = con.getVariable(variable, callerController);
      // The format comes from the current value, not from the definition, so the new records
      // always match the table they are appended to.
      DataTable table = DataTableConstruction.constructTable(decodeParamsFromArray(values), baseValue.getFormat());
      for (DataRecord rec : table.getRecords()) {
        baseValue.addRecord(rec);
      }
      // Appending only changed the locally held table; this call stores the extended table in the
      // context.
      con.setVariable(variable, callerController, baseValue);
    } catch (Exception ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }

  /**
   * Changes one cell of an existing table. It reads the variable, checks the row and field, and
   * sets the value. It then writes the whole table back under the definition's name.
   */
  public void setVariableField(String username, String password, String context, String variable, int row, String field, String value) throws AxisFault {
    CallerController callerController = login(username, password);
    Context con = Server.getContextManager().get(context, callerController);
    if (con == null) {
      throw new AxisFault(Cres.get().getString("conNotAvail") + context);
    }
    VariableDefinition vd = con.getVariableDefinition(variable, callerController);
    if (vd == null) {
      throw new AxisFault(Cres.get().getString("conVarNotAvail") + variable);
    }
    try {
      DataTable valueTable = con.getVariable(variable, callerController);
      // Rows are zero-based: with 3 records, rows 0 to 2 pass and row 3 is rejected. This fault is
      // thrown inside the try, so it is rewrapped by the catch below.
      if (valueTable.getRecordCount() <= row) {
        throw new AxisFault(MessageFormat.format(Cres.get().getString("dtRecordNotAvail"), row));
      }

      DataRecord record = valueTable.getRecord(row);
      // The field is checked against the record's own format before setting, so an unknown name
      // gets a localized message instead of whatever setValue would raise.
      if (!record.getFormat().hasField(field)) {
        throw new AxisFault(MessageFormat.format(Cres.get().getString("dtFieldNotFound"), field));
      }

      // Null is passed through unchanged so a field can be set to null; only non-null text is
      // URL-decoded.
      if (value != null) {
        value = URLDecoder.decode(value, StringUtils.UTF8_CHARSET.name());
      }
      record.setValue(field, value);
      con.setVariable(vd.getName(), callerController, valueTable);
    } catch (Exception ex) {
      throw new AxisFault(ex.getMessage(), ex);
    }
  }
}
