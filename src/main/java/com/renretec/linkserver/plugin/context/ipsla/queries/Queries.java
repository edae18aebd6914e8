/*
 * Builds the table formats that describe the columns of IP SLA query results, with one static
 * factory per result shape. Factories that take a username return anonymous subclasses of
 * IpSlaQueryTableFormat. Its constructor first adds the hidden context, icon and status fields and
 * the options binding for "test", and then the subclass initializer appends the visible fields.
 * The other factories extend plain TableFormat and get neither the hidden fields nor the binding.
 * Every call creates a new format and looks up its labels in Cres or Lres at that moment. Three
 * formats pass 1 and 1 as record bounds, so they describe single-record results.
 */
package com.renretec.linkserver.plugin.context.ipsla.queries;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaHelper;
import com.renretec.linkserver.plugin.context.ipsla.Lres;

/**
 * Factories for the table formats of the IP SLA query results; field names here must match the
 * column names the queries return.
 */
public class Queries
{
  public static final String QUERY_FILE_EXTENSION = ".txt";

  /**
   * Tests that have problems: test reference, source context, test type as a selection and round
   * trip time as a period.
   */
  public static TableFormat createTestsWithProblemsFormat(String username)
  {
    // The anonymous subclass adds its fields after the base constructor, so the hidden fields and
    // the test binding come first in field order.
    return new IpSlaQueryTableFormat(username)
    {
      {
        // Named "test" so that the options binding set up in IpSlaQueryTableFormat applies to this
        // field.
        addField(FieldFormat.create("test", 'S', Cres.get().getString("test")).
          setEditor("reference"));
        // This visible "source" column takes the "context" editor. It is separate from the hidden
        // "context" string field that the base constructor adds and the test binding reads.
        addField(FieldFormat.create("source", 'S', Cres.get().getString("source")).
          setEditor("context"));
        // The integer type code gets its selection values from IpSlaHelper. Every format here with
        // a test_type column uses this same getRttMonCtrlAdminRttTypeValues list.
        addField(FieldFormat.create("test_type", 'I', Cres.get().getString("type")).
          setSelectionValues(IpSlaHelper.getRttMonCtrlAdminRttTypeValues()));
        // Here rtt has type 'L' and the period editor, as in the other test formats. The path echo
        // format declares rtt as 'I' with no editor, so the same column name has a different type
        // there.
        addField(FieldFormat.create("rtt", 'L', Lres.get().getString("roundTripTime")).
          setEditor("period"));
      }
    };
  }

  /**
   * Active test alerts; plain format without the hidden fields or the test action binding.
   */
  public static TableFormat createActiveTestAlertsFormat()
  {
    // There is no username, so this is a plain TableFormat. It has none of the hidden context,
    // icon or status fields and no test link.
    return new TableFormat()
    {
      {
        // This uses the addField(char, name, label) overload instead of FieldFormat.create, so
        // "time" is added without an editor.
        addField('S', "time", Cres.get().getString("time"));
        // It is defined the same way as the "source" column in the tests-with-problems and
        // about-test formats, with the "context" editor.
        addField(FieldFormat.create("source", 'S', Cres.get().getString("source")).
          setEditor("context"));
        addField(FieldFormat.create("message", 'S', Cres.get().getString("message")));
      }
    };
  }

  /**
   * Overview of tests by status with a count per status; "cmt" holds the status text.
   */
  public static TableFormat createTestsOverviewFormat()
  {
    // The format has two visible columns and no hidden fields. No record bounds are passed to the
    // constructor.
    return new TableFormat()
    {
      {
        // The status text goes in a column named "cmt", the same name and label key that
        // createAboutTestFormat uses for a test's status.
        addField('S', "cmt", Cres.get().getString("status"));
        // This is the integer count that belongs to the status in "cmt" on the same row.
        addField('I', "cnt", Cres.get().getString("count"));
      }
    };
  }

