/*
 * Defines the shared base for NetFlow function definitions: the names and layout of the input
 * parameters, helpers that run queries across processors, and builders for SELECT and WHERE
 * fragments. Subclasses take their input format from the static FIFT_INPUT_DATA table, and call
 * executeMultiQuery to have the first processor run a query and flatten its per-processor result
 * lists. fillFormat and addValuesToRecord work as a pair: one appends hidden copies of the filter
 * fields to an output format, and the other fills those same columns in the same order. The query
 * builders return only column lists or conditions, which callers join into a full statement.
 */
package com.renretec.linkserver.plugin.context.netflow.functions;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;
import com.renretec.linkserver.plugin.context.netflow.interfaces.ChartDataAggregationInterface;
import com.renretec.linkserver.plugin.context.netflow.processors.BaseProcessor;
import com.renretec.linkserver.plugin.context.netflow.processors.NetFlowProcessor;
import com.renretec.linkserver.plugin.context.netflow.processors.QueryParameters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;

/**
 * Abstract base that stores no instance state; subclasses pass their name and formats to the
 * constructor and use the protected helpers.
 */
public abstract class NetFlowFunctionDefinition extends FunctionDefinition {

    /**
     * Input field names start with FIF, and output field names start with FOF; several pairs share
     * the same string, such as startTime.
     */
    public final static String FIF_MAX_RESULTS = "maxResults";

    public final static String FIF_AS_SPEED = "asSpeed";
    public final static String FIF_START_TIME = "startTime";
    public final static String FIF_END_TIME = "endTime";
    public final static String FIF_DIRECTION = "direction";
    public final static String FIF_SENSOR = "sensor";
    public final static String FIF_INTERFACE = "interface";
    public final static String FIF_ENDPOINT = "endpoint";
    public final static String FIF_PORT = "port";
    public final static String FIF_COUNTRY = "country";
    public final static String FIF_SRC_ADDR = "srcAddr";
    public final static String FIF_DST_ADDR = "dstAddr";
    public final static String FIF_PROTOCOL = "protocol";
    public final static String FIF_TOS = "tos";
    public final static String FIF_AS = "as";
    public final static String FIF_PARSER = "parser";

    public final static String FOF_ADDRESS = "address";
    public final static String FOF_HOST_NAME = "hostName";
    public final static String FOF_START_TIME = "startTime";
    public final static String FOF_END_TIME = "endTime";
    public final static String FOF_DATE = "date";
    public final static String FOF_BYTES = "bytes";
    public final static String FOF_PACKETS = "packets";
    public final static String FOF_DIRECTION = "direction";
    public final static String FOF_SENSOR = "sensor";
    public final static String FOF_INTERFACE = "interface";
    public final static String FOF_ENDPOINT = "endpoint";
    public final static String FOF_PORT = "port";
    public final static String FOF_APP = "app";
    public final static String FOF_COUNTRY = "country";
    public final static String FOF_SRC_ADDR = "srcAddr";
    public final static String FOF_DST_ADDR = "dstAddr";
    public final static String FOF_PROTOCOL = "protocol";
    public final static String FOF_TOS = "tos";
    public final static String FOF_AS = "as";
    public final static String FOF_PARSER = "parser";
    public final static String FOF_VALUE = "value";
    public final static String FOF_DESCRIPTION = "description";

    /**
     * Direction codes used as the value of the direction input field and as the selector in the
     * make*SelectQuery builders; any other value makes those builders log an error and return
     * null.
     */
    public final static int  DIRECTION_INGRESS = 0; //passing *to* the monitored interface
    public final static int  DIRECTION_EGRESS = 1; //passing *from* the monitored interface
    public final static int  DIRECTION_BOTH = 2;

    /**
     * Aggregation periods in milliseconds: 60000 for a minute, 3600000 for an hour and 86400000
     * for a day.
     */
    public final static long AGG_MINUTES = 1000 * 60;
    public final static long AGG_HOURS = AGG_MINUTES * 60;
    public final static long AGG_DAYS = AGG_HOURS * 24;

    /**
     * Builds a new map on every call, keyed by the boxed direction codes; LinkedMap keeps
     * insertion order, so selection lists show ingress, egress and both in that order.
     */
    public static final Map getDirectionMap() {
        Map directions = new LinkedMap();
        directions.put(DIRECTION_INGRESS,Lres.get().getString("ingress"));
        directions.put(DIRECTION_EGRESS,Lres.get().getString("egress"));
        directions.put(DIRECTION_BOTH, Lres.get().getString("both"));
        return directions;
    }

