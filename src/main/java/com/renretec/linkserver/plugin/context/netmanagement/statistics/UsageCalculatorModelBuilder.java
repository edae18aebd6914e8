/*
 * Registers and builds an absolute model whose nine rule sets, written as expression strings,
 * compute usage totals over a period split into intervals. install adds a builder instance to the
 * repository manager, and build creates the model context for a user and attaches each rule set to
 * it. Inside the expressions, {.:name(...)} calls another rule set of the same model:
 * callDetailedByInterval widens the dates to whole days and calls detailedStatisticsByInterval,
 * which splits the period with getIntervals and getNextInterval and sums each piece through
 * sumOverPeriod and getStatistics.
 */
package com.renretec.linkserver.plugin.context.netmanagement.statistics;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.plugin.context.models.Model;
import com.renretec.linkserver.plugin.context.models.ModelContext;
import com.renretec.linkserver.plugin.context.models.ModelManager;
import com.renretec.linkserver.plugin.context.models.rules.Rule;
import com.renretec.linkserver.plugin.context.models.rules.RuleSet;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

public class UsageCalculatorModelBuilder extends DefaultResourceBuilder {


  /**
   * Serves both as the builder name passed to the superclass and as the name of the model created
   * in build.
   */
  static final String NAME = "usageCalculator";
  /**
   * These names are also written inside other rule sets' expression text as {.:name(...)} calls,
   * so renaming a constant without editing those strings breaks the calls.
   */
  private static final String RULESET_GET_STATISTICS = "getStatistics";
  private static final String RULESET_SUM_OVER_PERIOD = "sumOverPeriod";
  private static final String RULESET_DETAILED_STATISTICS_BY_INTERVAL = "detailedStatisticsByInterval";
  private static final String RULESET_GET_NEXT_INTERVAL = "getNextInterval";
  private static final String RULESET_GET_INTERVALS = "getIntervals";

  private static final String RULESET_JUST_DATE = "justDate";
  private static final String RULESET_FROM_DATE = "fromDate";
  private static final String RULESET_TO_DATE = "toDate";

  private static final String RULESET_CALL_DETAILED_BY_INTERVAL = "callDetailedByInterval";

  public static void install() throws ContextException {
    RepositoryManager.get().add(new UsageCalculatorModelBuilder());
  }

  public UsageCalculatorModelBuilder() {
    super(1, ContextUtils.modelsContextPath("%"),
        UsageCalculatorModelBuilder.NAME, Cres.get().getString("model"),
        Cres.get().getString("rcNM"), Lres.get().getString("modelUsageCalculator"),
        true);
  }

  @Override
  public void build(String username) throws ContextException {
    final ModelManager modelManager = ModelManager.get();

    Model model = new Model(UsageCalculatorModelBuilder.NAME,
        Lres.get().getString("modelUsageCalculator"));

    model.setType(Model.TYPE_ABSOLUTE);

    // The rule sets are added to the context returned here, so the model must be created before
    // any addRuleSet call.
    ModelContext modelContext = modelManager.create(username, model);

    modelManager.addRuleSet(modelContext, rulesetGetStatistics());
    modelManager.addRuleSet(modelContext, rulesetSumOverPeriod());
    modelManager.addRuleSet(modelContext, rulesetDetailedStatisticsByInterval());
    modelManager.addRuleSet(modelContext, rulesetGetNextInterval());
    modelManager.addRuleSet(modelContext, rulesetGetIntervals());
    modelManager.addRuleSet(modelContext, rulesetJustDate());
    modelManager.addRuleSet(modelContext, rulesetFromDate());
    modelManager.addRuleSet(modelContext, rulesetToDate());
    modelManager.addRuleSet(modelContext, rulesetCallDetailedByInterval());

  }


