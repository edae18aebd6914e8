/*
 * Builds the card table for a device from the cardholders found for the device's caller: each row
 * holds the active card's id, its activation and deactivation dates, and the supervisor's active
 * card id.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.device.sync.CustomServerDataSynchronizationHandler;
import com.renretec.linkserver.plugin.context.cardholders.Card;
import com.renretec.linkserver.plugin.context.cardholders.CardholderContext;
import com.renretec.linkserver.plugin.context.cardholders.CardholdersHelper;

import java.util.Collection;

/**
 * Builds one row per cardholder that has an active card, keyed by the id of that card.
 */
public class CardsSynchronizationHandler extends CustomServerDataSynchronizationHandler
{

  public static String FIELD_ID = "id";
  public static String FIELD_ACTIVATION = "actTime";
  public static String FIELD_DEACTIVATION = "deactTime";
  public static String FIELD_SUPERVISOR = "supervisor";

  public static TableFormat FORMAT;

  static
  {
    FORMAT = new TableFormat();
    // The field order must match the order in which constructTable adds values: id, activation
    // time, deactivation time, supervisor.
    FORMAT.addField("<" + FIELD_ID + "><S><F=K>");
    FORMAT.addField("<" + FIELD_ACTIVATION + "><D><F=N>");
    FORMAT.addField("<" + FIELD_DEACTIVATION + "><D><F=N>");
    FORMAT.addField("<" + FIELD_SUPERVISOR + "><S><F=N>");
  }

  @Override
  public DataTable constructTable() throws ContextException
  {
    // The cardholder and supervisor lookups both run with the device context's caller controller.
    CallerController caller = getDeviceContext().getCallerController();
    Collection<CardholderContext> cardholders = AccessControl.findCardholders(getDeviceContext(), caller);
    DataTable res = new DataTable(FORMAT);

    for (CardholderContext cardholderContext : cardholders)
    {
      Card card = CardholdersHelper.getActiveCard(cardholderContext.getCards());
      if (card == null)
      {
        continue;
      }
      // The supervisor column is null when no supervisor is found or when the supervisor has no
      // active card, so a supervisor without a usable card looks the same as no supervisor.
      CardholderContext supervisor = AccessControl.findSupervisor(cardholderContext, caller);
      Card supervisorCard = supervisor != null ? CardholdersHelper.getActiveCard(supervisor.getCards()) : null;
      DataRecord rec = res.addRecord();
      rec.addString(card.getId());
      rec.addDate(card.getActivationDate());
      rec.addDate(card.getDeactivationDate());
      rec.addString(supervisorCard != null ? supervisorCard.getId() : null);
    }

    return res;
  }
}