  /**
   * Top 10 tests of all echo types, with test type and round trip time.
   */
  public static TableFormat createTop10_All_Echo_Format(String username)
  {
    // This matches createTestsWithProblemsFormat without the source column. After the three hidden
    // fields, the order is test, test_type, rtt.
    return new IpSlaQueryTableFormat(username)
    {
      {
        // The binding added in IpSlaQueryTableFormat's constructor names this field. Renaming it
        // here would leave that binding pointing at a field this format does not have.
        addField(FieldFormat.create("test", 'S', Cres.get().getString("test")).
          setEditor("reference"));
        // The type column uses the same IpSlaHelper selection list as the other test formats.
        addField(FieldFormat.create("test_type", 'I', Cres.get().getString("type")).
          setSelectionValues(IpSlaHelper.getRttMonCtrlAdminRttTypeValues()));
        // The round trip time is a long shown with the period editor.
        addField(FieldFormat.create("rtt", 'L', Lres.get().getString("roundTripTime")).
          setEditor("period"));
      }
    };
  }

  /**
   * Top 10 of the TCP, DHCP, FTP and HTTP tests; only test and round trip time, no type column.
   */
  public static TableFormat createTop10_TCP_DHCP_FTP_HTTP_Format(String username)
  {
    // Only two visible fields follow the hidden ones, test and rtt. Rows from this query carry no
    // test_type column.
    return new IpSlaQueryTableFormat(username)
    {
      {
        // The field keeps the name "test" so that the inherited options binding builds its action
        // link.
        addField(FieldFormat.create("test", 'S', Cres.get().getString("test")).
          setEditor("reference"));
        // rtt is declared here exactly as in the other top-10 formats.
        addField(FieldFormat.create("rtt", 'L', Lres.get().getString("roundTripTime")).
          setEditor("period"));
      }
    };
  }

  /**
   * Top 10 jitter tests, with latency, jitter and round trip time shown as periods.
   */
  public static TableFormat createTop10JitterFormat(String username)
  {
    // This has five visible fields. Latency, jitter and rtt are all longs with the period editor,
    // so all three appear as durations.
    return new IpSlaQueryTableFormat(username)
    {
      {
        // As in every factory with a username, "test" is the field the inherited binding fills.
        addField(FieldFormat.create("test", 'S', Cres.get().getString("test")).
          setEditor("reference"));
        addField(FieldFormat.create("test_type", 'I', Cres.get().getString("type")).
          setSelectionValues(IpSlaHelper.getRttMonCtrlAdminRttTypeValues()));
        // latency is a long with the period editor, the same form used for rtt.
        addField(FieldFormat.create("latency", 'L', Lres.get().getString("latency")).
          setEditor("period"));
        // jitter is a long with the period editor, so it is displayed like rtt.
        addField(FieldFormat.create("jitter", 'L', Lres.get().getString("jitter")).
          setEditor("period"));
        addField(FieldFormat.create("rtt", 'L', Lres.get().getString("roundTripTime")).
          setEditor("period"));
      }
    };
  }

  /**
   * Details of a single test, limited to exactly one record.
   */
  public static TableFormat createAboutTestFormat(String username)
  {
    // The three-argument constructor keeps the hidden fields and the test binding and also sets
    // minRecords and maxRecords to 1. A table of this format therefore holds exactly one test.
    return new IpSlaQueryTableFormat(username, 1, 1)
    {
      {
        // The field keeps the name "test" so that the inherited options binding builds its action
        // link for this single record.
        addField(FieldFormat.create("test", 'S', Cres.get().getString("test")).
          setEditor("reference"));
        // Here "cmt" is a plain string with no selection list. The path echo format's "status" is
        // an integer looked up in a selection list.
        addField(FieldFormat.create("cmt", 'S', Cres.get().getString("status")));
        // The type code uses the same selection list as the top-10 and problem formats.
        addField(FieldFormat.create("test_type", 'I', Cres.get().getString("type")).
          setSelectionValues(IpSlaHelper.getRttMonCtrlAdminRttTypeValues()));
        // source uses the "context" editor, as in the other formats that have a source column.
        addField(FieldFormat.create("source", 'S', Cres.get().getString("source")).
          setEditor("context"));
        // target is a plain string with no editor, declared the same way as target in the path
        // echo format.
        addField(FieldFormat.create("target", 'S', Cres.get().getString("target")));
        // test_number is an integer with no selection values, so it is shown as a raw number.
        addField(FieldFormat.create("test_number", 'I', Lres.get().getString("testNumber")));
        // frequency has type 'L' but, unlike rtt, has no period editor. It is therefore not
        // formatted as a duration.
        addField(FieldFormat.create("frequency", 'L', Lres.get().getString("paramAdminFrequency")));
      }
    };
  }

