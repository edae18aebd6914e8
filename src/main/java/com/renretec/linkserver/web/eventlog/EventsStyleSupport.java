/*
 * Supplies per-cell colors, icons and right-click menus for the event log table, reading each
 * row's EventInfo from the shared EventLogModel by record index. The constructor resolves the
 * session's caller and the "events" server context once, then builds a popup menu producer whose
 * hooks add acknowledge, delete, show-data, view-acknowledgements and related-action items. Menu
 * actions call server functions, then update the model's event list or the editor's table records
 * and refresh the editor, so list order and table row order must stay the same.
 */
package com.renretec.linkserver.web.eventlog;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.action.EntityRelatedActions;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.event.AbstractEventLogModel;
import com.renretec.aggregate.common.event.AbstractEventPopupMenuProducer;
import com.renretec.aggregate.common.event.Acknowledgement;
import com.renretec.aggregate.common.event.EventInfo;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.DataTableUIProducer;
import com.renretec.linkserver.web.WebActionProxy;
import com.renretec.linkserver.web.executor.ActionHelper;
import com.renretec.web.SessionContext;
import com.renretec.web.action.OkCancelButtons;
import com.renretec.web.action.OkWindowClose;
import com.renretec.web.action.Utilities;
import com.renretec.web.controller.Dashboard;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.controller.TableEntryStyleSupport;
import com.renretec.web.model.Action;
import com.renretec.web.model.ActionMenu;
import com.renretec.web.model.CellEditor;
import com.renretec.web.model.Editor;
import com.renretec.web.model.Renderable;
import com.renretec.web.model.Toolbar;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;
import com.renretec.web.resource.ResourceManager;

import java.awt.Color;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

class EventsStyleSupport implements TableEntryStyleSupport
{
	private WebDataTableEditor dte;
	private final EventLogModel model;
	/**
	 * Caller controller of the session that owns the editor; every context lookup and server
	 * function call in this class runs with it.
	 */
	private CallerController caller;
	/**
	 * Resolved once at construction; the delete item instead looks the context up again through
	 * getEventsContext.
	 */
	private ServerContext eventsContext;
	/**
	 * Fills a popup menu for the selected rows; its overridden hooks below decide which items
	 * appear and what they do.
	 */
	private AbstractEventPopupMenuProducer<ActionMenu> eventMenuProducer;
	
