/*
 * Holds the settings of one discovery run: concurrency, the overall and per-task time limits,
 * whether devices that fail ping are still discovered, the name resolver, and whether existing
 * devices are updated. Values come from the one-record table described by tableFormat, read by the
 * constructor or by tableConverter, or from defaults when no table is given. A static resolver
 * registry keyed by id supplies the editor's selection list and also turns a stored id back into a
 * NameResolver.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.linkserver.plugin.context.discovery.stages.IStageOutput;

import java.util.LinkedHashMap;
import java.util.Map;

public class DiscoveryOptions {

    /**
     * Defaults are 200 threads, 300000 ms (5 minutes) for the whole run and 180000 ms (3 minutes)
     * per task. tableFormat uses the same values as its field defaults.
     */
    private static final int DEFAULT_THREAD_COUNT = 200;
    private static final long DEFAULT_MAX_TIME_MILLISECONDS = 300000;
    private static final long DEFAULT_TASK_LIMIT_MILLISECONDS = 180000;
    private static final Boolean DEFAULT_DISCOVER_PING_FAILED_DEVICES = false;

    public static final String FIELD_THREAD_COUNT = "threadCoung";
    public static final String FIELD_MAX_TIME = "maxTime";
    static final String FIELD_DISCOVER_PING_FAILED_DEVICES = "discoverPingFailedDevices";
    static final String FIELD_NAME_RESOLVER = "resolveHostNames";
    static final String FIELD_TASK_LIMIT = "taskTimeLimit";

    private static final NameResolver DEFAULT_NAME_RESOLVER = new HostNameResolver();
    private static final NameResolver NO_NAME_RESOLVER = new NoResolver();

    /**
     * Insertion-ordered, so the selection values list resolvers in registration order. A repeated
     * id replaces the earlier resolver but keeps its first position.
     */
    private static final Map<Integer, NameResolver> NAME_RESOLVERS = new LinkedHashMap<Integer, NameResolver>();

    private static Map<Integer, String> getNameResolversSelectionValues() {
	Map map = new LinkedHashMap<Integer, String>();
	for (NameResolver each : NAME_RESOLVERS.values()) {
	    map.put(each.getId(), each.getName());
	}

	return map;
    }

    static {
	// Registration order fixes the selection list: NoResolver, HostNameResolver, then
	// SnmpSystemNameResolver.
	addNameResolver(NO_NAME_RESOLVER);
	addNameResolver(DEFAULT_NAME_RESOLVER);
	addNameResolver(new SnmpSystemNameResolver());
    }

    /**
     * Adds new {@link NameResolver}. For it to appear in list of selection values, id should not be used yet
     * 
     * @param aNameResolver
     */
    private static void addNameResolver(NameResolver aNameResolver) {
	NAME_RESOLVERS.put(aNameResolver.getId(), aNameResolver);
    }

    private boolean mustExit;
    private long maxTimeMilliseconds;
    private int threadCount;
    private long taskLimitMilliseconds;
    private boolean discoverPingFailedDevices;
    private NameResolver nameResolver;
    private boolean updateExistingDevices = true;

    public DiscoveryOptions(DataTable aDataTable) {
	// A null table marks the run to exit and takes every default, including the host name
	// resolver. Otherwise each value is read from the table's record. updateExistingDevices stays
	// true either way because it is not a table field.
	mustExit = (aDataTable == null);
	maxTimeMilliseconds = (aDataTable == null ? DEFAULT_MAX_TIME_MILLISECONDS : aDataTable.rec().getLong(FIELD_MAX_TIME));
	threadCount = (aDataTable == null ? DEFAULT_THREAD_COUNT : aDataTable.rec().getInt(FIELD_THREAD_COUNT));
	taskLimitMilliseconds = (aDataTable == null ? DEFAULT_TASK_LIMIT_MILLISECONDS : aDataTable.rec().getLong(FIELD_TASK_LIMIT));
	discoverPingFailedDevices = (aDataTable == null ? DEFAULT_DISCOVER_PING_FAILED_DEVICES : aDataTable.rec().getBoolean(FIELD_DISCOVER_PING_FAILED_DEVICES));

	// An id that is not in NAME_RESOLVERS gives a null resolver here.
	nameResolver = aDataTable == null ? DEFAULT_NAME_RESOLVER : getNameResolver(aDataTable.rec().getInt(FIELD_NAME_RESOLVER));
    }

    private NameResolver getNameResolver(Integer resolverIdInteger) {
	return NAME_RESOLVERS.get(resolverIdInteger);
    }

    public DiscoveryOptions() {
	this(null);
    }

    public static TableFormat tableFormat() {
	TableFormat format = new TableFormat(1, 1);
	format.addField(FieldFormat.create(FIELD_THREAD_COUNT, FieldFormat.INTEGER_FIELD, Lres.get().getString("concurrency"), DEFAULT_THREAD_COUNT));
	format.addField(FieldFormat.create(FIELD_MAX_TIME, FieldFormat.LONG_FIELD, Lres.get().getString("maxTime"), DEFAULT_MAX_TIME_MILLISECONDS).setEditor("period").setEditorOptions(
		LongFieldFormat.encodePeriodEditorOptions(1, 3)));
	format.addField(FieldFormat.create(FIELD_TASK_LIMIT, FieldFormat.LONG_FIELD, Lres.get().getString("maxTaskTime"), DEFAULT_TASK_LIMIT_MILLISECONDS).setEditor("period").setEditorOptions(
		LongFieldFormat.encodePeriodEditorOptions(1, 3)));
	format.addField(FieldFormat.create(FIELD_DISCOVER_PING_FAILED_DEVICES, FieldFormat.BOOLEAN_FIELD, Lres.get().getString("discoverPing-FailedDevices"),
		DEFAULT_DISCOVER_PING_FAILED_DEVICES));
	// The stored value is a resolver id, defaulting to the host name resolver's id. The editor
	// offers the registered ids with their names.
	format.addField(FieldFormat.create(FIELD_NAME_RESOLVER, FieldFormat.INTEGER_FIELD, Lres.get().getString("nameResolutionMethod"),
		DEFAULT_NAME_RESOLVER.getId()).setSelectionValues(DiscoveryOptions.getNameResolversSelectionValues()));
	return format;
    }

    public boolean mustExit() {
	return mustExit;
    }

    public long maxTimeMilliseconds() {
	return maxTimeMilliseconds;
    }

    public void setMaxTimeMilliseconds(int value) {
	this.maxTimeMilliseconds = value;
    }

    public int getThreadCount() {
	return threadCount;
    }

    public long getTaskLimitMilliseconds() {
	return taskLimitMilliseconds;
    }

    public void setTaskLimitMilliseconds(long taskLimitMilliseconds) {
	this.taskLimitMilliseconds = taskLimitMilliseconds;
    }

    public void setThreadCount(int threadCountInteger) {
	this.threadCount = threadCountInteger;
    }

    public boolean discoverPingFailedDevices() {
	return discoverPingFailedDevices;
    }

    public static IStageOutput<DiscoveryOptions> tableConverter() {
	return new IStageOutput<DiscoveryOptions>() {

	    @Override
	    public DiscoveryOptions convert(DataTable aDataTable) {
		// Unlike the constructor, a null table gives a null options object here rather than one
		// marked to exit.
		if (aDataTable == null)
		    return null;

		return new DiscoveryOptions(aDataTable);
	    }
	};
    }

    public void setNameResolver(NameResolver aNameResolver) {
	this.nameResolver = aNameResolver;
    }

    public void setDiscoverPingFailedDevices(boolean aBoolean) {
	this.discoverPingFailedDevices = aBoolean;
    }

    public NameResolver getNameResolver() {
	return nameResolver;
    }

    public void setResolveNames(boolean aBoolean) {
	// Chooses only between host name resolution and none. SNMP system name resolution is reachable
	// only through setNameResolver or the table.
	this.nameResolver = aBoolean ? DEFAULT_NAME_RESOLVER : NO_NAME_RESOLVER;
    }

    public void setUpdateExistingDevices(boolean aBoolean) {
	this.updateExistingDevices = aBoolean;

    }

    public boolean getUpdateExistingDevices() {
	return this.updateExistingDevices;

    }
}