    /**
     * A single mutable TableFormat shared by every subclass through getFunctionInputDataFormat;
     * changing it in place changes the input of all NetFlow functions, which is why
     * makeInputFormatForOpenDashboards clones it first.
     */
    public static TableFormat FIFT_INPUT_DATA = new TableFormat(1, 1);

    static {
        // Every field is nullable, including maxResults, whose flag is held in max and is also
        // true; direction is the only field with a default, which is DIRECTION_BOTH.
        boolean nullable = true;
        boolean max = true;
        FIFT_INPUT_DATA.addField(FieldFormat.create(FIF_MAX_RESULTS, FieldFormat.INTEGER_FIELD, Lres.get().getString(FIF_MAX_RESULTS)).setNullable(max));
        FIFT_INPUT_DATA.addField(FieldFormat.create(FIF_AS_SPEED, FieldFormat.BOOLEAN_FIELD, Lres.get().getString(FIF_AS_SPEED)).setNullable(nullable));
        FIFT_INPUT_DATA.addField(FieldFormat.create(FIF_START_TIME, FieldFormat.DATE_FIELD, Lres.get().getString(FIF_START_TIME)).setNullable(nullable));
        FIFT_INPUT_DATA.addField(FieldFormat.create(FIF_END_TIME, FieldFormat.DATE_FIELD, Lres.get().getString(FIF_END_TIME)).setNullable(nullable));
        FIFT_INPUT_DATA.addField(FieldFormat.create(FIF_DIRECTION, FieldFormat.INTEGER_FIELD, Lres.get().getString(FIF_DIRECTION)).setNullable(nullable).setDefault(DIRECTION_BOTH).setSelectionValues(NetFlowHelper.getDirectionMap()));
        FIFT_INPUT_DATA.addField(FieldFormat.create(FIF_SENSOR, FieldFormat.STRING_FIELD, Lres.get().getString(FIF_SENSOR)).setNullable(nullable));
        FIFT_INPUT_DATA.addField(FieldFormat.create(FIF_INTERFACE, FieldFormat.INTEGER_FIELD, Lres.get().getString(FIF_INTERFACE)).setNullable(nullable));
        FIFT_INPUT_DATA.addField(FieldFormat.create(FIF_ENDPOINT, FieldFormat.STRING_FIELD, Lres.get().getString(FIF_ENDPOINT)).setNullable(nullable));
        // The port label comes from the common Cres bundle, while the other labels come from Lres.
        FIFT_INPUT_DATA.addField(FieldFormat.create(FIF_PORT, FieldFormat.INTEGER_FIELD, Cres.get().getString("port")).setNullable(nullable));
        FIFT_INPUT_DATA.addField(FieldFormat.create(FIF_COUNTRY, FieldFormat.INTEGER_FIELD, Lres.get().getString(FIF_COUNTRY)).setNullable(nullable));
        FIFT_INPUT_DATA.addField(FieldFormat.create(FIF_SRC_ADDR, FieldFormat.STRING_FIELD, Lres.get().getString(FIF_SRC_ADDR)).setNullable(nullable));
        FIFT_INPUT_DATA.addField(FieldFormat.create(FIF_DST_ADDR, FieldFormat.STRING_FIELD, Lres.get().getString(FIF_DST_ADDR)).setNullable(nullable));
        FIFT_INPUT_DATA.addField(FieldFormat.create(FIF_PROTOCOL, FieldFormat.INTEGER_FIELD, Lres.get().getString(FIF_PROTOCOL)).setNullable(nullable));
        FIFT_INPUT_DATA.addField(FieldFormat.create(FIF_TOS, FieldFormat.INTEGER_FIELD, Lres.get().getString("typeOfService")).setNullable(nullable));
        FIFT_INPUT_DATA.addField(FieldFormat.create(FIF_AS, FieldFormat.INTEGER_FIELD, Lres.get().getString("autonomousSystem")).setNullable(nullable));
        FIFT_INPUT_DATA.addField(FieldFormat.create(FIF_PARSER, FieldFormat.INTEGER_FIELD, Lres.get().getString("parserVersion")).setNullable(nullable));

    }