	public EventsStyleSupport(WebDataTableEditor dte, EventLogModel model)
	{
		this.dte = dte;
		this.model = model;
		this.caller = dte.getSessionContext().getCallerController();
		this.eventsContext = Server.getContextManager().get("events", caller);
		this.eventMenuProducer = new AbstractEventPopupMenuProducer<ActionMenu> ()
			{		
				@Override
				protected void createAcknowledgeItem(final List<EventInfo> events, ActionMenu menu)
				{
					Action item = new GenericToolbarAction ()
						{					
							@Override
							public void actionPerformed(WebActionEvent e)
							{
								final SessionContext sc = e.getSessionContext();
								// Single-field editor that collects the acknowledgement text,
								// shown in a modal OK/Cancel dialog.
								final Editor acknowledgment = new Editor(sc, FieldFormat.create("<s><S>"), "");
								acknowledgment.setTitle(Cres.get().getString("elEnterAckText"));
								OkCancelButtons dialogButtons = new OkCancelButtons(sc)
									{
										// OK is allowed only when the entered value is non-null
										// and its string form is non-empty, so a blank
										// acknowledgement cannot be confirmed.
										@Override
										public boolean additionalOkCondition()
										{
											Object data = acknowledgment.getCellEditor().getData();
											if (data != null && data.toString().length() > 0)
												return true;
											return false;
										}
									};
								// The acknowledgement work runs when the dialog closes, not from
								// the OK button itself, so the text is checked again here and an
								// empty value sends nothing.
								acknowledgment.addCloseListener(new Renderable.RenderableClosedListener()
									{										
										@Override
										public void renderableClosed()
										{
											if (acknowledgment.getCellEditor().getData() != null)
											{
												String ack = acknowledgment.getCellEditor().getData().toString();											
												if (ack != null && ack.length() != 0)
												{
													DataTable dataTable = dte.getEditorModel().getDataTable();
													for (EventInfo ei : events)
													{
														// Events without an id are skipped, since the server
														// call identifies the event by its id.
														if (ei.getEvent().getId() == null)
															continue;
														try
														{
															// Arguments are the event's context, event name, id
															// and acknowledgement text; the local
															// acknowledgement and the table cell are updated
															// only if this call returns without an exception.
															eventsContext.callFunction("acknowledge", caller, new Object[]
																															{ei.getEvent().getContext(), ei.getEvent().getName(), ei.getEvent().getId(), ack});
															ei.getEvent().addAcknowledgement(new Acknowledgement(sc.getUsername(), new Date(), ack));
															
															int eventIndex = model.getEventList().indexOf(ei);
															
															// The model list index matches the record index in
															// the table, so it is used directly to read the
															// record.
															DataRecord row = dataTable.getRecord(eventIndex);
															row.setValue(EventLogUIProducer.COLUMN_ACKNOWLEDGEMENTS.getName(), ack);
														}
														catch (Exception ex)
														{
															// A failure on one event is reported and the loop
															// continues with the remaining events.
															Utilities.showError(sc, ex, Cres.get().getString("elErrSettingAck"), true);
														}
													}
													// Pushes the edited table back into the editor model
													// and reinitializes once, after all selected events
													// are handled.
													dte.getEditorModel().changeTable(dataTable);
													dte.reinit();
												}
											}
										}
									});										
								Utilities.showDialog(sc, acknowledgment, dialogButtons, null, true);
							}						
							
							@Override
                            public String getDescription()
							{
								return getTitle();
							}
							
							@Override
                            public String getTitle()
							{
								return Cres.get().getString("elAckEvent");
							}					
						};
					menu.addAction(item);
				}
				
				@Override
				protected void createContextRelatedItems(Context remoteContext, ActionMenu menu)
				{
					// Precondition: the menu already holds at least one item, otherwise get(-1)
					// throws IndexOutOfBoundsException.
					List<ActionMenu.ActionMenuItem> children = menu.getChildren();									
					ActionMenu.ActionMenuItem last = children.get(children.size()-1);
					ActionMenu subMenu;
					// When the last item is already a submenu, such as the related-actions submenu
					// that createEventRelatedItems appends, context actions are added to it
					// instead of a second submenu being created.
					if (last.isMenu()) 
					{
						subMenu = last.getSubMenu();											
					}
					else 
					{
						subMenu = new ActionMenu();
						subMenu.setTitle(Cres.get().getString("relatedActions"));
						menu.addSubMenu(subMenu);
					}
					// Both the remote context and its parent are cast to ServerContext, so either
					// being another Context type throws ClassCastException.
					ActionHelper.createContextActionsMenu((ServerContext)remoteContext, caller,
							(ServerContext) remoteContext.getParent(), subMenu);
				}
				
				@Override
				protected void createDeleteItem(final List<EventInfo> events, ActionMenu menu)
				{
					Action item = new GenericToolbarAction()
						{					
							@Override
							public void actionPerformed(WebActionEvent e)
							{
								// Each event with an id is deleted on the server and removed from
								// the model list only if the call succeeds; failures are shown and
								// the loop goes on.
								for (EventInfo ei : events)
								{
									if (ei.getEvent().getId() == null)
										continue;
									try
									{
										getEventsContext().callFunction("delete", caller, new Object[] { ei.getEvent().getContext(), ei.getEvent().getName(), ei.getEvent().getId()});											
										model.getEventList().remove(ei);
									}
									catch (Exception ex)
									{											
										Utilities.showError(e.getSessionContext(), ex, Cres.get().getString("error"), true);
									}
								}								
								// The table is rebuilt once from the updated model after the loop,
								// so removed events disappear from the view.
								EventLogUIProducer.rebuildEventsTable(model, dte);
							}
							
							@Override
                            public String getDescription()
							{
								return Cres.get().getString("elDeleteEvent");
							}									
							
							@Override
                            public String getTitle()
							{
								return getDescription();
							}					
						};
					menu.addAction(item);										
				}
				
				@Override
				protected void createEventRelatedItems(EventInfo ei, ActionMenu menu)
				{
					// Collects one proxy per server-defined event action that has a target for
					// this event; the submenu is built only after the loop.
					List<Action> eventRelatedItems = new LinkedList<Action>();
					ServerContextManager contextManager = Server.getContextManager();
					Context utilities = contextManager.get("utilities", caller);
					DataTable eventActions;
					try
					{
						// On failure a warning is logged and the method returns, so no
						// related-actions submenu is added at all.
						eventActions = utilities.callFunction("eventActions", caller);
					}
					catch (ContextException ex)
					{
						Logger.getLogger("ag.web").warn("Failed to get event related actions: " + ex.getMessage(), ex);
						return;
					}
					// A null table still yields an empty related-actions submenu ending in a
					// separator.
					if (eventActions != null) 
						for (DataRecord rec : eventActions)
						{
							EntityRelatedActionDescriptor ad = new EntityRelatedActionDescriptor(rec);							
							ServerContext context = contextManager.get(ei.getEvent().getContext(), caller);
							// Resolves the context the action should run in for this event;
							// records with no target are skipped.
							ServerContext target = (ServerContext) EntityRelatedActions.getTargetContext(ad, context, ei.getEvent().getName(), EntityRelatedActions.ENTITY_EVENT, caller);
							if (target == null) {
	                        	continue; 
							}
							ActionDefinition aDef = target.getActionDefinition(rec.getString("action"), caller);
							WebActionProxy proxy = new WebActionProxy(target, aDef, rec.getString("description"), ResourceManager.getIconPath(rec.getString("icon")));
							proxy.setEnabled(aDef.isEnabled());
							
							// Execution parameters carry the event source context's remote path
							// and the event name.
							DataTable parameters = new DataTable(EntityRelatedActions.EXECUTION_FORMAT, new Object[]{context.getRemotePath(), ei.getEvent().getName()});
							proxy.setParameters(parameters);
							
							eventRelatedItems.add(proxy);
						}
					
					ActionMenu subMenu = new ActionMenu();
					subMenu.setTitle(Cres.get().getString("relatedActions"));
					menu.addSubMenu(subMenu);
					for (Action item : eventRelatedItems)
					{
						subMenu.addAction(item);
					}
					// Any actions appended later to this submenu, as createContextRelatedItems
					// does when it is the menu's last item, appear after this separator.
					subMenu.addSeparator();
				}
				
				@Override
				protected void createShowEventDataItem(final EventInfo ei, ActionMenu menu)
				{
					Action item = new GenericToolbarAction ()
						{
							@Override
                            public String getDescription()
							{
								return Cres.get().getString("elShowEventData");
							}
							
							@Override
                            public String getTitle()
							{
								return getDescription();
							}
							
							@Override
                            public void actionPerformed(WebActionEvent e)
							{
								// Opens the event's own data table in a top-frame editor, with a
								// header built from the event info.
								DataTable data = ei.getEvent().getData();
								String header = AbstractEventLogModel.createEventBrowserHeader(ei);									
								DataTableUIProducer datatableUI = new DataTableUIProducer(data, header, true, e.getSessionContext(), null, null);
								WebDataTableEditor datatableEditor = datatableUI.execute();
								Toolbar dialogButtons = new Toolbar(e.getSessionContext());
								dialogButtons.addAction(new OkWindowClose());							
								Utilities.show(e.getSessionContext(), datatableEditor, Dashboard.Constraints.TOP_FRAME, 0);
							}
						};					
					menu.addAction(item);										
				}
				
				@Override
				protected void createViewAcknowledgementsDataItem(final EventInfo ei, ActionMenu menu)
				{
					// Captured when the menu is built; isEnabled reads this snapshot, while
					// actionPerformed fetches the table again so it shows acknowledgements added
					// since.
					final DataTable acks = ei.getEvent().getAcknowledgementsTable();
					Action item = new GenericToolbarAction ()
						{					
							@Override
							public void actionPerformed(WebActionEvent e)
							{									
								DataTable acks = ei.getEvent().getAcknowledgementsTable();
								DataTableUIProducer datatableUI = new DataTableUIProducer(acks, Cres.get().getString("elTmAck"), true, e.getSessionContext(), null, null);
								WebDataTableEditor datatableEditor = datatableUI.execute();
								Toolbar dialogButtons = new Toolbar(e.getSessionContext());
								dialogButtons.addAction(new OkWindowClose());							
								Utilities.show(e.getSessionContext(), datatableEditor, Dashboard.Constraints.TOP_FRAME, 0);
							}
							
							@Override
                            public String getDescription()
							{
								return getTitle();
							}
							
							// Enabled only when at least one acknowledgement existed when the menu
							// was built.
							@Override
                            public boolean isEnabled()
							{
								if (acks.getRecordCount() > 0)
									return true;
								else
									return false;
							}
							
							@Override
                            public String getTitle()
							{
								return Cres.get().getString("elViewAcknowledgements");
							}					
						};
					menu.addAction(item);									
				}	
				protected Context getContext(String context)
				{
					return Server.getContextManager().get(context, caller);
				}
				
				protected Context getEventsContext()
				{
					return Server.getContextManager().get("events", caller);
				}
				
				// Converts the displayed row index to the model index before reading the event
				// list, so a row maps to the right event when view order differs from model order.
				public EventInfo getEventInfo(int row)
				{
					int index = dte.convertRowIndexToModel(row);
					return model.getEventList().get(index);
				}
			};
	}

