/*
 * Implements the scheduler's DriverDelegate persistence on top of server contexts instead of plain
 * database tables. Per-job data lives in the "details" and "triggers" variables of each job
 * context, which are found by expanding JOB_CONTEXT_MASK. Fired triggers, listeners, calendars,
 * paused groups and scheduler check-ins live in tables of the scheduler context. Writes go through
 * the private insert, update, deleteByKeys and deleteAll helpers, and each of them reads a
 * variable, changes its table and writes the whole table back. Many lookups instead run SQL text
 * from QueryHelper through SQLFacade, turn each ResultSet row into keys or triggers, and close the
 * result in closeResultSet from a finally block.
 */
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableQuery;
import com.renretec.aggregate.common.datatable.QueryCondition;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.queries.sql.QueryResult;
import com.renretec.linkserver.plugin.context.queries.sql.SQLFacade;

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

public class ContextDelegate implements DriverDelegate {
    
    /**
     * Both parts of the path are wildcards, so expanding this mask with
     * ContextUtils.expandMaskToContexts yields job contexts for every value of both parts. Each
     * mask-based loop below starts from it and expands it again on every call, so contexts added
     * or removed since the last call are seen.
     */
    public static final String JOB_CONTEXT_MASK = ContextUtils.jobContextPath("*", "*");
    /**
     * Path looked up by getSchedulerContext. That context holds the shared tables firedTriggers,
     * jobListeners, triggerListeners, calendars, pausedTriggerGroups and schedulerState.
     */
    public static final String SCHEDULER_CONTEXT_NAME = "scheduler";

    /**
     * Identifies this scheduler instance. It is stored as instanceName in fired trigger records,
     * used to pick this instance's recovery work, and built into the names of recovery triggers.
     */
    private final String instanceId;
    /**
     * Taken once from Server when the delegate is built. It is the caller for every variable read
     * and write and every SQL select made here.
     */
    private final CallerController callerController = Server.getCallerController();
    /**
     * Also taken once at construction. SQL selects receive it through getContextManager, and job
     * contexts and the scheduler context are looked up in it.
     */
    private final ContextManager contextManager = Server.getContextManager();
    
    // ///////////////////////////////////////////////////////////////////////
    // Expansion points
    // //////////////////////////////////////////////////////////////////////

    protected boolean canUseProperties() {
        // Returning false keeps job data as Java-serialized bytes. A subclass that returns true
        // switches serializeJobData, jobDetailFromJobContext, selectTrigger and
        // selectTriggerJobDataMap to Properties text, which convertToProperty accepts only when
        // every key and value is a String.
        return false;
    }

    // ///////////////////////////////////////////////////////////////////////
    // Constructor and getters
    // //////////////////////////////////////////////////////////////////////

    public ContextDelegate(String instanceId) {
        this.instanceId = instanceId;
    }

    protected ContextManager getContextManager() {
        return contextManager;
    }

    protected CallerController getCallerController() {
        return callerController;
    }

    // ///////////////////////////////////////////////////////////////////////
    // Trigger State manipulation
    // //////////////////////////////////////////////////////////////////////

    @Override
    public int updateTriggerStatesFromOtherStates(final String newState, final String oldState1, final String oldState2) throws ContextException {
        // Each local job context has its triggers table rewritten twice, once per old state.
        final List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, getContextManager(), getCallerController());

        int count = 0;
        for (Context child : children) {
            // Distributed job contexts are skipped here and in every other mask-based loop, so
            // only local job contexts are read or changed.
            if (child.isDistributed()) {
                continue;
            }

            // Each update adds the number of records it matched in that child. For example, two
            // triggers in oldState1 and one in oldState2 add 3 for that child, and the method
            // returns the sum over all local job contexts.
            count += update(child, "triggers", new DataTableQuery(new QueryCondition("triggerState", oldState1)), new QueryCondition("triggerState", newState));
            count += update(child, "triggers", new DataTableQuery(new QueryCondition("triggerState", oldState2)), new QueryCondition("triggerState", newState));
        }