    /**
     * Returns the shared instance itself rather than a copy, so callers must not change it.
     */
    protected static TableFormat getFunctionInputDataFormat() {
        return FIFT_INPUT_DATA;
    }

    /**
     * Works on a clone, so the shared FIFT_INPUT_DATA stays intact; it drops maxResults and
     * asSpeed, hides endpoint, and lets port, country, protocol and as accept values outside their
     * selection lists with no default.
     */
    public static TableFormat makeInputFormatForOpenDashboards() {
        TableFormat inputTableFormat = FIFT_INPUT_DATA.clone();
        inputTableFormat.removeField(FIF_MAX_RESULTS);
        inputTableFormat.removeField(FIF_AS_SPEED);
        inputTableFormat.getField(FIF_ENDPOINT).setHidden(true);

        inputTableFormat.getField(FIF_PORT).setExtendableSelectionValues(true).setDefault(null);
        inputTableFormat.getField(FIF_COUNTRY).setExtendableSelectionValues(true).setDefault(null);
        inputTableFormat.getField(FIF_PROTOCOL).setExtendableSelectionValues(true).setDefault(null);
        inputTableFormat.getField(FIF_AS).setExtendableSelectionValues(true).setDefault(null);
        return inputTableFormat;
    }


    public NetFlowFunctionDefinition(String name, TableFormat inputDataFormat, TableFormat outputDataFormat, String description) {
        super(name,inputDataFormat,outputDataFormat,description);
    }

    /**
     * Wraps the loose arguments in a QueryParameters object and takes the same path as the
     * overload below.
     */
    protected List executeMultiQuery(String select, Date startTime, Date stopTime, Integer maxCount, String where, String orderBy) {
        return executeMultiQuery(new QueryParameters(select,  startTime,  stopTime,  maxCount,  where,  orderBy));
    }

    /**
     * Runs the query and then flattens the results; if no processor is available the inner call
     * returns null, and postProcessor passes that null through.
     */
    protected List executeMultiQuery(QueryParameters parameters) {
        List<List> multiRes = executeMultiQueryWithoutPostProcessor(parameters);
        return postProcessor(multiRes, parameters.getMaxCount());
    }

    protected List<List> executeMultiQueryWithoutPostProcessor(String select, Date startTime, Date stopTime, Integer maxCount, String where, String orderBy) {
        return executeMultiQueryWithoutPostProcessor(new QueryParameters(select,  startTime,  stopTime,  maxCount,  where,  orderBy));

    }
    /**
     * Only the first processor from NetFlowProcessor is called here, with null as its second
     * argument; any chaining to further processors is up to that processor, and the result holds
     * one list per processor it covered.
     */
    protected List<List> executeMultiQueryWithoutPostProcessor(QueryParameters parameters) {
        BaseProcessor firstProcessor = NetFlowProcessor.getFirstProcessor();
        if (firstProcessor != null) {
            return firstProcessor.executeSelectQuery(parameters, null);
        }
        // Returns null when no processor is registered, so callers of both execute paths must
        // handle null.
        return null;
    }

