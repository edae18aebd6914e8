/*
 * Connects bindings to server contexts. Listening is done by attaching context event listeners,
 * and results are written by setting variables, calling functions or firing events. Each
 * registered listener's content is a remover that detaches every context listener made for it,
 * which lets removeReferenceListener undo the registration. Change notifications arrive either
 * through the per-reference listeners built in addReferenceListener, or through processUpdate and
 * EventListener, which match events against a snapshot of the registered references. While any
 * session is open, variable writes are buffered per context and variable, and the outermost commit
 * writes them in order.
 */
package com.renretec.aggregate.common.binding;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A binding provider over server contexts. References without schema are resolved against the
 * contexts of the resolver (a context mask listens to every matching context): an event reference
 * listens to that event, any other to the "updated" event, which tells the variable that changed.
 * Results are written to variables (whole tables, or one field of one row), passed to functions
 * as their input, or fired as events. Writes to variables made within a binding session are
 * written when the session is committed.
 */
public abstract class ContextBindingProvider extends AbstractBindingProvider<ContextEventListenerRemover>
{
  public static final String E_UPDATED = "updated";
  
  private final DefaultReferenceResolver resolver;
  private final CallerController caller;
  
  /**
   * Pending variable writes keyed as "contextPath:variable". A later write to the same key
   * replaces the earlier value but keeps the key's original position. The map and the counter are
   * guarded by this map's monitor.
   */
  private final Map<String, PendingWrite> sessionWrites = new LinkedHashMap<String, PendingWrite>();
  /**
   * Depth of open sessions; writes are buffered only while it is above zero.
   */
  private int sessionCounter;
  
  /**
   * Forwards every event it receives to processUpdate(); where it gets attached is left to
   * subclasses.
   */
  private final ContextEventListener updateListener = new DefaultContextEventListener()
  {
    @Override
    public void handle(Event event) throws EventHandlingException
    {
      processUpdate(event);
    }
  };
  
  public ContextBindingProvider(DefaultReferenceResolver resolver, CallerController caller)
  {
    this.resolver = resolver;
    this.caller = caller;
  }
  
  protected DefaultReferenceResolver getResolver()
  {
    return resolver;
  }
  
  protected CallerController getCaller()
  {
    return caller;
  }
  
  /**
   * The listener of "updated" events.
   */
  protected ContextEventListener getUpdateListener()
  {
    return updateListener;
  }
  
  protected Context resolveContext(Reference ref) throws ContextException
  {
    return resolver.getContext(ref);
  }
  
  /**
   * The contexts a reference names; a context mask ('*') names all those it matches.
   */
  protected List<Context> resolveContexts(Reference ref) throws ContextException
  {
    String path = ref.getContext();
    
    if (path != null && path.indexOf('*') != -1)
    {
      List<Context> contexts = ContextUtils.expandMaskToContexts(path, resolver.getContextManager(), caller);
      // A mask that matches nothing, or for which null comes back, yields an empty list, so no
      // context listener gets attached.
      return contexts != null ? contexts : Collections.<Context> emptyList();
    }
    
    // Without a mask, the list always holds exactly one element: whatever the resolver returns for
    // the reference.
    return Collections.singletonList(resolveContext(ref));
  }
  
  @Override
  public void writeReference(int method, Reference destination, Reference cause, Object value) throws BindingException
  {
    // Each plain write starts a fresh change cache.
    writeReference(method, destination, cause, value, new ChangeCache());
  }
  