        return count;
    }

    @Override
    public Key[] selectMisfiredTriggers(final long ts) throws ContextException {
        QueryResult result = null;

        try {
            // The query text comes from QueryHelper, and the single bound parameter is the cutoff
            // time as a Timestamp. Each row gives the trigger name in column 1 and the group in
            // column 2.
            final String query = QueryHelper.selectMisfiredTriggers();
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{new Timestamp(ts)});
            final ResultSet rs = result.getResultSet();

            final ArrayList<Key> list = new ArrayList<Key>();
            while (rs.next()) {
                final String triggerName = rs.getString(1);
                final String groupName = rs.getString(2);

                list.add(new Key(triggerName, groupName));
            }

            // No rows give an empty array, never null.
            return list.toArray(new Key[0]);
        } catch (final Exception ex) {
            // Any failure, SQL or otherwise, is rethrown as ContextException with the original as
            // cause, and the finally block still closes the result.
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
    public Key[] selectTriggersInState(final String state) throws ContextException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.selectTriggersInState();
            // The state string is the only bound parameter. Rows are read as name in column 1 and
            // group in column 2.
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{state});
            final ResultSet rs = result.getResultSet();

            final ArrayList<Key> list = new ArrayList<Key>();
            while (rs.next()) {
                list.add(new Key(rs.getString(1), rs.getString(2)));
            }

            return list.toArray(new Key[0]);
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
    public Key[] selectMisfiredTriggersInState(final String state, final long ts) throws ContextException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.selectMisfiredTriggersInState();
            // Parameters are bound in the order the query expects: the cutoff Timestamp first,
            // then the state.
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{new Timestamp(ts), state});
            final ResultSet rs = result.getResultSet();

            final ArrayList<Key> list = new ArrayList<Key>();
            while (rs.next()) {
                final String triggerName = rs.getString(1);
                final String groupName = rs.getString(2);

                list.add(new Key(triggerName, groupName));
            }

            return list.toArray(new Key[0]);
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
    public boolean selectMisfiredTriggersInStates(final String state1, final long ts, final int count, final List resultList) throws ContextException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.selectMisfiredTriggersInStates();
            // Keys are appended to the caller's resultList, and its size, including any entries
            // already in it, is compared with count.
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{new Timestamp(ts), state1});
            final ResultSet rs = result.getResultSet();

            boolean hasReachedLimit = false;

            // One row past the limit is read so the caller learns whether more exist. Example with
            // an empty list and count 2: three rows add two keys, and the third row sets
            // hasReachedLimit so true is returned. Exactly two rows add both keys and return
            // false.
            while (rs.next() && hasReachedLimit == false) {
                if (resultList.size() == count) {
                    hasReachedLimit = true;
                    continue;
                }

                final String triggerName = rs.getString(1);
                final String groupName = rs.getString(2);
                resultList.add(new Key(triggerName, groupName));
            }

            return hasReachedLimit;
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
    public int countMisfiredTriggersInStates(final String state1, final long ts) throws ContextException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.countMisfiredTriggersInStates();
            // The query takes three parameters: the cutoff Timestamp, then state1 bound to both
            // the second and the third position. The order must match
            // QueryHelper.countMisfiredTriggersInStates.
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{new Timestamp(ts), state1, state1});
            final ResultSet rs = result.getResultSet();

            // An empty result is treated as an error rather than as a count of zero, and the catch
            // below wraps it in a second ContextException.
            if (!rs.next()) {
                throw new ContextException("No misfired trigger count returned.");
            }

            return rs.getInt(1);
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
    public Key[] selectMisfiredTriggersInGroupInState(final String groupName, final String state, final long ts) throws ContextException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.selectMisfiredTriggersInGroupInState();
            // groupName is bound as a parameter, so rows carry only the trigger name and every key
            // reuses groupName.
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{new Timestamp(ts), groupName, state});
            final ResultSet rs = result.getResultSet();

            final ArrayList<Key> list = new ArrayList<Key>();
            while (rs.next()) {
                final String triggerName = rs.getString(1);
                list.add(new Key(triggerName, groupName));
            }

            return list.toArray(new Key[0]);
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }
    
    // ///////////////////////////////////////////////////////////////////////
    // Recovery
    // //////////////////////////////////////////////////////////////////////

    @Override
    public Trigger[] selectTriggersForRecoveringJobs() throws ContextException, IOException, ClassNotFoundException {
        // Only fired triggers of this instance that request recovery become recovery triggers.
        final DataTable table = getSchedulerContext().getVariable("firedTriggers", callerController);

        final DataTableQuery query = new DataTableQuery(new QueryCondition("instanceName", instanceId), new QueryCondition("requestsRecovery", true));

        // The value starts from the clock and is incremented for each record, so every recovery
        // trigger made in this call gets a distinct name of the form recover_<instanceId>_<n>,
        // then recover_<instanceId>_<n+1>, and so on.
        long dumId = System.currentTimeMillis();

        final ArrayList<Trigger> list = new ArrayList<Trigger>();

        DataRecord rec;
        // Each pass takes one matching record. The removal at the end of the pass means the next
        // select finds a different record, and the loop stops when none match.
        while ((rec = table.select(query)) != null) {
            final String jobName = rec.getString("name");
            final String jobGroup = rec.getString("jobGroup");
            final String trigName = rec.getString("triggerName");
            final String trigGroup = rec.getString("triggerGroup");
            final long firedTime = rec.getLong("firedTime");
            final int priority = rec.getInt("priority");

            // Recovery triggers share the RECOVERING_JOBS group and start at the original fire
            // time. With Quartz's fire-now misfire instruction, a start time already in the past
            // makes them run at once.
            final SimpleTrigger rcvryTrig = new SimpleTrigger("recover_" + instanceId + "_" + String.valueOf(dumId++), "RECOVERING_JOBS", new Date(firedTime));
            rcvryTrig.setJobName(jobName);
            rcvryTrig.setJobGroup(jobGroup);
            rcvryTrig.setPriority(priority);
            rcvryTrig.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW);

            // The recovery trigger starts from the original trigger's job data and adds the
            // original trigger's name, group and fire time in milliseconds, so the recovered job's
            // data carries them.
            final JobDataMap jd = selectTriggerJobDataMap(trigName, trigGroup);
            jd.put("QRTZ_FAILED_JOB_ORIG_TRIGGER_NAME", trigName);
            jd.put("QRTZ_FAILED_JOB_ORIG_TRIGGER_GROUP", trigGroup);
            jd.put("QRTZ_FAILED_JOB_ORIG_TRIGGER_FIRETIME_IN_MILLISECONDS_AS_STRING", String.valueOf(firedTime));
            rcvryTrig.setJobDataMap(jd);

            list.add(rcvryTrig);

            // Without this removal, select would return the same record again and the loop would
            // never end.
            table.removeRecords(rec);
        }

        return list.toArray(new Trigger[0]);
    }

    // ///////////////////////////////////////////////////////////////////////
    // Triggers
    // //////////////////////////////////////////////////////////////////////

    @Override
    public int deleteFiredTriggers() throws ContextException {
        // Returns how many fired trigger records existed before the table was cleared.
        return deleteAll(getSchedulerContext(), "firedTriggers");
    }

    /**
     * Replaces the stored table with a fresh one of the same format and no records, so the format
     * survives. It returns the old record count, which is 0 for a table that was already empty.
     */
    private int deleteAll(Context con, String varName) throws ContextException {
        DataTable table = con.getVariable(varName, callerController);
        int count = table.getRecordCount();

        table = new DataTable(table.getFormat());
        con.setVariable(varName, callerController, table);

        return count;
    }

    @Override
    public int deleteFiredTriggers(String instanceId) throws ContextException {
        // Removes only records whose instanceName equals the argument. The parameter shadows the
        // instanceId field, so records of other instances can be cleared this way.
        return deleteByKeys(getSchedulerContext(), "firedTriggers", new QueryCondition("instanceName", instanceId));
    }

    @Override
    public int insertJobDetail(final JobDetail job) throws IOException, ContextException {
        // The group name serves as the path of the jobs context, and the job context is looked up
        // as its child named after the job.
        JobsContext jobsContext = getJobsContextForJob(job);

        Context jobCon = jobsContext.getChild(job.getName(), callerController);

        // Job data is stored as text: the serialized bytes are decoded as ASCII here, and
        // getObjectFromBlob or getMapFromProperties encode the text back with the same charset
        // before reading it.
        final ByteArrayOutputStream baos = serializeJobData(job.getJobDataMap());
        // Passing null conditions makes update write every record of details, so the result is the
        // number of records details already holds. An empty details table gives 0, and then no
        // listeners are stored.
        int insertResult = update(jobCon, "details", null,
                new QueryCondition("jobClassName", job.getJobClass().getName()),
                new QueryCondition("isDurable", job.isDurable()),
                new QueryCondition("isVolatile", job.isVolatile()),
                new QueryCondition("isStateful", job.isStateful()),
                new QueryCondition("requestsRecovery", job.requestsRecovery()),
                new QueryCondition("jobData", baos == null ? null : baos.toString(StringUtils.ASCII_CHARSET.name())));

        if (insertResult > 0) {
            final String[] jobListeners = job.getJobListenerNames();

            // A null listener array skips the loop.
            for (int i = 0; jobListeners != null && i < jobListeners.length; i++) {
                insertJobListener(job, jobListeners[i]);
            }
        }

        return insertResult;
    }

    @Override
    public int updateJobDetail(final JobDetail job) throws IOException, ContextException {
        final ByteArrayOutputStream baos = serializeJobData(job.getJobDataMap());

        // Unlike insertJobDetail, this resolves the job context through JobHelper from the job's
        // name and group.
        Context jobCon = getExistingJobContext(job);

        final int insertResult = update(jobCon, "details", null,
        		new QueryCondition("jobClassName", job.getJobClass().getName()),
        		new QueryCondition("isDurable", job.isDurable()),
        		new QueryCondition("isVolatile", job.isVolatile()),
        		new QueryCondition("isStateful", job.isStateful()),
        		new QueryCondition("requestsRecovery", job.requestsRecovery()),
        		new QueryCondition("jobData", baos == null ? null : baos.toString(StringUtils.ASCII_CHARSET.name())));

        if (insertResult > 0) {
            // Old listener rows are deleted before the current names are inserted, so the stored
            // list matches job.getJobListenerNames instead of growing on each update.
            deleteJobListeners(job.getName(), job.getGroup());

            final String[] jobListeners = job.getJobListenerNames();

            for (int i = 0; jobListeners != null && i < jobListeners.length; i++) {
                insertJobListener(job, jobListeners[i]);
            }
        }

        return insertResult;
    }

    @Override
    public Key[] selectTriggerNamesForJob(final String jobName, final String groupName) throws ContextException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.selectTriggersForJob();
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{jobName, groupName});
            final ResultSet rs = result.getResultSet();

            final ArrayList<Key> list = new ArrayList<Key>(10);
            while (rs.next()) {
                final String trigName = rs.getString(1);
                final String trigGroup = rs.getString(2);

                list.add(new Key(trigName, trigGroup));
            }

            return list.toArray(new Key[0]);
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
    public int deleteJobListeners(String jobName, String groupName) throws ContextException {
        return deleteByKeys(getSchedulerContext(), "jobListeners", new QueryCondition("name", jobName), new QueryCondition("jobGroup", groupName));
    }

    @Override
    public int deleteJobDetail(final String jobName, final String groupName) throws ContextException {
        //nothing here
        return 1;
    }

    @Override
    public boolean isJobStateful(final String jobName, final String groupName) throws ContextException {
        // Looks the job up by the path that getJobContextName builds.
        final Context job = getExistingJobContext(jobName, groupName);

        if (job == null) {
            // A missing job counts as not stateful.
            return false;
        }

        // The details table is read as a single record through rec(), as it is everywhere in this
        // class.
        return job.getVariable("details", callerController).rec().getBoolean("isStateful");
    }

    private Context getSchedulerContext() {
        // The path is looked up on every call rather than kept in a field.
        return getContextManager().get(SCHEDULER_CONTEXT_NAME, callerController);
    }
    
    /**
     * Group names here are context paths, so appending the job name gives the job context's path.
     * For example, group "a.jobs" and job "backup" give "a.jobs.backup". selectJobGroups and
     * selectJobForTrigger rebuild the same group from getParent().getPath().
     */
    static String getJobContextName(String jobName, String groupName) {
		return groupName + "." +jobName;
	}

    private Context getExistingJobContext(final JobDetail job) {
        // This overload goes through JobHelper, while the name-and-group overload below asks the
        // context manager directly.
        return JobHelper.getExistingJobContext(job.getName(), job.getGroup(), callerController);
    }

    private JobContext getExistingJobContext(final String jobName, final String groupName) {
        // Returns null when no context exists at the path. The cast expects any context found
        // there to be a JobContext.
        return (JobContext) getContextManager().get(getJobContextName(jobName, groupName), callerController);
    }

    private JobsContext getJobsContextForJob(final JobDetail job) {
        return getJobsContextForJob(job.getGroup());
    }

    private JobsContext getJobsContextForJob(final String groupName) {
        // The group name itself is the path of the jobs context.
        return (JobsContext) getContextManager().get(groupName, callerController);
    }

    @Override
    public boolean jobExists(final String jobName, final String groupName) throws ContextException {
        final Context job = getExistingJobContext(jobName, groupName);

        return job != null;
    }

    @Override
    public int updateJobData(final JobDetail job) throws IOException, ContextException {
        final ByteArrayOutputStream baos = serializeJobData(job.getJobDataMap());

        final Context jobCon = getExistingJobContext(job);

        // Only jobData is rewritten, across every details record, and the other detail fields are
        // left as they are.
        return update(jobCon, "details", null, new QueryCondition("jobData", baos == null ? null : baos.toString(StringUtils.ASCII_CHARSET.name())));
    }

    @Override
    public int insertJobListener(JobDetail job, String listener) throws ContextException {
        Context con = getSchedulerContext();

        // Adds one row per listener name. insert always reports 1, and an existing row with the
        // same values is not checked for.
        return insert(con, "jobListeners", new QueryCondition("name", job.getName()), new QueryCondition("jobGroup", job.getGroup()), new QueryCondition("jobListener", listener));
    }

    @Override
    public String[] selectJobListeners(final String jobName, final String groupName) throws ContextException {
        Context con = getSchedulerContext();

        // LinkedHashSet drops duplicate listener names and keeps them in first-seen order.
        final Set<String> listeners = new LinkedHashSet<String>();

        DataTable table = con.getVariable("jobListeners", callerController);

        final DataTableQuery query = new DataTableQuery(new QueryCondition("name", jobName), new QueryCondition("jobGroup", groupName));

        DataRecord rec;
        while ((rec = table.select(query)) != null) {
            final String listener = rec.getString("jobListener");
            listeners.add(listener);

            // Removing the matched record from the local table lets the next select find the next
            // row, so the loop ends once none match.
            table.removeRecords(rec);
        }

        return listeners.toArray(new String[0]);
    }

    @Override
    public JobDetail selectJobDetail(String jobName, String groupName, ClassLoadHelper loadHelper) throws ClassNotFoundException, IOException, ContextException {
        JobContext jobContext = getExistingJobContext(jobName, groupName);

        if (jobContext == null) {
            return null;
        }

        // Delegates to the static builder and passes this delegate's canUseProperties choice.
        return jobDetailFromJobContext(loadHelper, jobContext, callerController, canUseProperties());
    }

    /**
     * Builds a JobDetail from the context's name, job group and description plus the single
     * details record. The job class is loaded by name through loadHelper, so a class that can't be
     * found surfaces as ClassNotFoundException. The isStateful field is read by isJobStateful and
     * is not copied onto the JobDetail here.
     */
    @SuppressWarnings("unchecked")
	public static JobDetail jobDetailFromJobContext(ClassLoadHelper loadHelper, JobContext jobContext, CallerController caller, boolean canUseProperties) throws ContextException, IOException, ClassNotFoundException {
        JobDetail job = new JobDetail();

        job.setName(jobContext.getName());
        job.setGroup(jobContext.getJobGroup());
        job.setDescription(jobContext.getDescription());

        DataRecord rec = jobContext.getVariable("details", caller).rec();

        job.setJobClass(loadHelper.loadClass(rec.getString("jobClassName")));
        job.setDurability(rec.getBoolean("isDurable"));
        job.setVolatility(rec.getBoolean("isVolatile"));
        job.setRequestsRecovery(rec.getBoolean("requestsRecovery"));

        Map map = null;
        if (canUseProperties) {
            map = getMapFromProperties(rec);
        } else {
            // In serialized form the jobData text is deserialized and cast to Map. Text that is
            // null or empty yields null, which leaves the JobDetail's own data map in place.
            map = (Map) getObjectFromBlob(rec, "jobData");
        }

        if (null != map) {
            job.setJobDataMap(new JobDataMap(map));
        }

        return job;
    }
    
    /**
     * Reads job data in Properties form from a ResultSet column. getJobDetailFromBlob returns an
     * InputStream only when canUseProperties is true, and that is the only case in which this
     * overload is called.
     */
    @SuppressWarnings("unchecked")
	private Map getMapFromProperties(ResultSet rs) throws ClassNotFoundException, IOException, SQLException {
        InputStream is = (InputStream) getJobDetailFromBlob(rs, "jobData");
        if (is == null) {
            return null;
        }

        Properties properties = new Properties();
        try {
            // Properties.load parses key=value text, and the finally block closes the stream even
            // when parsing fails.
            properties.load(is);
        } finally {
            is.close();
        }

        Map map = convertFromProperty(properties);
        return map;
    }
    
    /**
     * Static counterpart for a details record, used by jobDetailFromJobContext.
     */
    @SuppressWarnings("unchecked")
	private static Map getMapFromProperties(DataRecord rec) throws ClassNotFoundException, IOException, ContextException {
        String data = rec.getString("jobData");
        // A null jobData means no map, so the caller keeps its default job data.
        if (data == null) {
            return null;
        }
        
        // Text is encoded back to bytes with the same ASCII charset used when it was stored.
        byte[] bytes = data.getBytes(StringUtils.ASCII_CHARSET);
        InputStream is = new ByteArrayInputStream(bytes);

        Properties properties = new Properties();
        try {
            properties.load(is);
        } finally {
            is.close();
        }

        Map map = convertFromProperty(properties);
        return map;
    }

    @Override
    public int selectNumJobs() throws ContextException {
        final List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, getContextManager(), getCallerController());
        
        // Distributed contexts are removed from the expanded list before counting, so the size
        // counts only local job contexts.
        for (Iterator<Context> iterator = children.iterator(); iterator.hasNext();) {
			Context context = iterator.next();
			if (context.isDistributed()) {
				iterator.remove();
			}
			
		}
        
        return children.size();
    }

    @Override
    public String[] selectJobGroups() throws ContextException {
        final Set<String> groups = new LinkedHashSet<String>();

        final List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, getContextManager(), getCallerController());
        
        for (Context child : children) {
        	if (child.isDistributed()) {
                continue;
            }
        	
            // A job's group is the path of its parent context, and the set keeps each group once
            // in first-seen order.
            groups.add(child.getParent().getPath());
        }
        
        return groups.toArray(new String[0]);
    }

    @Override
    public String[] selectJobsInGroup(final String groupName) throws ContextException {
        final Set<String> jobs = new LinkedHashSet<String>();
        // The mask joins the group path with a "*" wildcard, so only contexts directly under that
        // group are expanded.
        final String mask = ContextUtils.createName(groupName, "*");
        
        final List<Context> children = ContextUtils.expandMaskToContexts(mask, getContextManager(), getCallerController());
        
        for (Context child : children) {
        	if (child.isDistributed()) {
                continue;
            }
        	
            // Only job names are returned, without duplicates and in first-seen order.
            jobs.add(child.getName());
        }
        
        return jobs.toArray(new String[0]);
    }

    @Override
    public int insertTrigger(Trigger trigger, String state, JobDetail jobDetail) throws ContextException, IOException {
        // The job context must already exist, since the trigger record is added to its triggers
        // table.
        Context job = getExistingJobContext(jobDetail);
        ByteArrayOutputStream baos = null;

        // Job data is serialized only when the trigger carries entries. An empty map stores null
        // jobData, which reads back as no map.
        if (trigger.getJobDataMap().size() > 0) {
            baos = serializeJobData(trigger.getJobDataMap());
        }

        int repeatCount = 0;
        // These defaults stay for triggers of any other kind: 0 repeats, interval 1, and null time
        // zone and cron expression.
        long repeatInterval = 1;
        String timeZone = null;
        String cronExpr = null;

        final String type;
        // The classes are compared exactly, so a subclass of SimpleTrigger or CronTrigger is
        // recorded as BLOB without its repeat or cron fields. selectTrigger later returns null for
        // BLOB records.
        if (trigger.getClass() == SimpleTrigger.class) {
            type = "SIMPLE";

            repeatCount = ((SimpleTrigger) trigger).getRepeatCount();
            repeatInterval = ((SimpleTrigger) trigger).getRepeatInterval();
        } else if (trigger.getClass() == CronTrigger.class) {
            type = "CRON";

            final TimeZone tz = ((CronTrigger) trigger).getTimeZone();
            // A null time zone is stored as null. Otherwise its ID is stored, and selectTrigger
            // passes that ID back to TimeZone.getTimeZone.
            timeZone = (tz == null ? null : tz.getID());
            cronExpr = ((CronTrigger) trigger).getCronExpression();
        } else {
            type = "BLOB";
        }

        // Adds one record to the job's triggers table. The field names used here must match the
        // columns that selectTrigger reads with the T$triggers$ prefix.
        int insertResult = insert(job, "triggers", new QueryCondition("triggerName", trigger.getName()),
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

        // insert always returns 1, so listeners are stored for every trigger inserted here.
        if (insertResult > 0) {
            final String[] trigListeners = trigger.getTriggerListenerNames();

            for (int i = 0; trigListeners != null && i < trigListeners.length; i++) {
                insertTriggerListener(trigger, trigListeners[i]);
            }
        }

        return insertResult;
    }
    
    @Override
    public int insertSimpleTrigger(final SimpleTrigger trigger) throws ContextException {
        //do nothing
        return 1;
    }

    @Override
    public int insertCronTrigger(final CronTrigger trigger) throws ContextException {
        //do nothing
    	return 1;
    }
    
    @Override
    public int insertBlobTrigger(final Trigger trigger) throws ContextException, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int updateTrigger(final Trigger trigger, final String state, final JobDetail jobDetail) throws ContextException, IOException {
        final ByteArrayOutputStream baos = serializeJobData(trigger.getJobDataMap());

        final String triggerType;
        if (trigger.getClass() == SimpleTrigger.class) {
            triggerType = "SIMPLE";
        } else if (trigger.getClass() == CronTrigger.class) {
            triggerType = "CRON";
        } else {
            triggerType = "BLOB";
        }

        // The trigger is matched by name and group in the triggers table of every local job
        // context, not only in the context of jobDetail.
        final List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, getContextManager(), getCallerController());        
        
        int count = 0;
        for (Context child : children) {
        	if (child.isDistributed()) {
                continue;
            }

        	// Repeat and cron fields are not written here; updateSimpleTrigger and
        	// updateCronTrigger write those.
        	count += update(child, "triggers", new DataTableQuery(new QueryCondition("triggerName", trigger.getName()), new QueryCondition("triggerGroup", trigger.getGroup())),
        			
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
        
        // Listener rows are replaced only when at least one trigger record matched. With no match,
        // the stored listeners are left alone.
        if(count > 0) {
	        deleteTriggerListeners(trigger.getName(), trigger.getGroup());
	
	        final String[] trigListeners = trigger.getTriggerListenerNames();
	
	        for (int i = 0; trigListeners != null && i < trigListeners.length; i++) {
	            insertTriggerListener(trigger, trigListeners[i]);
	        }
        }

        return count;
    }

    @Override
    public int updateSimpleTrigger(final SimpleTrigger trigger) throws ContextException {
    	final List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, getContextManager(), getCallerController());            	
    	
    	int count = 0;
        for (Context child : children) {
        	if (child.isDistributed()) {
        		continue;
        	}
        	
	        // Writes only the repeat count, repeat interval and times-triggered count on records
	        // that match the trigger's name and group.
	        count += update(child, "triggers",
	        		new DataTableQuery(new QueryCondition("triggerName", trigger.getName()), new QueryCondition("triggerGroup", trigger.getGroup())), 
	        				new QueryCondition("repeatCount", trigger.getRepeatCount()), 
	        				new QueryCondition("repeatInterval", trigger.getRepeatInterval()), 
	        				new QueryCondition("timesTriggered", trigger.getTimesTriggered()));
	    }
        
        return count;
    }

    @Override
    public int updateCronTrigger(final CronTrigger trigger) throws ContextException {
        final TimeZone tz = trigger.getTimeZone();
        // A null time zone is stored as null, the same way insertTrigger stores it.
        final String timeZone = tz == null ? null : tz.getID();

        final List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, getContextManager(), getCallerController());            	
    	
    	int count = 0;
        for (Context child : children) {
        	if (child.isDistributed()) {
        		continue;
        	}
        	
        	count += update(child, "triggers",
        			new DataTableQuery(new QueryCondition("triggerName", trigger.getName()), new QueryCondition("triggerGroup", trigger.getGroup())), 
        					new QueryCondition("timeZoneId", timeZone), 
        					new QueryCondition("cronExpression", trigger.getCronExpression()));
        }
        
        return count;
    }
    
    @Override
    public int updateBlobTrigger(final Trigger trigger) throws ContextException, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean triggerExists(final String triggerName, final String groupName) throws ContextException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.selectTriggerExistence();
            // Trigger name and group are bound in that order.
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{triggerName, groupName});
            final ResultSet rs = result.getResultSet();

            // Any returned row counts as existing, and its contents are not read.
            if (!rs.next()) {
                return false;
            }

            return true;
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
    public int updateTriggerState(final String triggerName, final String groupName, final String state) throws ContextException {
        final List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, getContextManager(), getCallerController());            	
    	
    	int count = 0;        
        for (Context child : children) {
        	if (child.isDistributed()) {
        		continue;
        	}
        	
        	// Sums the matched records over all local job contexts, giving 0 when no record has
        	// that name and group.
        	count += update(child, "triggers", new DataTableQuery(new QueryCondition("triggerName", triggerName), new QueryCondition("triggerGroup", groupName)), new QueryCondition("triggerState", state));                    
        }
        
        return count;
    }

    @Override
    public int updateTriggerStateFromOtherStates(final String triggerName, final String groupName, final String newState, final String oldState1, final String oldState2, final String oldState3) throws ContextException {
        int count = 0;
        // Three single-state passes run through updateTriggerStateFromOtherState, each expanding
        // the job mask again, and their counts are added.
        count = updateTriggerStateFromOtherState(triggerName, groupName, newState, oldState1);
        count += updateTriggerStateFromOtherState(triggerName, groupName, newState, oldState2);
        count += updateTriggerStateFromOtherState(triggerName, groupName, newState, oldState3);

        return count;
    }
    
    @Override
    public int updateTriggerStateFromOtherStatesBeforeTime(final String newState, final String oldState1, final String oldState2, final long time) throws ContextException {
        final List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, getContextManager(), getCallerController());
        
        int count = 0;
        for (Context child : children) {
        	if (child.isDistributed()) {
        		continue;
        	}
        	
        	// Records must match the old state and also the nextFireTime condition, which is built
        	// from the cutoff date and the 4 passed to QueryCondition.
        	count += update(child, "triggers",
        			new DataTableQuery(new QueryCondition("triggerState", oldState1), new QueryCondition("nextFireTime", new Date(time), 4)), new QueryCondition("triggerState", newState));
        	count += update(child, "triggers",
        			new DataTableQuery(new QueryCondition("triggerState", oldState2), new QueryCondition("nextFireTime", new Date(time), 4)), new QueryCondition("triggerState", newState));
        }
        
        return count;
    }

    @Override
    public int updateTriggerGroupStateFromOtherStates(final String groupName, final String newState, final String oldState1, final String oldState2, final String oldState3) throws ContextException {
        int count = 0;
        // Same three-pass scheme as updateTriggerStateFromOtherStates, applied to a whole trigger
        // group.
        count = updateTriggerGroupStateFromOtherState(groupName, newState, oldState1);
        count += updateTriggerGroupStateFromOtherState(groupName, newState, oldState2);
        count += updateTriggerGroupStateFromOtherState(groupName, newState, oldState3);

        return count;
    }

    @Override
    public int updateTriggerStateFromOtherState(final String triggerName, final String groupName, final String newState, final String oldState) throws ContextException {
        final List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, getContextManager(), getCallerController());
        
        int count = 0;
        for (Context child : children) {
        	if (child.isDistributed()) {
        		continue;
        	}
        	
        	// Name, group and old state must all match, so triggers already in another state are
        	// left unchanged.
        	count += update(child, "triggers",
        			new DataTableQuery(new QueryCondition("triggerName", triggerName), new QueryCondition("triggerGroup", groupName), new QueryCondition("triggerState", oldState)),
        					new QueryCondition("triggerState", newState));
        }
        
        return count;
    }

    @Override
    public int updateTriggerGroupStateFromOtherState(final String groupName, final String newState, final String oldState) throws ContextException {
        final List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, getContextManager(), getCallerController());
        
        int count = 0;
        for (Context child : children) {
        	if (child.isDistributed()) {
        		continue;
        	}
        	
        	count += update(child, "triggers",
        			new DataTableQuery(new QueryCondition("triggerGroup", groupName), new QueryCondition("triggerState", oldState)), new QueryCondition("triggerState", newState));
        }
        
        return count;
    }

    @Override
    public int updateTriggerStatesForJob(final String jobName, final String groupName, final String state) throws ContextException {
        final List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, getContextManager(), getCallerController());
        
        int count = 0;
        for (Context child : children) {
            if (child.isDistributed()) {
                continue;
            }

            // Only a context whose name is jobName and whose parent path equals groupName is
            // updated, matching the path form built by getJobContextName.
            if (!child.getName().equals(jobName) || !child.getParent().getPath().equals(groupName)) {
                continue;
            }

            // A null query updates every trigger of that job to the new state.
            count += update(child, "triggers", null, new QueryCondition("triggerState", state));
        }
        
        return count;
    }

    @Override
    public int updateTriggerStatesForJobFromOtherState(final String jobName, final String groupName, final String state, final String oldState) throws ContextException {
        final List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, getContextManager(), getCallerController());
        
        int count = 0;
        for (Context child : children) {
            if (child.isDistributed()) {
                continue;
            }

            if (!child.getName().equals(jobName) || !child.getParent().getPath().equals(groupName)) {
                continue;
            }

            // Only the job's triggers currently in oldState are changed.
            count += update(child, "triggers",
            		new DataTableQuery(new QueryCondition("triggerState", oldState)),
            				new QueryCondition("triggerState", state));
        }
        
        return count;
    }

    @Override
	public int deleteTriggerListeners(String triggerName, String groupName) throws ContextException {
        // Removes every listener row stored for that trigger name and group.
        return deleteByKeys(getSchedulerContext(), "triggerListeners", new QueryCondition("triggerName", triggerName), new QueryCondition("triggerGroup", groupName));
    }

    @Override
    public int insertTriggerListener(Trigger trigger, String listener) throws ContextException {
        return insert(getSchedulerContext(), "triggerListeners", new QueryCondition("triggerName", trigger.getName()), new QueryCondition("triggerGroup", trigger.getGroup()), new QueryCondition("triggerListener", listener));
    }

    @Override
    public String[] selectTriggerListeners(String triggerName, String groupName) throws ContextException {
        DataTable table = getSchedulerContext().getVariable("triggerListeners", callerController);

        final DataTableQuery query = new DataTableQuery(new QueryCondition("triggerName", triggerName), new QueryCondition("triggerGroup", groupName));

        final ArrayList<String> list = new ArrayList<String>();

        DataRecord rec;
        // Removing each matched record from the local table moves the loop on to the next match.
        while ((rec = table.select(query)) != null) {
            list.add(rec.getString("triggerListener"));

            table.removeRecords(rec);
        }

        return list.toArray(new String[0]);
    }

    @Override
    public int deleteSimpleTrigger(final String triggerName, final String groupName) throws ContextException {
        //do nothing
    	return 1;
    }

    @Override
    public int deleteCronTrigger(final String triggerName, final String groupName) throws ContextException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int deleteBlobTrigger(final String triggerName, final String groupName) throws ContextException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int deleteTrigger(final String triggerName, final String groupName) throws ContextException {
        // Trigger records with that name and group are removed from every local job context, and
        // each table is written back. The total removed is returned.
        final List<Context> jobs = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, getContextManager(), getCallerController());
        
        int count = 0;
        for (Context job : jobs) {
        	if (job.isDistributed()) {
        		continue;
        	}
        	
        	count += deleteByKeys(job, "triggers", new QueryCondition("triggerName", triggerName), new QueryCondition("triggerGroup", groupName));
        }
        
        return count;
    }

    /**
     * Adds every condition to one query, then removes matches until select finds none. The table
     * is written back even when nothing was removed. Example: two matching rows give 2, and no
     * match gives 0.
     */
    private int deleteByKeys(Context con, String varName, QueryCondition... queryCondition) throws ContextException {
        DataTable table = con.getVariable(varName, callerController);

        final DataTableQuery query = new DataTableQuery();
        for (int i = 0; i < queryCondition.length; ++i) {
            query.addCondition(queryCondition[i]);
        }

        int count = 0;
        DataRecord rec;
        while ((rec = table.select(query)) != null) {
            table.removeRecords(rec);
            count++;
        }

        con.setVariable(varName, callerController, table);

        return count;
    }

    @Override
    public int selectNumTriggersForJob(final String jobName, final String groupName) throws ContextException {
        Context job = getExistingJobContext(jobName, groupName);
        
        // A missing job has no triggers.
        if (job == null) {
            return 0;
        }
        
        DataTable table = job.getVariable("triggers", callerController);

        // Counts every trigger record of the job, whatever its state.
        return table.getRecordCount();
    }

    @Override
    public JobDetail selectJobForTrigger(String triggerName, String groupName, ClassLoadHelper loadHelper) throws ClassNotFoundException, ContextException {
        final DataTableQuery query = new DataTableQuery(new QueryCondition("triggerName", triggerName), new QueryCondition("triggerGroup", groupName));
        
        final List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, getContextManager(), getCallerController());
        
        for (Context child : children) {
        	if (child.isDistributed()) {
        		continue;
        	}
        	
            DataTable table = child.getVariable("triggers", callerController);

            // Returns on the first local job context whose triggers table has a record with that
            // name and group, or null when none has one.
            if (table.select(query) != null) {
                final DataRecord rec = child.getVariable("details", callerController).rec();
                JobDetail job = new JobDetail();
                job.setName(child.getName());
                // The group is rebuilt from the parent path, in the same form getJobContextName
                // uses. Job data and volatility are not filled in here.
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
    public Trigger[] selectTriggersForJob(String jobName, String groupName) throws ContextException, ClassNotFoundException, IOException {
        Context job = getExistingJobContext(jobName, groupName);
        if(job == null) {
            // A missing job gives an empty array, never null.
            return new Trigger[0];
        }
        
        DataTable table = job.getVariable("triggers", callerController);

        ArrayList<Trigger> trigList = new ArrayList<Trigger>();

        for (DataRecord rec : table) {
            // Each record is rebuilt through selectTrigger, which runs its own SQL select.
            // Triggers that come back null, such as BLOB ones, are left out.
            Trigger t = selectTrigger(rec.getString("triggerName"), rec.getString("triggerGroup"));
            if (t != null) {
                trigList.add(t);
            }
        }

        return trigList.toArray(new Trigger[trigList.size()]);
    }

    @Override
    public Trigger[] selectTriggersForCalendar(String calName) throws ContextException, ClassNotFoundException, IOException {
        final ArrayList<Trigger> trigList = new ArrayList<Trigger>();

        QueryResult result = null;

        try {
            final String query = QueryHelper.selectTriggersForCalendar();
            // The calendar name is the only bound parameter, and each row's name and group are
            // handed to selectTrigger.
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{calName});
            final ResultSet rs = result.getResultSet();

            while (rs.next()) {
                Trigger t = selectTrigger(rs.getString(1), rs.getString(2));
                if (t != null) {
                    trigList.add(t);
                }
            }

            return trigList.toArray(new Trigger[0]);
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
	public List selectStatefulJobsOfTriggerGroup(String groupName) throws ContextException {
        final ArrayList<Key> jobList = new ArrayList<Key>();

        QueryResult result = null;

        try {
            final String query = QueryHelper.selectStatefulJobsOfTriggerGroup();
            // groupName and true are bound as the query's two parameters, in that order. Column 1
            // and column 2 become the job key.
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{groupName, true});
            final ResultSet rs = result.getResultSet();

            while (rs.next()) {
                jobList.add(new Key(rs.getString(1), rs.getString(2)));
            }

        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }

        return jobList;
    }

    @Override
    @SuppressWarnings("deprecation")
	public Trigger selectTrigger(String triggerName, String groupName) throws ContextException, ClassNotFoundException, IOException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.selectTrigger();
            // Trigger name and group are bound in that order, and only the first row is used.
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{triggerName, groupName});
            final ResultSet rs = result.getResultSet();

            if (!rs.next()) {
                return null;
            }

            // Columns are read by these exact labels, so they must match what
            // QueryHelper.selectTrigger selects.
            final String jobName = rs.getString("J$childInfo$name");
            final String jobGroup = rs.getString("J$childInfo$jobGroup");
            final boolean volatility = rs.getBoolean("T$triggers$isVolatile");
            final String description = rs.getString("T$triggers$description");
            final Date nextFireTime = rs.getTimestamp("T$triggers$nextFireTime");
            final Date prevFireTime = rs.getTimestamp("T$triggers$prevFireTime");
            final String triggerType = rs.getString("T$triggers$triggerType");
            final Date startTime = rs.getTimestamp("T$triggers$startTime");
            final Date endTime = rs.getTimestamp("T$triggers$endTime");
            final String calendarName = rs.getString("T$triggers$calendarName");
            final int misFireInstr = rs.getInt("T$triggers$misfireInstr");
            final int priority = rs.getInt("T$triggers$priority");

            // Job data is read as Properties text or as a serialized Map, following
            // canUseProperties, the same choice that serializeJobData made when storing it.
            Map map = null;
            if (canUseProperties()) {
                map = getMapFromProperties(rs);
            } else {
                map = (Map) getObjectFromBlob(rs, "T$triggers$jobData");
            }

            int repeatCount = rs.getInt("T$triggers$repeatCount");
            long repeatInterval = rs.getLong("T$triggers$repeatInterval");
            int timesTriggered = rs.getInt("T$triggers$timesTriggered");
            String cronExpr = rs.getString("T$triggers$cronExpression");
            String timeZoneId = rs.getString("T$triggers$timeZoneId");

            Trigger st = null;

            if ("SIMPLE".equals(triggerType)) {
                // The times-triggered count and the next and previous fire times are restored from
                // the stored values, so a SIMPLE trigger keeps its progress.
                st = new SimpleTrigger(triggerName, groupName, jobName, jobGroup, startTime, endTime, repeatCount, repeatInterval);
                ((SimpleTrigger) st).setTimesTriggered(timesTriggered);
                ((SimpleTrigger) st).setNextFireTime(nextFireTime);
                ((SimpleTrigger) st).setPreviousFireTime(prevFireTime);
            } else if ("CRON".equals(triggerType)) {
                TimeZone timeZone = null;
                if (timeZoneId != null) {
                    // A null zone ID leaves timeZone null for the CronTrigger constructor.
                    timeZone = TimeZone.getTimeZone(timeZoneId);
                }

                st = new CronTrigger(triggerName, groupName, jobName, jobGroup, startTime, endTime, cronExpr, timeZone);
                ((CronTrigger) st).setNextFireTime(nextFireTime);
                ((CronTrigger) st).setPreviousFireTime(prevFireTime);
            } else {
                // no data is kept for a BLOB trigger (insertBlobTrigger is unsupported): none to rebuild
                return null;
            }

            st.setCalendarName(calendarName);
            st.setMisfireInstruction(misFireInstr);
            st.setVolatility(volatility);
            st.setDescription(description);
            st.setPriority(priority);

            // A null map leaves the trigger with its own empty job data map.
            if (null != map) {
                st.setJobDataMap(new JobDataMap(map));
            }

            return st;
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
	@SuppressWarnings("unchecked")
    public JobDataMap selectTriggerJobDataMap(String triggerName, String groupName) throws ContextException, ClassNotFoundException, IOException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.selectTriggerData();
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[] {triggerName, groupName });
            final ResultSet rs = result.getResultSet();
            // Only the first row is used.
            if (rs.next()) {
                Map map = null;
                if (canUseProperties()) {
                    map = getMapFromProperties(rs);
                } else {
                    map = (Map) getObjectFromBlob(rs, "jobData");
                }

                if (null != map) {
                    return new JobDataMap(map);
                }
            }

            // Never returns null: a missing row or null data gives an empty JobDataMap.
            return new JobDataMap();
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
	public String selectTriggerState(String triggerName, String groupName) throws ContextException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.selectTriggerState();
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[] {triggerName, groupName });
            final ResultSet rs = result.getResultSet();

            final String state;
            if (rs.next()) {
                state = rs.getString(1);
            } else {
                // A missing row is reported as DELETED.
                state = "DELETED";
            }

            // intern returns the canonical String instance, so the result is the same object as an
            // equal string literal. A null state in the row makes this call throw, and the catch
            // rethrows that as ContextException.
            return state.intern();
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
	public TriggerStatus selectTriggerStatus(String triggerName, String groupName) throws ContextException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.selectTriggerStatus();
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{triggerName, groupName});
            final ResultSet rs = result.getResultSet();

            // Stays null when no row is returned.
            TriggerStatus status = null;
            if (rs.next()) {
                final String state = rs.getString(1);
                // Columns 1 to 4 are state, next fire time, job name and job group, in that order.
                final Date nextFireTime = rs.getDate(2);
                final String jobName = rs.getString(3);
                final String jobGroup = rs.getString(4);

                status = new TriggerStatus(state, nextFireTime);
                status.setKey(new Key(triggerName, groupName));
                status.setJobKey(new Key(jobName, jobGroup));
            }

            return status;
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
	public int selectNumTriggers() throws ContextException {
        int count = 0;

        final List<Context> children = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, getContextManager(), getCallerController());
        
        for (Context child : children) {
        	if (child.isDistributed()) {
        		continue;
        	}

	        DataTable table = child.getVariable("triggers", callerController);
	        // Adds every trigger record of each local job context, whatever its state.
	        count += table.getRecordCount();
        }

        return count;
    }

    @Override
    public String[] selectTriggerGroups() throws ContextException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.selectTriggerGroups();
            // The query takes no parameters, and each row's first column is one group name.
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[0]);
            final ResultSet rs = result.getResultSet();

            final ArrayList<String> list = new ArrayList<String>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }

            return list.toArray(new String[0]);
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
    public String[] selectTriggersInGroup(String groupName) throws ContextException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.selectTriggersInGroup();
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{groupName});
            final ResultSet rs = result.getResultSet();

            final ArrayList<String> list = new ArrayList<String>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }

            return list.toArray(new String[0]);
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
	public int insertPausedTriggerGroup(String groupName) throws ContextException {
        // Adds one row per call, without checking for an existing row for the same group.
        return insert(getSchedulerContext(), "pausedTriggerGroups", new QueryCondition("triggerGroup", groupName));
    }

    @Override
	public int deletePausedTriggerGroup(String groupName) throws ContextException {
        return deleteByKeys(getSchedulerContext(), "pausedTriggerGroups", new QueryCondition("triggerGroup", groupName));
    }

    @Override
	public int deleteAllPausedTriggerGroups() throws ContextException {
        return deleteAll(getSchedulerContext(), "pausedTriggerGroups");
    }

    @Override
    public boolean isTriggerGroupPaused(String groupName) throws ContextException {
        final DataTable table = getSchedulerContext().getVariable("pausedTriggerGroups", callerController);
        
        // Any record with that group marks it as paused.
        final DataRecord rec = table.select("triggerGroup", groupName);

        return rec != null;
    }

    @Override
    public boolean isExistingTriggerGroup(String groupName) throws ContextException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.selectNumTriggersInGroup();

            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{groupName});
            final ResultSet rs = result.getResultSet();
            if (!rs.next()) {
                return false;
            }

            // A positive count in column 1 means the group exists, and no row at all means it does
            // not.
            return rs.getInt(1) > 0;
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
    public int insertCalendar(final String calendarName, final Calendar calendar) throws IOException, ContextException {
        final ByteArrayOutputStream baos = serializeObject(calendar);

        // Calendars are stored as binary Data built from the serialized bytes, unlike job data,
        // which is kept as ASCII text.
        return insert(getSchedulerContext(), "calendars", new QueryCondition("calendarName", calendarName), new QueryCondition("calendar", baos == null ? null : new Data(baos.toByteArray())));
    }
    
    /**
     * Appends one record and sets each condition's field to its value. Fields that aren't listed
     * stay as addRecord created them. The table is written back, and the method always returns 1.
     */
    private int insert(Context con, String varName, QueryCondition... values) throws ContextException {
    	DataTable table = con.getVariable(varName, callerController);
    	
    	DataRecord rec = table.addRecord();
    	
    	for (int i = 0; i < values.length; i++) {
    		rec.setValue(values[i].getField(), values[i].getValue());
		}
    	
    	con.setVariable(varName, callerController, table);        
    	
        return 1;
    }
    
    /**
     * Writes each value onto every record that conditions selects, or onto every record when
     * conditions is null, then writes the whole table back.
     */
    private int update(Context con, String varName, DataTableQuery conditions, QueryCondition... values) throws ContextException {
    	DataTable table = con.getVariable(varName, callerController);
    	
        List<DataRecord> recs;

        if (conditions != null) {
        	recs = table.selectAll(conditions);
        } else {
        	// With no conditions, every record is collected, so the values below are set on all of
        	// them.
        	recs = new LinkedList<DataRecord>();
        	
        	for (DataRecord rec : table) {
				recs.add(rec);
			}        	
        }
    	
        for (DataRecord rec : recs) {
        	 
        	for (int i = 0; i < values.length; i++) {
        		rec.setValue(values[i].getField(), values[i].getValue());
        	}
        }
        
        con.setVariable(varName, callerController, table);        
        
        // Returns the matched-record count even when the new values equal the old ones. An empty
        // table or no match gives 0, but the table is still written back.
        return recs.size();
    }

    @Override
	public int updateCalendar(final String calendarName, final Calendar calendar) throws IOException, ContextException {
        final ByteArrayOutputStream baos = serializeObject(calendar);
        
        // Only the record with that calendar name is rewritten, and 0 is returned when none
        // exists.
        return update(getSchedulerContext(), "calendars", new DataTableQuery(new QueryCondition("calendarName", calendarName)), new QueryCondition("calendar", baos == null ? null : new Data(baos.toByteArray())));
    }

    @Override
    public boolean calendarExists(String calendarName) throws ContextException {
        final DataTable calendars = getSchedulerContext().getVariable("calendars");
        
        // Any record with that name counts as existing.
        DataRecord rec = calendars.select("calendarName", calendarName);
        
        return rec != null;
    }

    @Override
	public Calendar selectCalendar(String calendarName) throws ClassNotFoundException, IOException, ContextException {
        final DataTable table = getSchedulerContext().getVariable("calendars", callerController);
        
        DataRecord rec = table.select("calendarName", calendarName);
        
        if (rec != null) {
        	Calendar cal = null;

            // The calendar bytes are fetched from the Data value and deserialized, and the finally
            // block closes the stream even if readObject fails.
            final ByteArrayInputStream bais = new ByteArrayInputStream(rec.getData("calendar").fetchData(getContextManager(), callerController));
            final ObjectInputStream in = new ObjectInputStream(bais);
            try {
                cal = (Calendar) in.readObject();
            } finally {
                in.close();
            }

            return cal;
        }

        // An unknown calendar name gives null.
        return null;
    }

    @Override
    public boolean calendarIsReferenced(String calendarName) throws ContextException {
    	final List<Context> jobs = ContextUtils.expandMaskToContexts(JOB_CONTEXT_MASK, getContextManager(), getCallerController());

    	for (Context job : jobs) {
			// Calendars referenced only by distributed job contexts are not found.
			if (job.isDistributed()) {
				continue;
			}
			
			DataTable triggers = job.getVariable("triggers");
			DataRecord rec = triggers.select("calendarName", calendarName);
			
			// The first local trigger that names the calendar is enough to return true.
			if (rec != null) {
				return true;
			}			
		}
    	
		return false;
    }

    @Override
    public int deleteCalendar(String calendarName) throws ContextException {
        return deleteByKeys(getSchedulerContext(), "calendars", new QueryCondition("calendarName", calendarName));
    }

    @Override
    public int selectNumCalendars() throws ContextException {
    	DataTable table = getSchedulerContext().getVariable("calendars", callerController);
        
        return table.getRecordCount();
    }

    @Override
	public String[] selectCalendars() throws ContextException {
    	DataTable table = getSchedulerContext().getVariable("calendars", callerController);
        
    	// The array is sized to the record count and filled in table order.
    	String[] r = new String[table.getRecordCount()];

        int count = 0;
        for (DataRecord rec : table) {
            r[count++] = rec.getString("calendarName");
        }

        return r;
    }

    // ///////////////////////////////////////////////////////////////////////
    // trigger firing
    // //////////////////////////////////////////////////////////////////////

	public long selectNextFireTime() throws ContextException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.selectNextFireTime();
            // Only WAITING triggers are considered, and column 1 of the first row is read as the
            // time.
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{"WAITING"});
            final ResultSet rs = result.getResultSet();

            if (!rs.next()) {
                // No waiting trigger gives 0.
                return 0;
            }

            return rs.getLong(1);
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
    public Key selectTriggerForFireTime(final long fireTime) throws ContextException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.selectTriggerForFireTime();
            // The WAITING state and then the fire time are bound in that order, and null is
            // returned when no row matches.
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{"WAITING", new Timestamp(fireTime)});
            final ResultSet rs = result.getResultSet();

            if (!rs.next()) {
                return null;
            }

            return new Key(rs.getString(1), rs.getString(2));
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
    public Key selectTriggerToAcquire(long noLaterThan, long noEarlierThan) throws ContextException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.selectNextTriggerToAquire();
            // Bound in order: the WAITING state, then noLaterThan, then noEarlierThan. Only the
            // first row is used.
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{"WAITING", new Timestamp(noLaterThan), new Timestamp(noEarlierThan)});
            final ResultSet rs = result.getResultSet();

            if (!rs.next()) {
                return null;
            }

            return new Key(rs.getString(1), rs.getString(2));
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
	public int insertFiredTrigger(Trigger trigger, String state, JobDetail job) throws ContextException {
        // firedTime comes from getNextFireTime, and instanceName is this delegate's instance id. A
        // null job stores false for both the stateful and the recovery flag.
        return insert(getSchedulerContext(), "firedTriggers", new QueryCondition("entryId", trigger.getFireInstanceId()), new QueryCondition("triggerName", trigger.getName()), new QueryCondition("triggerGroup", trigger.getGroup()),
                new QueryCondition("isVolatile", trigger.isVolatile()), new QueryCondition("instanceName", instanceId), new QueryCondition("firedTime", trigger.getNextFireTime()), new QueryCondition("state", state),
                new QueryCondition("name", trigger.getJobName()), new QueryCondition("jobGroup", trigger.getJobGroup()), new QueryCondition("isStateful", job == null ? false : job.isStateful()),
                new QueryCondition("requestsRecovery", job == null ? false : job.requestsRecovery()), new QueryCondition("priority", trigger.getPriority()));

    }

    @Override
	public List selectFiredTriggerRecords(String triggerName, String groupName) throws ContextException {
        final List lst = new LinkedList();
        
        final DataTable table = getSchedulerContext().getVariable("firedTriggers", callerController);
        
        // The group always filters, and the trigger name is added only when it is non-null, so a
        // null triggerName returns every fired record in the group.
        final DataTableQuery query = new DataTableQuery(new QueryCondition("triggerGroup", groupName));
        
        if (triggerName != null) {
            query.addCondition(new QueryCondition("triggerName", triggerName));
        }
        
        DataRecord rec = table.select(query);
        while(rec != null) {
            final FiredTriggerRecord frec = dataRecordToFiredTriggerRecord(rec);
            lst.add(frec);
            
            // Removing the matched record from the local table lets the next select find another
            // row, which ends the loop.
            table.removeRecords(rec);
            
            rec = table.select(query);
        }
        
        return lst;
    }
    
    private FiredTriggerRecord dataRecordToFiredTriggerRecord(final DataRecord rec) {
        final FiredTriggerRecord frec = new FiredTriggerRecord();
        frec.setFireInstanceId(rec.getString("entryId"));
        frec.setFireInstanceState(rec.getString("state"));
        frec.setFireTimestamp(rec.getLong("firedTime"));
        frec.setPriority(rec.getInt("priority"));
        frec.setSchedulerInstanceId(rec.getString("instanceName"));
        frec.setTriggerIsVolatile(rec.getBoolean("isVolatile"));
        frec.setTriggerKey(new Key(rec.getString("triggerName"), rec.getString("triggerGroup")));
        
    	// An ACQUIRED record gets no job key or job flags, while records in other states have them
    	// copied from the row.
    	if (!frec.getFireInstanceState().equals("ACQUIRED")) {
            frec.setJobIsStateful(rec.getBoolean("isStateful"));
            frec.setJobRequestsRecovery(rec.getBoolean("requestsRecovery"));
            frec.setJobKey(new Key(rec.getString("name"), rec.getString("jobGroup")));
        }
        
        return frec;
    }

    @Override
	public List selectFiredTriggerRecordsByJob(String jobName, String groupName) throws ContextException {
    	final List lst = new LinkedList();
        
        final DataTable table = getSchedulerContext().getVariable("firedTriggers", callerController);
        
        final DataTableQuery query = new DataTableQuery(new QueryCondition("jobGroup", groupName));
        
        // A null jobName returns every fired record whose jobGroup matches.
        if (jobName != null) {
            query.addCondition(new QueryCondition("name", jobName));
        }
        
        DataRecord rec = table.select(query);
        while(rec != null) {
            final FiredTriggerRecord frec = dataRecordToFiredTriggerRecord(rec);
            lst.add(frec);
            
            table.removeRecords(rec);
            
            rec = table.select(query);
        }
        
        return lst;
    }

    @Override
	public List selectInstancesFiredTriggerRecords(String instanceName) throws ContextException {
        final List lst = new LinkedList();
        
        final DataTable table = getSchedulerContext().getVariable("firedTriggers", callerController);
        
        // Collects every fired record of the named instance, whichever instance made the call.
        final DataTableQuery query = new DataTableQuery(new QueryCondition("instanceName", instanceName));
        
        DataRecord rec;
        while((rec = table.select(query))!= null) {
            final FiredTriggerRecord frec = dataRecordToFiredTriggerRecord(rec);
            lst.add(frec);
            
            table.removeRecords(rec);
        }
        
        return lst;
    }

    @Override
	public Set selectFiredTriggerInstanceNames() throws ContextException {
        // A HashSet keeps each instance name once, in no set order.
        final Set instanceNames = new HashSet();
        
        final DataTable table = getSchedulerContext().getVariable("firedTriggers", callerController);
        
        for(DataRecord rec: table) {
            instanceNames.add(rec.getString("instanceName"));
        }

        return instanceNames;
    }

    @Override
	public int deleteFiredTrigger(String entryId) throws ContextException {
        // Removes the fired record with that entry id, giving 0 when none exists.
        return deleteByKeys(getSchedulerContext(), "firedTriggers", new QueryCondition("entryId", entryId));

    }

    @Override
	public int selectJobExecutionCount(String jobName, String jobGroup) throws ContextException {
        final DataTable table = getSchedulerContext().getVariable("firedTriggers", callerController);
        
        final DataTableQuery query = new DataTableQuery(new QueryCondition("name", jobName), new QueryCondition("jobGroup", jobGroup));
        
        int count = 0;
        DataRecord rec;
        // Counts matches by removing each one from the local table so the next select finds the
        // next one. For example, three fired records for the job give 3.
        while((rec = table.select(query)) != null) {
            table.removeRecords(rec);
            count++;
        }
        
        return count;
    }

    @Override
    public int deleteVolatileFiredTriggers() throws ContextException {
        // Removes every fired record whose isVolatile is true, whichever instance fired it.
        return deleteByKeys(getSchedulerContext(), "firedTriggers", new QueryCondition("isVolatile", true));
    }

    // ///////////////////////////////////////////////////////////////////////
    // Scheduler
    // //////////////////////////////////////////////////////////////////////

    @Override
	public int insertSchedulerState(String instanceId, long checkInTime, long interval) throws ContextException {
        // Adds a new check-in row without checking for an existing one for the same instance.
        return insert(getSchedulerContext(), "schedulerState", new QueryCondition("instanceName", instanceId), new QueryCondition("lastCheckinTime", checkInTime), new QueryCondition("checkinInterval", interval));
    }

    @Override
	public int deleteSchedulerState(String instanceId) throws ContextException {
        // Removes every check-in row of that instance.
        return deleteByKeys(getSchedulerContext(), "schedulerState", new QueryCondition("instanceName", instanceId));
    }

    @Override
	public int updateSchedulerState(String instanceId, long checkInTime) throws ContextException {
        // Only lastCheckinTime changes, and 0 is returned when the instance has no record.
        return update(getSchedulerContext(), "schedulerState", new DataTableQuery(new QueryCondition("instanceName", instanceId)), new QueryCondition("lastCheckinTime", checkInTime));
    }

    @Override
	public List selectSchedulerStateRecords(String instanceId) throws ContextException {
    	final DataTable table = getSchedulerContext().getVariable("schedulerState", callerController);
        
    	final DataTableQuery query = new DataTableQuery();
    	// A null instanceId adds no condition to the query.
    	if(instanceId != null) {
            query.addCondition(new QueryCondition("instanceName", instanceId));
        }
        
        final List lst = new LinkedList();
        
        DataRecord rec;
        while((rec = table.select(query)) != null) {
            final SchedulerStateRecord shRec = new SchedulerStateRecord();
            shRec.setSchedulerInstanceId(rec.getString("instanceName"));
            shRec.setCheckinTimestamp(rec.getLong("lastCheckinTime"));
            shRec.setCheckinInterval(rec.getLong("checkinInterval"));
            lst.add(shRec);
            
            // Removing each matched record from the local table moves the loop on to the next one.
            table.removeRecords(rec);
        }
        
        return lst;
    }

    protected final String rtp(final String query) {
        return query;
    }

    /**
     * Always returns a stream, and a null object leaves it empty. An empty stream round-trips: its
     * text is empty, getObjectFromBlob sees zero bytes available, and it returns null.
     */
    protected ByteArrayOutputStream serializeObject(final Object obj) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (null != obj) {
            final ObjectOutputStream out = new ObjectOutputStream(baos);
            out.writeObject(obj);
            out.flush();
        }

        return baos;
    }

    protected ByteArrayOutputStream serializeJobData(final JobDataMap data) throws IOException {
        // The storage form follows canUseProperties, the same choice readers use when they decode
        // jobData.
        if (canUseProperties()) {
            return serializeProperties(data);
        }

        try {
            return serializeObject(data);
        } catch (final NotSerializableException e) {
            // The rethrown exception names the first key whose value fails to serialize on its
            // own.
            throw new NotSerializableException("Unable to serialize JobDataMap for insertion into " + "database because the value of property '" + getKeyOfNonSerializableValue(data)
                    + "' is not serializable: " + e.getMessage());
        }
    }

    /**
     * Serializes each value on its own and returns the key of the first value that throws
     * IOException, in the map's iteration order, or null if every value serializes.
     */
    protected Object getKeyOfNonSerializableValue(final Map data) {
        final Iterator entryIter = data.entrySet().iterator();
        while (entryIter.hasNext()) {
            final Map.Entry entry = (Map.Entry) entryIter.next();

            try {
                serializeObject(entry.getValue());
            } catch (final IOException e) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Null data gives an empty stream. Otherwise Properties.store writes the text with an empty
     * comment line before the entries.
     */
    private ByteArrayOutputStream serializeProperties(final JobDataMap data) throws IOException {
        final ByteArrayOutputStream ba = new ByteArrayOutputStream();

        if (null != data) {
            final Properties properties = convertToProperty(data.getWrappedMap());
            properties.store(ba, "");
        }

        return ba;
    }

    protected static Map convertFromProperty(final Properties properties) throws IOException {
        // Copies every property into a new HashMap. The raw types keep keys and values as Object.
        return new HashMap(properties);
    }

    protected Properties convertToProperty(final Map data) throws IOException {
        final Properties properties = new Properties();
        
        final Iterator entryIter = data.entrySet().iterator();
        while (entryIter.hasNext()) {
            final Map.Entry entry = (Map.Entry) entryIter.next();

            final Object key = entry.getKey();
            // Null values are stored as "", so they read back as empty strings rather than as
            // null.
            final Object val = (entry.getValue() == null) ? "" : entry.getValue();

            // Any key or value that isn't a String stops the conversion with an IOException that
            // names the key.
            if (!(key instanceof String)) {
                throw new IOException("JobDataMap keys/values must be Strings " + "when the 'useProperties' property is set. " + " offending Key: " + key);
            }

            if (!(val instanceof String)) {
                throw new IOException("JobDataMap values must be Strings " + "when the 'useProperties' property is set. " + " Key of offending value: " + key);
            }

            properties.put(key, val);
        }

        return properties;
    }

    protected Object getObjectFromBlob(final ResultSet rs, final String colName) throws ClassNotFoundException, IOException, SQLException {

        Object obj = null;
        
        // The column holds the ASCII text written by serializeJobData.
        final String encoded = rs.getString(colName);
        
        if (encoded != null) {
            // The text is encoded back with the same ASCII charset used when it was stored.
            byte[] data = encoded.getBytes(StringUtils.ASCII_CHARSET);
        
            final InputStream binaryInput = new ByteArrayInputStream(data);

            if (binaryInput instanceof ByteArrayInputStream) {
                // Empty text has zero bytes available, so it yields null instead of letting
                // ObjectInputStream fail on a missing header.
                if (((ByteArrayInputStream) binaryInput).available() != 0) {
                    final ObjectInputStream in;
                    try {
                        in = new ObjectInputStream(binaryInput);
                    } catch (final Exception ex) {
                        // A failure while reading the stream header is rethrown as IOException.
                        throw new IOException(ex);
                    }

                    try {
                        obj = in.readObject();
                    } finally {
                        in.close();
                    }
                }
            }
        }

        return obj;
    }
    
    /**
     * Record-based version used by the static jobDetailFromJobContext. It follows the same rules:
     * null or empty text gives null, and anything else is deserialized.
     */
    protected static Object getObjectFromBlob(final DataRecord rec, final String colName) throws ClassNotFoundException, IOException, ContextException {

        Object obj = null;
        
        final String encoded = rec.getString(colName);
        
        if (encoded != null) {
            byte[] bytes = encoded.getBytes(StringUtils.ASCII_CHARSET);
        	InputStream binaryInput = new ByteArrayInputStream(bytes);
        		        	
            if (binaryInput.available() != 0) {
                final ObjectInputStream in = new ObjectInputStream(binaryInput);                
                try {
                    obj = in.readObject();
                } finally {
                    in.close();
                }
            }
    	}

        return obj;
    }

    @Override
	public Key[] selectVolatileTriggers() throws ContextException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.selectVolatileTriggers();
            // true is the only bound parameter, and each row's two columns become a key.
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{true});
            final ResultSet rs = result.getResultSet();

            final ArrayList<Key> list = new ArrayList<Key>();
            while (rs.next()) {
                final String triggerName = rs.getString(1);
                final String groupName = rs.getString(2);

                list.add(new Key(triggerName, groupName));
            }

            return list.toArray(new Key[0]);
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    @Override
	public Key[] selectVolatileJobs() throws ContextException {
        QueryResult result = null;

        try {
            final String query = QueryHelper.selectVolatileJobs();
            // true is the only bound parameter, and each row's two columns become a job key.
            result = SQLFacade.executeSelect(query, null, getContextManager(), getCallerController(), new Object[]{true});
            final ResultSet rs = result.getResultSet();

            final ArrayList<Key> list = new ArrayList<Key>();
            while (rs.next()) {
                final String triggerName = rs.getString(1);
                final String groupName = rs.getString(2);

                list.add(new Key(triggerName, groupName));
            }

            return list.toArray(new Key[0]);
        } catch (final Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        } finally {
            closeResultSet(result);
        }
    }

    protected Object getJobDetailFromBlob(final ResultSet rs, final String colName) throws ClassNotFoundException, IOException, SQLException {
        if (canUseProperties()) {
            // In Properties form this returns the Blob's raw binary stream for Properties.load.
            // Otherwise it returns the deserialized object, or null for an empty column.
            final Blob blobLocator = rs.getBlob(colName);
            
            if (blobLocator != null) {
                final InputStream binaryInput = blobLocator.getBinaryStream();
                return binaryInput;
            } else {
                return null;
            }
        } else {
            return getObjectFromBlob(rs, colName);
        }
    }
    
    protected Object getJobDetailFromBlob(final Data rs, final String colName) throws ClassNotFoundException, IOException, ContextException {
        if (canUseProperties()) {
            if (rs.getData() != null) {
                final InputStream binaryInput = new ByteArrayInputStream(rs.getData());
                return binaryInput;
            } else {
                return null;
            }
        } else {
            InputStream binaryInput = new ByteArrayInputStream(rs.getData());
        	
            if (binaryInput.available() == 0) {
                return null;
            }
                        
            final ObjectInputStream in = new ObjectInputStream(binaryInput);
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Groups
    // //////////////////////////////////////////////////////////////////////

    @Override
	public Set selectPausedTriggerGroups() throws ContextException {
        final Set<String> groups = new LinkedHashSet<String>();
        
        final DataTable table = getSchedulerContext().getVariable("pausedTriggerGroups", callerController);
        
        // Group names keep table order, and duplicates appear once.
        for (DataRecord rec: table) {
            String groupName = rec.getString("triggerGroup");
            groups.add(groupName);
        }
                
        return groups;
    }

    protected void closeResultSet(final QueryResult queryResult) {
        // A null result means the select never returned, so there is nothing to close.
        if (null != queryResult) {
            try {
                queryResult.close();
            } catch (final SQLException ex) {
                // Close failures are logged, not thrown, so they never replace the value or
                // exception of the try block whose finally calls this method.
                Log.QUERIES.warn("Error closing query result", ex);
            }
        }
    }

}
