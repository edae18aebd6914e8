/*
 * Serves a device whose variables are VirtualVariable objects kept in a map by name, in the order
 * the constructor adds them. readVariableDefinitions lists their definitions, and
 * readVariableValue and writeVariableValue look a variable up by the definition's name and
 * delegate to its get or set. Variables with settings also carry a settings definition, which
 * setupDeviceContext adds to the device context; their get reads the settings back from the
 * context on each call through settings(). Position reads the track variable through the same map,
 * and executeFunction picks calculate or generateEvent by function name.
 */
package com.renretec.linkserver.plugin.device.virtual;

import static com.renretec.linkserver.util.VirtualDeviceConstants.*;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.util.GisUtils;
import com.renretec.linkserver.plugin.device.virtual.gpx.GPSTrack;
import com.renretec.linkserver.plugin.device.virtual.gpx.GPSTrackImpl;
import com.renretec.linkserver.plugin.device.virtual.gpx.GPSTrackpointImpl;
import com.renretec.linkserver.plugin.device.virtual.gpx.GPSWaypoint;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A simulated device that needs no hardware. Its plain variables (int, string, normal, float,
 * table, ...) keep what is written to them; random, the waves (sine, square, triangle, sawtooth),
 * position and performance are worked out on every read from the clock and from their settings
 * variables, which the device context keeps. Function calculate does arithmetic on two operands,
 * generateEvent fires event1 or event2 with the data it is given.
 */
public class VirtualDeviceDriver extends AbstractDeviceDriver
{
  /**
   * Written to the context by setupDeviceContext.
   */
  public static final String DEVICE_TYPE = "virtual";
  
  /**
   * Group of the device's variables, functions and events.
   */
  private static final String GROUP_REMOTE = "remote";
  /**
   * Group of the settings variables that the context keeps.
   */
  private static final String GROUP_SETTINGS = "default";
  
  /**
   * Quality put into every Performance sample.
   */
  private static final int QUALITY_GOOD = 192;
  
  /**
   * Seconds the position takes to move from one track point to the next.
   */
  private static final int TRACK_STEP = 10;
  
  /**
   * A loop of a few hundred meters, followed until another track is written.
   */
  private static final String DEFAULT_TRACK = "<gpx version=\"1.1\"><trk><name>Virtual</name><trkseg>" + "<trkpt lat=\"51.4778\" lon=\"-0.0015\"/><trkpt lat=\"51.4790\" lon=\"-0.0015\"/>"
      + "<trkpt lat=\"51.4790\" lon=\"0.0010\"/><trkpt lat=\"51.4778\" lon=\"0.0010\"/></trkseg></trk></gpx>";
  
  /**
   * Event data of event1 and event2, and the record that generateEvent builds; one record each.
   */
  private static final TableFormat EFT_EVENT = new TableFormat(1, 1);
  private static final TableFormat FIFT_GENERATE_EVENT = new TableFormat(1, 1);
  private static final TableFormat FIFT_CALCULATE = new TableFormat(1, 1);
  /**
   * One float result field, filled by calculate.
   */
  private static final TableFormat FOFT_CALCULATE = new TableFormat(1, 1, "<" + FOF_CALCULATE_RESULT + "><F><D=" + Lres.get().getString("result") + ">");
  
