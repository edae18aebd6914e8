/*
 * Supplies a device with a read-only table of cardholders who hold an active card, one row per
 * cardholder with the card ID and the cardholder's string form. startSynchronization loads the
 * filtered cardholder map into a shared field, and constructTable, which readFromCache also calls,
 * loads it only if it is still null and then builds the rows from it. The same map is reused by
 * every table build until startSynchronization loads it again.
 */
package com.renretec.linkserver.plugin.context.attendance;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.device.sync.CustomServerDataSynchronizationHandler;
import com.renretec.linkserver.plugin.context.cardholders.Cardholder;
import com.renretec.linkserver.plugin.context.cardholders.CardholderContext;
import com.renretec.linkserver.plugin.context.cardholders.CardholdersHelper;

import java.util.Iterator;
import java.util.Map;

/**
 * Handler provides synchronization from server data to device.
 * It builds a read-only table containing the active card IDs and names of
 * cardholders.
 */
public class CardholdersSynchronizationHandler extends CustomServerDataSynchronizationHandler {

  private Map<Cardholder, CardholderContext> cardholders;
  
  public CardholdersSynchronizationHandler() {
  }

  public void startSynchronization() throws DeviceException, ContextException {
    // Loads the map again on each synchronization start and replaces any map loaded before.
    cardholders = readCardholders(getDeviceContext().getCallerController());
  }
  
  private void ensureCardholders() throws ContextException {
    // Lazy fallback for when a table is built before startSynchronization has run.
    if (cardholders == null) cardholders = readCardholders(getDeviceContext().getCallerController()); 
  }
  
  // Only cardholders having an active card are kept
  private static Map<Cardholder, CardholderContext> readCardholders(CallerController caller) throws ContextException {
    Map<Cardholder, CardholderContext> chmap = CardholdersHelper.getAllCardholdersMap(caller);
    
    Iterator<Map.Entry<Cardholder, CardholderContext>> iterator = chmap.entrySet().iterator();
    
    while (iterator.hasNext()) {
      Map.Entry<Cardholder, CardholderContext> entry = iterator.next();
      
      // Entries are removed through the iterator, because removing from the map itself inside this
      // loop would throw ConcurrentModificationException.
      if (CardholdersHelper.getActiveCard(entry.getValue().getCards()) == null) iterator.remove();
    }
    
    return chmap;
  }

  @Override
  public VariableDefinition getPersistentDefinition(VariableDefinition vd) {
    // Works on clones of the definition and of its format, then marks every field read-only.
    VariableDefinition res = super.getPersistentDefinition(vd).clone();
    
    TableFormat clone = res.getFormat().clone();
    for (FieldFormat ff : clone) ff.setReadonly(true);
    res.setFormat(clone);
    
    return res;
  }

  public DataTable readFromCache(CallerController caller) throws ContextException {
    return constructTable();
  }
  
  public DataTable constructTable() throws ContextException {
    ensureCardholders();
    
    // Row layout comes from the device's "TBL_WL" variable, with record limits opened from 0 to
    // Integer.MAX_VALUE so any number of cardholders, including none, fits.
    TableFormat format = getDeviceContext().getVariableDefinition("TBL_WL").getFormat().clone();
    format.setMinRecords(0);
    format.setMaxRecords(Integer.MAX_VALUE);
    for (FieldFormat ff : format) ff.setReadonly(true);
    
    DataTable chTable = new DataTable(format);
    
    for (Map.Entry<Cardholder, CardholderContext> entry : cardholders.entrySet()) {
      // getActiveCard is not null here because readCardholders dropped every cardholder without an
      // active card.
      String id = CardholdersHelper.getActiveCard(entry.getValue().getCards()).getId();
      // The record ID is the absolute hash of the card ID, so a hash of -42 gives the ID "42".
      chTable.addRecord().
              setId(String.valueOf(Math.abs(id.hashCode()))).
              addString(id).addString(entry.getKey().toString());
    }
    
    chTable.fixRecords();
    
    return chTable;
  }

}
