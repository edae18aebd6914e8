/*
 * Runs operating-system commands as a device. Each row of the periodic-executions table becomes a
 * variable, and each row of the on-demand table becomes a function. readVariableValue and
 * executeFunction find the row again by name and pass its command, arguments, timeout and encoding
 * to process. process starts the command, reads its standard output and error streams, and waits
 * for the exit code. It returns these as a one-record result table. Started processes are kept in
 * a shared list so that disconnect can destroy any that are still running.
 */
package com.renretec.linkserver.plugin.device.application;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ApplicationDeviceDriver extends AbstractDeviceDriver {

    public static Logger LOGGER = Logger.getLogger("ag.device.application");

    public static final String DEVICE_TYPE = "application";
   
    public static final String V_PERIODIC_EXECUTIONS_TABLE = "periodicExecutions";
    public static final String V_ON_DEMAND_EXECUTIONS_TABLE = "onDemandExecutions";
    
    public static final String VF_NAME = "name";
    public static final String VF_DESCRIPTION = "description";
    public static final String VF_COMMAND = "command";
    public static final String VF_ARGUMENTS = "arguments";
    public static final String VF_ARGUMENT = "argument";
    public static final String VF_TIMEOUT = "timeout";
    public static final String VF_ENCODING = "encoding";
    
    public static final String VF_EXIT_CODE = "exitCode";
    public static final String VF_OUTPUT = "output";
    public static final String VF_ERRORS = "errors";


    public final static String DRIVER_DESCRIPTION = Lres.get().getString("applicationDescription");

    /**
     * Holds the processes started by process that have not yet finished. Execution threads add and
     * remove entries and disconnect empties the list, so the list is synchronized.
     */
    private final List<Process> processed = Collections.synchronizedList(new LinkedList<Process>());

    /**
     * Has one string column per argument. It is the default value of the arguments column of
     * periodic rows and also the input format of every on-demand function.
     */
    public static TableFormat VFT_ARGUMENTS = new TableFormat();

    static {
        VFT_ARGUMENTS.addField(FieldFormat.create(VF_ARGUMENT, 'S', Lres.get().getString(VF_ARGUMENT)));
    }

    public static TableFormat VFT_PERIODIC_EXECUTIONS = new TableFormat();
    static {
        VFT_PERIODIC_EXECUTIONS.addField(FieldFormat.create(VF_NAME, 'S', Cres.get().getString("name")));
        VFT_PERIODIC_EXECUTIONS.addField(FieldFormat.create(VF_DESCRIPTION, 'S', Cres.get().getString("description")));
        VFT_PERIODIC_EXECUTIONS.addField(FieldFormat.create(VF_COMMAND, 'S', Cres.get().getString("command")));
        // The default is an empty table, so a periodic row with no arguments runs the bare
        // command.
        VFT_PERIODIC_EXECUTIONS.addField(FieldFormat.create(VF_ARGUMENTS, 'T', Lres.get().getString(VF_ARGUMENTS)).setDefault(new DataTable(VFT_ARGUMENTS)));
        // The value is passed to Timer.schedule as the delay before the process is destroyed. Null
        // or a value of zero or less means the process gets no timeout.
        VFT_PERIODIC_EXECUTIONS.addField(FieldFormat.create(VF_TIMEOUT, 'L', Cres.get().getString("timeout")).setEditor("period"));
        // The default is the localized "default" text, which process turns into null so that the
        // platform charset is used. Names outside the list may be entered because the selection
        // values are extendable.
        VFT_PERIODIC_EXECUTIONS.addField(FieldFormat.create(VF_ENCODING, 'S', Cres.get().getString("encoding")).setExtendableSelectionValues(true).setSelectionValues(getEncodingMap()).setDefault(Cres.get().getString("default")));
    }

    /**
     * Static initializers run in textual order, so this clone already has every periodic column.
     * The arguments column is dropped because functions take their arguments from the caller.
     */
    public static TableFormat VFT_ON_DEMAND_EXECUTIONS = VFT_PERIODIC_EXECUTIONS.clone();
    static {
        VFT_ON_DEMAND_EXECUTIONS.removeField(VF_ARGUMENTS);
    }

    /**
     * process adds exactly one record per execution. A field is left null when the exit code or
     * the output could not be obtained.
     */
    public static TableFormat VFT_CONNECTION_RESULT = new TableFormat(1, 1);
    static {
        VFT_CONNECTION_RESULT.addField(FieldFormat.create(VF_EXIT_CODE, 'I', Lres.get().getString("resultExitCode")).setNullable(true));
        VFT_CONNECTION_RESULT.addField(FieldFormat.create(VF_OUTPUT, 'S', Lres.get().getString("resultOutput")).setEditor("textarea").setNullable(true));
        VFT_CONNECTION_RESULT.addField(FieldFormat.create(VF_ERRORS, 'S', Lres.get().getString("resultErrors")).setEditor("textarea").setNullable(true));
    }

    /**
     * Each charset name is both key and label. A LinkedHashMap keeps the order listed here, with
     * UTF-8 first.
     */
    private static Map<Object, String> getEncodingMap() {
        final String[] encoding = { "UTF-8", "CP437", "CP737", "CP850", "CP852", "CP855", "CP857", "CP858", "CP860", "CP861", "CP862", "CP863", "CP865", "CP866", "CP869", "CP872", "KOI8-R", "KOI8-U", "KOI7", "CP1250", "CP1251", "CP1252", "CP1253", "CP1254", "CP1255", "CP1256", "CP1257", "CP1258", "ASCII" };
        Map<Object, String> map = new LinkedHashMap<Object, String>();
        for(String e : encoding) {
            map.put(e, e);
        }
        return map;
    }    
    
    public ApplicationDeviceDriver() {
        super(Lres.get().getString("application"), DRIVER_DESCRIPTION, null);
    }

    @Override
    public void setupDeviceContext(DeviceContext aDeviceContext) throws ContextException {
        super.setupDeviceContext(aDeviceContext);
        // Both tables are writable only by users with manager permissions. Their rows drive
        // readVariableDefinitions and readFunctionDefinitions.
        VariableDefinition variableDefinition = new VariableDefinition(V_PERIODIC_EXECUTIONS_TABLE, VFT_PERIODIC_EXECUTIONS, true, true, Lres.get().getString(V_PERIODIC_EXECUTIONS_TABLE), "access");
        variableDefinition.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        getDeviceContext().addVariableDefinition(variableDefinition);

        variableDefinition = new VariableDefinition(V_ON_DEMAND_EXECUTIONS_TABLE, VFT_ON_DEMAND_EXECUTIONS, true, true, Lres.get().getString(V_ON_DEMAND_EXECUTIONS_TABLE), "access");
        variableDefinition.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        getDeviceContext().addVariableDefinition(variableDefinition);

        getDeviceContext().setDefaultSynchronizationPeriod(600000L);

        getDeviceContext().setDeviceType(DEVICE_TYPE);
    }

    @Override
    public void connect() throws DeviceException {
        super.connect();
    }

    @Override
    public void disconnect() throws DeviceException {
        // Iterating a synchronized list needs a lock on the list itself. Holding that lock also
        // stops process from adding or removing entries during the loop.
        synchronized (processed) {
            for (Process process : processed) {
                if(process != null) {
                    process.destroy();
                }                
            }
            processed.clear();
        }
        super.disconnect();
    }

    @Override
    public boolean isUsesAssets() {
        return false;
    }

    @Override
    public boolean isUsesConnections() {
        return true;
    }
    
    @Override
    public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException {
        List<VariableDefinition> defs = new LinkedList<VariableDefinition>();
        // Each periodic row yields one variable, named by the row's name field and with the result
        // format.
        DataTable data = getDeviceContext().getVariable(V_PERIODIC_EXECUTIONS_TABLE, getDeviceContext().getCallerController());
        for(DataRecord rec : data.getRecords()) {
            VariableDefinition vd = new VariableDefinition(rec.getString(VF_NAME), VFT_CONNECTION_RESULT, true, false, rec.getString(VF_DESCRIPTION), "remote");
            defs.add(vd);
        }
        return defs;
    }

    
    @Override
    public DataTable readVariableValue(VariableDefinition vd) throws DeviceException, ContextException, DisconnectionException {
        String name = vd.getName();
        // If no periodic row has this name, the method returns null and no command is run.
        DataRecord rec = findRecordFromPeriodicTable(name);
        if(rec == null) {
            return null;
        }        
        String command = rec.getString(VF_COMMAND);
        DataTable arguments = rec.getDataTable(VF_ARGUMENTS);
        Long timeout = rec.getLong(VF_TIMEOUT);
        String encoding = rec.getString(VF_ENCODING);
        return process(command, arguments, timeout, encoding);
    }

    /**
     * Builds the command line from cmd followed by each argument string. For example, "ping" with
     * argument rows "-c" and "1" gives ping, -c, 1.
     */
    private DataTable process(String cmd, DataTable arguments, Long timeout, String encoding) {
        // Команда
        List<String> command = new LinkedList<String>();
        command.add(cmd);
        // Параметры
        for(DataRecord argument : arguments.getRecords()) {
            command.add(argument.getString(VF_ARGUMENT));
        }
        
        Process currentProcess = null;
        Timer timer = null;
        final DataTable result = new DataTable(VFT_CONNECTION_RESULT);
        try {
            String resultOut = "";
            String resultErr = "";
            // start throws IOException when the command cannot be launched. That case is handled
            // by the catch below, which returns a result instead of throwing.
            final Process process = new ProcessBuilder(command).start();
            currentProcess = process;
            processed.add(process);
            
            // Если был заданы тайм аут
            if(timeout != null && timeout > 0) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Destroying the process closes its pipes. The blocking reads then end and
                        // waitFor returns, so the timed-out call still produces a result.
                        process.toHandle().destroy();
                    }
                }, timeout);
            }
            
            // Читаем результат. Это блокирующая операция
            InputStream is = process.getInputStream();
            StringWriter writer = new StringWriter();
            // An empty encoding or the default one is turned into null so that IOUtils falls back
            // to the platform default charset.
            if(encoding != null && (encoding.isEmpty() || encoding.equals(Cres.get().getString("default")))) {
                encoding = null;
            }
            // The error stream is read on its own thread while standard output is read here:
            // otherwise a command that fills the error pipe blocks, and this read never ends.
            final InputStream errorStream = process.getErrorStream();
            final StringWriter errorWriter = new StringWriter();
            // The error-reader thread needs an effectively final copy of the encoding.
            final String errorEncoding = encoding;
            Thread errorReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        IOUtils.copy(errorStream, errorWriter, errorEncoding);
                    } catch (IOException ex) {
                        LOGGER.warn(ex.getMessage(), ex);
                    }
                }
            });
            errorReader.start();
            // Blocks until the process closes its standard output, which normally happens when it
            // exits or is destroyed.
            IOUtils.copy(is, writer, encoding);
            resultOut = writer.toString();
            
            // Код завершения если есть
            try {
                // Wait until the error stream has been read to its end
                errorReader.join();
                resultErr = errorWriter.toString();
                // waitFor is called only after both streams have been fully read, so neither pipe
                // can stall the process while this thread waits.
                result.addRecord(process.waitFor(), resultOut, resultErr);
            } catch(InterruptedException ex) {
                // If the wait is interrupted, the exit code is left null. resultErr is still empty
                // when the interruption came during join.
                result.addRecord(null, resultOut, resultErr);
            }
            return result;
        } catch (IOException ex) {
            String mess = ex.getMessage();
            // When the exception has a cause, the cause is logged; otherwise the exception itself
            // is logged.
            Throwable throwable = (ex.getCause() == null) ? ex : ex.getCause();
            LOGGER.warn(mess, throwable);
            // Launch or read failures yield a record with a null exit code, null output and the
            // message as errors.
            result.addRecord(null, null, mess);
            return result;            
        } finally {
            // Cancelling the timer stops it from destroying an already finished process, and it
            // ends the timer thread.
            if(timer != null) {
                timer.cancel();
            }
            synchronized (processed) {
                // Removing the process here, on every path, keeps disconnect from destroying a
                // process that has already been handled.
                if(currentProcess != null && processed.contains(currentProcess)) {
                    processed.remove(currentProcess);
                }                
            }
        }        
    }
    
    /**
     * Scans the rows in order and returns the first one whose name equals the given name, or null
     * if none matches.
     */
    private DataRecord findRecordFromPeriodicTable(String name) throws ContextException {
        DataRecord res = null;
        DataTable data = getDeviceContext().getVariable(V_PERIODIC_EXECUTIONS_TABLE, getDeviceContext().getCallerController());
        for (DataRecord rec : data.getRecords()) {
            if(rec.getString(VF_NAME).equals(name)) {
                return rec;
            }
        }
        return res;
    }
    
    /**
     * Works like findRecordFromPeriodicTable but on the on-demand table.
     */
    private DataRecord findRecordFromOnDemandTable(String name) throws ContextException {
        DataRecord res = null;
        DataTable data = getDeviceContext().getVariable(V_ON_DEMAND_EXECUTIONS_TABLE, getDeviceContext().getCallerController());
        for (DataRecord rec : data.getRecords()) {
            if(rec.getString(VF_NAME).equals(name)) {
                return rec;
            }
        }
        return res;
    }

    @Override
    public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceValue) throws ContextException, DeviceException, DisconnectionException {
        super.writeVariableValue(vd, value, deviceValue);
    }

    @Override
    public List<FunctionDefinition> readFunctionDefinitions() throws ContextException, DeviceException, DisconnectionException {
        List<FunctionDefinition> defs = new LinkedList<FunctionDefinition>();
        DataTable data = getDeviceContext().getVariable(V_ON_DEMAND_EXECUTIONS_TABLE, getDeviceContext().getCallerController());
        for (DataRecord rec : data.getRecords()) {
            // Each function takes an arguments table as input and returns the one-record result
            // table.
            FunctionDefinition vd = new FunctionDefinition(rec.getString(VF_NAME), VFT_ARGUMENTS, VFT_CONNECTION_RESULT, rec.getString(VF_DESCRIPTION), "remote");
            defs.add(vd);
        }
        return defs;
    }

    @Override
    public DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException, DisconnectionException {
        String name = fd.getName();
        DataRecord rec = findRecordFromOnDemandTable(name);
        if(rec == null) {
            return null;
        }        
        String command = rec.getString(VF_COMMAND);
        Long timeout = rec.getLong(VF_TIMEOUT);
        String encoding = rec.getString(VF_ENCODING);
        // The caller's parameters table takes the place of the stored arguments column, which the
        // on-demand format does not have.
        return process(command, parameters, timeout, encoding);
    }

    @Override
    public void accessSettingUpdated(String nameString) {
        super.accessSettingUpdated(nameString);
    }


}
