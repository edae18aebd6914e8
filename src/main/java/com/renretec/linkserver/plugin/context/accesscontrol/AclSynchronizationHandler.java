/*
 * Flattens the access policies of the cardholders found for the device's caller into a table with
 * one row per card and reader pair. Cardholders come from AccessControl.findCardholders and each
 * one's active card is taken. Then every policy, every access table entry and every reader beneath
 * it is walked in turn to produce the rows.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.device.sync.CustomServerDataSynchronizationHandler;
import com.renretec.linkserver.plugin.context.cardholders.Card;
import com.renretec.linkserver.plugin.context.cardholders.CardholderContext;
import com.renretec.linkserver.plugin.context.cardholders.CardholdersHelper;

import java.util.Collection;
import java.util.Set;

public class AclSynchronizationHandler extends CustomServerDataSynchronizationHandler
{

  public static String FIELD_CARD = "card";
  public static String FIELD_READER = "reader";
  public static String FIELD_TIMEZONE = "timezone";
  public static String FIELD_POLICY = "policy";
  public static String FIELD_EXPIRY = "expiry";
  public static String FIELD_SERVER_CONFIRMATION = "confirm";

  public static TableFormat FORMAT = new TableFormat();

  static
  {
    // Fields are declared in the same order in which constructTable appends values to each record,
    // so reordering one side without the other shifts every column.
    FORMAT.addField("<" + FIELD_CARD + "><S>");
    FORMAT.addField("<" + FIELD_READER + "><S>");
    FORMAT.addField("<" + FIELD_TIMEZONE + "><S>");
    FieldFormat ff = FieldFormat.create("<" + FIELD_POLICY + "><I>");
    ff.addSelectionValue(0, Lres.get().getString("permit"));
    ff.addSelectionValue(1, Lres.get().getString("deny"));
    // Policy codes match AccessTableEntry's action, 0 for permit and 1 for deny; constructTable
    // writes the entry's action into this column on every row it adds.
    ff.setDefault(1);
    FORMAT.addField(ff);
    FORMAT.addField("<" + FIELD_EXPIRY + "><D><F=N>");
    FORMAT.addField("<" + FIELD_SERVER_CONFIRMATION + "><B>");
  }

  @Override
  public DataTable constructTable() throws ContextException
  {
    CallerController caller = getDeviceContext().getCallerController();
    Collection<CardholderContext> cardholders = AccessControl.findCardholders(getDeviceContext(), caller);
    DataTable res = new DataTable(FORMAT);

    for (CardholderContext cardholderContext : cardholders)
    {
      Card card = CardholdersHelper.getActiveCard(cardholderContext.getCards());
      // A cardholder without an active card yields no rows at all, whatever policies it holds.
      if (card == null)
      {
        continue;
      }
      Set<AccessPolicyContext> policies = AccessControl.findAccessPolicies(cardholderContext, caller);

      for (AccessPolicyContext accessPolicyContext : policies)
      {
        for (AccessTableEntry accessTableEntry : accessPolicyContext.getAccessTable())
        {
          // The row count is the product of the nested loops: a cardholder with two policies, each
          // holding one entry with three readers, gives six rows. The reader's enabled flag is not
          // checked here, so every listed reader gets a row.
          for (Reader reader : accessTableEntry.getReaders())
          {
            DataRecord rec = res.addRecord();
            rec.addString(card.getId());
            rec.addString(reader.getName());
            rec.addString(accessTableEntry.getTimezone());
            rec.addInt(accessTableEntry.getAction());
            // The expiry is looked up again for each reader row, using only the cardholder and the
            // policy.
            rec.addDate(AccessControl.findExpiryDate(cardholderContext, accessPolicyContext, caller));
            // The confirm flag starts out false on every row.
            rec.addBoolean(false);
          }
        }
      }
    }

    return res;
  }

}