    /**
     * Appends the filter fields, without maxResults and asSpeed, as hidden read-only columns.
     * startTime, endTime and direction are not marked nullable here. The order of these fields
     * must match the order of the add* calls in addValuesToRecord, because that method fills
     * values by position.
     */
    protected static void fillFormat(final TableFormat format){
        boolean hidden = true;
        boolean nullable = true;
        format.addField(FieldFormat.create(FIF_START_TIME, FieldFormat.DATE_FIELD, Lres.get().getString(FIF_START_TIME)).setReadonly(hidden).setHidden(hidden));
        format.addField(FieldFormat.create(FIF_END_TIME, FieldFormat.DATE_FIELD, Lres.get().getString(FIF_END_TIME)).setReadonly(hidden).setHidden(hidden));
        format.addField(FieldFormat.create(FIF_DIRECTION, FieldFormat.INTEGER_FIELD, Lres.get().getString(FIF_DIRECTION)).setReadonly(hidden).setHidden(hidden));
        format.addField(FieldFormat.create(FIF_SENSOR, FieldFormat.STRING_FIELD, Lres.get().getString(FIF_SENSOR)).setReadonly(hidden).setHidden(hidden).setNullable(nullable));
        format.addField(FieldFormat.create(FIF_INTERFACE, FieldFormat.INTEGER_FIELD, Lres.get().getString(FIF_INTERFACE)).setReadonly(hidden).setHidden(hidden).setNullable(nullable));
        format.addField(FieldFormat.create(FIF_ENDPOINT, FieldFormat.STRING_FIELD, Lres.get().getString(FIF_ENDPOINT)).setReadonly(hidden).setHidden(hidden).setNullable(nullable));
        format.addField(FieldFormat.create(FIF_PORT, FieldFormat.INTEGER_FIELD, Cres.get().getString("port")).setReadonly(hidden).setHidden(hidden).setNullable(nullable));
        format.addField(FieldFormat.create(FIF_COUNTRY, FieldFormat.INTEGER_FIELD, Lres.get().getString(FIF_COUNTRY)).setReadonly(hidden).setHidden(hidden).setNullable(nullable));
        format.addField(FieldFormat.create(FIF_SRC_ADDR, FieldFormat.STRING_FIELD, Lres.get().getString(FIF_SRC_ADDR)).setReadonly(hidden).setHidden(hidden).setNullable(nullable));
        format.addField(FieldFormat.create(FIF_DST_ADDR, FieldFormat.STRING_FIELD, Lres.get().getString(FIF_DST_ADDR)).setReadonly(hidden).setHidden(hidden).setNullable(nullable));
        format.addField(FieldFormat.create(FIF_PROTOCOL, FieldFormat.INTEGER_FIELD, Lres.get().getString(FIF_PROTOCOL)).setReadonly(hidden).setHidden(hidden).setNullable(nullable));
        format.addField(FieldFormat.create(FIF_TOS, FieldFormat.INTEGER_FIELD, Lres.get().getString("typeOfService")).setReadonly(hidden).setHidden(hidden).setNullable(nullable));
        format.addField(FieldFormat.create(FIF_AS, FieldFormat.INTEGER_FIELD, Lres.get().getString("autonomousSystem")).setReadonly(hidden).setHidden(hidden).setNullable(nullable));
        format.addField(FieldFormat.create(FIF_PARSER, FieldFormat.INTEGER_FIELD, Lres.get().getString("parserVersion")).setReadonly(hidden).setHidden(hidden).setNullable(nullable));

    }
    /**
     * Copies the filter values from the first record of the parameters table into addRecord by
     * position, in the order set by fillFormat; the first addDate lands in startTime and the last
     * addInt in parser. Reordering either method shifts every value into the wrong column.
     */
    protected static void addValuesToRecord(final DataRecord addRecord, DataTable parameters){
        addRecord.addDate(parameters.rec().getDate(NetFlowFunctionDefinition.FIF_START_TIME));
        addRecord.addDate(parameters.rec().getDate(NetFlowFunctionDefinition.FIF_END_TIME));
        addRecord.addInt(parameters.rec().getInt(NetFlowFunctionDefinition.FIF_DIRECTION));
        addRecord.addString(parameters.rec().getString(NetFlowFunctionDefinition.FIF_SENSOR));
        addRecord.addInt(parameters.rec().getInt(NetFlowFunctionDefinition.FIF_INTERFACE));
        addRecord.addString(parameters.rec().getString(NetFlowFunctionDefinition.FIF_ENDPOINT));
        addRecord.addInt(parameters.rec().getInt(NetFlowFunctionDefinition.FIF_PORT));
        addRecord.addInt(parameters.rec().getInt(NetFlowFunctionDefinition.FIF_COUNTRY));
        addRecord.addString(parameters.rec().getString(NetFlowFunctionDefinition.FIF_SRC_ADDR));
        addRecord.addString(parameters.rec().getString(NetFlowFunctionDefinition.FIF_DST_ADDR));
        addRecord.addInt(parameters.rec().getInt(NetFlowFunctionDefinition.FIF_PROTOCOL));
        addRecord.addInt(parameters.rec().getInt(NetFlowFunctionDefinition.FIF_TOS));
        addRecord.addInt(parameters.rec().getInt(NetFlowFunctionDefinition.FIF_AS));
        addRecord.addInt(parameters.rec().getInt(NetFlowFunctionDefinition.FIF_PARSER));
    }