	@Override
    public ActionMenu createContextMenu(CellEditor cell, boolean editCell)
	{		
		// With no rows selected, the right-clicked cell's record index becomes the only selection,
		// so the menu always refers to one or more rows.
		int[] selectedRows = dte.getSelectedRowIndices();
		if (selectedRows.length == 0)
		{
			int index = dte.getRecordIndex(cell.getRecord());
			selectedRows = new int[] {index};
		}
		
		ActionMenu popupMenu = new ActionMenu();		
		eventMenuProducer.generateMenuItems(model, selectedRows, popupMenu);
		return popupMenu;		
	}

	@Override
    public Color getColor(CellEditor cell)
	{
		// The record index is used as the event list index; an index outside the list yields null,
		// meaning no color.
		int index = dte.getRecordIndex(cell.getRecord());
		if (model.getEventList().size() > index && index >= 0)
		{
			EventInfo ei = model.getEventList().get(index);
			return ei.getColor();
			
		}
		else
			return null;
	}

	@Override
    public String getIcon(CellEditor cell)
	{
		// The icon depends on the column: event name uses the event definition's icon, context
		// name the context's icon, level a per-level icon; other columns, unknown contexts or
		// missing icon ids give null.
		int index = dte.getRecordIndex(cell.getRecord());
		if (index >= 0 && model.getEventList().size() > index)
		{
			EventInfo ei = model.getEventList().get(index);
			Event event = ei.getEvent();
			if (cell.getField().equals(EventLogUIProducer.COLUMN_EVENT_NAME.getName()))
			{
				Context con = Server.getContextManager().get(event.getContext(), caller);
				EventDefinition ed = con != null ? con.getEventDefinition(event.getName()) : null;
				if (ed != null && ed.getIconId() != null)
					return ResourceManager.getIconPath(ed.getIconId());
			}
			else if (cell.getField().equals(EventLogUIProducer.COLUMN_CONTEXT_NAME.getName()))
			{
				Context con = Server.getContextManager().get(event.getContext(), caller);
				if (con != null && con.getIconId() != null)
					return ResourceManager.getIconPath(con.getIconId());
			}			
			else if (cell.getField().equals(EventLogUIProducer.COLUMN_EVENT_LEVEL.getName()))
			{
				// The icon id is built from the numeric level, for example level 3 gives
				// "el_level_3".
				return ResourceManager.getIconPath("el_level_" + String.valueOf(event.getLevel()));
			}
			return null;
		}
		else
			return null;
	}
}
