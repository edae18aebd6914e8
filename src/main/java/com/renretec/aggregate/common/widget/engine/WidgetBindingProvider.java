/*
 * Connects a widget engine's bindings to contexts and routes each reference by its schema.
 * References with schema "form" or "menu" go to the viewer's component contexts looked up by name.
 * References with schema "action", and schemaless action references, run through the engine's
 * action executor, and anything else falls back to ContextBindingProvider. Two shared listeners,
 * widgetEventListener and popupMenuListener, sit on component contexts and rebuild incoming events
 * as form or menu references, so the base class can find the matching reference listeners. start
 * must run once the viewer has a root context, because it hooks submit and close on that context.
 */
package com.renretec.aggregate.common.widget.engine;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.BindingEventsHelper;
import com.renretec.aggregate.common.binding.BindingException;
import com.renretec.aggregate.common.binding.ChangeCache;
import com.renretec.aggregate.common.binding.ContextBindingProvider;
import com.renretec.aggregate.common.binding.ContextEventListenerRemover;
import com.renretec.aggregate.common.binding.ContextSingleEventListenerRemover;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.binding.ReferenceListener;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WidgetBindingProvider extends ContextBindingProvider
{
  private final RemoteConnector connector;
  private final WidgetEngine engine;
  /**
   * When true, addReferenceListener attaches nothing to form and menu component contexts, but the
   * base class still registers the listener.
   */
  private final boolean editorMode;

  public WidgetBindingProvider(WidgetEngine engine, boolean editorMode, DefaultReferenceResolver resolver, RemoteConnector connector, CallerController caller)
  {
    super(resolver, caller);

    this.editorMode = editorMode;
    this.engine = engine;
    this.connector = connector;
  }

  @Override
  public Map<Binding, EvaluationOptions> createBindings()
  {
    // LinkedHashMap keeps the bindings in the order the widget lists them.
    Map<Binding, EvaluationOptions> map = new LinkedHashMap();

    for (ExtendedBinding bg : engine.getWidget().getBindings())
    {
      map.put(bg.getBinding(), bg.getEvaluationOptions());
    }

    return map;
  }

  public void start()
  {
    // When the root panel does not ask for concurrent startup bindings, the engine is told at once
    // that startup binding processing is finished.
    if(!engine.getWidget().getRootPanel().isStartupBindingsConcurrency())
    {
      engine.startupBindingsProcessed();
    }
    
    WComponentContext rootContext = engine.getViewer().getRootContext();
    
    // Without a root context nothing can be hooked, so the error is logged with a new exception
    // for its stack trace and start returns without adding listeners.
    if(rootContext == null)
    {
      Log.BINDINGS.error("Error while starting binding provider: root context is not available (widget already closed?)", new Exception());
      
      return;
    }
    
    rootContext.addEventListener("submit", widgetEventListener, true);

    // On close, engine.stop() runs on a new thread, so it runs outside the thread that delivers
    // the close event.
    DefaultContextEventListener stopListener = new DefaultContextEventListener()
    {
      @Override
      public void handle(Event event) throws EventHandlingException
      {
        new Thread()
        {
          @Override
          public void run()
          {
            super.run();
            
            engine.stop();
          }
        }.
        
        start();
      }
    };

    rootContext.addEventListener("close", stopListener, false);
  }

  @Override
  public void writeReference(int method, Reference destination, Reference cause, Object value, ChangeCache cache) throws BindingException
  {
    // A schemaless action reference is executed, and any other schemaless reference is written by
    // the base class. Form and action schemas are handled here, and any other schema fails with a
    // BindingException.
    if (destination.getSchema() == null)
    {
      if (destination.getEntityType() == Reference.ET_ACTION)
      {
        executeAction(destination, value);
      } else
      {
        super.writeReference(method, destination, cause, value, cache);
      }
    } else if (destination.getSchema().equals("form"))
    {
      if (destination.getEntityType() == Reference.ET_FUNCTION)
      {
        // A form function reference with no component names a widget script, which is run with the
        // cause and the written value as its variables.
        if (destination.getContext() == null)
        {
          engine.executeScript(destination.getEntity(), cause, value);

          return;
        }

        WComponentContext cc = engine.getViewer().getComponentContextByName(destination.getContext());

        if (cc == null)
        {
          // The localized message is followed directly by the missing component name.
          throw new BindingException(Res.get().getString("wComponentDoesNotExist") + destination.getContext());
        }

        try
        {
          callFunction(destination, cc, value);
        } catch (Exception ex)
        {
          throw new BindingException("Failed to function '" + destination.getEntity() + "' of component '" + cc.getName() + "': " + ex.getMessage(), ex);
        }
      } else
      {
        // Any form reference that is not a function is written into the named component context.
        WComponentContext cc = engine.getViewer().getComponentContextByName(destination.getContext());

        if (cc == null)
        {
          throw new BindingException(Res.get().getString("wComponentDoesNotExist") + destination.getContext());
        }

        try
        {
          cc.writeReference(destination, value);
        } catch (Exception ex)
        {
          // Failures are wrapped with the entity, the component and the value in the message,
          // keeping the original as the cause.
          throw new BindingException("Failed to set variable '" + destination.getEntity() + "' of component '" + cc.getName() + "' to '" + value + "': " + ex.getMessage(), ex);
        }
      }
    } else if (destination.getSchema().equals("action"))
    {
      executeAction(destination, value);
    } else
    {
      throw new BindingException("Failed to write reference '" + destination.getImage() + "': unknown schema: " + destination.getSchema());
    }
  }

  private void executeAction(Reference destination, Object value) throws BindingException
  {
    try
    {
      ReferredActionExecutor actionExecutor = engine.getActionExecutor();
      
      // This exception is caught by the handler below and wrapped again, so callers see it inside
      // the "Failed to execute action" message.
      if(actionExecutor == null)
      {
        throw new BindingException("Action executor is not available");
      }
      
      // Only a DataTable value is passed on; any other value, including null, becomes a null
      // argument.
      actionExecutor.executeReferredAction(destination, connector, value != null && value instanceof DataTable ? (DataTable) value : null);
    } catch (Exception ex)
    {
      throw new BindingException("Failed to execute action pointed by reference '" + destination + "': " + ex.getMessage(), ex);
    }
  }

  @Override
  public void addReferenceListener(Reference ref, ReferenceListener<ContextEventListenerRemover> listener) throws BindingException
  {
    // Form and menu references get a component listener unless in editor mode, and a null schema
    // goes straight to the base. Any other schema is rejected before the base registration runs.
    if ("form".equals(ref.getSchema()) || "menu".equals(ref.getSchema()))
    {
      if (!editorMode)
      {
        addListenerToWidgetContext(ref, listener);
      }
    } else if (ref.getSchema() != null)
    {
      throw new BindingException("Unexpected reference schema: " + ref.getSchema());
    }

    super.addReferenceListener(ref, listener);
  }

  @Override
  public void processError(Binding binding, int method, Reference cause, Exception error)
  {
    // The cause's image, when there is a cause, reaches the engine as the activator string.
    String activator = cause == null ? null : cause.getImage();

    engine.errorInBindingProcessor(binding, method, activator, error);
  }
  
  @Override
  public void processExecution(int method, Binding binding, EvaluationOptions options, Reference cause, Object result)
  {
    super.processExecution(method, binding, options, cause, result);
    
    // After the base processing, the root panel's flag decides whether each execution is also
    // fired as a bindingExecution event on the root context.
    if(engine.getWidget().getRootPanel().isLogBindingsExecution())
    {
      DataTable data = BindingEventsHelper.createBindingExecutionEventData(null, method, binding, options, cause, result);
      
      engine.getViewer().getRootContext().fireEvent("bindingExecution", data);
    }
  }

  /**
   * Exposes the shared form-schema listener, the same one used for submit and component events.
   */
  public ContextEventListener getEventListener()
  {
    return widgetEventListener;
  }

  private void addListenerToWidgetContext(Reference ref, ReferenceListener<ContextEventListenerRemover> listener) throws BindingException
  {
    WComponentContext con = engine.getViewer().getComponentContextByName(ref.getContext());

    if (con == null)
    {
      // This uses a different localized message key than writeReference does for a missing
      // component.
      throw new BindingException(Res.get().getString("componentNotAvail") + ref.getContext());
    }

    // Event references are checked before menu ones, so a menu reference whose entity type is an
    // event takes the event path. Each path stores a remover in the reference listener, so the
    // same event and listener can be detached later.
    boolean refersToEvent = Reference.ET_EVENT == ref.getEntityType();
    boolean refersToMenu = "menu".equals(ref.getSchema());

    if (refersToEvent)
    {
      String event = ref.getEntity();

      // The shared widgetEventListener handles every component event, and the reference is rebuilt
      // from the event itself.
      con.addEventListener(event, widgetEventListener);

      listener.setContent(new ContextSingleEventListenerRemover(con, event, widgetEventListener));
    } else if (refersToMenu)
    {
      // A component with no menuPopup event definition gets no listener, and the reference
      // listener gets no remover.
      if (con.getEventDefinition("menuPopup") != null)
      {
        con.addEventListener("menuPopup", popupMenuListener);

        listener.setContent(new ContextSingleEventListenerRemover(con, "menuPopup", popupMenuListener));
      }
    } else
    {
      // Variable references listen for the component's "updated" event through the base class's
      // update listener.
      con.addEventListener("updated", getUpdateListener());
      listener.setContent(new ContextSingleEventListenerRemover(con, "updated", getUpdateListener()));
    }
  }

  @Override
  protected Context resolveContext(Reference ref) throws ContextException
  {
    if ("form".equals(ref.getSchema()) || "menu".equals(ref.getSchema()))
    {
      // The result is null when no component has the referenced name.
      return engine.getViewer().getComponentContextByName(ref.getContext());
    }

    return super.resolveContext(ref);
  }

  @Override
  protected List<Context> resolveContexts(Reference ref) throws ContextException
  {
    if ("form".equals(ref.getSchema()) || "menu".equals(ref.getSchema()))
    {
      Context componentContext = engine.getViewer().getComponentContextByName(ref.getContext());

      // A missing component gives an empty list rather than a list holding null.
      return componentContext != null ? Collections.<Context>singletonList(componentContext) : Collections.<Context>emptyList();
    }

    return super.resolveContexts(ref);
  }

  protected Integer getEngineHashCode()
  {
    // Subclasses may override this; the web provider returns null.
    return engine.hashCode();
  }

  @Override
  protected void processChange(Event event, String variable, ReferenceListener rl, Reference ref, ChangeCache cache, boolean asynchronousProcessing) throws BindingException
  {
    // A form reference fires only when the changed variable is the one it points to: its entity if
    // it names a variable, otherwise the component's default property. For example, with no
    // variable entity and a default property "text", a change to "text" fires the listener and a
    // change to "font" is ignored.
    if ("form".equals(ref.getSchema()))
    {
      String prop = null;

      if (ref.getEntityType() == Reference.ET_VARIABLE)
      {
        prop = ref.getEntity();
      }

      if (prop == null)
      {
        prop = engine.getViewer().getComponentContextByName(ref.getContext()).getDefaultPropertyName();
      }

      if (prop.equals(variable))
      {
        rl.referenceChanged(ref, null, cache, asynchronousProcessing);
      }
    } else
    {
      super.processChange(event, variable, rl, ref, cache, asynchronousProcessing);
    }
  }
  
  /**
   * Builds the reference as the base listener does, then sets the form schema so it matches the
   * references registered on component contexts.
   */
  private final ContextEventListener widgetEventListener = new ContextBindingProvider.EventListener(this)
  {
    @Override
    protected Reference createReference(Event event)
    {
      Reference eventReference = super.createReference(event);

      eventReference.setSchema("form");
      return eventReference;
    }
  };
  /**
   * Turns a menuPopup event into a menu reference on the event's context, with the event data's
   * "item" string as entity. It then informs the reference listeners found for that reference.
   */
  private final DefaultContextEventListener popupMenuListener = new DefaultContextEventListener()
  {
    @Override
    public void handle(Event event) throws EventHandlingException
    {
      Reference eventReference = new Reference();

      eventReference.setSchema("menu");
      eventReference.setContext(event.getContext());
      eventReference.setEntity(event.getData().rec().getString("item"));
      List<ReferenceListener> listeners = findListeners(eventReference);
      WidgetBindingProvider.this.informListeners(listeners, eventReference, event);
    }
  };
}
