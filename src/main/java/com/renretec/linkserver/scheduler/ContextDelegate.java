/*
 * Stores the scheduler's jobs, triggers and related records in server contexts, not in plain JDBC
 * tables, and serves them through the DriverDelegate calls. Each job context holds a "details"
 * table and a "triggers" table. Listeners, calendars, fired triggers, paused groups and scheduler
 * check-ins live in tables of the "scheduler" context. Writes fetch a table variable with the
 * caller controller, change it through insert, update, deleteByKeys or deleteAll, and store it
 * back with setVariable. Many reads instead run a QueryHelper query through SQLFacade and turn its
 * rows into Quartz keys, triggers or states, and every such read closes its QueryResult in
 * closeResultSet. Job and trigger data maps are Java-serialized, or written as Properties text
 * when canUseProperties is true, and kept as ASCII strings.
 */
package com.renretec.linkserver.scheduler;

import com.renretec.linkserver.plugin.context.jobs.JobHelper;
import com.renretec.linkserver.plugin.context.jobs.JobContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableQuery;
import com.renretec.aggregate.common.datatable.QueryCondition;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.query.sql.QueryResult;
import com.renretec.linkserver.query.sql.SQLFacade;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.quartz.Calendar;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.jdbcjobstore.FiredTriggerRecord;
import org.quartz.impl.jdbcjobstore.SchedulerStateRecord;
import org.quartz.spi.ClassLoadHelper;
import org.quartz.utils.Key;
import org.quartz.utils.TriggerStatus;

/**
 * Each public method answers one DriverDelegate call. Jobs are reached by two paths: the group's
 * context (a JobsContext), whose child carries the job's name, and the job context at the
 * "group.job" path built by getJobContextName. The trigger methods expand JOB_CONTEXT_MASK to
 * every job context and change only the records their queries match.
 */
public class ContextDelegate implements DriverDelegate
{
    /**
     * Mask built from two wildcards. ContextUtils.expandMaskToContexts turns it into the list of
     * all job contexts, which the counting, state-update and delete methods walk in turn.
     */
    public static final String JOB_CONTEXT_MASK = ContextUtils.jobContextName("*", "*");
    /**
     * Path of the context whose tables hold job and trigger listeners, calendars, fired triggers,
     * paused trigger groups and scheduler check-ins.
     */
    public static final String SCHEDULER_CONTEXT_NAME = "scheduler";
    
    /**
     * Scheduler instance that this delegate writes into fired-trigger records and into the names
     * of recovery triggers. Methods that take an instanceId parameter shadow it and use the
     * argument instead.
     */
    protected String instanceId;
    /**
     * Taken from the server once, at construction. It is passed to every table read and write,
     * while mask expansion calls Server.getCallerController() again on each call.
     */
    protected CallerController callerController;
    
    public ContextDelegate(String instanceId)
    {
        this.instanceId = instanceId;
        this.callerController = Server.getCallerController();
    }
    
    /**
     * Selects the job-data format. False, as here, means Java object serialization. A subclass
     * that overrides this to return true switches serializeJobData and the readers to Properties
     * text, whose keys and values must all be Strings.
     */
    protected boolean canUseProperties()
    {
        return false;
    }
    
    /**
     * Passed to every SQLFacade.executeSelect call. Because it is protected, a subclass can supply
     * another controller for SQL reads, while table access keeps using the field directly.
     */
    protected CallerController getCallerController()
    {
        return callerController;
    }
    
    /**
     * Update all of the triggers of the scheduler from the given state to the
     * new state, if they are in one of the old states.
     */
    @Override
    public int updateTriggerStatesFromOtherStates(String newState, String oldState1,
            String oldState2) throws ContextException
    {
        // Walks every job context and runs two updates per job, one for each old state, adding up
        // the records each update touched. If newState equals oldState2, records moved by the
        // first update match the second one too and are counted twice.
        List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, Server.getContextManager(), Server.getCallerController());
        int count = 0;
        
        for (Context child : children)
        {
            count += update(child, "triggers", new DataTableQuery(new QueryCondition("triggerState", oldState1)), new QueryCondition("triggerState", newState));
            count += update(child, "triggers", new DataTableQuery(new QueryCondition("triggerState", oldState2)), new QueryCondition("triggerState", newState));
        }
        