  static
  {
    EFT_EVENT.addField("<" + EF_EVENT_STRING + "><S><D=" + Cres.get().getString("string") + ">");
    EFT_EVENT.addField("<" + EF_EVENT_INT + "><I><D=" + Cres.get().getString("integer") + ">");
    // Only the date may be null (F=N).
    EFT_EVENT.addField("<" + EF_EVENT_DATE + "><D><F=N><D=" + Cres.get().getString("date") + ">");
    
    Map<Object, String> events = new LinkedHashMap<Object, String>();
    events.put(E_EVENT1, Lres.get().getString("event1"));
    events.put(E_EVENT2, Lres.get().getString("event2"));
    // The event type defaults (A=) to event1 and is chosen from the two events; executeFunction
    // checks the choice again.
    FIFT_GENERATE_EVENT.addField(FieldFormat.create("<" + FIF_GENERATE_EVENT_TYPE + "><S><A=" + E_EVENT1 + "><D=" + Cres.get().getString("event") + ">").setSelectionValues(events));
    // The level defaults to INFO and is chosen from EventLevel's values; generateEvent fires with
    // this level, not with the definition's.
    FIFT_GENERATE_EVENT.addField(FieldFormat.create("<" + FIF_GENERATE_EVENT_LEVEL + "><I><A=" + EventLevel.INFO + "><D=" + Cres.get().getString("level") + ">").setSelectionValues(
        EventLevel.getSelectionValues()));
    FIFT_GENERATE_EVENT.addField("<" + FIF_GENERATE_EVENT_STRING + "><S><D=" + Cres.get().getString("string") + ">");
    FIFT_GENERATE_EVENT.addField("<" + FIF_GENERATE_EVENT_INT + "><I><D=" + Cres.get().getString("integer") + ">");
    FIFT_GENERATE_EVENT.addField("<" + FIF_GENERATE_EVENT_DATE + "><D><F=N><D=" + Cres.get().getString("date") + ">");
    
    Map<Object, String> operations = new LinkedHashMap<Object, String>();
    // Keys and labels are the same symbols, and calculate handles exactly these four; the default
    // operation is +.
    for (String operation : new String[] { "+", "-", "*", "/" })
    {
      operations.put(operation, operation);
    }
    FIFT_CALCULATE.addField("<" + FIF_CALCULATE_LEFT_OPERAND + "><F><D=" + Lres.get().getString("leftOperand") + ">");
    FIFT_CALCULATE.addField("<" + FIF_CALCULATE_RIGHT_OPERAND + "><F><D=" + Lres.get().getString("rightOperand") + ">");
    FIFT_CALCULATE.addField(FieldFormat.create("<" + FIF_CALCULATE_OPERATION + "><S><A=+><D=" + Cres.get().getString("operation") + ">").setSelectionValues(operations));
  }
  
  /**
   * Keyed by variable name; the LinkedHashMap keeps the constructor's order for the definition
   * list.
   */
  private final Map<String, VirtualVariable> variables = new LinkedHashMap<String, VirtualVariable>();
  
  /**
   * Shared by RandomVariable and Performance; java.util.Random may be used from several threads.
   */
  private final Random random = new Random();
  
