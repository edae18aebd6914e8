package com.renretec.aggregate.common.widget.engine;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.BindingException;
import com.renretec.aggregate.common.binding.BindingProvider;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ReferenceListener;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The Class WidgetBindingProvider.
 */
public class WidgetBindingProvider implements BindingProvider {
	
	/** The device controller. */
	private final AggreGateDeviceController deviceController;
	
	/** The context listeners. */
	private final Map<ReferenceListener, Reference> contextListeners = new LinkedHashMap<ReferenceListener, Reference>();
	
	/** The engine. */
	private final WidgetEngine engine;
	
	/** The editor mode. */
	private final boolean editorMode;
	
	/** The reference resolver. */
	private final CachingReferenceResolver resolver;
	
	/** The session start counter. */
	private int sessionStartCounter = 0;
	
	/** The session commit counter. */
	private int sessionCommitCounter = 0;
	
	/** The variable updated listener. */
	private final ContextEventListener variableUpdatedListener = new DefaultContextEventListener() {
		
		@Override
		public void handle(Event event) throws EventHandlingException {
			// Collects only the listeners whose reference resolves to the context that fired the
			// event. A reference whose context cannot be resolved is reported and skipped.
			List<ReferenceListener> changedListeners = new LinkedList<ReferenceListener>();
			
			// We need to copy the listeners list in order to avoid concurrent modification issues
			// We need to iterate through a copy of it because one variable update can change another, etc.
			Set<ReferenceListener> refListeners = new HashSet<ReferenceListener>(contextListeners.keySet());
			
			// Determining which listener is interested in the event
			for (ReferenceListener rl : refListeners) {
				Reference ref = contextListeners.get(rl);
				
				Context con = null;
				
				try {
					con = resolveContext(ref);
				} catch (ContextException ex) {
					processError(rl.getBinding(), 2, ref, new BindingException("Failed to get context '" + ref.getContext() + "' while handling context event: " + ex.getMessage(), ex));
				}
				
				if (con != null) {
					// If context is the same
					if (con.getPath().equals(event.getContext())) {
						changedListeners.add(rl);
					}
				}
			}
			
			// No listener is interested, so no binding session is opened.
			if (changedListeners.size() == 0) {
				return;
			}
			
			// The changed variable's name is taken from the first field of the event's first
			// record, if the event has one.
			String variable = event.getData() != null && event.getData().getRecordCount() > 0 ? event.getData().rec().getString(0) : null;
			
			// The commit in the finally block always closes this session, so the start and commit
			// counters stay balanced even if a listener fails.
			startBindingSession();
			
			try {
				// Informing the listeners
				for (ReferenceListener rl : changedListeners) {
					Reference ref = contextListeners.get(rl);
					
					// A listener collected above may have been removed by an earlier listener's
					// update in this same loop.
					if (ref == null) {
						Logger.getLogger("ag.bindings").error("No reference for listener: " + rl);
						
						continue;
					}
					
					try {
						// For form references the property is the entity when the entity type is
						// 1, otherwise the component's default property.
						if ("form".equals(ref.getSchema())) {
							String prop = null;
							
							if (ref.getEntityType() == 1) {
								prop = ref.getEntity();
							}
							
							if (prop == null) {
								prop = engine.getViewer().getComponentContextByName(ref.getContext()).getDefaultPropertyName();
							}
							
							if (prop.equals(variable)) {
								rl.referenceChanged(ref, null);
							}
						} else {
							// For context variables context listeners have no extra information,
							// therefore we're explicitly informing reference listener about reference change.
							if ((ref.getEntityType() == 4 && Util.equals(ref.getEntity(), event.getName())) || (Util.equals(ref.getEntity(), variable))) {
								rl.referenceChanged(ref, null);
							}
						}
					} catch (BindingException ex) {
						processError(rl.getBinding(), 2, ref, new BindingException("Error processing change of '" + ref + "': " + ex.getMessage(), ex));
					}
				}
				
			} finally {
				commitBindingSession();
			}
		}
	};
	