  private RuleSet rulesetGetStatistics() {
    RuleSet rulset = new RuleSet(RULESET_GET_STATISTICS,
        Lres.get().getString("rulesetUsageCalculatorGetStatistics"), 0);

    // Parameter {1} is passed before {0}, and {4} goes in as the fourth argument; sumOverPeriod's
    // callers supply "hour" there.
    rulset.addRule(new Rule("allStatistics",
        "{utilities:statistics(\n"
            + "    {1},\n"
            + "    {0},\n"
            + "    null,\n"
            + "    {4},\n"
            + "    true,  // all data\n"
            + "    true,  // average\n"
            + "    false, false,\n"
            + "    true, // sum\n"
            + "    false, false\n"
            + ")}\n", ""));

    // Covers the case where the statistics call yields null, so the filter below is not given a
    // null table.
    rulset.addRule(new Rule(Rule.TARGET_RESULT, "null", "{env/allStatistics} == null"));

    // Parameters 2 and 3 are concatenated into the filter expression text, so only rows whose
    // start is at or after 2 and before 3 are kept; a row starting at the end is the next interval's.
    rulset.addRule(new Rule(Rule.TARGET_RESULT,
        "filter(\n"
            + "   {env/allStatistics},\n"
            + "   \"time({start}) >= \" + {2} + \" && \" +"
            + "\" time({start}) < \" + {3}\n"
            + ")", ""));

    return rulset;

  }


  private RuleSet rulesetSumOverPeriod() {
    RuleSet rulset = new RuleSet(RULESET_SUM_OVER_PERIOD,
        Lres.get().getString("rulesetUsageCalculatorSumOverPeriod"), 0);

    // All five parameters are forwarded unchanged, so {2} and {3} bound the rows by their start
    // time.
    rulset.addRule(new Rule("data", "{.:getStatistics({0}, {1}, {2}, {3}, {4})}", ""));

    // Each row adds its sum times its length in minutes to a running total starting at 0; rows
    // with sum 2 over 10 minutes and sum 3 over 5 minutes give 0 + 20 + 15 = 35.
    rulset.addRule(new Rule(Rule.TARGET_RESULT,
        "aggregate(\n"
            + "    {env/data},\n" + "    \"{env/previous} + {sum} * dateDiff({start}, {end}, \\\"minute\\\")\",\n" + "    0\n"
            + ")",
        "hasField({env/data}, \"sum\")"));

    // Fallback when the data has no sum field, such as a null result from getStatistics.
    rulset.addRule(new Rule(Rule.TARGET_RESULT, "0", ""));

    return rulset;
  }



  private RuleSet rulesetDetailedStatisticsByInterval() {
    RuleSet rulset = new RuleSet(RULESET_DETAILED_STATISTICS_BY_INTERVAL,
        Lres.get().getString("rulesetDetailedStatisticsByInterval"), 0);

    // {2} and {3} are the period, {4} and {5} the step count and unit for getIntervals. For each
    // interval row the aggregate builds expression text that quotes {0} and {1} as string
    // literals, calls sumOverPeriod for that row's start and end, and appends the value with the
    // row's start and end to the growing table.
    rulset.addRule(new Rule(Rule.TARGET_RESULT,
        "aggregate(\n"
            + "    {.:getIntervals(\n" + "        timestamp({2}), timestamp({3}), // period\n"
            + "        {4}, {5})},  //interval\n"
            + "    \"addRecords(\" + \n" + "        \"{env/previous}, \" +\n"
            + "        \"cell({.:sumOverPeriod(\" + \n"
            + "            \"\\\"\" + {0} + \"\\\", \" + \"\\\"\" + {1} + \"\\\", \" +  // channel + context\n"
            + "            \"time({start}), \" + \"time({end}), \" +\n" + "            \"\\\"hour\\\"\" +     \n"
            + "        \")}), \" + \n" + "        \"{start}, \" + \n" + "        \"{end})\",            \n"
            + "    table(\"<<value><F>><<fromDate><D>><<toDate><D>>\")\n" + ")",
        ""));

    return rulset;

  }


  private RuleSet rulesetGetNextInterval() {
    RuleSet rulset = new RuleSet(RULESET_GET_NEXT_INTERVAL,
        Lres.get().getString("rulesetUsageCalculatorGetNextInterval"), 0);

    // Adds {1} units of {2} to date {0}, the same argument order justDate uses for its hour shift.
    rulset.addRule(new Rule(Rule.TARGET_RESULT, "dateAdd({0}, {1}, {2})", ""));

    return rulset;

  }

