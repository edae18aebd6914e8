/*
 * Loads every property of the editor's context into the properties editor. Before loading, it
 * subscribes the editor's listeners to the context's events, initializes the model and prepares
 * the progress bar. Each property is then loaded, either as a separate task from the editor's
 * worker manager or one after another on this thread. A latch that each load counts down makes the
 * loader wait for all of them. Only then does it update statuses and rebuild the layout. Each
 * loaded property reads the variable, builds its property info and hands the component creation to
 * an AggreGateSwingWorker.
 */
package com.renretec.aggregate.component.propertieseditor;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Level;

class PropertiesLoader extends SwingWorker
{
  private final PropertiesEditor editor;
  
  PropertiesLoader(PropertiesEditor propertiesEditor)
  {
    this.editor = propertiesEditor;
  }
  
  @Override
  public Object doInBackground()
  {
    // Keeps the futures of async loads so they can be cancelled if waiting for them is
    // interrupted.
    List<Future<Throwable>> loadTasks = new LinkedList<Future<Throwable>>();
    
    // Clears the flag so that the first failed property of this load shows an error dialog again.
    editor.getModel().setErrorShown(false);
    try
    {
      Context context = editor.getModel().getContext();
      
      // Optional events are subscribed only when the context defines them, but "updated" is always
      // subscribed.
      if (context.getEventDefinition("variableStatusChanged") != null)
        context.addEventListener("variableStatusChanged", editor.getStatusChangeListener());
      context.addEventListener("updated", editor.getValueChangeListener());
      
      if (context.getEventDefinition("variableAdded") != null)
        context.addEventListener("variableAdded", editor.getVariableAddedListener());
      if (context.getEventDefinition("variableRemoved") != null)
        context.addEventListener("variableRemoved", editor.getVariableRemovedListener());
      
      if (context.getRoot().getEventDefinition("contextRelocated") != null)
        context.getRoot().addEventListener("contextRelocated", editor.getRelocatedListener());
      
      editor.getModel().initialize();
      
      Log.PROPERTIESEDITOR.debug("Loading properties: " + editor.getModel().getProperties());
      
      // The progress bar is set up through an AggreGateSwingWorker rather than directly from this
      // background method. Its maximum is the property count, so each loaded property moves it
      // forward by one.
      new AggreGateSwingWorker()
      {
        public void run()
        {
          editor.getProgressBar().setVisible(true);
          editor.getProgressBar().setMinimum(0);
          editor.getProgressBar().setMaximum(editor.getModel().getPropertyCount());
          editor.getProgressBar().setValue(0);
        }
      }.start();
      
      // Counted down once per property, whether it loaded or failed
      final CountDownLatch latch = new CountDownLatch(editor.getModel().getProperties().size());
      
      // Loops over a copy of the names, so the model's own name list is not walked while property
      // loads are running.
      for (final String propName : new LinkedList<String>(editor.getModel().getPropertyNames()))
      {
        // In async mode the loads run as worker-manager tasks. Otherwise they run one at a time on
        // this thread.
        if (editor.getModel().isAsync())
        {
          Future<Throwable> f = editor.getWorkerManager().addWorker(new Callable<Throwable>()
          {
            @Override
            public Throwable call()
            {
              // A task that starts after this loader has been cancelled returns null without
              // loading anything.
              if (PropertiesLoader.this.isCancelled())
              {
                return null;
              }
              else
              {
                return loadPropertyImpl(propName, latch);
              }
            }
          });
          loadTasks.add(f);
        }
        else
        {
          loadPropertyImpl(propName, latch);
        }
      }
      
      // Waits for the latch in both modes, so statuses and layout are built only after the
      // property loads have counted down.
      latch.await();

      try
      {
        editor.getModel().updateStatuses();
      }
      catch (Exception ex)
      {
        // A status-update failure whose root cause is an interruption is dropped. Any other
        // failure is shown to the user.
        Throwable root = ExceptionUtils.getRootCause(ex);

        if (root == null || !(root instanceof InterruptedException))
          ClientUtils.showError(editor.getOwner(), Level.INFO, null, Pres.get().getString("peErrUpdatingStatus"), ex);
      }

      editor.recreateLayout();
    }
    catch (Exception ex)
    {
      // An interruption, for example during the latch wait, cancels all async loads instead of
      // reporting an error.
      if (Util.getCause(ex, InterruptedException.class) != null)
      {
        for(Future f: loadTasks)
        {
          f.cancel(true);
        }
      }
      else
      {
        ClientUtils.showError(editor.getOwner(), Level.INFO, null, Pres.get().getString("peErrLoadingProps"), ex);
      }
    }
    return null;
  }
  
  @Override
  public void done()
  {
    // Runs once the background work has ended, whatever its outcome, and sends event 1 to the
    // editor's state.
    editor.setState(editor.getState().processEvent(1));
  }
  
  /**
   * Returns null on success and the failure otherwise. The finally block counts down the latch
   * even on failure, so the waiting loader is always released.
   */
  private Throwable loadPropertyImpl(final String propName, final CountDownLatch latch)
  {
    try
    {
      loadProperty(propName);
      return null;
    }
    catch (Exception ex)
    {
      Throwable res = ex;

      // Interruptions are returned at once, with no dialog.
      if (Util.getCause(res, InterruptedException.class) != null)
        return ex;
      
      Log.PROPERTIESEDITOR.error("Error loading property '" + propName + "'", ex);
      
      // Unwraps an InvocationTargetException so the returned throwable is the underlying cause.
      // The dialog is still given the wrapped exception.
      if (res instanceof InvocationTargetException)
        res = res.getCause();
      
      // Only the first failure of a load shows a dialog. The flag is shared by all tasks of that
      // load.
      if (!editor.getModel().isErrorShown())
      {
        editor.getModel().setErrorShown(true);
        
        VariableDefinition vd = editor.getModel().getContext().getVariableDefinition(propName);
        ClientUtils.showError(editor.getOwner(), Level.INFO, null, MessageFormat.format(Cres.get().getString("peErrLoadingProperty"), vd.toString()), ex);
      }
      else
      {
        Log.PROPERTIESEDITOR.error("Error loading property '" + propName + "'", ex);
      }

      return res;
    }
    finally
    {
      latch.countDown();
    }
  }
  
  private void loadProperty(final String propName) throws InvocationTargetException, InterruptedException, ContextException
  {
    Log.PROPERTIESEDITOR.debug("Loading property '" + propName);
    
    final VariableDefinition vd = editor.getModel().getContext().getVariableDefinition(propName);
    
    // A property without a definition is logged and skipped, so no property info is stored for it.
    if (vd == null)
    {
      Log.PROPERTIESEDITOR.warn("Property not available: " + propName);
      
      return;
    }
    
    DataTable value = editor.getModel().getContext().getVariable(propName, editor.getModel().getCallerController());
    // The property info receives a clone of the fetched table, not the fetched table itself.
    final ClientPropertyInfo pi = editor.createPropertyInfo(vd, value.clone());
    
    // Component creation, storing the info and the progress step are handed to an
    // AggreGateSwingWorker, one for each loaded property.
    new AggreGateSwingWorker()
    {
      public void run()
      {
        editor.createEditorComponent(pi);
        editor.getModel().setPropertyInfo(propName, pi);
        
        editor.getProgressBar().setValue(editor.getProgressBar().getValue() + 1);
      }
    }.execute();
  }
}