  public VirtualDeviceDriver()
  {
    super(Lres.get().getString("virtualDevice"), null);
    
    // Stored variables keep whatever is written; only readonly is created not writable.
    add(new Stored(V_TABLE, table(), true, Cres.get().getString("table")));
    add(new Stored(V_DATE, single("<" + VF_DATE_DATE + "><D>", Cres.get().getString("date")), true, Cres.get().getString("date")));
    add(new Stored(V_FLOAT, single("<" + VF_FLOAT_FLOAT + "><F>", Lres.get().getString("float")), true, Lres.get().getString("float")));
    add(new Stored(V_BOOLEAN, single("<" + VF_BOOLEAN_BOOLEAN + "><B>", Lres.get().getString("boolean")), true, Lres.get().getString("boolean")));
    add(new Stored(V_INT, single("<" + VF_INT_INT + "><I>", Cres.get().getString("integer")), true, Cres.get().getString("integer")));
    add(new Stored(V_STRING, single("<" + VF_STRING_STRING + "><S>", Cres.get().getString("string")), true, Cres.get().getString("string")));
    add(new Stored(V_NULLABLE, single("<" + VF_NULLABLE_NULLABLE + "><S><F=N>", Lres.get().getString("nullable")), true, Lres.get().getString("nullable")));
    add(new Stored(V_ESELVALS, selection(true), true, Lres.get().getString("eselvals")));
    add(new Stored(V_SELVALS, selection(false), true, Lres.get().getString("selvals")));
    // Not writable; its value is the readonlyValue default of its field.
    add(new Stored(V_READONLY, single("<" + VF_READONLY_STRING + "><S><A=" + Lres.get().getString("readonlyValue") + ">", Cres.get().getString("string")), false, Lres.get().getString("readonly")));
    add(new Stored(V_NORMAL, single("<" + VF_NORMAL_STRING + "><S>", Cres.get().getString("string")), true, Cres.get().getString("normal")));
    // The track field defaults to DEFAULT_TRACK; Position reads whatever this variable holds.
    add(new Stored(V_TRACK, new TableFormat(1, 1, FieldFormat.create("<" + VF_TRACK_TRACK + "><S><D=" + Lres.get().getString("track") + ">").setDefault(DEFAULT_TRACK)), true, Lres
        .get().getString("track")));
    add(new RandomVariable());
    add(new ErrorGenerator());
    add(new Position());
    add(new Performance());
    
    // Each wave overrides value(time, amplitude, period). For example, the sine gives the full
    // amplitude at a quarter period and 0 at half a period.
    add(new VirtualVariable.Wave(V_SINE, Cres.get().getString("sine"), GROUP_REMOTE, GROUP_SETTINGS)
    {
      @Override
      public float value(double time, float amplitude, float period)
      {
        return (float) (amplitude * Math.sin(2 * Math.PI * time / period));
      }
    });
    add(new VirtualVariable.Wave(V_SQUARE, Lres.get().getString("square"), GROUP_REMOTE, GROUP_SETTINGS)
    {
      @Override
      public float value(double time, float amplitude, float period)
      {
        // Plus the amplitude in the first half of each period, minus it in the second. For
        // example, with amplitude 5 and period 10, time 3 gives 5 and time 7 gives -5.
        return phase(time, period) < 0.5 ? amplitude : -amplitude;
      }
    });
    add(new VirtualVariable.Wave(V_TRIANGLE, Lres.get().getString("triangle"), GROUP_REMOTE, GROUP_SETTINGS)
    {
      @Override
      public float value(double time, float amplitude, float period)
      {
        double phase = phase(time, period);
        // Rises from -amplitude at phase 0 through 0 at 0.25 to +amplitude at 0.5, then falls back
        // through 0 at 0.75.
        return (float) (amplitude * (phase < 0.5 ? 4 * phase - 1 : 3 - 4 * phase));
      }
    });
    add(new VirtualVariable.Wave(V_SAWTOOTH, Lres.get().getString("sawtooth"), GROUP_REMOTE, GROUP_SETTINGS)
    {
      @Override
      public float value(double time, float amplitude, float period)
      {
        // Climbs linearly from -amplitude at phase 0 towards +amplitude and drops back as the next
        // period starts; phase 0.75 gives half the amplitude.
        return (float) (amplitude * (2 * phase(time, period) - 1));
      }
    });
  }
  
  /**
   * Where the time lies in its period, from 0 (start) to 1 (end).
   */
  private static double phase(double time, float period)
  {
    // Java's % keeps the sign of the time, so a negative time gives a negative remainder, which is
    // shifted into 0..1. For example, time -2.5 with period 10 gives -0.25, which becomes 0.75.
    double phase = (time % period) / period;
    return phase < 0 ? phase + 1 : phase;
  }
  
  private static TableFormat single(String field, String description)
  {
    TableFormat res = new TableFormat(1, 1);
    // A one-record format with one field, with the description appended as D=.
    res.addField(field + "<D=" + description + ">");
    return res;
  }
  
  private static TableFormat table()
  {
    TableFormat res = new TableFormat();
    res.addField("<" + VF_TABLE_STRING + "><S><D=" + Cres.get().getString("string") + ">");
    res.addField("<" + VF_TABLE_INT + "><I><D=" + Cres.get().getString("integer") + ">");
    res.addField("<" + VF_TABLE_DATE + "><D><F=N><D=" + Cres.get().getString("date") + ">");
    return res;
  }
  
  /**
   * A value chosen from a list, which extendable selection values let the user leave.
   */
  private static TableFormat selection(boolean extendable)
  {
    Map<Object, String> values = new LinkedHashMap<Object, String>();
    // Values 1 to 3, each labelled with the selectionValue text and its number; 1 is the default.
    for (int i = 1; i <= 3; i++)
    {
      values.put(i, Lres.get().getString("selectionValue") + " " + i);
    }
    FieldFormat ff = FieldFormat.create("<" + VF_SELVALS_VALUE + "><I><A=1><D=" + Cres.get().getString("value") + ">").setSelectionValues(values).setExtendableSelectionValues(extendable);
    return new TableFormat(1, 1, ff);
  }
  