	/** The event listener. */
	private final ContextEventListener eventListener = new DefaultContextEventListener() {
		
		@Override
		public void handle(Event event) throws EventHandlingException {
			// Builds a form reference to the fired event so that listeners can be matched by
			// reference image.
			final Reference eventReference = new Reference();
			
			eventReference.setSchema("form");
			eventReference.setContext(event.getContext());
			eventReference.setEntity(event.getName());
			
			// The image is taken before the entity type is set to 4, so listeners registered under
			// either the old or the new image of the same event are found.
			final String oldSchoolStringEventReference = eventReference.getImage();
			
			// Marking the reference as pointing to an event
			eventReference.setEntityType(4);
			
			// Compiling the list of listeners referencing it
			List<ReferenceListener> listeners = findListenersReferencedToEvent(oldSchoolStringEventReference, eventReference.getImage());
			
			// Separating the listeners by type - is the event before it or after it, or origine event
			List<ReferenceListener> before = new LinkedList<ReferenceListener>();
			List<ReferenceListener> after = new LinkedList<ReferenceListener>();
			
			ReferenceListener caller = findBeforeAfterAndCaller(listeners, before, after);
			
			// Nobody references this event, so no environment or session is created.
			if (before.size() == 0 && caller == null && after.size() == 0) {
				return;
			}
			
			final HashMap<String, Object> environment = createEventEnvironment(event);
			
			startBindingSession();
			
			// Order matters: 'before' listeners run first, then the caller, then 'after'. A
			// BindingException from one is reported without stopping the rest.
			try {
				// Notifying listeners that are listening TO this event
				informListeners(before, eventReference, environment);
				
				// Informing the caller
				informCaller(caller, eventReference, environment);
				
				// Informing listeners that are listening to everything except this event
				informListeners(after, eventReference, environment);
			} finally {
				commitBindingSession();
			}
		}
	};
	
	/**
	 * Instantiates a new widget binding provider.
	 * 
	 * @param engine
	 *            the engine
	 * @param editorMode
	 *            the editor mode
	 * @param resolver
	 *            the resolver
	 * @param actionExecutor
	 *            the action executor
	 * @param deviceController
	 *            the device controller
	 */
	public WidgetBindingProvider(WidgetEngine engine, boolean editorMode, CachingReferenceResolver resolver, ReferredActionExecutor actionExecutor, AggreGateDeviceController deviceController) {
		this.editorMode = editorMode;
		this.engine = engine;
		this.resolver = resolver;
		this.deviceController = deviceController;
	}
	
	@Override
	public Map<Binding, EvaluationOptions> createBindings() {
		// The linked map keeps the widget's binding order.
		Map<Binding, EvaluationOptions> map = new LinkedHashMap<Binding, EvaluationOptions>();
		
		for (WidgetBinding bg : engine.getWidget().getBindings()) {
			map.put(bg.getBinding(), bg.getEvaluationOptions());
		}
		
		return map;
	}
	
	@Override
	public void start() {
		// Adding a listener for 'submit' form event
		WComponentContext rootContext = engine.getViewer().getRootContext();
		
		rootContext.addEventListener("submit", eventListener, true);
		
		DefaultContextEventListener stopListener = new DefaultContextEventListener() {
			
			@Override
			public void handle(Event event) throws EventHandlingException {
				// engine.stop() runs on its own thread, so the close event handler returns without
				// waiting for the engine to stop.
				new Thread() {
					@Override
					public void run() {
						super.run();
						engine.stop();
					}
				}.start();
			}
		};
		rootContext.addEventListener("close", stopListener, false);
	}
	
	@Override
	public void stop() {
	
	}
	
	@Override
	public synchronized void writeReference(int method, Reference destination, Reference cause, Object value) throws BindingException {
		// Only a write with no cause opens and commits its own session. A write with a cause joins
		// the session already counted.
		if (cause == null) {
			startBindingSession();
		}
		
		try {
			if (destination.getSchema() == null) {
				try {
					resolver.writeReference(destination, value);
				} catch (Exception ex) {
					throw new BindingException("Failed to write reference '" + destination.getImage() + "': " + ex.getMessage(), ex);
				}
			} else if (destination.getSchema().equals("form")) {
				// Entity type 2 names a script. The early return still passes through the finally
				// block and commits.
				if (destination.getEntityType() == 2) {
					engine.executeScript(destination.getEntity(), cause, value);
					
					return;
				}
				
				WComponentContext cc = engine.getViewer().getComponentContextByName(destination.getContext());
				
				if (cc == null) {
					throw new BindingException("Component does not exist: " + destination.getContext());
				}
				
				try {
					cc.writeReference(destination, value);
				} catch (Exception ex) {
					throw new BindingException("Failed to set variable '" + destination.getEntity() + "' of component: '" + cc.getName() + "' to '" + value + "': " + ex.getMessage(), ex);
				}
			} else if (destination.getSchema().equals("action")) {
				try {
					ReferredActionExecutor actionExecutor = engine.getActionExecutor();
					if (actionExecutor == null)
					{
						throw new IllegalStateException("Action executor is not available");
					}
					// Only a DataTable value is passed to the action. Any other value, including
					// null, becomes null.
					actionExecutor.executeReferredAction(destination, deviceController, value != null && value instanceof DataTable ? (DataTable) value : null);
				} catch (Exception ex) {
					throw new BindingException("Failed to execute action pointed by reference '" + destination + "': " + ex.getMessage(), ex);
				}
			} else {
				throw new BindingException("Failed to write reference '" + destination.getImage() + "': unknown schema: " + destination.getSchema());
			}
		} finally {
			if (cause == null) {
				commitBindingSession();
			}
		}
	}
	