    /**
     * The local variables below are only aliases of the FIF constants; each placeholder in the
     * format string below is a parameter name wrapped in braces.
     */
    protected static String getReferenceExpression(String context){
        String sensorParam = NetFlowFunctionDefinition.FIF_SENSOR;
        String interfaceParam = NetFlowFunctionDefinition.FIF_INTERFACE;
        String endpointParam = NetFlowFunctionDefinition.FIF_ENDPOINT;
        String portParam = NetFlowFunctionDefinition.FIF_PORT;
        String countryParam = NetFlowFunctionDefinition.FIF_COUNTRY;
        String srcAddrParam = NetFlowFunctionDefinition.FIF_SRC_ADDR;
        String dstAddrParam = NetFlowFunctionDefinition.FIF_DST_ADDR;
        String protocolParam = NetFlowFunctionDefinition.FIF_PROTOCOL;
        String tosParam = NetFlowFunctionDefinition.FIF_TOS;
        String asParam = NetFlowFunctionDefinition.FIF_AS;

        // For context "ctx" this gives a quoted string starting
        // "action/ctx:open('{startTime}','{endTime}','{direction}'," and going on through the
        // fourteen parameter names in fillFormat order, ending with '{parser}'). The outer double
        // quotes are part of the returned value.
        String param = String.format("\"action/%1$s:open('{%2$s}','{%3$s}','{%4$s}','{%5$s}','{%6$s}','{%7$s}','{%8$s}','{%9$s}','{%10$s}','{%11$s}','{%12$s}','{%13$s}','{%14$s}','{%15$s}')\""
                                                 ,context
                                                 ,FIF_START_TIME,FIF_END_TIME,FIF_DIRECTION,sensorParam,interfaceParam,endpointParam
                                                 ,portParam,countryParam,srcAddrParam,dstAddrParam,protocolParam,tosParam,asParam,FIF_PARSER);
        return param;
    }

    /**
     * Concatenates the per-processor lists in order and keeps the first maxCount rows. For
     * example, lists of 3 and 4 rows with maxCount 5 give the 3 rows of the first list and 2 of
     * the second. Null input returns null, and a null maxCount keeps every row.
     */
    protected List postProcessor(List<List> multiRes, Integer maxCount) {
        if (multiRes == null) return null;
        List res = new ArrayList();
        // A null inner list makes addAll throw NullPointerException.
        for (List list : multiRes) {
            res.addAll(list);
        }
        // The truncated result is a subList view backed by res. A maxCount of 0 yields an empty
        // list, and a negative maxCount makes subList throw IndexOutOfBoundsException.
        if (maxCount != null && res.size() > maxCount.intValue()) return res.subList(0, maxCount.intValue());

        return res;

    }

    /**
     * Hands the list to a ChartDataAdaptiveAggregation set up only by asSpeed, with no limit on
     * the number of points.
     */
    protected List aggregateChartData(List list, Long period, boolean asSpeed) {
        ChartDataAggregationInterface agg = new ChartDataAdaptiveAggregation(asSpeed);
        return agg.aggregateData(list);
    }

    protected List aggregateChartData(List list, Long period, boolean asSpeed, Integer maxPoints) {
        // The point limit is dropped unless the data is shown as speed, so only speed charts are
        // thinned to maxPoints.
        if(!asSpeed) maxPoints = null;
        ChartDataAggregationInterface agg =  new ChartDataAdaptiveAggregation(asSpeed, maxPoints);
        return agg.aggregateData(list);
    }

    /**
     * Builds only the SELECT column list: the grouping key, the byte sum aliased as total, and an
     * unaliased packet sum. Comparing the Integer direction with == unboxes it, so a null
     * direction throws NullPointerException. For example, key "k", total "t" and DIRECTION_BOTH
     * give SELECT k, SUM(inbytes + outbytes) as t, SUM(inpackets + outpackets), with the column
     * names passed through NetFlowHelper.prefixKey.
     */
    protected String makeTopSelectQuery(Integer direction, String total, String key) {
        final String inBytes = NetFlowHelper.prefixKey("inbytes");
        final String outBytes = NetFlowHelper.prefixKey("outbytes");
        final String inPackets = NetFlowHelper.prefixKey("inpackets");
        final String outPackets = NetFlowHelper.prefixKey("outpackets");
        if(direction == DIRECTION_INGRESS) {
            return String.format("SELECT %1$s, SUM(%2$s) as %3$s, SUM(%4$s)", key, inBytes, total, inPackets);
        } else if (direction == DIRECTION_EGRESS) {
            return String.format("SELECT %1$s, SUM(%2$s) as %3$s, SUM(%4$s)", key, outBytes, total, outPackets);
        } else if (direction == DIRECTION_BOTH) {
            return String.format("SELECT %1$s, SUM(%2$s + %3$s) as %4$s, SUM(%5$s + %6$s)", key, inBytes, outBytes, total, inPackets, outPackets);

        } else {
            NetFlowContextPlugin.LOGGER.error("Unknown direction type");
        }
        return null;
    }