  /**
   * Hops of a path echo test; status values come from the response sense selection list and round
   * trip time is a plain integer here, not a period.
   */
  public static TableFormat createTestPathEchoLinkMapFormat()
  {
    // There is no username, so hop rows have no hidden fields and no test link. The plain
    // constructor sets no record bounds.
    return new TableFormat()
    {
      {
        // The hop number comes first and is an integer with no editor.
        addField(FieldFormat.create("hop", 'I', Lres.get().getString("hop")));
        // The status here is an integer code whose selection values come from
        // getRttResponseSenseValues. That list differs from the one used for test_type.
        addField(FieldFormat.create("status", 'I', Cres.get().getString("status")).
          setSelectionValues(IpSlaHelper.
          getRttResponseSenseValues()));
        // In this format rtt is an 'I' field with no period editor, unlike the 'L' period rtt
        // columns of the test formats.
        addField(FieldFormat.create("rtt", 'I', Lres.get().getString("roundTripTime")));
        // target is a plain string column, the same as in the about-test format.
        addField(FieldFormat.create("target", 'S', Cres.get().getString("target")));
      }
    };
  }

  /**
   * Details of one jitter test, exactly one record, with fields grouped under voice scores, round
   * trip, packet loss, jitter and one-way headings.
   */
  public static TableFormat createTestJitterDetailsFormat() {
	  // The constructor bounds this format to exactly one record. Every field is INTEGER_FIELD and
	  // belongs to one of five groups: voice scores, round trip, packet loss, jitter and one-way.
	  return new TableFormat(1, 1) {
		{
		  // The group variable is reused and reassigned before each block, so every field gets the
		  // group set most recently above it.
		  String group = Lres.get().getString("jitterGroupVoiceScores");
		  // icpif and mos make up the whole voice score group, which the ICMP jitter format omits.
		  addField(FieldFormat.create("icpif", FieldFormat.INTEGER_FIELD, Lres.get().
		      getString("jitterIcpif")).setGroup(group));
		  // mos is the second and last field of the voice score group.
		  addField(FieldFormat.create("mos", FieldFormat.INTEGER_FIELD, Lres.
		      get().getString("jitterMos")).
		      setGroup(group));

		  // The round trip group uses the same five names as the ICMP format except for its count
		  // field, num_of_rtt.
		  group = Lres.get().getString("jitterGroupRttValues");
		  // Here the count is named num_of_rtt. The ICMP format calls the same count num_rtt.
		  addField(FieldFormat.create("num_of_rtt", FieldFormat.INTEGER_FIELD, Lres.get().
		      getString("jitterNumOfRtt")).setGroup(group));
		  // The min, max, sum and sum2 fields that follow have the same names in both jitter
		  // formats.
		  addField(FieldFormat.create("rtt_min", FieldFormat.INTEGER_FIELD, Lres.
		      get().getString("jitterRttMin")).
		      setGroup(group));
		  addField(FieldFormat.create("rtt_max", FieldFormat.INTEGER_FIELD, Lres.
		      get().getString("jitterRttMax")).
		      setGroup(group));
		  addField(FieldFormat.create("rtt_sum", FieldFormat.INTEGER_FIELD, Lres.
		      get().getString("jitterRttSum")).
		      setGroup(group));
		  addField(FieldFormat.create("rtt_sum2", FieldFormat.INTEGER_FIELD, Lres.
		      get().getString("jitterRttSum2")).
		      setGroup(group));

		  // The packet loss group splits loss by direction into loss_sd and loss_ds. The ICMP
		  // format has a single "loss" field instead.
		  group = Lres.get().getString("jitterGroupPacketLossValues");
		  // loss_sd is the first of the five fields in this packet loss group.
		  addField(FieldFormat.create("loss_sd", FieldFormat.INTEGER_FIELD, Lres.get().
		      getString("jitterLossSd")).setGroup(group));
		  addField(FieldFormat.create("loss_ds", FieldFormat.INTEGER_FIELD, Lres.
		      get().getString("jitterLossDs")).
		      setGroup(group));
		  // Out-of-sequence count is a single field here, while the ICMP jitter format below
		  // splits it into both, SD and DS.
		  addField(FieldFormat.create("out_of_sequence", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterOutOfSequence")).setGroup(group));
		  // mia is an integer in the packet loss group.
		  addField(FieldFormat.create("mia", FieldFormat.INTEGER_FIELD, Lres.get().getString("jitterMia")).
		      setGroup(group));
		  // late_arrival closes the packet loss group. The next reassignment of "group" starts the
		  // jitter values.
		  addField(FieldFormat.create("late_arrival", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterLateArrival")).
		      setGroup(group));

		  // The jitter group starts with avg_jitter. Then come positives and negatives for the SD
		  // direction, then for DS, and each set lists min, max, num, sum and sum2 in that order.
		  group = Lres.get().getString("jitterGroupValues");
		  addField(FieldFormat.create("avg_jitter", FieldFormat.INTEGER_FIELD, Lres.
		      get().getString("jitterAvgSdDs")).
		      setGroup(group));
		  // The positives block for SD starts here. Its names follow the pattern
		  // <stat>_positives_sd.
		  addField(FieldFormat.create("min_positives_sd", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterMinOfPositivesSd")).
		      setGroup(group));
		  addField(FieldFormat.create("max_positives_sd", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterMaxOfPositivesSd")).
		      setGroup(group));
		  addField(FieldFormat.create("num_positives_sd", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterNumOfPositivesSd")).
		      setGroup(group));
		  addField(FieldFormat.create("sum_positives_sd", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterSumOfPositivesSd")).
		      setGroup(group));
		  addField(FieldFormat.create("sum2_positives_sd", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterSum2OfPositivesSd")).
		      setGroup(group));
		  // The negatives block for SD mirrors the positives block above, with "negatives" in
		  // place of "positives".
		  addField(FieldFormat.create("min_negatives_sd", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterMinOfNegativesSd")).
		      setGroup(group));
		  addField(FieldFormat.create("max_negatives_sd", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterMaxOfNegativesSd")).
		      setGroup(group));
		  addField(FieldFormat.create("num_negatives_sd", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterNumOfNegativesSd")).
		      setGroup(group));
		  addField(FieldFormat.create("sum_negatives_sd", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterSumOfNegativesSd")).
		      setGroup(group));
		  addField(FieldFormat.create("sum2_negatives_sd", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterSum2OfNegativesSd")).
		      setGroup(group));
		  // The DS direction repeats the SD blocks in the same order and changes only the suffix.
		  // A field added to one direction would need its twin in the other to keep the layout
		  // symmetric.
		  addField(FieldFormat.create("min_positives_ds", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterMinOfPositivesDs")).
		      setGroup(group));
		  addField(FieldFormat.create("max_positives_ds", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterMaxOfPositivesDs")).
		      setGroup(group));
		  addField(FieldFormat.create("num_positives_ds", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterNumOfPositivesDs")).
		      setGroup(group));
		  addField(FieldFormat.create("sum_positives_ds", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterSumOfPositivesDs")).
		      setGroup(group));
		  addField(FieldFormat.create("sum2_positives_ds", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterSum2OfPositivesDs")).
		      setGroup(group));
		  // This is the last block of the jitter group before the two interarrival fields.
		  addField(FieldFormat.create("min_negatives_ds", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterMinOfNegativesDs")).
		      setGroup(group));
		  addField(FieldFormat.create("max_negatives_ds", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterMaxOfNegativesDs")).
		      setGroup(group));
		  addField(FieldFormat.create("num_negatives_ds", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterNumOfNegativesDs")).
		      setGroup(group));
		  addField(FieldFormat.create("sum_negatives_ds", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterSumOfNegativesDs")).
		      setGroup(group));
		  addField(FieldFormat.create("sum2_negatives_ds", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterSum2OfNegativesDs")).
		      setGroup(group));
		  // The spelling "interrarival" is part of the field name and must match the column name
		  // in the query result.
		  addField(FieldFormat.create("interrarival_jitter_out",
		      FieldFormat.INTEGER_FIELD, Lres.get().
		      getString("jitterInterrarivalJitterOut")).
		      setGroup(group));
		  // The "in" counterpart of the field above. It has the same "interrarival" spelling,
		  // which must match the query column.
		  addField(FieldFormat.create("interrarival_jitter_in", FieldFormat.INTEGER_FIELD,
		      Lres.get().
		      getString("jitterInterrarivalJitterIn")).
		      setGroup(group));

		  // The one-way group lists the two averages first, then num_of_ow, then min, max, sum and
		  // sum2 for SD, followed by the same four for DS.
		  group = Lres.get().getString("jitterGroupOneWayValues");
		  addField(FieldFormat.create("ow_avg_sd", FieldFormat.INTEGER_FIELD, Lres.get().
		      getString("jitterOwAvgSd")).setGroup(
		      group));
		  addField(FieldFormat.create("ow_avg_ds", FieldFormat.INTEGER_FIELD, Lres.get().
		      getString("jitterOwAvgDs")).setGroup(
		      group));
		  // num_of_ow sits between the averages and the per-direction blocks.
		  addField(FieldFormat.create("num_of_ow", FieldFormat.INTEGER_FIELD, Lres.get().
		      getString("jitterNumOfOw")).setGroup(group));
		  addField(FieldFormat.create("ow_min_sd", FieldFormat.INTEGER_FIELD, Lres.get().
		      getString("jitterOwMinSd")).
		      setGroup(group));
		  addField(FieldFormat.create("ow_max_sd", FieldFormat.INTEGER_FIELD, Lres.get().
		      getString("jitterOwMaxSd")).
		      setGroup(group));
		  addField(FieldFormat.create("ow_sum_sd", FieldFormat.INTEGER_FIELD, Lres.get().
		      getString("jitterOwSumSd")).
		      setGroup(group));
		  addField(FieldFormat.create("ow_sum2_sd", FieldFormat.INTEGER_FIELD, Lres.get().
		      getString("jitterOwSum2Sd")).
		      setGroup(group));
		  // The DS block starts here and mirrors the SD fields just above.
		  addField(FieldFormat.create("ow_min_ds", FieldFormat.INTEGER_FIELD, Lres.get().
		      getString("jitterOwMinDs")).
		      setGroup(group));
		  addField(FieldFormat.create("ow_max_ds", FieldFormat.INTEGER_FIELD, Lres.get().
		      getString("jitterOwMaxDs")).
		      setGroup(group));
		  addField(FieldFormat.create("ow_sum_ds", FieldFormat.INTEGER_FIELD, Lres.get().
		      getString("jitterOwSumDs")).
		      setGroup(group));
		  // ow_sum2_ds is the last field, so it is the last column in this format's field order.
		  addField(FieldFormat.create("ow_sum2_ds", FieldFormat.INTEGER_FIELD, Lres.get().
		      getString("jitterOwSum2Ds")).
		      setGroup(group));
		}
	  };
  }
  
  /**
   * Details of one ICMP jitter test; same layout as the jitter format but without voice scores,
   * and with its own loss and out-of-sequence fields.
   */
  public static TableFormat createTestIcmpJitterDetailsFormat() {
	  // This is also bounded to exactly one record and uses only INTEGER_FIELD. It has four
	  // groups, because it has no voice score group.
	  return new TableFormat(1, 1) {
		{
		  // With no voice scores, the round trip group comes first in this format.
		  String group = Lres.get().getString("jitterGroupRttValues");
		  // Named "num_rtt" here, unlike "num_of_rtt" in the jitter format, though both use the
		  // same label.
		  addField(FieldFormat.create("num_rtt", FieldFormat.INTEGER_FIELD, Lres.get().
				  getString("jitterNumOfRtt")).setGroup(group));
		  // rtt_min, rtt_max, rtt_sum and rtt_sum2 keep the same names as in the jitter format.
		  addField(FieldFormat.create("rtt_min", FieldFormat.INTEGER_FIELD, Lres.
				  get().getString("jitterRttMin")).
				  setGroup(group));
		  addField(FieldFormat.create("rtt_max", FieldFormat.INTEGER_FIELD, Lres.
				  get().getString("jitterRttMax")).
				  setGroup(group));
		  addField(FieldFormat.create("rtt_sum", FieldFormat.INTEGER_FIELD, Lres.
				  get().getString("jitterRttSum")).
				  setGroup(group));
		  addField(FieldFormat.create("rtt_sum2", FieldFormat.INTEGER_FIELD, Lres.
				  get().getString("jitterRttSum2")).
				  setGroup(group));

		  // The packet loss group here has one loss field followed by three out-of-sequence
		  // fields.
		  group = Lres.get().getString("jitterGroupPacketLossValues");
		  // A single loss count with its own label key, icmpJitterLoss, replaces the loss_sd and
		  // loss_ds pair.
		  addField(FieldFormat.create("loss", FieldFormat.INTEGER_FIELD, Lres.get()
				  .getString("icmpJitterLoss")).setGroup(group));
		  // out_seq_both, out_seq_sd and out_seq_ds replace the jitter format's single
		  // out_of_sequence field, which has no mia or late_arrival beside it here.
		  addField(FieldFormat.create("out_seq_both", FieldFormat.INTEGER_FIELD, Lres.
				  get().getString("icmpJitterOutOfSequenceBoth")).
				  setGroup(group));
		  addField(FieldFormat.create("out_seq_sd", FieldFormat.INTEGER_FIELD, Lres.
				  get().getString("icmpJitterOutOfSequenceSD")).
				  setGroup(group));
		  addField(FieldFormat.create("out_seq_ds", FieldFormat.INTEGER_FIELD, Lres.
				  get().getString("icmpJitterOutOfSequenceDS")).
				  setGroup(group));

		  // From avg_jitter through interrarival_jitter_in, the names, order and label keys are
		  // the same as in the jitter format's jitter group.
		  group = Lres.get().getString("jitterGroupValues");
		  addField(FieldFormat.create("avg_jitter", FieldFormat.INTEGER_FIELD, Lres.
				  get().getString("jitterAvgSdDs")).
				  setGroup(group));
		  addField(FieldFormat.create("min_positives_sd", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterMinOfPositivesSd")).
				  setGroup(group));
		  addField(FieldFormat.create("max_positives_sd", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterMaxOfPositivesSd")).
				  setGroup(group));
		  addField(FieldFormat.create("num_positives_sd", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterNumOfPositivesSd")).
				  setGroup(group));
		  addField(FieldFormat.create("sum_positives_sd", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterSumOfPositivesSd")).
				  setGroup(group));
		  addField(FieldFormat.create("sum2_positives_sd", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterSum2OfPositivesSd")).
				  setGroup(group));
		  addField(FieldFormat.create("min_negatives_sd", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterMinOfNegativesSd")).
				  setGroup(group));
		  addField(FieldFormat.create("max_negatives_sd", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterMaxOfNegativesSd")).
				  setGroup(group));
		  addField(FieldFormat.create("num_negatives_sd", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterNumOfNegativesSd")).
				  setGroup(group));
		  addField(FieldFormat.create("sum_negatives_sd", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterSumOfNegativesSd")).
				  setGroup(group));
		  addField(FieldFormat.create("sum2_negatives_sd", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterSum2OfNegativesSd")).
				  setGroup(group));
		  // The DS positives block follows the same five-field pattern as its SD counterpart.
		  addField(FieldFormat.create("min_positives_ds", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterMinOfPositivesDs")).
				  setGroup(group));
		  addField(FieldFormat.create("max_positives_ds", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterMaxOfPositivesDs")).
				  setGroup(group));
		  addField(FieldFormat.create("num_positives_ds", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterNumOfPositivesDs")).
				  setGroup(group));
		  addField(FieldFormat.create("sum_positives_ds", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterSumOfPositivesDs")).
				  setGroup(group));
		  addField(FieldFormat.create("sum2_positives_ds", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterSum2OfPositivesDs")).
				  setGroup(group));
		  addField(FieldFormat.create("min_negatives_ds", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterMinOfNegativesDs")).
				  setGroup(group));
		  addField(FieldFormat.create("max_negatives_ds", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterMaxOfNegativesDs")).
				  setGroup(group));
		  addField(FieldFormat.create("num_negatives_ds", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterNumOfNegativesDs")).
				  setGroup(group));
		  addField(FieldFormat.create("sum_negatives_ds", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterSumOfNegativesDs")).
				  setGroup(group));
		  addField(FieldFormat.create("sum2_negatives_ds", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterSum2OfNegativesDs")).
				  setGroup(group));
		  // The "interrarival" spelling must match the column name in the query result, the same
		  // as in the jitter format.
		  addField(FieldFormat.create("interrarival_jitter_out",
				  FieldFormat.INTEGER_FIELD, Lres.get().
				  getString("jitterInterrarivalJitterOut")).
				  setGroup(group));
		  addField(FieldFormat.create("interrarival_jitter_in", FieldFormat.INTEGER_FIELD,
				  Lres.get().
				  getString("jitterInterrarivalJitterIn")).
				  setGroup(group));

		  // The one-way group repeats the jitter format's field names and order exactly.
		  group = Lres.get().getString("jitterGroupOneWayValues");
		  addField(FieldFormat.create("ow_avg_sd", FieldFormat.INTEGER_FIELD, Lres.get().
				  getString("jitterOwAvgSd")).setGroup(
				  group));
		  addField(FieldFormat.create("ow_avg_ds", FieldFormat.INTEGER_FIELD, Lres.get().
				  getString("jitterOwAvgDs")).setGroup(
				  group));
		  addField(FieldFormat.create("num_of_ow", FieldFormat.INTEGER_FIELD, Lres.get().
				  getString("jitterNumOfOw")).setGroup(group));
		  addField(FieldFormat.create("ow_min_sd", FieldFormat.INTEGER_FIELD, Lres.get().
				  getString("jitterOwMinSd")).
				  setGroup(group));
		  addField(FieldFormat.create("ow_max_sd", FieldFormat.INTEGER_FIELD, Lres.get().
				  getString("jitterOwMaxSd")).
				  setGroup(group));
		  addField(FieldFormat.create("ow_sum_sd", FieldFormat.INTEGER_FIELD, Lres.get().
				  getString("jitterOwSumSd")).
				  setGroup(group));
		  addField(FieldFormat.create("ow_sum2_sd", FieldFormat.INTEGER_FIELD, Lres.get().
				  getString("jitterOwSum2Sd")).
				  setGroup(group));
		  addField(FieldFormat.create("ow_min_ds", FieldFormat.INTEGER_FIELD, Lres.get().
				  getString("jitterOwMinDs")).
				  setGroup(group));
		  addField(FieldFormat.create("ow_max_ds", FieldFormat.INTEGER_FIELD, Lres.get().
				  getString("jitterOwMaxDs")).
				  setGroup(group));
		  addField(FieldFormat.create("ow_sum_ds", FieldFormat.INTEGER_FIELD, Lres.get().
				  getString("jitterOwSumDs")).
				  setGroup(group));
		  // ow_sum2_ds closes both the one-way group and the format.
		  addField(FieldFormat.create("ow_sum2_ds", FieldFormat.INTEGER_FIELD, Lres.get().
				  getString("jitterOwSum2Ds")).
				  setGroup(group));
		}
	  };
  }
}