	@Override
	public void addReferenceListener(Reference ref, ReferenceListener listener) throws BindingException {
		// In editor mode every reference is watched on its resolved context, and outside it every
		// non-form reference. The watched event is the named event for entity type 4, otherwise
		// "updated".
		if (editorMode || !("form".equals(ref.getSchema()))) {
			String event = ref.getEntityType() == 4 ? ref.getEntity() : "updated";
			
			try {
				Context con = resolver.getContext(ref);
				con.addEventListener(event, variableUpdatedListener);
			} catch (Exception ex) {
				throw new BindingException(MessageFormat.format(Res.get().getString("failedToAddEventListener"), event) + ex.getMessage(), ex);
			}
		} else {
			WComponentContext ctx = engine.getViewer().getComponentContextByName(ref.getContext());
			
			if (ctx == null) {
				throw new BindingException(Res.get().getString("componentNotAvail") + ref.getContext());
			}

			boolean refersToEvent = 4 == ref.getEntityType();
			// Entity type 1 naming click, submit, close or reset is an old notation for an event.
			// It is still subscribed, but it is reported as deprecated through processError, which
			// does not abort registration.
			boolean oldStyleRefToEvent = 1 == ref.getEntityType() &&
									("click".equals(ref.getEntity()) || "submit".equals(ref.getEntity()) || "close".equals(ref.getEntity()) || "reset".equals(ref.getEntity()));
			if (!refersToEvent && !oldStyleRefToEvent) {
				ctx.addEventListener("updated", variableUpdatedListener);
			} else {
				String eventName = ref.getEntity();
				
				ctx.addEventListener(eventName, eventListener);
				
				if (oldStyleRefToEvent) {
					processError(listener.getBinding(), 2, ref,
							new BindingException(Res.get().getString("wEventNotationDeprecated") +  ref));
				}
			}
		}
		
		// Reached only if subscription succeeded. Adding the same listener again replaces its
		// reference.
		contextListeners.put(listener, ref);
	}
	
	@Override
	public void removeReferenceListener(ReferenceListener listener) {
		if (contextListeners.containsKey(listener)) {
			try {
				Reference ref = contextListeners.get(listener);
				
				Context con = resolveContext(ref);
				
				if (ref.getEntityType() == 4) {
					con.removeEventListener(ref.getEntity(), variableUpdatedListener);
				} else {
					con.removeEventListener("updated", variableUpdatedListener);
				}
			} catch (ContextException ex) {
				Logger.getLogger("ag.bindings").error("Failed to remove context event listener", ex);
			}
			
			// The entry is dropped even when the context could not be resolved.
			contextListeners.remove(listener);
		}
	}
	
	@Override
	public void processError(Binding binding, int method, Reference cause, Exception error) {
		// The activator is null when the error has no causing reference.
		String activator = cause == null ? null : cause.getImage();
		
		engine.errorInBindingProcessor(binding, method, activator, error);
	}
	
	/**
	 * Gets the event listener.
	 * 
	 * @return the event listener
	 */
	public ContextEventListener getEventListener() {
		return eventListener;
	}
	
	/**
	 * Commit binding session.
	 */
	public synchronized void commitBindingSession() {
		Logger.getLogger("ag.gui_builder").debug("Committing widget binding session");
		
		// Sessions nest: only the commit that matches the outermost start writes the cached
		// entities and disables the cache. For example, after start, start, commit the counters
		// are 1 of 2 and it returns; the second commit reaches 2 of 2 and writes.
		sessionCommitCounter++;
		
		if (sessionCommitCounter != sessionStartCounter) {
			return;
		}
		
		try {
			resolver.writeCachedEntities();
			resolver.setCacheEnabled(false);
			
			Logger.getLogger("ag.bindings").debug("Session counters emptied");
		} catch (ContextException ex) {
			Logger.getLogger("ag.bindings").warn("Failed to write binding session", ex);
		} finally {
			// The counters are reset even if writing fails, so the next start begins a fresh
			// session.
			sessionStartCounter = 0;
			sessionCommitCounter = 0;
		}
	}
	
	/**
	 * Start binding session.
	 */
	public synchronized void startBindingSession() {
		sessionStartCounter++;
		
		// Caching is turned on at every start; only the final commit turns it off.
		resolver.setCacheEnabled(true);
		
		Logger.getLogger("ag.gui_builder").debug("Widget binding session started");
	}
	