  private void add(VirtualVariable variable)
  {
    // A later variable with the same name replaces the earlier one in the map.
    variables.put(variable.getName(), variable);
  }
  
  /**
   * The first record of a settings variable that the device context keeps.
   */
  private static DataRecord settings(DeviceContext context, VirtualVariable variable) throws ContextException
  {
    // Works only after setupDeviceContext has added the settings definition. The settings formats
    // here hold exactly one record, which rec returns.
    return context.getVariable(variable.getSettingsDefinition().getName(), context.getContextManager().getCallerController()).rec();
  }
  
  @Override
  public void setupDeviceContext(DeviceContext deviceContext) throws ContextException
  {
    // The base setup runs first; the settings definitions then go into the context.
    super.setupDeviceContext(deviceContext);
    
    // The settings are kept by the context, where the variables read them from
    for (VirtualVariable variable : variables.values())
    {
      VariableDefinition settings = variable.getSettingsDefinition();
      // Skipped for variables without settings and when the context already has a definition of
      // that name, so repeated setup adds nothing twice.
      if (settings != null && deviceContext.getVariableDefinition(settings.getName()) == null)
      {
        deviceContext.addVariableDefinition(settings);
      }
    }
    
    deviceContext.setDeviceType(DEVICE_TYPE);
  }
  