        return count;
    }
    
    /**
     * Get all of the Triggers that have misfired - according to the first
     * parameter.
     */
    @Override
    public Key[] selectMisfiredTriggers(long ts) throws ContextException
    {
        QueryResult result = null;
        
        try
        {
            String query = QueryHelper.selectMisfiredTriggers();
            
            // The cutoff is bound as a SQL Timestamp built from ts in milliseconds. Column 1 of
            // each row holds the trigger name and column 2 its group.
            result = SQLFacade.executeSelect(query, null, getCallerController(), new Timestamp(ts));
            
            ResultSet rs = result.getResultSet();
            ArrayList list = new ArrayList();
            
            while (rs.next())
            {
                String triggerName = rs.getString(1);
                String groupName = rs.getString(2);
                
                list.add(new Key(triggerName, groupName));
            }
            
            // When no rows come back the result is a zero-length array, never null.
            Key[] kArray = (Key[]) list.toArray(new Key[0]);
            
            return kArray;
        } catch (Exception ex)
        {
            // Any failure, from SQL or elsewhere, is rethrown as a ContextException that keeps the
            // cause. The finally block closes the result in both cases.
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    /**
     * Get all of the Triggers in the given state.
     */
    @Override
    public Key[] selectTriggersInState(String state) throws ContextException
    {
        QueryResult result = null;
        
        try
        {
            String query = QueryHelper.selectTriggersInState();
            
            // The state is bound as the only parameter of the helper's query, and each row yields
            // a key from its first two columns.
            result = SQLFacade.executeSelect(query, null, getCallerController(), state);
            
            ResultSet rs = result.getResultSet();
            ArrayList list = new ArrayList();
            
            while (rs.next())
                list.add(new Key(rs.getString(1), rs.getString(2)));
            
            Key[] kArray = (Key[]) list.toArray(new Key[0]);
            
            return kArray;
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    /**
     * Get all of the Triggers that have misfired, and are in the given state.
     */
    @Override
    public Key[] selectMisfiredTriggersInState(String state, long ts) throws ContextException
    {
        QueryResult result = null;
        
        try
        {
            String query = QueryHelper.selectMisfiredTriggersInState();
            
            // Parameters are bound in the order timestamp, then state.
            result = SQLFacade.executeSelect(query, null, getCallerController(), new Timestamp(ts), state);
            
            ResultSet rs = result.getResultSet();
            ArrayList list = new ArrayList();
            
            while (rs.next())
            {
                String triggerName = rs.getString(1);
                String groupName = rs.getString(2);
                
                list.add(new Key(triggerName, groupName));
            }
            
            Key[] kArray = (Key[]) list.toArray(new Key[0]);
            
            return kArray;
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    /**
     * Get the names of all of the triggers in the given states that have
     * misfired - according to the given timestamp. No more than count will
     * be returned.
     */
    @Override
    public boolean selectMisfiredTriggersInStates(String state1, long ts, int count,
            List resultList) throws ContextException
    {
        QueryResult result = null;
        
        try
        {
            String query = QueryHelper.selectMisfiredTriggersInStates();
            
            result = SQLFacade.executeSelect(query, null, getCallerController(), new Timestamp(ts), state1);
            
            ResultSet rs = result.getResultSet();
            
            boolean hasReachedLimit = false;
            
            // The rs.next() call runs before the limit check, so one row past the limit is read
            // but not added. Example with count 2, an empty list and three rows: rows one and two
            // are added, and on row three the size equals 2, so the flag is set and the method
            // returns true. With exactly two rows, the result set runs out first and the method
            // returns false.
            while (rs.next() && (hasReachedLimit == false))
            {
                // resultList may already hold keys from the caller, and those count toward the
                // limit.
                if (resultList.size() == count)
                    hasReachedLimit = true;
                else
                {
                    String triggerName = rs.getString(1);
                    String groupName = rs.getString(2);
                    
                    resultList.add(new Key(triggerName, groupName));
                }
            }
            
            // True means more matching rows existed than the list could take. False means the rows
            // ran out first.
            return hasReachedLimit;
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    /**
     * Get the number of triggers in the given states that have
     * misfired - according to the given timestamp.
     */
    @Override
    public int countMisfiredTriggersInStates(String state1, long ts) throws ContextException
    {
        QueryResult result = null;
        
        try
        {
            String query = QueryHelper.countMisfiredTriggersInStates();
            
            // The same state value is bound to both parameters of the count query, after the
            // timestamp.
            result = SQLFacade.executeSelect(query, null, getCallerController(), new Timestamp(ts), state1, state1);
            
            ResultSet rs = result.getResultSet();
            
            // A ContextException thrown here is caught by the catch below and wrapped in a second
            // ContextException with the same message.
            if (rs.next() == false)
                throw new ContextException("No misfired trigger count returned.");
            else
                return rs.getInt(1);
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    /**
     * Get just the keys (names) of the triggers that have misfired with
     * the given trigger group and in the given state.
     */
    @Override
    public Key[] selectMisfiredTriggersInGroupInState(String groupName,
            String state, long ts) throws ContextException
    {
        QueryResult result = null;
        
        try
        {
            String query = QueryHelper.selectMisfiredTriggersInGroupInState();
            
            // The timestamp, group and state are bound in that order. Because the group is a query
            // parameter, only the trigger name is read from each row, and every key takes
            // groupName as its group.
            result = SQLFacade.executeSelect(query, null, getCallerController(), new Timestamp(ts), groupName, state);
            
            ResultSet rs = result.getResultSet();
            ArrayList list = new ArrayList();
            
            while (rs.next())
            {
                String triggerName = rs.getString(1);
                
                list.add(new Key(triggerName, groupName));
            }
            
            Key[] kArray = (Key[]) list.toArray(new Key[0]);
            
            return kArray;
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    /**
     * Rebuilds, as one-shot recovery triggers, the fired-trigger records that this instance wrote
     * for jobs that request recovery. Each recovery trigger targets the original job and carries
     * the original trigger's data map.
     */
    @Override
    public Trigger[] selectTriggersForRecoveringJobs() throws ContextException, IOException, ClassNotFoundException
    {
        DataTable table = getSchedulerContext().getVariable("firedTriggers", callerController);
        DataTableQuery query = new DataTableQuery(new QueryCondition("instanceName", instanceId), new QueryCondition("requestsRecovery", true));
        
        // Seed for the suffix of recovery trigger names, incremented once per record so that names
        // within one call stay distinct. With instance "n1" and a seed of 1000, the first two
        // triggers are recover_n1_1000 and recover_n1_1001.
        long dumId = System.currentTimeMillis();
        ArrayList list = new ArrayList();
        DataRecord rec;
        // Each matched record is removed from the fetched table after use, so the next select
        // returns the next match. The loop ends when select finds no more.
        while ((rec = table.select(query)) != null)
        {
            String jobName = rec.getString("name");
            String jobGroup = rec.getString("jobGroup");
            String trigName = rec.getString("triggerName");
            String trigGroup = rec.getString("triggerGroup");
            long firedTime = rec.getLong("firedTime");
            int priority = rec.getInt("priority");
            
            // The recovery trigger starts at the original fire time in group RECOVERING_JOBS. Its
            // FIRE_NOW misfire instruction makes it fire at once when that time has already
            // passed.
            SimpleTrigger rcvryTrig = new SimpleTrigger("recover_" +
                    instanceId + "_" + String.valueOf(dumId++),
                    "RECOVERING_JOBS", new Date(firedTime));
            rcvryTrig.setJobName(jobName);
            rcvryTrig.setJobGroup(jobGroup);
            rcvryTrig.setPriority(priority);
            rcvryTrig.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW);
            
            // The original trigger's data map is loaded through SQL and extended with the
            // trigger's name, its group and its fire time, the last as a decimal string of
            // milliseconds.
            JobDataMap jd = selectTriggerJobDataMap(trigName, trigGroup);
            jd.put("QRTZ_FAILED_JOB_ORIG_TRIGGER_NAME", trigName);
            jd.put("QRTZ_FAILED_JOB_ORIG_TRIGGER_GROUP", trigGroup);
            jd.put("QRTZ_FAILED_JOB_ORIG_TRIGGER_FIRETIME_IN_MILLISECONDS_AS_STRING",
                    String.valueOf(firedTime));
            rcvryTrig.setJobDataMap(jd);
            
            list.add(rcvryTrig);
            table.removeRecord(rec);
        }
        return (Trigger[]) list.toArray(new Trigger[0]);
    }
    
    @Override
    public int deleteFiredTriggers() throws ContextException
    {
        return deleteAll(getSchedulerContext(), "firedTriggers");
    }
    
    /**
     * Counts the records, then replaces the variable with a new empty table of the same format
     * instead of removing records one by one. The count taken before clearing is returned, so an
     * empty table gives 0.
     */
    private int deleteAll(Context con, String varName) throws ContextException
    {
        DataTable table = con.getVariable(varName, callerController);
        int count = table.getRecordCount();
        table = new DataTable(table.getFormat());
        con.setVariable(varName, callerController, table);
        return count;
    }
    
    @Override
    public int deleteFiredTriggers(String instanceId) throws ContextException
    {
        // Removes only the fired-trigger records whose instanceName matches the argument, which
        // can differ from this delegate's own instanceId.
        return deleteByKeys(getSchedulerContext(), "firedTriggers", new QueryCondition("instanceName", instanceId));
    }
    
    @Override
    public int insertJobDetail(JobDetail job) throws IOException, ContextException
    {
        // The job's group names its JobsContext and the job's name names the child within it.
        // update is called with no query, so the values go into every record already in the
        // child's details table. An empty table yields 0 and no listeners are stored.
        JobsContext jobsContext = getJobsContextForJob(job);
        Context jobCon = jobsContext.getChild(job.getName(), callerController);
        
        // The serialized bytes are stored as an ASCII-decoded string in jobData. getObjectFromBlob
        // and getMapFromProperties rebuild the bytes with the same charset.
        ByteArrayOutputStream baos = serializeJobData(job.getJobDataMap());
        int insertResult = update(jobCon, "details", null,
                new QueryCondition("jobClassName", job.getJobClass().getName()),
                new QueryCondition("isDurable", job.isDurable()),
                new QueryCondition("isVolatile", job.isVolatile()),
                new QueryCondition("isStateful", job.isStateful()),
                new QueryCondition("requestsRecovery", job.requestsRecovery()),
                new QueryCondition("jobData", baos == null ? null : baos.toString(StringUtils.ASCII_CHARSET.name())));
        
        // Listeners are recorded only after the details were written to at least one record.
        if (insertResult > 0)
        {
            String[] jobListeners = job.getJobListenerNames();
            for (int i = 0; jobListeners != null && i < jobListeners.length; i++)
                insertJobListener(job, jobListeners[i]);
        }
        
        return insertResult;
    }
    
    @Override
    public int updateJobDetail(JobDetail job) throws IOException, ContextException
    {
        ByteArrayOutputStream baos = serializeJobData(job.getJobDataMap());
        
        // Unlike insertJobDetail, this finds the job context through JobHelper by name and group,
        // and rewrites every record of its details table.
        Context jobCon = getExistingJobContext(job);
        int insertResult = update(jobCon, "details", null,
                new QueryCondition("jobClassName", job.getJobClass().getName()),
                new QueryCondition("isDurable", job.isDurable()),
                new QueryCondition("isVolatile", job.isVolatile()),
                new QueryCondition("isStateful", job.isStateful()),
                new QueryCondition("requestsRecovery", job.requestsRecovery()),
                new QueryCondition("jobData", baos == null ? null : baos.toString(StringUtils.ASCII_CHARSET.name())));
        
        if (insertResult > 0)
        {
            // Old listener rows are removed before the new ones are added. This keeps the stored
            // set equal to the job's current list instead of growing with each update.
            deleteJobListeners(job.getName(), job.getGroup());
            
            String[] jobListeners = job.getJobListenerNames();
            for (int i = 0; jobListeners != null && i < jobListeners.length; i++)
                insertJobListener(job, jobListeners[i]);
        }
        
        return insertResult;
    }
    
    @Override
    public Key[] selectTriggerNamesForJob(String jobName, String groupName) throws ContextException
    {
        QueryResult result = null;
        
        try
        {
            String query = QueryHelper.selectTriggersForJob();
            
            // Job name and group are bound in that order, and each row yields a trigger's name and
            // group.
            result = SQLFacade.executeSelect(query, null, getCallerController(), jobName, groupName);
            
            ResultSet rs = result.getResultSet();
            ArrayList list = new ArrayList(10);
            
            while (rs.next())
            {
                String trigName = rs.getString(1);
                String trigGroup = rs.getString(2);
                
                list.add(new Key(trigName, trigGroup));
            }
            
            Key[] kArray = (Key[]) list.toArray(new Key[0]);
            
            return kArray;
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    @Override
    public int deleteJobListeners(String jobName, String groupName) throws ContextException
    {
        // Removes every jobListeners row of the scheduler context that matches both the job name
        // and the group, and returns how many were removed.
        return deleteByKeys(getSchedulerContext(), "jobListeners",
                new QueryCondition("name", jobName),
                new QueryCondition("jobGroup", groupName));
    }
    
    @Override
    public int deleteJobDetail(String jobName, String groupName)
            throws ContextException
    {
        return 1; // do-nothing
    }
    
    @Override
    public boolean isJobStateful(String jobName, String groupName)
            throws ContextException
    {
        // An unknown job reads as not stateful. Otherwise the flag comes from the record that
        // rec() returns for the job's details table.
        Context job = getExistingJobContext(jobName, groupName);
        if (job == null)
            return false;
        return job.getVariable("details", callerController).rec().getBoolean("isStateful");
    }
    
    private Context getSchedulerContext()
            
    {
        // Looked up through the context manager on every call and never cached.
        return Server.getContextManager().get(SCHEDULER_CONTEXT_NAME, callerController);
    }
    
    static String getJobContextName(String jobName, String groupName)
    {
        // The path is the group, a dot, then the job name: group "reports" and job "daily" give
        // "reports.daily".
        return groupName + "." + jobName;
    }

    private Context getExistingJobContext(JobDetail job) {
        // Used by the methods that start from a JobDetail. It delegates to JobHelper, while the
        // String overload below builds the "group.job" path itself.
        return JobHelper.getExistingJobContext(job.getName(), job.getGroup(), callerController);
    }

    private JobContext getExistingJobContext(String jobName, String groupName)
    {
        // Returns null when no context exists at that path. The cast requires any context found
        // there to be a JobContext.
        return (JobContext)Server.getContextManager().get(getJobContextName(jobName, groupName), callerController);
    }
    
    private JobsContext getJobsContextForJob(JobDetail job)
    {
        return getJobsContextForJob(job.getGroup());
    }
    
    private JobsContext getJobsContextForJob(String groupName)
    {
        // The group name is used directly as the path of the context that holds the group's jobs.
        return (JobsContext)Server.getContextManager().get(groupName, callerController);
    }
    
    @Override
    public boolean jobExists(String jobName, String groupName)
            throws ContextException
    {
        // A job exists when a context is found at its "group.job" path. The job's tables are not
        // inspected.
        Context job = getExistingJobContext(jobName, groupName);
        if (job != null)
            return true;
        else
            return false;
    }
    
    @Override
    public int updateJobData(JobDetail job) throws IOException, ContextException
    {
        ByteArrayOutputStream baos = serializeJobData(job.getJobDataMap());
        
        Context jobCon = getExistingJobContext(job);
        // Writes only the jobData field into every record of the job's details table and returns
        // how many records it touched.
        return update(jobCon, "details", null, new QueryCondition("jobData", baos == null ? null : baos.toString(StringUtils.ASCII_CHARSET.name())));
    }
    
    @Override
    public int insertJobListener(JobDetail job, String listener) throws ContextException
    {
        Context con = getSchedulerContext();
        
        // The listener row is added to the scheduler context's table, which selection and
        // deletion also use.
        return insert(con, "jobListeners",
                new QueryCondition("name", job.getName()),
                new QueryCondition("jobGroup", job.getGroup()),
                new QueryCondition("jobListener", listener));
    }
    
    @Override
    public String[] selectJobListeners(String jobName, String groupName) throws ContextException
    {
        Context con = getSchedulerContext();
        // The LinkedHashSet drops repeated listener names and keeps the order in which they were
        // first seen.
        Set<String> listeners = new LinkedHashSet<String>();
        DataTable table = con.getVariable("jobListeners", callerController);
        DataTableQuery query = new DataTableQuery(new QueryCondition("name", jobName), new QueryCondition("jobGroup", groupName));
        
        DataRecord rec;
        // As in the other select loops, removing each match from the fetched table lets the next
        // select move on to the next match.
        while ((rec = table.select(query)) != null)
        {
            String listener = rec.getString("jobListener");
            listeners.add(listener);
            table.removeRecord(rec);
        }
        
        return listeners.toArray(new String[0]);
    }

    @Override
    public JobDetail selectJobDetail(String jobName, String groupName,
            ClassLoadHelper loadHelper) throws ClassNotFoundException,
            IOException, ContextException
    {
        // Returns null for an unknown job. Otherwise it builds the detail using this delegate's
        // caller and data format.
        JobContext jobContext = getExistingJobContext(jobName, groupName);
        if (jobContext == null)
            return null;
        
        return jobDetailFromJobContext(loadHelper, jobContext, callerController, canUseProperties());
    }

    public static JobDetail jobDetailFromJobContext(ClassLoadHelper loadHelper,
            JobContext jobContext, CallerController caller, boolean canUseProperties) throws ContextException, IOException, ClassNotFoundException {
        // Because it is static, it can rebuild a JobDetail from any JobContext and caller
        // controller without a delegate instance. Name, group and description come from the
        // context, and the flags and data come from the details record.
        JobDetail job = new JobDetail();
        
        job.setName(jobContext.getName());
        job.setGroup(jobContext.getJobGroup());
        job.setDescription(jobContext.getDescription());
        
        DataRecord rec = jobContext.getVariable("details", caller).rec();
        
        
        // The class named in jobClassName is loaded through the given helper, which throws
        // ClassNotFoundException when the class cannot be found.
        job.setJobClass(loadHelper.loadClass(rec.getString("jobClassName")));
        job.setDurability(rec.getBoolean("isDurable"));
        job.setVolatility(rec.getBoolean("isVolatile"));
        job.setRequestsRecovery(rec.getBoolean("requestsRecovery"));
        
        Map map = null;
        // The jobData field is read either as Properties text or as a serialized map, according to
        // the flag. A null field, or an empty one in serialized mode, yields no map and leaves the
        // detail's default map in place.
        if (canUseProperties)
            map = getMapFromProperties(rec);
        else
            map = (Map)getObjectFromBlob(rec, "jobData");
        
        if (map != null)
            job.setJobDataMap(new JobDataMap(map));

        return job;
    }
    
    
    private Map getMapFromProperties(ResultSet rs)
            throws ClassNotFoundException, IOException, SQLException
    {
        // In properties mode getJobDetailFromBlob returns the column's raw binary stream for
        // Properties.load to read. The stream is closed in the finally block even when loading
        // fails.
        InputStream is = (InputStream)getJobDetailFromBlob(rs, "jobData");
        
        if (is == null)
            return null;
        
        Properties properties = new Properties();
        try
        {
            properties.load(is);
        } finally
        {
            is.close();
        }
        
        Map map = convertFromProperty(properties);
        return map;
    }

    private static Map getMapFromProperties(DataRecord rec)
            throws ClassNotFoundException, IOException, ContextException
    {
        // The stored string is turned back into bytes with the ASCII charset it was written with,
        // then parsed as Properties text. An empty string gives an empty map, not null.
        String data = rec.getString("jobData");
        
        if (data == null)
            return null;
        
        byte[] bytes = data.getBytes(StringUtils.ASCII_CHARSET);
        
        InputStream is = new ByteArrayInputStream(bytes);
        
        Properties properties = new Properties();
        try
        {
            properties.load(is);
        } finally
        {
            is.close();
        }
        
        Map map = convertFromProperty(properties);
        return map;
    }
    
    @Override
    public int selectNumJobs() throws ContextException {
        // Counts the job contexts that the mask matches, not records in any table.
        List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, Server.getContextManager(), Server.getCallerController());
        return children.size();
    }
    
    @Override
    public String[] selectJobGroups() throws ContextException {
        Set<String> groups = new LinkedHashSet<String>();
        // Each job's parent context path is taken as its group. The set keeps one entry per group
        // in first-seen order: parents "a", "a", "b" give ["a", "b"].
        List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, Server.getContextManager(), Server.getCallerController());
        
        for (Context child : children) {
            groups.add(child.getParent().getPath());
        }
        
        return groups.toArray(new String[0]);
    }
    
    @Override
    public String[] selectJobsInGroup(String groupName) throws ContextException {
        Set<String> jobs = new LinkedHashSet<String>();
        // Builds a mask from the group followed by a wildcard and expands it to the matching
        // contexts, whose names are returned as job names with duplicates removed.
        String mask = ContextUtils.createName(new String[] {groupName, "*"});
        List<Context> children = ContextUtils.expandMaskToContexts(mask, Server.getContextManager(), Server.getCallerController());
        
        for (Context child : children) {
            jobs.add(child.getName());
        }
        
        return jobs.toArray(new String[0]);
    }

    @Override
    public int insertTrigger(Trigger trigger, String state, JobDetail jobDetail)
            throws ContextException, IOException {
        // The trigger record goes into the triggers table of the job context found for jobDetail
        // through JobHelper.
        Context job = getExistingJobContext(jobDetail);
        ByteArrayOutputStream baos = null;

        // An empty trigger data map is stored as a null jobData field. In serialized mode
        // selectTrigger then finds no map and leaves the trigger's default one.
        if (trigger.getJobDataMap().size() > 0)
            baos = serializeJobData(trigger.getJobDataMap());

        // Defaults that are stored for types that do not set them: repeat count 0 and interval 1
        // for non-simple triggers, and a null zone and cron expression for non-cron ones.
        int repeatCount = 0;
        long repeatInterval = 1;
        String timeZone = null;
        String cronExpr = null;
        
        String type;
        // The type is chosen by exact class, so a subclass of SimpleTrigger or CronTrigger is
        // stored as BLOB, and selectTrigger later returns null for it.
        if (trigger.getClass() == SimpleTrigger.class) {
            type = "SIMPLE";
            repeatCount = ((SimpleTrigger) trigger).getRepeatCount();
            repeatInterval = ((SimpleTrigger) trigger).getRepeatInterval();
        }
        else if (trigger.getClass() == CronTrigger.class) {
            type = "CRON";
            TimeZone tz = ((CronTrigger) trigger).getTimeZone();
            // Only the zone ID string is stored. selectTrigger rebuilds the zone from it with
            // TimeZone.getTimeZone.
            timeZone = tz == null ? null : tz.getID();
            cronExpr = ((CronTrigger) trigger).getCronExpression();
        }
        else
            type = "BLOB";
        
        
        // Each QueryCondition here serves as a field name and value pair for the new record, not
        // as a filter.
        int insertResult = insert(job, "triggers",
                new QueryCondition("triggerName", trigger.getName()),
                new QueryCondition("triggerGroup", trigger.getGroup()),
                new QueryCondition("isVolatile", trigger.isVolatile()),
                new QueryCondition("description", trigger.getDescription()),
                new QueryCondition("nextFireTime", trigger.getNextFireTime()),
                new QueryCondition("prevFireTime", trigger.getPreviousFireTime()),
                new QueryCondition("triggerState", state),
                new QueryCondition("startTime", trigger.getStartTime()),
                new QueryCondition("endTime", trigger.getEndTime()),
                new QueryCondition("repeatCount", repeatCount),
                new QueryCondition("repeatInterval", repeatInterval),
                new QueryCondition("calendarName", trigger.getCalendarName()),
                new QueryCondition("misfireInstr", trigger.getMisfireInstruction()),
                new QueryCondition("jobData", baos == null ? null : baos.toString(StringUtils.ASCII_CHARSET.name())),
                new QueryCondition("triggerType", type),
                new QueryCondition("priority", trigger.getPriority()),
                new QueryCondition("timeZoneId", timeZone),
                new QueryCondition("cronExpression", cronExpr));

        
        // insert always reports 1, so the trigger's listeners are recorded on every call.
        if (insertResult > 0) {
            String[] trigListeners = trigger.getTriggerListenerNames();
            for (int i = 0; trigListeners != null && i < trigListeners.length; i++)
                insertTriggerListener(trigger, trigListeners[i]);
        }

        return insertResult;
    }

    @Override
    public int insertSimpleTrigger(SimpleTrigger trigger)
            throws ContextException {
        return 1; // do-nothing
    }

    @Override
    public int insertCronTrigger(CronTrigger trigger)
            throws ContextException {
        return 1; // do-nothing
    }

    @Override
    public int insertBlobTrigger(Trigger trigger) throws ContextException,
            IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int updateTrigger(Trigger trigger, String state, JobDetail jobDetail)
            throws ContextException, IOException {
        // Unlike insertTrigger, this serializes the map even when it is empty, so the jobData
        // field is rewritten on every update.
        ByteArrayOutputStream baos = serializeJobData(trigger.getJobDataMap());

        String triggerType;
        if (trigger.getClass() == SimpleTrigger.class)
            triggerType = "SIMPLE";
        else if (trigger.getClass() == CronTrigger.class)
            triggerType = "CRON";
        else
            triggerType = "BLOB";
        
        List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, Server.getContextManager(), Server.getCallerController());
        int count = 0;
        
        // Every job context is searched for records with this trigger name and group. Repeat and
        // cron fields are left alone, because updateSimpleTrigger and updateCronTrigger write
        // those.
        for (Context child : children) {
            count += update(child, "triggers",
                    new DataTableQuery(new QueryCondition("triggerName", trigger.getName()), new QueryCondition("triggerGroup", trigger.getGroup())),
                    new QueryCondition("isVolatile", trigger.isVolatile()),
                    new QueryCondition("description", trigger.getDescription()),
                    new QueryCondition("nextFireTime", trigger.getNextFireTime()), 
                    new QueryCondition("prevFireTime", trigger.getPreviousFireTime()),
                    new QueryCondition("triggerState", state), 
                    new QueryCondition("prevFireTime", trigger.getPreviousFireTime()),
                    new QueryCondition("triggerType", triggerType), 
                    new QueryCondition("startTime", trigger.getStartTime()),
                    new QueryCondition("endTime", trigger.getEndTime()),
                    new QueryCondition("calendarName", trigger.getCalendarName()),
                    new QueryCondition("misfireInstr", trigger.getMisfireInstruction()),
                    new QueryCondition("priority", trigger.getPriority()),
                    new QueryCondition("jobData", baos == null ? null : baos.toString(StringUtils.ASCII_CHARSET.name())));
        }
        
        // Listener rows are replaced only when some record was updated. Deleting first ensures
        // that no old names remain beside the new ones.
        if (count > 0)
        {
            deleteTriggerListeners(trigger.getName(), trigger.getGroup());
            String[] trigListeners = trigger.getTriggerListenerNames();
            for (int i = 0; trigListeners != null && i < trigListeners.length; i++)
                insertTriggerListener(trigger, trigListeners[i]);
        }
        
        return count;
    }

    @Override
    public int updateSimpleTrigger(SimpleTrigger trigger)
            throws ContextException {
        // Writes the repeat count, interval and fire count into every record with this name and
        // group across all job contexts, and returns how many records were touched.
        List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, Server.getContextManager(), Server.getCallerController());
        int count = 0;
        
        for (Context child : children) {
            count += update(child, "triggers",
                    new DataTableQuery(new QueryCondition("triggerName", trigger.getName()), new QueryCondition("triggerGroup", trigger.getGroup())),
                    new QueryCondition("repeatCount", trigger.getRepeatCount()),
                    new QueryCondition("repeatInterval", trigger.getRepeatInterval()),
                    new QueryCondition("timesTriggered", trigger.getTimesTriggered()));
        }
        
        return count;
    }

    @Override
    public int updateCronTrigger(CronTrigger trigger)
            throws ContextException {
        // A null zone is stored as null, and selectTrigger reads that back as a null TimeZone for
        // the CronTrigger constructor.
        TimeZone tz = trigger.getTimeZone();
        String timeZone = tz == null ? null : tz.getID();
        
      List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, Server.getContextManager(), Server.getCallerController());
      int count = 0;
      
      for (Context child : children) {
          count += update(child, "triggers",
                  new DataTableQuery(new QueryCondition("triggerName", trigger.getName()), new QueryCondition("triggerGroup", trigger.getGroup())),
                  new QueryCondition("timeZoneId", timeZone),
                  new QueryCondition("cronExpression", trigger.getCronExpression()));
      }
      
      return count;
    }

    @Override
    public int updateBlobTrigger(Trigger trigger)
            throws ContextException, IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean triggerExists(String triggerName, String groupName) throws ContextException {
        QueryResult result = null;
        
        try
        {
            // Any returned row means the trigger exists, and the row's contents are not read.
            String query = QueryHelper.selectTriggerExistence();
            
            result = SQLFacade.executeSelect(query, null, getCallerController(), triggerName, groupName);
            
            ResultSet rs = result.getResultSet();
            
            if (rs.next() == false)
                return false;
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
        
        // Reached only after a row was found, because the no-row case returns inside the try
        // block.
        return true;
    }
    
    @Override
    public int updateTriggerState(String triggerName, String groupName, String state) throws ContextException {
        // Sets the state of every record with this name and group in any job context, whatever its
        // current state, and returns how many records changed.
        List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, Server.getContextManager(), Server.getCallerController());
        int count = 0;
        
        for (Context child : children) {
            count += update(child, "triggers",
                    new DataTableQuery(new QueryCondition("triggerName", triggerName), new QueryCondition("triggerGroup", groupName)),
                    new QueryCondition("triggerState", state));
        }
        
        return count;
    }
    
    @Override
    public int updateTriggerStateFromOtherStates(String triggerName, String groupName,
            String newState, String oldState1, String oldState2, String oldState3) throws ContextException {
        int count = 0;
        // Three separate passes, one for each old state, each walking every job context again.
        // With one matching record in oldState1 and two in oldState3, the result is 3.
        count = updateTriggerStateFromOtherState(triggerName, groupName, newState, oldState1);
        count += updateTriggerStateFromOtherState(triggerName, groupName, newState, oldState2);
        count += updateTriggerStateFromOtherState(triggerName, groupName, newState, oldState3);
        return count;
    }
    
    @Override
    public int updateTriggerStateFromOtherStatesBeforeTime(String newState,
            String oldState1, String oldState2, long time) throws ContextException {
        List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, Server.getContextManager(), Server.getCallerController());
        int count = 0;
        
        for (Context child : children) {
            // A record changes only when it is in the old state and also meets the nextFireTime
            // condition built from time. Each of the two old states gets its own update, and the
            // counts are added together.
            count += update(child, "triggers",
                    new DataTableQuery(
                            new QueryCondition("triggerState", oldState1),
                            new QueryCondition("nextFireTime", new Date(time), 4)),
                            new QueryCondition("triggerState", newState));
            
            count += update(child, "triggers",
                    new DataTableQuery(
                            new QueryCondition("triggerState", oldState2),
                            new QueryCondition("nextFireTime", new Date(time), 4)),
                            new QueryCondition("triggerState", newState));
        }
        
        return count;
    }
    
    @Override
    public int updateTriggerGroupStateFromOtherStates(String groupName, String newState,
            String oldState1, String oldState2, String oldState3) throws ContextException {
        int count = 0;
        // Sums three group-wide passes, one for each old state, exactly as the single-trigger
        // variant above does.
        count = updateTriggerGroupStateFromOtherState(groupName, newState, oldState1);
        count += updateTriggerGroupStateFromOtherState(groupName, newState, oldState2);
        count += updateTriggerGroupStateFromOtherState(groupName, newState, oldState3);
        return count;
    }
    
    @Override
    public int updateTriggerStateFromOtherState(String triggerName, String groupName,
            String newState, String oldState) throws ContextException {
        List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, Server.getContextManager(), Server.getCallerController());
        int count = 0;
        
        for (Context child : children) {
            count += update(child, "triggers",
                    new DataTableQuery(
                            new QueryCondition("triggerName", triggerName),
                            new QueryCondition("triggerGroup", groupName),
                            new QueryCondition("triggerState", oldState)),
                            new QueryCondition("triggerState", newState));
        }
        
        return count;
    }
    
    @Override
    public int updateTriggerGroupStateFromOtherState(String groupName,
            String newState, String oldState) throws ContextException {
        List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, Server.getContextManager(), Server.getCallerController());
        int count = 0;
        
        for (Context child : children) {
            // Matches on trigger group and old state only, so triggers of that group change in
            // whichever job they belong to.
            count += update(child, "triggers",
                    new DataTableQuery(
                            new QueryCondition("triggerGroup", groupName),
                            new QueryCondition("triggerState", oldState)),
                            new QueryCondition("triggerState", newState));
        }
        
        return count;
    }

    
    @Override
    public int updateTriggerStatesForJob(String jobName, String groupName,
            String state) throws ContextException {
        List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, Server.getContextManager(), Server.getCallerController());
        int count = 0;
        
        for (Context child : children) {
            // Mask expansion returns all jobs, so the target job is picked by its name and parent
            // path. update with no query then sets the state of every trigger of that job.
            if (!child.getName().equals(jobName) || !child.getParent().getPath().equals(groupName))
                continue;
            count += update(child, "triggers", null,
                            new QueryCondition("triggerState", state));
        }
        
        return count;
    }

    @Override
    public int updateTriggerStatesForJobFromOtherState(String jobName,
            String groupName, String state, String oldState)
            throws ContextException {
        List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, Server.getContextManager(), Server.getCallerController());
        int count = 0;
        
        for (Context child : children) {
            if (!child.getName().equals(jobName) || !child.getParent().getPath().equals(groupName))
                continue;
            // Within the chosen job, only triggers currently in oldState change. The others keep
            // their state and are not counted.
            count += update(child, "triggers",
                    new DataTableQuery(
                            new QueryCondition("triggerState", oldState)),
                            new QueryCondition("triggerState", state));
        }
        
        return count;
    }

    @Override
    public int deleteTriggerListeners(String triggerName, String groupName)
            throws ContextException {
        // Removes every triggerListeners row of the scheduler context that matches both the
        // trigger name and the group.
        return deleteByKeys(getSchedulerContext(), "triggerListeners", new QueryCondition("triggerName", triggerName), new QueryCondition("triggerGroup", groupName));
    }

    @Override
    public int insertTriggerListener(Trigger trigger, String listener)
            throws ContextException {
        // Each call adds a new row, so a listener added twice is stored twice, and
        // selectTriggerListeners returns both rows.
        return insert(getSchedulerContext(), "triggerListeners",
                new QueryCondition("triggerName", trigger.getName()),
                new QueryCondition("triggerGroup", trigger.getGroup()),
                new QueryCondition("triggerListener", listener));
    }

    @Override
    public String[] selectTriggerListeners(String triggerName, String groupName)
            throws ContextException {
        // Names come back in table order with duplicates kept, unlike selectJobListeners, which
        // collects them into a set.
        DataTable table = getSchedulerContext().getVariable("triggerListeners", callerController);
        DataTableQuery query = new DataTableQuery(new QueryCondition("triggerName", triggerName), new QueryCondition("triggerGroup", groupName));
        ArrayList list = new ArrayList();
        
        DataRecord rec;
        while ((rec = table.select(query)) != null)
        {
            list.add(rec.getString("triggerListener"));
            table.removeRecord(rec);
        }

        return (String[])list.toArray(new String[0]);
    }
    
    @Override
    public int deleteSimpleTrigger(String triggerName, String groupName) throws ContextException
    {
        return 1; // nothing
    }
    
    @Override
    public int deleteCronTrigger(String triggerName, String groupName)
            throws ContextException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int deleteBlobTrigger(String triggerName, String groupName)
            throws ContextException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int deleteTrigger(String triggerName, String groupName) throws ContextException {
        // The trigger may sit in any job, so every job's triggers table is searched and the
        // removed counts are added together.
        List<Context> jobs = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, Server.getContextManager(), Server.getCallerController());
        int count = 0;
        
        for (Context job : jobs) {
            count += deleteByKeys(job, "triggers",
                    new QueryCondition("triggerName", triggerName),
                    new QueryCondition("triggerGroup", groupName));
        }
        
        return count;
    }
    
    /**
     * All given conditions go into one query. Matching records are removed one at a time, each
     * removal letting the next select reach the next match. The changed table is then written back
     * with setVariable, and the number removed is returned, 0 when nothing matched.
     */
    private int deleteByKeys(Context con, String varName, QueryCondition... queryCondition) throws ContextException
    {
        DataTable table = con.getVariable(varName, callerController);
        DataTableQuery query = new DataTableQuery();
        for (int i = 0; i < queryCondition.length; i++)
        {
            query.addCondition(queryCondition[i]);
        }
        
        int count = 0;
        DataRecord rec;
        while ((rec = table.select(query)) != null)
        {
            table.removeRecord(rec);
            count++;
        }
        
        con.setVariable(varName, callerController, table);
        
        return count;
    }

    @Override
    public int selectNumTriggersForJob(String jobName, String groupName)
            throws ContextException {
        
        // An unknown job gives 0. Otherwise the result is the size of the job's triggers table.
        Context job = getExistingJobContext(jobName, groupName);
        if (job == null)
            return 0;
        
        DataTable table = job.getVariable("triggers", callerController);
        return table.getRecordCount();
    }

    @Override
    public JobDetail selectJobForTrigger(String triggerName, String groupName,
            ClassLoadHelper loadHelper) throws ClassNotFoundException, ContextException {
        // Scans jobs in mask order and builds the JobDetail from the first job context whose
        // triggers table holds the trigger. Returns null if none does.
        DataTableQuery query = new DataTableQuery(new QueryCondition("triggerName", triggerName), new QueryCondition("triggerGroup", groupName));
        List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, Server.getContextManager(), Server.getCallerController());
        
        for (Context child : children) {
            DataTable table = child.getVariable("triggers", callerController);
            DataRecord rec = table.select(query);
            
            if (rec != null)
            {
                // rec is reused for the job's details record, from which the class and flags are
                // read. The data map and volatility stay at the JobDetail defaults.
                rec = child.getVariable("details", callerController).rec();
                JobDetail job = new JobDetail();
                job.setName(child.getName());
                // The group is the parent context's path, the same way selectJobGroups names
                // groups.
                job.setGroup(child.getParent().getPath());
                
                job.setDurability(rec.getBoolean("isDurable"));
                
                job.setJobClass(loadHelper.loadClass(rec.getString("jobClassName")));
                
                job.setRequestsRecovery(rec.getBoolean("requestsRecovery"));
                
                return job;
            }
        }
        
        return null;
    }


    @Override
    public Trigger[] selectTriggersForJob(String jobName, String groupName)
            throws ContextException, ClassNotFoundException, IOException {
        Context job = getExistingJobContext(jobName, groupName);
        if (job == null)
            return new Trigger[0];
        
        DataTable table = job.getVariable("triggers", callerController);
        
        ArrayList trigList = new ArrayList();

        for (DataRecord rec : table)
        {
            // Each record's name and group are looked up again through selectTrigger, which
            // rebuilds the full trigger from SQL. Types it cannot rebuild come back as null and
            // are skipped.
            Trigger t = selectTrigger(rec.getString("triggerName"), rec.getString("triggerGroup"));
            if (t != null)
                trigList.add(t);
        }

        return (Trigger[]) trigList.toArray(new Trigger[trigList.size()]);
    }
    
    @Override
    public Trigger[] selectTriggersForCalendar(String calName)
            throws ContextException, ClassNotFoundException, IOException
    {
        ArrayList trigList = new ArrayList();
        QueryResult result = null;
        
        try
        {
            String query = QueryHelper.selectTriggersForCalendar();
            
            // Names and groups come from the calendar query. Each trigger is then fetched by its
            // own selectTrigger query while this result set is still open.
            result = SQLFacade.executeSelect(query, null, getCallerController(), calName);
            
            ResultSet rs = result.getResultSet();
            
            while (rs.next())
            {
                Trigger t = selectTrigger(rs.getString(1), rs.getString(2));
                if (t != null)
                    trigList.add(t);
            }
            
            return (Trigger[])trigList.toArray(new Trigger[0]);
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    @Override
    public List selectStatefulJobsOfTriggerGroup(String groupName)
            throws ContextException
    {
        ArrayList jobList = new ArrayList();
        QueryResult result = null;
        
        try
        {
            String query = QueryHelper.selectStatefulJobsOfTriggerGroup();
            
            // The group and the value true are bound in that order. Each row gives a key built
            // from its first two columns.
            result = SQLFacade.executeSelect(query, null, getCallerController(), groupName, true);
            
            ResultSet rs = result.getResultSet();
            
            while (rs.next())
                jobList.add(new Key(rs.getString(1), rs.getString(2)));
            
            return jobList;
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    @Override
    public Trigger selectTrigger(String triggerName, String groupName)
            throws ContextException, ClassNotFoundException, IOException
    {
        QueryResult result = null;
        
        try
        {
            String query = QueryHelper.selectTrigger();
            
            // Columns below are read by the aliases that the helper's query gives them, with J$
            // for the job side and T$ for the trigger side.
            result = SQLFacade.executeSelect(query, null, getCallerController(), triggerName, groupName);
            
            ResultSet rs = result.getResultSet();
            
            if (rs.next() == false)
                return null;
            
            String jobName = rs.getString("J$childInfo$name");
            String jobGroup = rs.getString("J$childInfo$jobGroup");
            boolean volatility = rs.getBoolean("T$triggers$isVolatile");
            String description = rs.getString("T$triggers$description");
            Date nextFireTime = rs.getTimestamp("T$triggers$nextFireTime");
            Date prevFireTime = rs.getTimestamp("T$triggers$prevFireTime");
            String triggerType = rs.getString("T$triggers$triggerType");
            Date startTime = rs.getTimestamp("T$triggers$startTime");
            Date endTime = rs.getTimestamp("T$triggers$endTime");
            String calendarName = rs.getString("T$triggers$calendarName");
            int misFireInstr = rs.getInt("T$triggers$misfireInstr");
            int priority = rs.getInt("T$triggers$priority");
            
            Map map = null;
            
            // In serialized mode the T$triggers$jobData column is decoded, and a null or empty
            // value gives no map, which leaves the trigger's default map.
            if (canUseProperties())
                map = getMapFromProperties(rs);
            else
                map = (Map) getObjectFromBlob(rs, "T$triggers$jobData");
            
            int repeatCount = rs.getInt("T$triggers$repeatCount");
            long repeatInterval = rs.getLong("T$triggers$repeatInterval");
            int timesTriggered = rs.getInt("T$triggers$timesTriggered");
            String cronExpr = rs.getString("T$triggers$cronExpression");
            String timeZoneId = rs.getString("T$triggers$timeZoneId");
            
            // Only the SIMPLE and CRON types are rebuilt. No data is kept for any other triggerType
            // (insertBlobTrigger is unsupported), so such a row reads as no trigger.
            Trigger st = null;
            
            if ("SIMPLE".equals(triggerType))
            {
                // Simple triggers are built with their repeat settings. The stored fire count and
                // both fire times are set after construction.
                st = new SimpleTrigger(triggerName, groupName, jobName, jobGroup,
                        startTime, endTime, repeatCount, repeatInterval);
                ((SimpleTrigger) st).setTimesTriggered(timesTriggered);
                ((SimpleTrigger) st).setNextFireTime(nextFireTime);
                ((SimpleTrigger) st).setPreviousFireTime(prevFireTime);
            }
            else if ("CRON".equals(triggerType))
            {
                TimeZone timeZone = null;

                // A null zone ID passes a null TimeZone to the CronTrigger constructor.
                if (timeZoneId != null)
                    timeZone = TimeZone.getTimeZone(timeZoneId);
    
                st = new CronTrigger(triggerName, groupName, jobName,
                        jobGroup, startTime, endTime, cronExpr, timeZone);
                ((CronTrigger) st).setNextFireTime(nextFireTime);
                ((CronTrigger) st).setPreviousFireTime(prevFireTime);
            }
            else
                return null;
            
            // Settings common to both types are applied after the type-specific constructor.
            st.setCalendarName(calendarName);
            st.setMisfireInstruction(misFireInstr);
            st.setVolatility(volatility);
            st.setDescription(description);
            st.setPriority(priority);
            
            if (map != null)
                st.setJobDataMap(new JobDataMap(map));
            
            return st;
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    @Override
    public JobDataMap selectTriggerJobDataMap(String triggerName, String groupName)
            throws ContextException, ClassNotFoundException, IOException
    {
        QueryResult result = null;
        
        try
        {
            String query = QueryHelper.selectTriggerData();
            
            result = SQLFacade.executeSelect(query, null, getCallerController(), triggerName, groupName);
            
            ResultSet rs = result.getResultSet();
            
            // The method never returns null. No row, or no stored map, gives an empty JobDataMap,
            // which selectTriggersForRecoveringJobs can then extend.
            if (rs.next())
            {
                Map map = null;
                
                if (canUseProperties())
                    map = getMapFromProperties(rs);
                else
                    map = (Map) getObjectFromBlob(rs, "jobData");
                
                if (null != map)
                    return new JobDataMap(map);
            }
            
            return new JobDataMap();
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    @Override
    public String selectTriggerState(String triggerName, String groupName)
            throws ContextException
    {
        QueryResult result = null;
        
        try
        {
            String query = QueryHelper.selectTriggerState();
            
            result = SQLFacade.executeSelect(query, null, getCallerController(), triggerName, groupName);
            
            ResultSet rs = result.getResultSet();
            String state;

            // A trigger with no row is reported as DELETED.
            if (rs.next())
                state = rs.getString(1);
            else
                state = "DELETED";
            
            // intern returns the pooled instance, so callers that compare the result by identity
            // with equal string constants get a match.
            return state.intern();
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    @Override
    public TriggerStatus selectTriggerStatus(String triggerName, String groupName) throws ContextException
    {
        QueryResult result = null;
        
        try
        {
            String query = QueryHelper.selectTriggerStatus();
            result = SQLFacade.executeSelect(query, null, getCallerController(), triggerName, groupName);
            ResultSet rs = result.getResultSet();
            
            TriggerStatus status = null;
            
            // Null when the trigger is unknown. Otherwise the state and next fire time come from
            // columns 1 and 2 and the job key from columns 3 and 4.
            if (rs.next())
            {
                String state = rs.getString(1);
                Date nextFireTime = rs.getDate(2);
                String jobName = rs.getString(3);
                String jobGroup = rs.getString(4);
                
                status = new TriggerStatus(state, nextFireTime);
                status.setKey(new Key(triggerName, groupName));
                status.setJobKey(new Key(jobName, jobGroup));
            }
            
            return status;
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    @Override
    public int selectNumTriggers() throws ContextException
    {
        // Adds up the sizes of the triggers tables over all job contexts.
        List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, Server.getContextManager(), Server.getCallerController());
        int count = 0;
        
        for (Context child : children) {
            DataTable table = child.getVariable("triggers", callerController);
            count += table.getRecordCount();
        }
        
        return count;
    }
    
    @Override
    public String[] selectTriggerGroups() throws ContextException
    {
        QueryResult result = null;
        
        try
        {
            // Takes the first column of each row, in the order the query returns them.
            String query = QueryHelper.selectTriggerGroups();
            
            result = SQLFacade.executeSelect(query, null, getCallerController());
            
            ResultSet rs = result.getResultSet();
            
            ArrayList list = new ArrayList();
            
            while (rs.next())
                list.add(rs.getString(1));
            
            return (String[]) list.toArray(new String[0]);
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    @Override
    public String[] selectTriggersInGroup(String groupName)
            throws ContextException
    {
        QueryResult result = null;
        
        try
        {
            // The group is bound as the only parameter, and the first column of each row is a
            // trigger name.
            String query = QueryHelper.selectTriggersInGroup();
            
            result = SQLFacade.executeSelect(query, null, getCallerController(), groupName);
            
            ResultSet rs = result.getResultSet();
            
            ArrayList list = new ArrayList();
            
            while (rs.next())
                list.add(rs.getString(1));
            
            return (String[]) list.toArray(new String[0]);
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    @Override
    public int insertPausedTriggerGroup(String groupName) throws ContextException
    {
        // Adds a row without checking for an existing one, so pausing a group twice stores two
        // rows. deletePausedTriggerGroup removes all of them, and selectPausedTriggerGroups lists
        // the name once.
        return insert(getSchedulerContext(), "pausedTriggerGroups", new QueryCondition("triggerGroup", groupName));
    }
    
    @Override
    public int deletePausedTriggerGroup(String groupName) throws ContextException
    {
        return deleteByKeys(getSchedulerContext(), "pausedTriggerGroups", new QueryCondition("triggerGroup", groupName));
    }
    
    @Override
    public int deleteAllPausedTriggerGroups() throws ContextException
    {
        // Clears the whole table and returns how many rows it held.
        return deleteAll(getSchedulerContext(), "pausedTriggerGroups");
    }
    
    @Override
    public boolean isTriggerGroupPaused(String groupName) throws ContextException
    {
        // A group counts as paused when at least one row names it.
        DataTable table = getSchedulerContext().getVariable("pausedTriggerGroups", callerController);
        DataRecord rec = table.select("triggerGroup", groupName);
        if (rec != null)
            return true;
        else
            return false;
    }
    
    @Override
    public boolean isExistingTriggerGroup(String groupName)
            throws ContextException
    {
        QueryResult result = null;
        
        try
        {
            // The first column of the first row is the number of triggers in the group. No row, or
            // a count of 0, means the group does not exist.
            String query = QueryHelper.selectNumTriggersInGroup();
            
            result = SQLFacade.executeSelect(query, null, getCallerController(), groupName);
            
            ResultSet rs = result.getResultSet();
            if (rs.next() == false)
                return false;
            
            return (rs.getInt(1) > 0);
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    @Override
    public int insertCalendar(String calendarName, Calendar calendar)
            throws IOException, ContextException
    {
        // A null calendar serializes to an empty stream, so the stored data is empty rather than
        // null.
        ByteArrayOutputStream baos = serializeObject(calendar);
        
        // The calendar bytes are wrapped in a Data value, unlike job data, which is stored as a
        // string.
        return insert(getSchedulerContext(), "calendars",
                new QueryCondition("calendarName", calendarName),
                new QueryCondition("calendar", baos == null ? null : new Data(baos.toByteArray())));
    }
    
    /**
     * Adds one record, sets each named field, and writes the table back. It always returns 1 and
     * does not check for an existing record with the same keys.
     */
    private int insert(Context con, String varName, QueryCondition... values) throws ContextException {
        DataTable table = con.getVariable(varName, callerController);
        DataRecord rec = table.addRecord();
        for (int i = 0; i < values.length; i++)
        {
            rec.setValue(values[i].getField(), values[i].getValue());
        }
        con.setVariable(varName, callerController, table);
        
        return 1;
    }
    
    /**
     * A null query selects every record, copied into a list first; otherwise selectAll returns the
     * matches. Each selected record gets every value, the table is written back, and the count is
     * the number of records selected, even where a value did not change. Two matching records
     * updated with three values return 2.
     */
    private int update(Context con, String varName, DataTableQuery conditions, QueryCondition... values) throws ContextException {
        DataTable table = con.getVariable(varName, callerController);
        List<DataRecord> recs;
        if (conditions == null)
        {
            recs = new LinkedList<DataRecord>();
            for (DataRecord rec : table)
            {
                recs.add(rec);
            }
        }
        else
        {
            recs = table.selectAll(conditions);
        }
        for (DataRecord rec : recs)
        {
            for (int i = 0; i < values.length; i++)
            {
                rec.setValue(values[i].getField(), values[i].getValue());
            }
        }
        con.setVariable(varName, callerController, table);
        
        return recs.size();
    }
    
    @Override
    public int updateCalendar(String calendarName, Calendar calendar)
            throws IOException, ContextException
    {
        // Replaces the calendar bytes of each record with that name. It returns 0 when the
        // calendar was never inserted, because update adds no record.
        ByteArrayOutputStream baos = serializeObject(calendar);
        
        return update(getSchedulerContext(), "calendars",
                new DataTableQuery(new QueryCondition("calendarName", calendarName)),
                new QueryCondition("calendar", baos == null ? null : new Data(baos.toByteArray())));
    }
    
    @Override
    public boolean calendarExists(String calendarName)
            throws ContextException
    {
        // True when a record with this name exists in the calendars table.
        DataTable calendars = getSchedulerContext().getVariable("calendars");
        DataRecord rec = calendars.select("calendarName", calendarName);
        if (rec != null)
            return true;
        else
            return false;
    }
    
    @Override
    public Calendar selectCalendar(String calendarName)
            throws ClassNotFoundException, IOException, ContextException
    {
        DataTable table = getSchedulerContext().getVariable("calendars", callerController);
        DataRecord rec = table.select("calendarName", calendarName);
        if (rec != null)
        {
            Calendar cal = null;
            // The stored Data is fetched through the context manager and then read back with Java
            // deserialization, and the stream is closed in finally.
            ByteArrayInputStream bais = new ByteArrayInputStream(rec.getData("calendar").fetchData(Server.getContextManager(), callerController));
            ObjectInputStream in = new ObjectInputStream(bais);
            
            try
            {
                cal = (Calendar) in.readObject();
            } finally
            {
                in.close();
            }
            
            return cal;
        }
        
        // An unknown calendar name gives null.
        return null;
    }

    @Override
    public boolean calendarIsReferenced(String calendarName)
            throws ContextException {
        // Stops at the first job that has a trigger naming this calendar, and returns false only
        // after every job was checked.
        List<Context> jobs = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, Server.getContextManager(), Server.getCallerController());
        for (Context job : jobs) {
            DataTable triggers = job.getVariable("triggers");
            DataRecord rec = triggers.select("calendarName", calendarName);
            
            if (rec != null)
                return true;
        }
        
        return false;
    }
    
    @Override
    public int deleteCalendar(String calendarName) throws ContextException
    {
        // Removes every calendar record with this name and returns how many were removed.
        return deleteByKeys(getSchedulerContext(), "calendars", new QueryCondition("calendarName", calendarName));
    }
    
    @Override
    public int selectNumCalendars() throws ContextException
    {
        DataTable table = getSchedulerContext().getVariable("calendars", callerController);
        return table.getRecordCount();
    }
    
    @Override
    public String[] selectCalendars() throws ContextException
    {
        DataTable table = getSchedulerContext().getVariable("calendars", callerController);
        // The array is sized from the record count and filled in table order.
        String[] r = new String[table.getRecordCount()];
        int count = 0;
        
        for (DataRecord rec : table) {
            r[count++] = rec.getString("calendarName");
        }
        
        return r;
    }

    public long selectNextFireTime() throws ContextException
    {
        QueryResult result = null;
        
        try
        {
            String query = QueryHelper.selectNextFireTime();
            // Only WAITING triggers are considered. With no row the result is 0; otherwise it is
            // the long value of the first column.
            result = SQLFacade.executeSelect(query, null, getCallerController(), "WAITING");
            ResultSet rs = result.getResultSet();
            
            if (rs.next() == false)
                return 0l;
            
            return rs.getLong(1);
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    @Override
    public Key selectTriggerForFireTime(long fireTime) throws ContextException
    {
        QueryResult result = null;
        
        try
        {
            String query = QueryHelper.selectTriggerForFireTime();
            // Returns the key of a WAITING trigger matching the given fire time from the first
            // row, or null when there is none.
            result = SQLFacade.executeSelect(query, null, getCallerController(), "WAITING", new Timestamp(fireTime));
            ResultSet rs = result.getResultSet();
            
            if (rs.next() == false)
                return null;
            
            return new Key(rs.getString(1), rs.getString(2));
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    @Override
    public Key selectTriggerToAcquire(long noLaterThan, long noEarlierThan) throws ContextException
    {
        QueryResult result = null;
        
        try
        {
            String query = QueryHelper.selectNextTriggerToAquire();
            // Bound in the order state, noLaterThan, noEarlierThan. Only the first row is used.
            result = SQLFacade.executeSelect(query, null, getCallerController(), "WAITING", new Timestamp(noLaterThan), new Timestamp(noEarlierThan));
            ResultSet rs = result.getResultSet();
            
            if (rs.next() == false)
                return null;
            
            return new Key(rs.getString(1), rs.getString(2));
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }

    @Override
    public int insertFiredTrigger(Trigger trigger, String state, JobDetail job)
            throws ContextException {
        // Each firing is stored under its fire instance ID and tagged with this delegate's
        // instanceId. A null job stores false for both the stateful and recovery flags. The job
        // name and group stored here are the keys that selectFiredTriggerRecordsByJob and
        // selectJobExecutionCount match on.
        return insert(getSchedulerContext(), "firedTriggers",
                new QueryCondition("entryId", trigger.getFireInstanceId()),
                new QueryCondition("triggerName", trigger.getName()),
                new QueryCondition("triggerGroup", trigger.getGroup()),
                new QueryCondition("isVolatile", trigger.isVolatile()),
                new QueryCondition("instanceName", instanceId),
                new QueryCondition("firedTime", trigger.getNextFireTime()),
                new QueryCondition("state", state),
                new QueryCondition("name", trigger.getJobName()),
                new QueryCondition("jobGroup", trigger.getJobGroup()),
                new QueryCondition("isStateful", (job == null ? false : job.isStateful())),
                new QueryCondition("requestsRecovery", (job == null ? false : job.requestsRecovery())),
                new QueryCondition("priority", trigger.getPriority()));
    }

    @Override
    public List selectFiredTriggerRecords(String triggerName, String groupName)
            throws ContextException {
        List lst = new LinkedList();
        
        DataTable table = getSchedulerContext().getVariable("firedTriggers", callerController);
        // The group is always matched, but the trigger name only when given, so a null name
        // selects every fired record of the group.
        DataTableQuery query = new DataTableQuery(new QueryCondition("triggerGroup", groupName));
        if (triggerName != null)
            query.addCondition(new QueryCondition("triggerName", triggerName));
        
        DataRecord rec;
        while ((rec = table.select(query)) != null)
        {
            // Records are converted one at a time and removed from the fetched table so the next
            // select moves on.
            FiredTriggerRecord frec = dataRecordToFiredTriggerRecord(rec);
            
            lst.add(frec);
            table.removeRecord(rec);
        }
        
        return lst;
    }
    
    private FiredTriggerRecord dataRecordToFiredTriggerRecord(DataRecord rec)
    {
        FiredTriggerRecord frec = new FiredTriggerRecord();
        
        // The state field must be non-null, because it is compared with ACQUIRED below.
        frec.setFireInstanceId(rec.getString("entryId"));
        frec.setFireInstanceState(rec.getString("state"));
        frec.setFireTimestamp(rec.getLong("firedTime"));
        frec.setPriority(rec.getInt("priority"));
        frec.setSchedulerInstanceId(rec.getString("instanceName"));
        frec.setTriggerIsVolatile(rec.getBoolean("isVolatile"));
        frec.setTriggerKey(new Key(rec.getString("triggerName"), rec.getString("triggerGroup")));
        
        // Job details are only read for records that are past the acquired state
        if (!frec.getFireInstanceState().equals("ACQUIRED"))
        {
            frec.setJobIsStateful(rec.getBoolean("isStateful"));
            frec.setJobRequestsRecovery(rec.getBoolean("requestsRecovery"));
            frec.setJobKey(new Key(rec.getString("name"), rec.getString("jobGroup")));
        }
        
        
        return frec;
    }
    
    @Override
    public List selectFiredTriggerRecordsByJob(String jobName, String groupName)
            throws ContextException {
        List lst = new LinkedList();
        
        DataTable table = getSchedulerContext().getVariable("firedTriggers", callerController);
        // Matches the stored job group, and the job name only when one is given.
        DataTableQuery query = new DataTableQuery(new QueryCondition("jobGroup", groupName));
        if (jobName != null)
            query.addCondition(new QueryCondition("name", jobName));
        
        DataRecord rec;
        while ((rec = table.select(query)) != null)
        {
            FiredTriggerRecord frec = dataRecordToFiredTriggerRecord(rec);
            
            lst.add(frec);
            table.removeRecord(rec);
        }
        
        return lst;
    }

    @Override
    public List selectInstancesFiredTriggerRecords(String instanceName)
            throws ContextException {
        List lst = new LinkedList();
        DataTable table = getSchedulerContext().getVariable("firedTriggers", callerController);
        // Collects every fired record that the named instance wrote, converting each one and
        // removing it from the fetched table to advance.
        final DataTableQuery query = new DataTableQuery(new QueryCondition("instanceName", instanceName));
        
        DataRecord rec;
        while ((rec = table.select(query)) != null)
        {
            FiredTriggerRecord frec = dataRecordToFiredTriggerRecord(rec);
            lst.add(frec);
            table.removeRecord(rec);
        }
        
        return lst;
    }
    
    @Override
    public Set selectFiredTriggerInstanceNames() throws ContextException
    {
        // The HashSet keeps each instance name once, in no particular order.
        Set instanceNames = new HashSet();
        DataTable table = getSchedulerContext().getVariable("firedTriggers", callerController);
        
        for (DataRecord rec : table) {
            instanceNames.add(rec.getString("instanceName"));
        }
        
        return instanceNames;
    }

    @Override
    public int deleteFiredTrigger(String entryId) throws ContextException {
        // Entry IDs are the fire instance IDs that insertFiredTrigger stored.
        return deleteByKeys(getSchedulerContext(), "firedTriggers", new QueryCondition("entryId", entryId));
    }

    @Override
    public int selectJobExecutionCount(String jobName, String jobGroup)
            throws ContextException {
        // Counts the job's fired-trigger records by removing each match from the fetched table as
        // it is counted. A job with no fired records gives 0.
        DataTable table = getSchedulerContext().getVariable("firedTriggers", callerController);
        DataTableQuery query = new DataTableQuery(new QueryCondition("name", jobName), new QueryCondition("jobGroup", jobGroup));
        
        int count = 0;
        DataRecord rec;
        while ((rec = table.select(query)) != null)
        {
            table.removeRecord(rec);
            count++;
        }
        
        return count;
    }

    @Override
    public int deleteVolatileFiredTriggers() throws ContextException {
        // Removes all fired records flagged volatile, from every instance.
        return deleteByKeys(getSchedulerContext(), "firedTriggers", new QueryCondition("isVolatile", true));
    }

    @Override
    public int insertSchedulerState(String instanceId, long checkInTime,
            long interval) throws ContextException
    {
        // Adds a check-in row for the given instance with its time and interval.
        // updateSchedulerState later changes only the time.
        return insert(getSchedulerContext(), "schedulerState", new QueryCondition("instanceName", instanceId),
                new QueryCondition("lastCheckinTime", checkInTime),
                new QueryCondition("checkinInterval", interval));
    }
    
    @Override
    public int deleteSchedulerState(String instanceId) throws ContextException
    {
        return deleteByKeys(getSchedulerContext(), "schedulerState",
                new QueryCondition("instanceName", instanceId));
    }
    
    @Override
    public int updateSchedulerState(String instanceId, long checkInTime) throws ContextException
    {
        // Returns the number of rows for this instance, which is 0 if insertSchedulerState was
        // never called for it.
        return update(getSchedulerContext(), "schedulerState", new DataTableQuery(new QueryCondition("instanceName", instanceId)), new QueryCondition("lastCheckinTime", checkInTime));
    }

    @Override
    public List selectSchedulerStateRecords(String instanceId)
            throws ContextException {
        DataTable table = getSchedulerContext().getVariable("schedulerState", callerController);
        // With a null instanceId no condition is added, so the query carries no filter.
        DataTableQuery query = new DataTableQuery();
        if (instanceId != null)
            query.addCondition(new QueryCondition("instanceName", instanceId));
        
        List lst = new LinkedList();
        DataRecord rec;
        while ((rec = table.select(query)) != null)
        {
            SchedulerStateRecord shRec = new SchedulerStateRecord();
            shRec.setSchedulerInstanceId(rec.getString("instanceName"));
            shRec.setCheckinTimestamp(rec.getLong("lastCheckinTime"));
            shRec.setCheckinInterval(rec.getLong("checkinInterval"));
            
            lst.add(shRec);
            table.removeRecord(rec);
        }
        
        return lst;
    }
    
    protected final String rtp(String query)
    {
        // Returns the query text unchanged.
        return query;
    }
    
    // Serialization Helpers
    
    protected ByteArrayOutputStream serializeObject(Object obj)
            throws IOException
    {
        // A null object leaves the stream empty, so callers never get null from here.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (null != obj)
        {
            ObjectOutputStream out = new ObjectOutputStream(baos);
            out.writeObject(obj);
            // flush pushes the object stream's buffered bytes into baos before the caller reads
            // them.
            out.flush();
        }
        
        return baos;
    }
    
    @SuppressWarnings("unchecked")
    protected ByteArrayOutputStream serializeJobData(JobDataMap data) throws IOException
    {
        // Properties mode writes text. Otherwise the whole map is Java-serialized.
        if (canUseProperties())
            return serializeProperties(data);
        else
            try
            {
                return serializeObject(data);
            } catch (NotSerializableException e)
            {
                // The new exception names the first key whose value fails to serialize on its own,
                // found by getKeyOfNonSerializableValue, and keeps the original message.
                throw new NotSerializableException(
                        "Unable to serialize JobDataMap for insertion into " +
                        "database because the value of property '" +
                        getKeyOfNonSerializableValue(data) +
                        "' is not serializable: " + e.getMessage());
            }
    }
    
    /**
     * Find the first key in the map with a value that is not serializable.
     * 
     * @param data
     *            the map to use for the search
     * @return the key pointing to the non-serializable value (or null,
     *         if all of the values are serializable)
     */
    @SuppressWarnings("unchecked")
    protected Object getKeyOfNonSerializableValue(Map data)
    {
        Iterator entryIter = data.entrySet().iterator();
        while (entryIter.hasNext())
        {
            Map.Entry entry = (Map.Entry) entryIter.next();
            
            try
            {
                // Each value is serialized alone and the bytes are discarded. The first
                // IOException marks its key, and keys are checked in the map's iteration order.
                serializeObject(entry.getValue());
            } catch (IOException e)
            {
                return entry.getKey();
            }
        }
        
        return null;
    }
    
    @SuppressWarnings("unchecked")
    private ByteArrayOutputStream serializeProperties(JobDataMap data)
            throws IOException
    {
        // A null map gives an empty stream. Otherwise the map is converted to Properties and
        // stored as text with an empty comment.
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        
        if (null != data)
        {
            Properties properties = convertToProperty(data.getWrappedMap());
            properties.store(ba, "");
        }
        
        return ba;
    }
    
    // Conversion Helpers
    
    @SuppressWarnings("unchecked")
    protected static Map convertFromProperty(Properties properties) throws IOException
    {
        // Copies every property into a new HashMap, so all keys and values are Strings.
        return new HashMap(properties);
    }
    
    @SuppressWarnings("unchecked")
    protected Properties convertToProperty(Map data) throws IOException
    {
        Properties properties = new Properties();
        Iterator entryIter = data.entrySet().iterator();
        
        while (entryIter.hasNext())
        {
            Map.Entry entry = (Map.Entry) entryIter.next();
            
            Object key = entry.getKey();
            // Null values become empty strings: a key "a" mapped to null is stored with an empty
            // value, while a key mapped to the Integer 5 is rejected below.
            Object val = (entry.getValue() == null) ? "" : entry.getValue();
            
            // Properties text can only carry Strings, so any other key or value stops the
            // conversion with an IOException that names the key.
            if (!(key instanceof String))
            {
                throw new IOException(
                        "JobDataMap keys/values must be Strings " +
                        "when the 'useProperties' property is set. " +
                        " offending Key: " + key);
            }
            
            if (!(val instanceof String))
            {
                throw new IOException(
                        "JobDataMap values must be Strings " +
                        "when the 'useProperties' property is set. " +
                        " Key of offending value: " + key);
            }
            
            properties.put(key, val);
        }
        
        return properties;
    }
    
    protected Object getObjectFromBlob(ResultSet rs, String colName)
            throws ClassNotFoundException, IOException, SQLException
    {
        Object obj = null;
        
        // A null column gives null. Otherwise the string is turned back into bytes with ASCII, and
        // zero bytes, from an empty string, also give null because the empty branch does nothing.
        String encoded = rs.getString(colName);
        if (encoded != null)
        {
            byte[] data = encoded.getBytes(StringUtils.ASCII_CHARSET);
            InputStream binaryInput = new ByteArrayInputStream(data);
            if (binaryInput instanceof ByteArrayInputStream
                    && ((ByteArrayInputStream) binaryInput).available() == 0)
                ;
            else
            {
                ObjectInputStream in;
                try
                {
                    in = new ObjectInputStream(binaryInput);
                } catch (Exception ex)
                {
                    // A failure while reading the stream header is rethrown as an IOException
                    // carrying the cause.
                    throw new IOException(ex);
                }
                
                try
                {
                    obj = in.readObject();
                } finally
                {
                    in.close();
                }
            }
        }
        
        return obj;
    }

    protected static Object getObjectFromBlob(DataRecord rec, String colName)
            throws ClassNotFoundException, IOException, ContextException
    {
        Object obj = null;
        
        // Decodes a DataRecord field the same way the ResultSet version decodes a column. It is
        // static so that the static jobDetailFromJobContext can use it.
        String encoded = rec.getString(colName);
        if (encoded != null)
        {
            byte[] bytes = encoded.getBytes(StringUtils.ASCII_CHARSET);
            InputStream binaryInput = new ByteArrayInputStream(bytes);
            if (binaryInput.available() == 0)
                ;
            else
            {
                ObjectInputStream in = new ObjectInputStream(binaryInput);
                
                try
                {
                    obj = in.readObject();
                } finally
                {
                    in.close();
                }
            }
        }
        
        return obj;
    }

    @Override
    public Key[] selectVolatileTriggers() throws ContextException {
        QueryResult result = null;
        
        try
        {
            String query = QueryHelper.selectVolatileTriggers();
            
            // True is bound as the only parameter, and each row gives a key from columns 1 and 2.
            result = SQLFacade.executeSelect(query, null, getCallerController(), true);
            
            ResultSet rs = result.getResultSet();
            ArrayList list = new ArrayList();
            
            while (rs.next())
            {
                String triggerName = rs.getString(1);
                String groupName = rs.getString(2);
                
                list.add(new Key(triggerName, groupName));
            }
            
            Key[] kArray = (Key[]) list.toArray(new Key[0]);
            
            return kArray;
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }

    @Override
    public Key[] selectVolatileJobs() throws ContextException {
        QueryResult result = null;
        
        try
        {
            String query = QueryHelper.selectVolatileJobs();
            
            // True is bound as the only parameter, and each row gives a key built from its first
            // two columns.
            result = SQLFacade.executeSelect(query, null, getCallerController(), true);
            
            ResultSet rs = result.getResultSet();
            ArrayList list = new ArrayList();
            
            while (rs.next())
            {
                String triggerName = rs.getString(1);
                String groupName = rs.getString(2);
                
                list.add(new Key(triggerName, groupName));
            }
            
            Key[] kArray = (Key[]) list.toArray(new Key[0]);
            
            return kArray;
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        } finally
        {
            closeResultSet(result);
        }
    }
    
    protected Object getJobDetailFromBlob(ResultSet rs, String colName)
            throws ClassNotFoundException, IOException, SQLException
    {
        // In properties mode the raw Blob stream is returned for Properties.load, with a null Blob
        // giving null. Otherwise the column is decoded as a serialized object from its string
        // form.
        if (canUseProperties())
        {
            Blob blobLocator = rs.getBlob(colName);
            if (blobLocator != null)
            {
                InputStream binaryInput = blobLocator.getBinaryStream();
                return binaryInput;
            } else
                return null;
        } else
            return getObjectFromBlob(rs, colName);
    }
    
    protected Object getJobDetailFromBlob(Data rs, String colName)
            throws ClassNotFoundException, IOException, ContextException
    {
        // Works on the bytes of a Data value. Properties mode returns a stream over them;
        // otherwise zero bytes give null and anything else is deserialized, with the stream closed
        // afterward.
        if (canUseProperties())
        {
            if (rs.getData() != null)
            {
                InputStream binaryInput = new ByteArrayInputStream(rs.getData());
                return binaryInput;
            } else
                return null;
        } else
        {
            InputStream binaryInput = new ByteArrayInputStream(rs.getData());
            if (binaryInput.available() == 0)
                return null;
            ObjectInputStream in = new ObjectInputStream(binaryInput);
            
            try
            {
                return in.readObject();
            } finally
            {
                in.close();
            }
        }
    }

    @Override
    public Set selectPausedTriggerGroups() throws ContextException
    {
        // Returns one entry per group name in table order, even when the group was paused more
        // than once.
        Set<String> groups = new LinkedHashSet();
        DataTable table = getSchedulerContext().getVariable("pausedTriggerGroups", callerController);
        
        for (DataRecord rec : table) {
            String groupName = rec.getString("triggerGroup");
            groups.add(groupName);
        }
        
        return groups;
    }
    
    
    protected void closeResultSet(QueryResult queryResult)
    {
        // A null result is skipped; it stays null when the query failed before executeSelect
        // returned. A SQLException on close is logged as a warning on the ag.queries logger and
        // not thrown, so it cannot replace the value or exception already leaving the calling
        // method.
        if (queryResult != null)
            try 
            {
                queryResult.close();
            }
            catch (SQLException ex)
            {
                final Logger logger = Logger.getLogger("ag.queries");
                logger.warn("Error closing query result", ex);
            }    
    }
}