    /**
     * Produces the same three columns as makeTopSelectQuery, with an upper-case AS. Because the
     * format indexes are out of argument order, total is the last argument and is referenced as
     * %4$s or %6$s.
     */
    protected  String makeSubTopSelectQuery(Integer direction, String total, String key) {
        final String keyInBytes = NetFlowHelper.prefixKey("inbytes");
        final String keyInPackets = NetFlowHelper.prefixKey("inpackets");
        final String keyOutBytes = NetFlowHelper.prefixKey("outbytes");
        final String keyOutPackets = NetFlowHelper.prefixKey("outpackets");
        if(direction == DIRECTION_INGRESS) {
            return String.format("SELECT %1$s, SUM(%2$s) AS %4$s, SUM(%3$s)", key, keyInBytes, keyInPackets, total);
        } else if (direction == DIRECTION_EGRESS) {
            return String.format("SELECT %1$s, SUM(%2$s) AS %4$s, SUM(%3$s)", key, keyOutBytes, keyOutPackets, total);
        } else if (direction == DIRECTION_BOTH) {
            return String.format("SELECT %1$s, SUM(%2$s + %3$s) AS %6$s, SUM(%4$s + %5$s)", key, keyInBytes, keyOutBytes, keyInPackets, keyOutPackets, total);
        } else {
            NetFlowContextPlugin.LOGGER.error("Unknown direction type");
        }
        return null;
    }

    /**
     * Returns a single grouped row: MAX of the key column, the latest creationtime, and the byte
     * sum for the chosen direction; packets are not selected.
     */
    protected  String makeSubTopDataSelectQuery(Integer direction, String key) {
        final String keyInBytes = NetFlowHelper.prefixKey("inbytes");
        final String keyOutBytes = NetFlowHelper.prefixKey("outbytes");
        if(direction == DIRECTION_INGRESS) {
            // For DIRECTION_EGRESS only the outbytes column is summed, and DIRECTION_BOTH adds the
            // inbytes and outbytes columns inside one SUM.
            return String.format("SELECT MAX(%1$s), MAX(creationtime), SUM(%2$s)", key, keyInBytes);
        } else if (direction == DIRECTION_EGRESS) {
            return String.format("SELECT MAX(%1$s), MAX(creationtime), SUM(%2$s)", key, keyOutBytes);
        } else if (direction == DIRECTION_BOTH) {
            return String.format("SELECT MAX(%1$s), MAX(creationtime), SUM(%2$s + %3$s)", key, keyInBytes, keyOutBytes);
        } else {
            NetFlowContextPlugin.LOGGER.error("Unknown direction type");
        }
        return null;
    }

    protected String makeWhereForEndpoint(String endpoint){
        String where ="";
        // A null endpoint yields an empty string, which adds no condition. Otherwise the two
        // helper calls build a source-or-destination match on the endpoint inside parentheses,
        // ending with NetFlowHelper.SQL_AND, so the caller must append a further condition after
        // it.
        if (endpoint!=null){
            where = NetFlowHelper.makeQueryWhere(where,"(" + NetFlowHelper.prefixKey("srcaddr") + "=", endpoint) + NetFlowHelper.SQL_OR;
            where = NetFlowHelper.makeQueryWhere(where,NetFlowHelper.prefixKey("dstaddr") + "=", endpoint) + ") " + NetFlowHelper.SQL_AND;
        }
        return where;
    }

    /**
     * Joins a fixed prefix with the context name; "traffic" becomes
     * users.admin.dashboards.traffic. contextName is not checked, so null gives the suffix "null".
     */
    public static String makeDashboardsContextPath(String contextName){
        return "users.admin.dashboards." + contextName;
    }

}