  @Override
  public void writeReference(int method, Reference destination, Reference cause, Object value, ChangeCache cache) throws BindingException
  {
    // The entity and property checks throw before the context is resolved, so a bad target never
    // reaches a context.
    if (destination.getEntity() == null)
    {
      throw new BindingException("Cannot write to reference without entity: " + destination.getImage());
    }
    
    if (destination.getProperty() != null)
    {
      throw new BindingException("Cannot write property of reference: " + destination.getImage());
    }
    
    try
    {
      Context con = resolveContext(destination);
      String entity = destination.getEntity();
      
      switch (destination.getEntityType())
      {
        case Reference.ET_VARIABLE:
          writeVariable(destination, con, value);
          break;
          
        case Reference.ET_FUNCTION:
          callFunction(destination, con, value);
          break;
          
        case Reference.ET_EVENT:
          // A table is fired as the event data; any other value becomes the single argument, and
          // null fires the event with no arguments.
          if (value instanceof DataTable)
          {
            con.fireEvent(entity, (DataTable) value);
          }
          else
          {
            con.fireEvent(entity, value != null ? new Object[] { value } : new Object[0]);
          }
          break;
          
        default:
          throw new BindingException("Cannot write reference of this type: " + destination.getImage());
      }
    }
    catch (BindingException ex)
    {
      // Rethrown unchanged so its message is not wrapped twice; every other failure becomes a
      // BindingException that keeps the cause.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new BindingException("Failed to write reference '" + destination.getImage() + "': " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Builds the table to store, then writes it or, inside a session, buffers it. A table or null
   * aimed at the whole variable replaces the variable outright. Any other value is placed in one
   * cell of the current table, taken from the pending buffer if the session already holds one,
   * otherwise from getVariableClone. E.g. writing 5 through a reference with row 2 and field "x"
   * sets only that cell.
   */
  private void writeVariable(Reference destination, Context con, Object value) throws ContextException, BindingException
  {
    String entity = destination.getEntity();
    String key = con.getPath() + ":" + entity;
    DataTable table;
    
    if (destination.getField() == null && (value instanceof DataTable || value == null))
    {
      table = (DataTable) value;
    }
    else
    {
      synchronized (sessionWrites)
      {
        // A pending table is reused, so a second field write in the same session adds to the first
        // instead of starting again from the context's value.
        table = sessionWrites.containsKey(key) ? sessionWrites.get(key).table : con.getVariableClone(entity, caller);
      }
      
      // The row defaults to 0, the first record.
      int row = destination.getRow() != null ? destination.getRow() : 0;
      
      // Rows past the end fail rather than adding records; e.g. row 3 of a two-record table
      // throws.
      if (table == null || row >= table.getRecordCount())
      {
        throw new BindingException("Row " + row + " not found in variable '" + entity + "' of context '" + con.getPath() + "'");
      }
      
      DataRecord rec = table.getRecord(row);
      // With no field named, e.g. a scalar written to a whole variable, the value goes to the
      // first field of the format.
      rec.setValue(destination.getField() != null ? destination.getField() : table.getFormat().getField(0).getName(), value);
    }
    
    synchronized (sessionWrites)
    {
      // The counter is read under the lock that commit uses, so a write either joins the buffer
      // before commit takes it or, after the outermost commit, goes straight to the context.
      if (sessionCounter > 0)
      {
        sessionWrites.put(key, new PendingWrite(con, entity, table));
        return;
      }
    }
    
    // Outside any session, the write happens at once and outside the lock.
    con.setVariable(entity, caller, table);
  }
  
  /**
   * Calls the function a reference names: its input is the value if that is a table, otherwise it
   * is built from the reference's parameters, the value going to the reference's field.
   */
  protected DataTable callFunction(Reference destination, Context con, Object value) throws ContextException, SyntaxErrorException, EvaluationException, BindingException
  {
    String entity = destination.getEntity();
    DataTable input;
    
    // A table with no field named is used as the input unchanged; only the other cases need the
    // function definition to build the input.
    if (value instanceof DataTable && destination.getField() == null)
    {
      input = (DataTable) value;
    }
    else
    {
      FunctionDefinition fd = con.getFunctionDefinition(entity, caller);
      
      if (fd == null)
      {
        throw new BindingException("Function '" + entity + "' not available in context '" + con.getPath() + "'");
      }
      
      // Falls back to a new evaluator over the resolver when the resolver has none.
      Evaluator evaluator = resolver.getEvaluator() != null ? resolver.getEvaluator() : new Evaluator(resolver);
      // The input is built from the reference's parameters in the function's input format.
      input = ContextUtils.constructTable(destination.getParameters(), fd.getInputFormat(), evaluator, null);
      
      // If the built input has no record, the value is not placed and the function is called with
      // the input as built.
      if (destination.getField() != null && input.getRecordCount() > 0)
      {
        input.rec().setValue(destination.getField(), value);
      }
    }
    
    return con.callFunction(entity, caller, input);
  }
  
  /**
   * Opens a binding session; sessions nest. Until the outermost one is committed, values written
   * to variables are kept here (later writes to the same variable see them) and written once.
   */
  public void startBindingSession()
  {
    synchronized (sessionWrites)
    {
      sessionCounter++;
    }
  }
  
  /**
   * Closes a binding session; closing the outermost one writes the variables kept.
   */
  public void commitBindingSession()
  {
    List<PendingWrite> writes;
    
    synchronized (sessionWrites)
    {
      // Extra commits at depth 0 do nothing, and a nested commit only lowers the depth; e.g. two
      // starts need two commits before anything is written.
      if (sessionCounter == 0 || --sessionCounter > 0)
      {
        return;
      }
      
      // Copied and cleared under the lock, then written outside it, so setVariable calls do not
      // hold the lock.
      writes = new ArrayList<PendingWrite>(sessionWrites.values());
      sessionWrites.clear();
    }
    
    for (PendingWrite write : writes)
    {
      try
      {
        // A failed write is logged and the remaining writes still go ahead; the failed value is
        // not kept.
        write.context.setVariable(write.variable, caller, write.table);
      }
      catch (Exception ex)
      {
        Log.BINDINGS.warn("Failed to write variable '" + write.variable + "' of context '" + write.context.getPath() + "' at the end of binding session", ex);
      }
    }
  }
  
  private static class PendingWrite
  {
    final Context context;
    final String variable;
    final DataTable table;
    
    PendingWrite(Context context, String variable, DataTable table)
    {
      this.context = context;
      this.variable = variable;
      this.table = table;
    }
  }
  
  /**
   * Reads the changed variable's name from the first field of the event's first record; returns
   * null when the event has no data, record or field.
   */
  private static String updatedVariable(Event event)
  {
    DataTable data = event.getData();
    if (data != null && data.getRecordCount() > 0 && data.getFieldCount() > 0)
    {
      Object value = data.rec().getValue(data.getFormat().getField(0).getName());
      return value != null ? value.toString() : null;
    }
    return null;
  }
  
  /**
   * Listens to the contexts of references without schema; references with a schema are only
   * recorded, their listeners being the subclass's business.
   */
  @Override
  public void addReferenceListener(Reference ref, ReferenceListener<ContextEventListenerRemover> listener) throws BindingException
  {
    // References with a schema, or that name neither a context nor an entity, skip this block and
    // are only recorded in the map.
    if (ref.getSchema() == null && (ref.getContext() != null || ref.getEntity() != null))
    {
      final boolean event = ref.getEntityType() == Reference.ET_EVENT;
      // Event references listen to that event; variables and all other types listen to the
      // context's "updated" events.
      String eventName = event ? ref.getEntity() : E_UPDATED;
      final Reference listened = ref;
      final ReferenceListener<ContextEventListenerRemover> rl = listener;
      ContextEventListener contextListener = new DefaultContextEventListener()
      {
        @Override
        public void handle(Event ev) throws EventHandlingException
        {
          // An event reference hands the event straight to its own listener, with the event's
          // fields as environment and no variable check.
          if (event)
          {
            Reference cause = new Reference(ev.getContext(), ev.getName(), Reference.ET_EVENT);
            informListeners(Collections.<ReferenceListener> singletonList(rl), cause, ev);
            return;
          }
          try
          {
            // Reached only for "updated" events. Each event gets a fresh cache, and failures are
            // reported through processError instead of being thrown to the context.
            processChange(ev, updatedVariable(ev), rl, listened, new ChangeCache(), true);
          }
          catch (BindingException ex)
          {
            processError(rl.getBinding(), EvaluationOptions.EVENT, listened, ex);
          }
        }
      };
      
      // Holds one remover per context the reference resolves to. It is filled as listeners are
      // attached, so a failure partway through can undo the ones already attached.
      final List<ContextEventListenerRemover> removers = new LinkedList<ContextEventListenerRemover>();
      
      try
      {
        for (Context con : resolveContexts(ref))
        {
          con.addEventListener(eventName, contextListener);
          removers.add(new ContextSingleEventListenerRemover(con, eventName, contextListener));
        }
      }
      catch (Exception ex)
      {
        // Rolls back a partial registration; e.g. with three masked contexts and a failure on the
        // third, the first two are detached before the exception leaves.
        for (ContextEventListenerRemover remover : removers)
        {
          remover.remove();
        }
        throw new BindingException("Failed to listen to '" + ref.getImage() + "': " + ex.getMessage(), ex);
      }
      
      // A single remover is stored as it is, and several are wrapped so that one remove() detaches
      // from all of them; zero removers, from a mask that matches nothing, give a wrapper that
      // does nothing.
      if (removers.size() == 1)
      {
        listener.setContent(removers.get(0));
      }
      else
      {
        listener.setContent(new ContextEventListenerRemover()
        {
          public void remove()
          {
            for (ContextEventListenerRemover remover : removers)
            {
              remover.remove();
            }
          }
        });
      }
    }
    
    // Recorded in every case, including schema references, so processUpdate and findListeners can
    // see it.
    super.addReferenceListener(ref, listener);
  }
  
  @Override
  public void removeReferenceListener(ReferenceListener<ContextEventListenerRemover> listener)
  {
    ContextEventListenerRemover remover = listener.getContent();
    
    if (remover != null)
    {
      try
      {
        // A failed detach is reported, and the listener is still dropped from the map.
        remover.remove();
      }
      catch (Exception ex)
      {
        // Looked up before the super call removes the entry, so the error report carries the
        // listened reference.
        processError(listener.getBinding(), EvaluationOptions.EVENT, getListeners().get(listener), ex);
      }
    }
    
    super.removeReferenceListener(listener);
  }
  
  /**
   * Handles an "updated" event: the listeners whose references name the context that fired it are
   * given to processChange().
   */
  @SuppressWarnings("unchecked")
  protected void processUpdate(Event event)
  {
    String variable = updatedVariable(event);
    
    // Walks a copy, so listeners may be added or removed while the event is being handled.
    for (Map.Entry<ReferenceListener<ContextEventListenerRemover>, Reference> entry : getListenersCopy().entrySet())
    {
      Reference ref = entry.getValue();
      
      // Event references are served by their own listeners, and references to other contexts are
      // skipped.
      if (ref.getEntityType() == Reference.ET_EVENT || !refersToContext(ref, event.getContext()))
      {
        continue;
      }
      
      try
      {
        processChange(event, variable, entry.getKey(), ref, new ChangeCache(), true);
      }
      catch (BindingException ex)
      {
        processError(entry.getKey().getBinding(), EvaluationOptions.EVENT, ref, ex);
      }
    }
  }
  
  /**
   * Tells a listener about a changed variable if its reference reads that variable (or the whole
   * context).
   */
  protected void processChange(Event event, String variable, ReferenceListener rl, Reference ref, ChangeCache cache, boolean asynchronousProcessing) throws BindingException
  {
    // A reference without an entity watches the whole context and reacts to every update;
    // otherwise the names must match, e.g. entity "status" ignores an update of "name".
    if (ref.getEntity() == null || Util.equals(ref.getEntity(), variable))
    {
      // The listener receives the reference it watches, not a reference to the changed variable,
      // and no environment.
      rl.referenceChanged(ref, null, cache, asynchronousProcessing);
    }
  }
  
  private boolean refersToContext(Reference ref, String path)
  {
    // A literal path match avoids resolving; otherwise the reference is resolved, masks included,
    // and the path of each context is compared.
    if (ref.getContext() != null && ref.getContext().equals(path))
    {
      return true;
    }
    
    try
    {
      for (Context con : resolveContexts(ref))
      {
        if (con != null && con.getPath().equals(path))
        {
          return true;
        }
      }
    }
    catch (ContextException ex)
    {
      // A reference whose context is gone refers to no context
    }
    
    return false;
  }
  
  /**
   * The listeners of event references that name the same event, entity type and schema as the
   * given one, and the context it was fired in.
   */
  @SuppressWarnings("unchecked")
  protected List<ReferenceListener> findListeners(Reference eventReference)
  {
    List<ReferenceListener> res = new ArrayList<ReferenceListener>();
    
    for (Map.Entry<ReferenceListener<ContextEventListenerRemover>, Reference> entry : getListenersCopy().entrySet())
    {
      Reference ref = entry.getValue();
      
      // Schema, entity and type must match exactly. The context must either be equal, with two
      // nulls counting as equal, or resolve to the event's context, which also lets a mask match.
      if (Util.equals(ref.getSchema(), eventReference.getSchema()) && Util.equals(ref.getEntity(), eventReference.getEntity()) && ref.getEntityType() == eventReference.getEntityType()
          && (Util.equals(ref.getContext(), eventReference.getContext()) || (eventReference.getContext() != null && refersToContext(ref, eventReference.getContext()))))
      {
        res.add(entry.getKey());
      }
    }
    
    return res;
  }
  
  /**
   * Tells listeners about an event. The fields of an event holding one record are known to the
   * bindings as environment values ({env/field}).
   */
  protected void informListeners(List<ReferenceListener> listeners, Reference cause, Event event)
  {
    Map<String, Object> environment = new HashMap<String, Object>();
    
    DataTable data = event != null ? event.getData() : null;
    // Only single-record data becomes environment; with no records or several, the listeners get
    // an empty map.
    if (data != null && data.getRecordCount() == 1)
    {
      DataRecord rec = data.rec();
      for (int i = 0; i < data.getFieldCount(); i++)
      {
        String name = data.getFormat().getField(i).getName();
        environment.put(name, rec.getValue(name));
      }
    }
    
    for (ReferenceListener rl : listeners)
    {
      try
      {
        // Each listener gets its own cache and has its errors reported separately, so one failure
        // does not stop the others.
        rl.referenceChanged(cause, environment, new ChangeCache(), true);
      }
      catch (BindingException ex)
      {
        processError(rl.getBinding(), EvaluationOptions.EVENT, cause, ex);
      }
    }
  }
  
  /**
   * Turns the events of contexts into event references and informs the listeners of those.
   */
  public static class EventListener extends DefaultContextEventListener
  {
    private final ContextBindingProvider provider;
    
    public EventListener(ContextBindingProvider provider)
    {
      this.provider = provider;
    }
    
    protected Reference createReference(Event event)
    {
      // The reference carries no schema, so in findListeners it matches only listeners whose
      // references also lack one; subclasses may override this method.
      return new Reference(event.getContext(), event.getName(), Reference.ET_EVENT);
    }
    
    @Override
    public void handle(Event event) throws EventHandlingException
    {
      Reference ref = createReference(event);
      // Finds matching listeners by scanning a copy of all registered references, then notifies
      // each of them.
      provider.informListeners(provider.findListeners(ref), ref, event);
    }
  }
}