  private RuleSet rulesetGetIntervals() {
    RuleSet rulset = new RuleSet(RULESET_GET_INTERVALS,
        Lres.get().getString("rulesetUsageCalculatorGetIntervals"), 0);

    rulset.addRule(new Rule("dates", "table(\"<<start><D>><<end><D>>\")", ""));

    // Applied only while {0} is before {1}; its addRecords call puts the first interval, from {0}
    // to the next step, into env/dates, and the value named temp is not read again.
    rulset.addRule(new Rule("temp",
        "addRecords(\n" + "    {env/dates}, \n" + "    {0}, \n" + "    cell(\n"
            + "        {.:getNextInterval({0}, {2}, {3})}\n"
            + "     )\n"
            + ")",
        "dateDiff({0}, {1}, \"ms\") > 0"));

    rulset.addRule(new Rule("nextInterval", "{.:getNextInterval({0}, {2}, {3})}", ""));

    // Recurses from the next step to the same end and appends every row it returns onto env/dates.
    // Once the start reaches the end both conditional rules are skipped, env/dates stays empty and
    // the recursion stops. For 00:00 to 03:00 in steps of one hour the rows are 00-01, 01-02 and
    // 02-03; an end of 02:30 still yields a last row 02-03.
    rulset.addRule(new Rule("dates",
        "aggregate(\n"
            + "    {.:getIntervals(\n" + "        cell({env/nextInterval}), \n"
            + "        {1}, \n" + "        {2}, {3}\n"
            + "    )}, \n"
            + "    \"addRecords({env/previous}, {start}, {end})\", \n"
            + "    {env/dates})",
        "dateDiff({0}, {1}, \"ms\") > 0"));

    rulset.addRule(new Rule(Rule.TARGET_RESULT, "{env/dates}", ""));


    return rulset;

  }


  private RuleSet rulesetJustDate() {
    RuleSet rulset =
        new RuleSet(RULESET_JUST_DATE, Lres.get().getString("rulesetUsageCalculatorJustDate"), 0);

    rulset.addRule(new Rule("table", "table(\"<<value><D>>\")", ""));

    // The record goes into env/table; the rule's own value is not read again.
    rulset.addRule(new Rule("null", "addRecords({env/table}, {0})", ""));

    // The check on field "1" of dt() picks the hour shift: toDate calls with a second value of 24,
    // fromDate with none.
    rulset.addRule(new Rule("timestamp", "dateAdd(cell({env/table}), {1}, \"h\")",
        "hasField(dt(), \"1\")"));

    rulset.addRule(new Rule("timestamp", "cell({env/table})", "!hasField(dt(), \"1\")"));


    // Drops the time of day, so the result is midnight at the start of the shifted day.
    rulset.addRule(new Rule(Rule.TARGET_RESULT,
        "time(date(year({env/timestamp}), month({env/timestamp}), day({env/timestamp}), 0, 0, 0))",
        ""));
    return rulset;

  }

  private RuleSet rulesetFromDate() {
    RuleSet rulset = new RuleSet(RULESET_FROM_DATE,
        Lres.get().getString("rulesetUsageCalculatorFromDate"), 0);

    rulset.addRule(new Rule(Rule.TARGET_RESULT, "{.:justDate({0})}", ""));
    return rulset;

  }


  private RuleSet rulesetToDate() {
    RuleSet rulset =
        new RuleSet(RULESET_TO_DATE, Lres.get().getString("rulesetUsageCalculatorToDate"), 0);

    // Midnight of the following day minus 1, so the end value falls just inside the given day.
    rulset.addRule(new Rule(Rule.TARGET_RESULT, "cell({.:justDate({0}, 24)}) - 1", ""));
    return rulset;

  }


  private RuleSet rulesetCallDetailedByInterval() {
    RuleSet rulset = new RuleSet(RULESET_CALL_DETAILED_BY_INTERVAL,
        Lres.get().getString("rulesetUsageCalculatorCallDetailedByInterval"), 0);

    // Widens the period to whole days, {2} from its midnight and {3} to the end of its day, and
    // passes the other parameters through unchanged.
    rulset.addRule(new Rule(Rule.TARGET_RESULT,
        "{.:detailedStatisticsByInterval(\n"
            + "    {0}, {1},\n" + "    cell({.:fromDate({2})}), cell({.:toDate({3})}),\n"
            + "    {4}, {5}\n"
            + ")}\n",
        ""));
    return rulset;

  }


}