	/**
	 * Resolve context.
	 * 
	 * @param ref
	 *            the ref
	 * @return the context
	 * @throws ContextException
	 *             the context exception
	 */
	private Context resolveContext(Reference ref) throws ContextException {
		Context con = null;
		
		if ("form".equals(ref.getSchema())) {
			// Form references resolve to a component by name, which may be null.
			con = engine.getViewer().getComponentContextByName(ref.getContext());
		} else {
			con = resolver.getContext(ref);
		}
		
		return con;
	}
	
	/**
	 * Inform caller.
	 * 
	 * @param caller
	 *            the caller
	 * @param eventReference
	 *            the event reference
	 * @param environment
	 *            the environment
	 */
	private void informCaller(ReferenceListener caller, Reference eventReference, HashMap<String, Object> environment) {
		if (caller != null) {
			try {
				caller.referenceChanged(eventReference, environment);
			} catch (BindingException ex) {
				engine.errorInBindingProcessor(caller.getBinding(), 2, eventReference.getImage(), ex);
			}
		}
	}
	
	/**
	 * Inform listeners.
	 * 
	 * @param after
	 *            the after
	 * @param eventReference
	 *            the event reference
	 * @param environment
	 *            the environment
	 */
	private void informListeners(List<ReferenceListener> after, Reference eventReference, HashMap<String, Object> environment) {
		for (ReferenceListener rl : after) {
			try {
				rl.referenceChanged(eventReference, environment);
			} catch (BindingException ex) {
				engine.errorInBindingProcessor(rl.getBinding(), 2, eventReference.getImage(), ex);
			}
		}
	}
	
	/**
	 * Creates the event environment.
	 * 
	 * @param event
	 *            the event
	 * @return the hash map
	 */
	private HashMap<String, Object> createEventEnvironment(Event event) {
		HashMap<String, Object> environment = new HashMap<String, Object>();
		
		// Event fields become environment entries only when the event carries exactly one record.
		// Otherwise the environment is empty.
		if (event.getData() == null || event.getData().getRecordCount() != 1) {
			return environment;
		}
		
		DataRecord eventDataRec = event.getData().rec();
		
		for (int i = eventDataRec.getFieldCount() - 1; i >= 0; i--) {
			environment.put(eventDataRec.getFormat(i).getName(), eventDataRec.getValue(i));
		}
		
		return environment;
	}
	
	/**
	 * Find before after and caller.
	 * 
	 * @param listeners
	 *            the listeners
	 * @param before
	 *            the before
	 * @param after
	 *            the after
	 * @return the reference listener
	 * @throws EventHandlingException
	 *             the event handling exception
	 */
	private ReferenceListener findBeforeAfterAndCaller(List<ReferenceListener> listeners, List<ReferenceListener> before, List<ReferenceListener> after) throws EventHandlingException {
		ReferenceListener caller = null;
		
		for (ReferenceListener rl : listeners) {
			Binding binding = rl.getBinding();
			
			Reference reference = binding.getReference();
			
			Reference fRef = null;
			
			try {
				fRef = WBindingUtils.isFunctionBinding(binding, null);
			} catch (SyntaxErrorException ex) {
				// A parse error in any binding aborts handling of the whole event.
				throw new EventHandlingException("Error parsing binding: '" + binding.toString() + "' : " + ex.getMessage(), ex);
			}
			
			// A function binding whose reference has the same entity as the function is the caller
			// when it has no field, and goes 'before' when it has one. A different entity goes
			// 'after', and non-function bindings go 'before'. If several qualify as caller, the
			// last one wins.
			if (fRef != null) {
				// Determining what kind of listener we are
				if (reference.getEntity() != null && reference.getEntity().equals(fRef.getEntity())) {
					if (reference.getField() == null) {
						caller = rl;
					} else {
						before.add(rl);
					}
				} else {
					after.add(rl);
				}
			} else {
				before.add(rl);
			}
		}
		
		return caller;
	}
	
	/**
	 * Find listeners referenced to event.
	 * 
	 * @param oldSchoolStringEventReference
	 *            the old school string event reference
	 * @param stringEventReference
	 *            the string event reference
	 * @return the list
	 */
	private List<ReferenceListener> findListenersReferencedToEvent(String oldSchoolStringEventReference, String stringEventReference) {
		List<ReferenceListener> listeners = new LinkedList<ReferenceListener>();
		
		for (ReferenceListener rl : contextListeners.keySet()) {
			String image = contextListeners.get(rl).getImage();
			
			// Matches both the old image and the entity-type-4 image of the event reference.
			if (stringEventReference.equals(image) || oldSchoolStringEventReference.equals(image)) {
				listeners.add(rl);
			}
		}
		
		return listeners;
	}
}