  @Override
  public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    List<VariableDefinition> res = new LinkedList<VariableDefinition>();
    for (VirtualVariable variable : variables.values())
    {
      // Only device variables are listed; their settings definitions live in the context, not on
      // the device.
      res.add(variable.getDefinition());
    }
    return res;
  }
  
  @Override
  public List<FunctionDefinition> readFunctionDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    List<FunctionDefinition> res = new LinkedList<FunctionDefinition>();
    // calculate takes two operands and an operation and returns one float; generateEvent has no
    // output format.
    res.add(new FunctionDefinition(F_CALCULATE, FIFT_CALCULATE, FOFT_CALCULATE, Cres.get().getString("calculate"), GROUP_REMOTE));
    res.add(new FunctionDefinition(F_GENERATE_EVENT, FIFT_GENERATE_EVENT, null, Lres.get().getString("generateEvent"), GROUP_REMOTE));
    return res;
  }
  
  @Override
  public List<EventDefinition> readEventDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    List<EventDefinition> res = new LinkedList<EventDefinition>();
    for (String name : new String[] { E_EVENT1, E_EVENT2 })
    {
      // The event name also serves as the resource key of its description.
      EventDefinition ed = new EventDefinition(name, EFT_EVENT, Lres.get().getString(name), GROUP_REMOTE);
      ed.setLevel(EventLevel.INFO);
      res.add(ed);
    }
    return res;
  }
  
  @Override
  public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException, DisconnectionException
  {
    // The error key picks the message used when no variable has the definition's name.
    return variable(vd, "devCannotReadVariable").get(getDeviceContext(), vd);
  }
  
  @Override
  public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceValue) throws ContextException, DeviceException, DisconnectionException
  {
    variable(vd, "devCannotWriteVariable").set(getDeviceContext(), vd, value);
  }
  
  private VirtualVariable variable(VariableDefinition vd, String errorKey) throws DeviceException
  {
    VirtualVariable variable = variables.get(vd.getName());
    if (variable == null)
    {
      // The resource text is followed directly by the variable name.
      throw new DeviceException(Cres.get().getString(errorKey) + vd.getName());
    }
    return variable;
  }
  
  @Override
  public DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException, DisconnectionException
  {
    // Both input formats hold exactly one record.
    DataRecord rec = parameters.rec();
    
    if (F_CALCULATE.equals(fd.getName()))
    {
      // For example, 7, 2 and "/" give 3.5 in the one-record result table.
      return new SimpleDataTable(FOFT_CALCULATE, calculate(rec.getFloat(FIF_CALCULATE_LEFT_OPERAND), rec.getFloat(FIF_CALCULATE_RIGHT_OPERAND), rec.getString(FIF_CALCULATE_OPERATION)));
    }
    
    if (F_GENERATE_EVENT.equals(fd.getName()))
    {
      String type = rec.getString(FIF_GENERATE_EVENT_TYPE);
      // Any type other than the two defined events is rejected before anything is fired.
      if (!E_EVENT1.equals(type) && !E_EVENT2.equals(type))
      {
        throw new DeviceException(Lres.get().getString("unknownEvent") + type);
      }
      DataTable data = new SimpleDataTable(EFT_EVENT, rec.getString(FIF_GENERATE_EVENT_STRING), rec.getInt(FIF_GENERATE_EVENT_INT), rec.getDate(FIF_GENERATE_EVENT_DATE));
      // The level comes from the call, so the same event may be fired at any level.
      getDeviceContext().fireEvent(type, rec.getInt(FIF_GENERATE_EVENT_LEVEL), data);
      // No output table, matching the function's null output format.
      return null;
    }
    
    throw new DeviceException(Cres.get().getString("devCannotExecuteFunction") + fd.getName());
  }
  
  private static float calculate(float left, float right, String operation) throws DeviceException
  {
    // Plain float arithmetic, so results are rounded to float precision.
    if ("+".equals(operation))
    {
      return left + right;
    }
    if ("-".equals(operation))
    {
      return left - right;
    }
    if ("*".equals(operation))
    {
      return left * right;
    }
    if ("/".equals(operation))
    {
      // Catches 0 and -0.0 alike; float division would otherwise give infinity or NaN instead of
      // an error.
      if (right == 0)
      {
        throw new DeviceException(Cres.get().getString("divisionByZero"));
      }
      return left / right;
    }
    // A null operation also ends here, since equals on the literals returns false for null.
    throw new DeviceException(Cres.get().getString("unknownOperation") + operation);
  }
  
  /**
   * The track points of a GPX document, in the order of the document.
   */
  static GPSTrack parseTrack(String gpx) throws DeviceException
  {
    GPSTrack track = new GPSTrackImpl();
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // External entities and the external DTD are switched off, and XInclude too below, so
      // parsing does not fetch external entities or DTDs.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setXIncludeAware(false);
      Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
      // Matches trkpt elements at any depth in document order, so the points of several segments
      // or tracks join into one track.
      NodeList points = root.getElementsByTagName("trkpt");
      for (int i = 0; i < points.getLength(); i++)
      {
        Element point = (Element) points.item(i);
        GPSTrackpointImpl tp = new GPSTrackpointImpl();
        // A missing or non-numeric lat or lon fails parseDouble and ends as a DeviceException
        // below.
        tp.setLatitude(Double.parseDouble(point.getAttribute("lat")));
        tp.setLongitude(Double.parseDouble(point.getAttribute("lon")));
        // Only the first point starts a new track.
        tp.setNewTrack(i == 0);
        track.addWaypoint(tp);
      }
    }
    catch (Exception ex)
    {
      throw new DeviceException(Lres.get().getString("badTrack") + ex.getMessage(), ex);
    }
    if (track.size() == 0)
    {
      // A track without points is refused, which also keeps Position from taking a remainder by
      // zero.
      throw new DeviceException(Lres.get().getString("badTrack") + gpx);
    }
    return track;
  }
  
  /**
   * Keeps the last value written, starting from the defaults of its format.
   */
  private static class Stored extends VirtualVariable
  {
    /**
     * Guarded by the synchronized get and set; both hand out and keep clones, not the tables
     * themselves.
     */
    private DataTable value;
    
    Stored(String name, TableFormat format, boolean writable, String description)
    {
      super(new VariableDefinition(name, format, true, writable, description, GROUP_REMOTE));
      value = new SimpleDataTable(format, true);
    }
    
    @Override
    public synchronized DataTable get(DeviceContext context, VariableDefinition vd) throws ContextException, DeviceException
    {
      return value.clone();
    }
    
    @Override
    public synchronized void set(DeviceContext context, VariableDefinition vd, DataTable newValue) throws ContextException, DeviceException
    {
      value = newValue.clone();
    }
  }
  
  /**
   * A random value between minus and plus the amplitude of its settings.
   */
  private class RandomVariable extends VirtualVariable
  {
    /**
     * The amplitude defaults to 100, so reads fall in [-100, 100).
     */
    private final VariableDefinition settings = new VariableDefinition(V_RANDOM_SETTINGS, single("<" + VF_RANDOM_SETTINGS_AMPLITUDE + "><F><A=100.0>", Lres.get().getString("amplitude")), true,
        true, Lres.get().getString("randomSettings"), GROUP_SETTINGS);
    
    RandomVariable()
    {
      // Readable only; the value is new on every read.
      super(new VariableDefinition(V_RANDOM, single("<" + VF_RANDOM_VALUE + "><F>", Cres.get().getString("value")), true, false, Lres.get().getString("random"), GROUP_REMOTE));
    }
    
    @Override
    public DataTable get(DeviceContext context, VariableDefinition vd) throws ContextException
    {
      float amplitude = settings(context, this).getFloat(VF_RANDOM_SETTINGS_AMPLITUDE);
      // nextDouble lies in [0, 1), so 2x-1 lies in [-1, 1) before scaling. For example, 0.75 with
      // amplitude 100 gives 50.
      return new SimpleDataTable(vd.getFormat(), (float) (amplitude * (2 * random.nextDouble() - 1)));
    }
    
    @Override
    public VariableDefinition getSettingsDefinition()
    {
      return settings;
    }
  }
  
  /**
   * Keeps its value like a plain variable, but fails reading or writing while its settings ask for
   * an error.
   */
  private class ErrorGenerator extends Stored
  {
    private final VariableDefinition settings;
    
    ErrorGenerator()
    {
      // The super call must come first, so the settings definition is built after it in the
      // constructor body.
      super(V_ERROR_GENERATOR, single("<" + VF_ERROR_GENERATOR_VALUE + "><I>", Cres.get().getString("value")), true, Lres.get().getString("errorGenerator"));
      TableFormat format = new TableFormat(1, 1);
      format.addField("<" + VF_SHOULD_GENERATE_ERROR_ON_READ + "><B><D=" + Lres.get().getString("errorOnRead") + ">");
      format.addField("<" + VF_SHOULD_GENERATE_ERROR_ON_WRITE + "><B><D=" + Lres.get().getString("errorOnWrite") + ">");
      settings = new VariableDefinition(V_SHOULD_GENERATE_ERROR, format, true, true, Lres.get().getString("shouldGenerateError"), GROUP_SETTINGS);
    }
    
    @Override
    public DataTable get(DeviceContext context, VariableDefinition vd) throws ContextException, DeviceException
    {
      // Reads fail while the flag is set, but the stored value stays.
      check(context, VF_SHOULD_GENERATE_ERROR_ON_READ);
      return super.get(context, vd);
    }
    
    @Override
    public void set(DeviceContext context, VariableDefinition vd, DataTable newValue) throws ContextException, DeviceException
    {
      // Checked before the write, so a refused write leaves the stored value as it was.
      check(context, VF_SHOULD_GENERATE_ERROR_ON_WRITE);
      super.set(context, vd, newValue);
    }
    
    private void check(DeviceContext context, String field) throws ContextException, DeviceException
    {
      // The settings are read on every call, so switching a flag applies to the next read or
      // write.
      if (settings(context, this).getBoolean(field))
      {
        throw new DeviceException(Lres.get().getString("generatedError"));
      }
    }
    
    @Override
    public VariableDefinition getSettingsDefinition()
    {
      return settings;
    }
  }
  
  /**
   * Moves along the track, one point every TRACK_STEP seconds, and back to its start at its end.
   */
  private class Position extends VirtualVariable
  {
    Position()
    {
      super(new VariableDefinition(V_POSITION, GisUtils.VFT_LOCATION, true, false, Cres.get().getString("position"), GROUP_REMOTE));
    }
    
    @Override
    public DataTable get(DeviceContext context, VariableDefinition vd) throws ContextException, DeviceException
    {
      // The track is read and parsed again on each read. A newly written track therefore applies
      // at once, and a bad one makes this read fail.
      VirtualVariable trackVariable = variables.get(V_TRACK);
      GPSTrack track = parseTrack(trackVariable.get(context, trackVariable.getDefinition()).rec().getString(VF_TRACK_TRACK));
      
      // Counts TRACK_STEP steps since the epoch. For example, 25 s gives steps 2.5, so index 2 and
      // fraction 0.5: halfway from point 2 to point 3.
      double steps = System.currentTimeMillis() / 1000.0 / TRACK_STEP;
      // The remainder wraps the index around the track; parseTrack ensures at least one point.
      int index = (int) (Math.floor(steps) % track.size());
      double fraction = steps - Math.floor(steps);
      GPSWaypoint from = track.getWaypoint(index);
      // After the last point comes the first, and a one-point track stays on that point.
      GPSWaypoint to = track.getWaypoint((index + 1) % track.size());
      
      // Straight-line interpolation in degrees between the two points, narrowed to float.
      float latitude = (float) (from.getLatitude() + (to.getLatitude() - from.getLatitude()) * fraction);
      float longitude = (float) (from.getLongitude() + (to.getLongitude() - from.getLongitude()) * fraction);
      // Latitude and longitude go in the order of the location format's fields.
      return new SimpleDataTable(vd.getFormat(), latitude, longitude);
    }
  }
  
  /**
   * A series of samples for performance testing: as many as the settings' count, the newest first
   * and one settings' period (in milliseconds) apart, each with a value, its time and its quality.
   */
  private class Performance extends VirtualVariable
  {
    private final VariableDefinition settings;
    
    Performance()
    {
      // performanceFormat is static because the super call runs before the instance exists.
      super(new VariableDefinition(V_PERFORMANCE, performanceFormat(), true, false, Lres.get().getString("performance"), GROUP_REMOTE));
      TableFormat format = new TableFormat(1, 1);
      // Defaults: 10 samples, 1000 ms apart.
      format.addField("<" + VF_PERFORMANCE_TESTING_COUNT + "><I><A=10><D=" + Cres.get().getString("count") + ">");
      format.addField("<" + VF_PERFORMANCE_TESTING_PERIOD + "><L><A=1000><D=" + Cres.get().getString("period") + ">");
      settings = new VariableDefinition(V_PERFORMANCE_TESTING, format, true, true, Lres.get().getString("performanceTesting"), GROUP_SETTINGS);
    }
    
    @Override
    public DataTable get(DeviceContext context, VariableDefinition vd) throws ContextException
    {
      DataRecord rec = settings(context, this);
      long now = System.currentTimeMillis();
      DataTable res = new SimpleDataTable(vd.getFormat());
      // A count of zero or less gives an empty table. For example, count 3 and period 1000 give
      // the times now, now-1000 and now-2000.
      for (int i = 0; i < rec.getInt(VF_PERFORMANCE_TESTING_COUNT); i++)
      {
        // An int times the long period is a long product, so large periods do not overflow int.
        // The values lie in [0, 1), unlike those of RandomVariable.
        res.addRecord(random.nextFloat(), new Date(now - i * rec.getLong(VF_PERFORMANCE_TESTING_PERIOD)), QUALITY_GOOD);
      }
      return res;
    }
    
    @Override
    public VariableDefinition getSettingsDefinition()
    {
      return settings;
    }
  }
  
  private static TableFormat performanceFormat()
  {
    TableFormat res = new TableFormat();
    // The field order matches the value, time, quality order of Performance's addRecord.
    res.addField("<" + VF_PERFORMANCE_VALUE + "><F><D=" + Cres.get().getString("value") + ">");
    res.addField("<" + VF_PERFORMANCE_TIMESTAMP + "><D><D=" + Cres.get().getString("timestamp") + ">");
    res.addField("<" + VF_PERFORMANCE_QUALITY + "><I><D=" + Lres.get().getString("quality") + ">");
    return res;
  }
}
