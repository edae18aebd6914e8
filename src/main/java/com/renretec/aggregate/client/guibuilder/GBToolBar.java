/*
 * Builds and manages the GUI builder's editing toolbar: template control (new, open, save, or done
 * and cancel), a decorations toggle, undo/redo, a preview button, fill toggles, anchor buttons,
 * and alignment and size-equalizing buttons. Each button registers a command name in buttons and a
 * group in buttonGroups, and every click goes through runFunction, which dispatches to the
 * GUIBuilder, its viewer, or the local setFill and setElementAnchor. The selection owner calls
 * buttonsEnabledForElements with the selected nodes to recompute enabled states, fill-toggle state
 * and undo/redo state. Property edits suspend template saves while each node's variable is
 * written, then resume them and add a single changes step describing the edit. runPreview starts
 * TemplatePreviewer, a widget engine run on a clone of the edited widget inside a docked internal
 * frame; removing that frame stops the engine and re-enables the preview button.
 */
package com.renretec.aggregate.client.guibuilder;

import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.extensions.script.ScriptCompiler;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.engine.TemplateResource;
import com.renretec.aggregate.common.widget.engine.WidgetDataModel;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.DefaultSwingViewer;
import com.renretec.aggregate.component.ComponentHelper;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Level;
import org.xml.sax.SAXException;

public class GBToolBar extends  JToolBar  
{
	
	/**
	 * Command name to button. Both fill toggles and every button made by createButton register
	 * here, and buttonsEnabledForElements walks only this map. The decorations toggle is not
	 * registered, so selection changes never enable or disable it.
	 */
	private Map<String, JComponent> buttons = new HashMap<String, JComponent>();
	/**
	 * Command name to one of the group constants below. Every name in buttons also gets an entry
	 * here, which the unboxing comparisons in the enable logic rely on.
	 */
	private Map<String, Integer> buttonGroups = new HashMap<String, Integer>();
	
	/**
	 * Group values. EDIT_CONSTRAINTS buttons need grid constraints on every selected node, and
	 * EDIT_ALIGN buttons are switched together by syncAlignSizeButtons. Size buttons carry
	 * EDIT_SIZE but are matched by name. APPLICATION_CONTROL buttons are never disabled by the
	 * selection checks, apart from undo and redo.
	 */
	public static final int EDIT_CONSTRAINTS_BUTTON_GROUP = 2;
	public static final int APPLICATION_CONTROL_BUTTON_GROUP = 3;
	public static final int EDIT_ALIGN_BUTTON_GROUP = 4;
	public static final int EDIT_SIZE_BUTTON_GROUP = 5;
	
	/**
	 * Command names. They serve both as map keys and as the strings runFunction dispatches on.
	 */
	public static final String NEW_TEMPLATE = "newTemplate";
	public static final String OPEN_TEMPLATE = "openTemplate";
	public static final String SAVE_TEMPLATE = "saveTemplate";
	public static final String DONE = "done";
	public static final String CANCEL = "cancel";
	
	public static final String FILL_HORIZONTAL = "fillHorizontal";
	public static final String FILL_VERTICAL = "fillVertical";
	
	
	private JToggleButton panBordersSwitcher;
	/**
	 * While true, buttonsEnabledForElements returns at once and every button keeps its current
	 * state.
	 */
	private boolean blocked;
	private GUIBuilder guiBuilder;
	
	/**
	 * The preview button is registered under this name, and buttonsEnabledForElements skips it, so
	 * only runPreview and TemplatePreviewer.stop change its enabled state.
	 */
	public static final String RUN_TEMPLATE = "gbRunWidget";
	public static final String REDO_OPERATION = "gbRedo";
	public static final String UNDO_OPERATION = "gbUndo";
	private JToggleButton horizontalFillSwitcher;
	private JToggleButton verticalFillSwitcher;
	private JButton previewButton;
	

	public GBToolBar(GUIBuilder guiBuilder)
	{
		
		// The builder must be assigned before initView, because initView reads isConfirmMode and
		// the listeners capture it.
		this.guiBuilder=guiBuilder;
		initView();
	}

	@SuppressWarnings("serial")
	private void initView()
	{		
		setFloatable(false);
		// Confirm mode shows labelled Done and Cancel buttons; otherwise icon-only New and Open
		// buttons appear. Save is added in both cases.
		if(guiBuilder.isConfirmMode())
		{
			JComponent db;			
			db=createButton("gb_done",Cres.get().getString("done"),DONE,APPLICATION_CONTROL_BUTTON_GROUP,true);
			add(db);
			db=createButton("gb_cancel",Cres.get().getString("cancel"),CANCEL,APPLICATION_CONTROL_BUTTON_GROUP,true);
			add(db);
		}
		else
		{
			add(createButton("gb_new_template",Pres.get().getString("gbNewTemplate"),NEW_TEMPLATE,APPLICATION_CONTROL_BUTTON_GROUP,false));
			add(createButton("gb_open_template",Pres.get().getString("gbOpenTemplate"),OPEN_TEMPLATE,APPLICATION_CONTROL_BUTTON_GROUP,false));		
		}
		add(createButton("gb_save_template",Cres.get().getString("save"),SAVE_TEMPLATE,APPLICATION_CONTROL_BUTTON_GROUP,true));
		addSeparator();
				
		// Passing true here and then calling setSelected(false) means the toggle starts
		// unselected. Its handler passes the inverse of the selection to setRealViewMode.
		panBordersSwitcher = new JToggleButton(ResourceManager.getImageIcon("gb_toggle_borders"),true);
		panBordersSwitcher.setToolTipText(Pres.get().getString("gbToggleDecorations"));		 
		panBordersSwitcher.setSelected(false);
		panBordersSwitcher.addActionListener(new ActionListener()
		{			
			public void actionPerformed(ActionEvent e)
			{
				// Saves stay stopped while the view mode switches. Saves are resumed through
				// invokeLater, so they stay off until the events already queued by the switch have
				// been handled.
				guiBuilder.getTemplateChangesManager().setStopSaves(true);
				guiBuilder.getViewer().setRealViewMode(!panBordersSwitcher.isSelected());
				SwingUtilities.invokeLater(new Runnable(){
					public void run()
					{
						guiBuilder.getTemplateChangesManager().setStopSaves(false);						
					}					
				});	
			}			
		});
		
		add(panBordersSwitcher);
		
		addSeparator();
		
		//Undo/Redo
		add(createButton("gb_undo",Pres.get().getString("gbUndo"),UNDO_OPERATION,APPLICATION_CONTROL_BUTTON_GROUP,false));
		add(createButton("gb_redo",Pres.get().getString("gbRedo"),REDO_OPERATION,APPLICATION_CONTROL_BUTTON_GROUP,false));
		
		addSeparator();
		
		
		// Kept in a field so runPreview can disable it and TemplatePreviewer.stop can re-enable
		// it.
		previewButton = createButton("gb_run",Pres.get().getString("gbRunWidget"),RUN_TEMPLATE,APPLICATION_CONTROL_BUTTON_GROUP,false);
		add(previewButton);
		
		addSeparator();
		
		// The fill toggles are registered by hand with the constraints group, so they share the
		// grid-constraint enabling rule. Their listeners call runFunction directly, without the
		// isEnabled check that createButton's action makes.
		horizontalFillSwitcher = new JToggleButton(ResourceManager.getImageIcon("gb_fill_horizontal"),false);
		horizontalFillSwitcher.setToolTipText(Cres.get().getString("fill")+" - "+Cres.get().getString("wHorizontal"));		 
		buttons.put(FILL_HORIZONTAL, horizontalFillSwitcher);
		buttonGroups.put(FILL_HORIZONTAL, EDIT_CONSTRAINTS_BUTTON_GROUP);
		horizontalFillSwitcher.addActionListener(new ActionListener()
		{
			
			public void actionPerformed(ActionEvent e)
			{
				runFunction(FILL_HORIZONTAL,guiBuilder.getWorkPane().getSelectedNodes());			
			}			
		});
		
		add(horizontalFillSwitcher);	
		
		verticalFillSwitcher = new JToggleButton(ResourceManager.getImageIcon("gb_fill_vertical"),false);
		verticalFillSwitcher.setToolTipText(Cres.get().getString("fill")+" - "+Cres.get().getString("wVertical"));		
		buttons.put(FILL_VERTICAL, verticalFillSwitcher);
		buttonGroups.put(FILL_VERTICAL, EDIT_CONSTRAINTS_BUTTON_GROUP);
		verticalFillSwitcher.addActionListener(new ActionListener()
		{
			
			public void actionPerformed(ActionEvent e)
			{
				runFunction(FILL_VERTICAL,guiBuilder.getWorkPane().getSelectedNodes());			
			}			
		});
		
		add(verticalFillSwitcher);
		
		addSeparator();
		
		// Anchor command names such as "north" are turned into GridBagConstraints anchor codes in
		// runFunction.
		add(createButton("gb_anchor_center",Pres.get().getString("gbSetAnchor")+WidgetConstants.ANCHOR_CENTER_TITLE,"center",EDIT_CONSTRAINTS_BUTTON_GROUP,false));
		add(createButton("gb_anchor_n",Pres.get().getString("gbSetAnchor")+WidgetConstants.ANCHOR_NORTH_TITLE,"north",EDIT_CONSTRAINTS_BUTTON_GROUP,false));
		add(createButton("gb_anchor_e",Pres.get().getString("gbSetAnchor")+WidgetConstants.ANCHOR_EAST_TITLE,"east",EDIT_CONSTRAINTS_BUTTON_GROUP,false));
		add(createButton("gb_anchor_s",Pres.get().getString("gbSetAnchor")+WidgetConstants.ANCHOR_SOUTH_TITLE,"south",EDIT_CONSTRAINTS_BUTTON_GROUP,false));
		add(createButton("gb_anchor_w",Pres.get().getString("gbSetAnchor")+WidgetConstants.ANCHOR_WEST_TITLE,"west",EDIT_CONSTRAINTS_BUTTON_GROUP,false));
		add(createButton("gb_anchor_nw",Pres.get().getString("gbSetAnchor")+WidgetConstants.ANCHOR_NORTHWEST_TITLE		,"northWest",EDIT_CONSTRAINTS_BUTTON_GROUP,false));
		add(createButton("gb_anchor_ne",Pres.get().getString("gbSetAnchor")+WidgetConstants.ANCHOR_NORTHEAST_TITLE		,"northEast",EDIT_CONSTRAINTS_BUTTON_GROUP,false));
		add(createButton("gb_anchor_se",Pres.get().getString("gbSetAnchor")+WidgetConstants.ANCHOR_SOUTHEAST_TITLE		,"southEast",EDIT_CONSTRAINTS_BUTTON_GROUP,false));
		add(createButton("gb_anchor_sw",Pres.get().getString("gbSetAnchor")+WidgetConstants.ANCHOR_SOUTHWEST_TITLE		,"southWest",EDIT_CONSTRAINTS_BUTTON_GROUP,false));
				
		addSeparator();
		
		// The six align buttons share EDIT_ALIGN_BUTTON_GROUP. The four size buttons that follow
		// are enabled separately by name.
		add(createButton("gb_align_top",Pres.get().getString("gbAlignTop"),"alignTop",EDIT_ALIGN_BUTTON_GROUP,false));
		add(createButton("gb_align_bottom",Pres.get().getString("gbAlignBottom"),"alignBottom",EDIT_ALIGN_BUTTON_GROUP,false));
		add(createButton("gb_align_left",Pres.get().getString("gbAlignLeft"),"alignLeft",EDIT_ALIGN_BUTTON_GROUP,false));
		add(createButton("gb_align_right",Pres.get().getString("gbAlignRight"),"alignRight",EDIT_ALIGN_BUTTON_GROUP,false));
		add(createButton("gb_align_horizontal_axis",Pres.get().getString("gbAlignHAxis"),"alignHAxis",EDIT_ALIGN_BUTTON_GROUP,false));
		add(createButton("gb_align_vertical_axis",Pres.get().getString("gbAlignVAxis"),"alignVAxis",EDIT_ALIGN_BUTTON_GROUP,false));
		add(createButton("gb_same_width_min",Pres.get().getString("gbMakeSameWidthMin"),"sameWidthMin",EDIT_SIZE_BUTTON_GROUP,false));
		add(createButton("gb_same_width_max",Pres.get().getString("gbMakeSameWidthMax"),"sameWidthMax",EDIT_SIZE_BUTTON_GROUP,false));
		add(createButton("gb_same_height_min",Pres.get().getString("gbMakeSameHeightMin"),"sameHeightMin",EDIT_SIZE_BUTTON_GROUP,false));
		add(createButton("gb_same_height_max",Pres.get().getString("gbMakeSameHeightMax"),"sameHeightMax",EDIT_SIZE_BUTTON_GROUP,false));
		
		
		
		
		
	}
	/**
	 * Each registered button except preview starts as enabled. A constraints-group button is
	 * turned off if any selected node has no context or no "gridx" variable definition. With an
	 * empty selection the inner loop never runs, so those buttons stay on. Align, size, undo and
	 * redo buttons are also set to true here, then overwritten by the two sync calls at the end;
	 * that order matters. If the changes manager is null, undo and redo stay enabled.
	 */
	public void buttonsEnabledForElements(Set<TemplateResourceNode> ctxs)
	{
		if(isBlocked()) return;
		for(String bName : buttons.keySet())
		{
			
			if(RUN_TEMPLATE.equals(bName)) continue;
			boolean enabled=true;
			
			for(TemplateResourceNode node : ctxs)
			{
				WComponentContext ctx = guiBuilder.getViewer().getComponentContextByName(node.getResource().getID());
				if(buttonGroups.get(bName)==EDIT_CONSTRAINTS_BUTTON_GROUP)
				if(ctx == null || !(ctx.getVariableDefinition("gridx") != null)) 
				{
					enabled = false;
					break;
				}					
			}
		
			// The fill toggles' selected state is refreshed only when they end up enabled. This
			// can run twice per pass, once for each toggle, with the same result.
			if((bName.equals(FILL_HORIZONTAL)||bName.equals(FILL_VERTICAL))&& enabled)syncFillButtons(ctxs);
			
						
			buttons.get(bName).setEnabled(enabled);
			
		}
		syncAlignSizeButtons(ctxs);
		syncUndoRedoButtons();
		
	}
	
	/**
	 * Align and size buttons need at least two selected nodes. A root node, a "buttonGroups"
	 * resource, a headless component or a "buttonGroup" component disables all of them and ends
	 * the scan. Size buttons also need the sizes to actually differ. Alignment needs every parent
	 * to use the absolute layout.
	 */
	private void syncAlignSizeButtons(Set<TemplateResourceNode> ctxs)
	{
		 boolean notEqualWidth = false;
		 boolean notEqualHeight = false;	        
	     
		 boolean align = true;
		 boolean width = true;
		 boolean height = true;
		 
		 if(ctxs.size() >= 2) 
		 {			
			 int commonWidth = -1;
			 int commonHeight = -1;


			 for(TemplateResourceNode nextNode : ctxs) 
			 {
				 // A node's component and its parent container are both resolved by ID from the
				 // builder's widget.
				 WComponent component = WidgetComponentUtils.getComponentByName(guiBuilder.getWidget(), nextNode.getResource().getID());
				 TemplateResource par = nextNode.getResource().getParent();
				 if(par == null || nextNode.getResource().getID().equals("buttonGroups")|| component.isHeadless()|| component.getKey().equals("buttonGroup")) 
				 {
					 align = false;
					 width = false;
					 height = false;
					 break;
				 }
				 WContainer container = (WContainer)WidgetComponentUtils.getComponentByName(guiBuilder.getWidget(), par.getID());

				 // Sizes are taken from the rendered Swing component's preferred size, not from
				 // template values. The cast assumes the viewer's renderers are editor renderers.
				 Dimension compSize = ((AbstractEditorRenderer)guiBuilder.getViewer().getComponentRenderer(component)).getRender().getPreferredSize();

				 // The first node sets the reference width and later nodes are compared to it. For
				 // example, widths 80, 80 and 120 set notEqualWidth to true at the third node.
				 if(commonWidth == -1) 
				 {
					 commonWidth = (int)compSize.getWidth();
				 } 
				 else 
				 {
					 notEqualWidth = notEqualWidth || commonWidth != (int)compSize.getWidth();
				 }

				 if(commonHeight == -1) 
				 {
					 commonHeight = (int)compSize.getHeight();
				 } 
				 else 
				 {
					 notEqualHeight = notEqualHeight || commonHeight != (int)compSize.getHeight();
				 }            		
				 
				 // alignment is only possible inside a container with the absolute layout
				 if(container.getLayout() != WContainer.LAYOUT_ABSOLUTE) 
				 {
					 align = false;
					 // Under the grid layout the child's fill is not consulted. Only alignment is turned
					 // off, and width and height stay possible.
					 if (container.getLayout() == WContainer.LAYOUT_GRID) continue;

					 // Outside absolute and grid layouts, the child constraints are cast to grid
					 // constraints, and the fill direction decides which sizes may still be
					 // equalized.
					 WGridConstraints cs = (WGridConstraints)container.getChildConstraints(component);
					 // a fill in some direction disables equalizing that size
					 if(cs.getFill() == GridBagConstraints.HORIZONTAL) width = false;
					 	else if(cs.getFill() == GridBagConstraints.VERTICAL) height = false;
						 	else if(cs.getFill() == GridBagConstraints.BOTH) {
						 		width = false;
					 			height = false;
					 			}
				 }
			 }
		 } 		 
		 else 
		 {
			 align = false;
			 width = false;
			 height = false;
		 }
		// A size button needs both permission and a real difference. For example, two components
		// sized 100x30 and 100x40 in an absolute container give width false (the widths are equal)
		// and height true.
		width = width && notEqualWidth;
		height = height && notEqualHeight;

		// Align buttons are matched by group and size buttons by name. Buttons in other groups are
		// left as buttonsEnabledForElements set them.
		for(String bName : buttons.keySet())
		{
			if(buttonGroups.get(bName)==EDIT_ALIGN_BUTTON_GROUP)
			{
				buttons.get(bName).setEnabled(align);
			}			
			else if(bName.equals("sameHeightMax")||bName.equals("sameHeightMin"))
			{
				buttons.get(bName).setEnabled(height);
			}
			else if(bName.equals("sameWidthMax")||bName.equals("sameWidthMin"))
			{
				buttons.get(bName).setEnabled(width);
			}			
		}    
	}
	

	/**
	 * Each toggle shows the union over the selection: any node filling horizontally, or both ways,
	 * selects the horizontal toggle. For example, one node with HORIZONTAL and one with VERTICAL
	 * select both toggles. Nodes without a context, headless nodes and NONE fills contribute
	 * nothing.
	 */
	public void syncFillButtons(Set<TemplateResourceNode> ctxs)
	{
		boolean vert = false;   
		boolean horiz = false;   
		
		for(TemplateResourceNode node : ctxs)
		{				
			WComponentContext ctx = guiBuilder.getViewer().getComponentContextByName(node.getResource().getID());
			if(ctx == null || ctx.getComponent().isHeadless()) continue;			
			WContainer cont = WidgetComponentUtils.getComponentParent(ctx.getComponent(),ctx.getWidget());
			
			// The parent's child constraints are cast to grid constraints, so this assumes a
			// grid-bag-style parent. buttonsEnabledForElements calls this only when the "gridx"
			// check passed.
			WGridConstraints cs = (WGridConstraints)cont.getChildConstraints(ctx.getComponent());
			
			// fill values: 1 - both, 2 - horizontal, 3 - vertical
			switch(cs.getFill()) 
			{
				case GridBagConstraints.BOTH: 
		        	vert = true;
		        	horiz = true;
		        	break;
		            
				case GridBagConstraints.HORIZONTAL: 		        	
		        	horiz = true;
		        	break;
		            
		        case GridBagConstraints.VERTICAL: 		        	
		        	vert = true;
		        	break;			
			}
			
		}
		horizontalFillSwitcher.setSelected(horiz);
        verticalFillSwitcher.setSelected(vert);
        
				
	}
	
	/**
	 * Besides enabling, this replaces each button's tooltip with the changes manager's description
	 * of the next undo or redo step. The original tooltip text is therefore lost.
	 */
	public void syncUndoRedoButtons()
	{
		if(guiBuilder.getTemplateChangesManager()!=null)
		{
			buttons.get(UNDO_OPERATION).setEnabled(guiBuilder.getTemplateChangesManager().canUndo());
			buttons.get(UNDO_OPERATION).setToolTipText(guiBuilder.getTemplateChangesManager().getUndoDescription());        
			buttons.get(REDO_OPERATION).setEnabled(guiBuilder.getTemplateChangesManager().canRedo());

			buttons.get(REDO_OPERATION).setToolTipText(guiBuilder.getTemplateChangesManager().getRedoDescription());        
		}
	}
	


	/**
	 * Both the selected nodes and the enabled state are read when the action fires, not when the
	 * button is made. setAction must come before setIcon and setText, because Swing configures
	 * those properties from the Action, which has no name or icon, and that would clear values set
	 * earlier. Registering a name a second time replaces the earlier map entries.
	 */
	public JButton createButton(String icon, String descr, String fName, Integer buttonGroup,boolean withText)
	{
		final JButton but = new JButton();
		Action act=new AbstractAction()
		{			
			public void actionPerformed(ActionEvent e)
			{
				if(but.isEnabled())runFunction(fName,guiBuilder.getWorkPane().getSelectedNodes());
			}			
		};
		but.setAction(act);		
		but.setIcon(ResourceManager.getImageIcon(icon));
		if(withText) 
		{
			but.setFont(but.getFont().deriveFont(Font.BOLD));
			but.setText(descr);
		}
		but.setToolTipText(descr);
		buttons.put(fName, but);
		buttonGroups.put(fName, buttonGroup);
		
		return but;
	}

	private void runFunction(String fName, Set<TemplateResourceNode> ctxs)
	{
		// Application commands return early and ignore ctxs.
		if(fName.equals(RUN_TEMPLATE))
		{
			runPreview();
			return;
		}
		else if(fName.equals(OPEN_TEMPLATE))
		{
			guiBuilder.openTemplateFromFile();
			return;
		}
		else if(fName.equals(NEW_TEMPLATE))
		{
			guiBuilder.newTemplate();			
			return;
		}
		else if(fName.equals(SAVE_TEMPLATE))
		{
			guiBuilder.callSaveTemplate();			
			return;
		}
		else if(fName.equals(DONE))
		{
			// done() runs on a SwingWorker background thread handed to the builder's worker
			// manager, and the worker's result is always null.
			guiBuilder.getWorkerManager().addWorker(new SwingWorker<Exception, Object>() 
			{

		        protected Exception doInBackground()
		        throws Exception
		        {
		        	guiBuilder.done();
		        	return null;
		        }
		    });		
			return;
		}
		else if(fName.equals(CANCEL))
		{
			guiBuilder.cancel();
			return;
		}
		
		// Edit commands do not return. They fall through to the anchor lookup below, which matches
		// none of them and leaves anchor null.
		if(fName.equals(FILL_HORIZONTAL))
		{
			setFill(ctxs,GridBagConstraints.HORIZONTAL);	
		}
		else if(fName.equals(FILL_VERTICAL))
		{
			setFill(ctxs,GridBagConstraints.VERTICAL);	
		}
		else if(fName.equals(UNDO_OPERATION))		
		{
			guiBuilder.getTemplateChangesManager().undo();
		}
		else if(fName.equals(REDO_OPERATION))
		{
			guiBuilder.getTemplateChangesManager().redo();
		}
		else if(fName.equals("alignTop"))
		{
			// Align and size commands pass only the command name; the selected node set is not
			// passed to the viewer.
			guiBuilder.getViewer().editAlign("alignTop");	
		}
		else if(fName.equals("alignBottom"))
		{
			guiBuilder.getViewer().editAlign("alignBottom");	
		}
		else if(fName.equals("alignRight"))
		{
			guiBuilder.getViewer().editAlign("alignRight");	
		}
		else if(fName.equals("alignLeft"))
		{
			guiBuilder.getViewer().editAlign("alignLeft");	
		}
		else if(fName.equals("alignHAxis"))
		{
			guiBuilder.getViewer().editAlign("alignHAxis");	
		}
		else if(fName.equals("alignVAxis"))
		{
			guiBuilder.getViewer().editAlign("alignVAxis");	
		}
		else if(fName.equals("sameHeightMax"))
		{
			guiBuilder.getViewer().equalizeSizes("sameHeightMax");	
		}
		else if(fName.equals("sameHeightMin"))
		{
			guiBuilder.getViewer().equalizeSizes("sameHeightMin");	
		}
		else if(fName.equals("sameWidthMax"))
		{
			guiBuilder.getViewer().equalizeSizes("sameWidthMax");	
		}
		else if(fName.equals("sameWidthMin"))
		{
			guiBuilder.getViewer().equalizeSizes("sameWidthMin");	
		}
		
		// Anchor codes are the java.awt.GridBagConstraints values.
		Integer anchor=null;

		if(fName.equals("center"))
		{
			anchor=GridBagConstraints.CENTER;					
		}
		else if(fName.equals("northEast"))
		{
			anchor=GridBagConstraints.NORTHEAST;
		}
		else if(fName.equals("northWest"))
		{
			anchor=GridBagConstraints.NORTHWEST;
		}
		else if(fName.equals("southEast"))
		{
			anchor=GridBagConstraints.SOUTHEAST;
		}
		else if(fName.equals("southWest"))
		{
			anchor=GridBagConstraints.SOUTHWEST;
		}
		else if(fName.equals("east"))
		{
			anchor=GridBagConstraints.EAST;
		}
		else if(fName.equals("west"))
		{
			anchor=GridBagConstraints.WEST;
		}
		else if(fName.equals("south"))
		{
			anchor=GridBagConstraints.SOUTH;
		}
		else if(fName.equals("north"))
		{
			anchor=GridBagConstraints.NORTH;
		}
		
		// All anchor writes happen with saves stopped, then one changes step is added whose
		// message names the "anchor" property and the printed node set. Nodes without a context
		// are skipped inside setElementAnchor.
		if(anchor!=null)
		{
			guiBuilder.getTemplateChangesManager().setStopSaves(true);
			for(TemplateResourceNode node : ctxs)
			{
				WComponentContext ctx = guiBuilder.getViewer().getComponentContextByName(node.getResource().getID());				
				setElementAnchor(ctx,anchor); 
			}								
			guiBuilder.getTemplateChangesManager().setStopSaves(false);
			String mess = MessageFormat.format(Pres.get().getString("gbChangeProperty"), "anchor", StringUtils.print(ctxs));
			guiBuilder.getTemplateChangesManager().addChangesStep(mess);		
		}
	}
	/**
	 * The button is disabled before the engine starts, so a second preview cannot be launched
	 * until TemplatePreviewer.stop re-enables it. The script prefix comes from the builder.
	 */
	public void runPreview()
	{
		previewButton.setEnabled(false);		
		try
		{
			TemplatePreviewer tp = new TemplatePreviewer(guiBuilder.getUniqueScriptPrefix());
			tp.start();
			
		}
		catch (Exception ex)
		{		
			guiBuilder.showErrorToClient(null, Res.get().getString("wWidgetStartFailed"), ex);
		}						
	}
	
	/**
	 * type is a fill code: GridBagConstraints.HORIZONTAL or VERTICAL. The toggle's new selected state
	 * decides whether that direction is added to each node's fill or removed from it.
	 */
	private void setFill(Set<TemplateResourceNode> nodes, int type)
	{					
		// Two passes: the first builds each node's new fill table without writing it, the second
		// writes every table and records one changes step. The finally block resumes saves on
		// every exit path, including the IllegalStateException thrown when a read fails.
		guiBuilder.getTemplateChangesManager().setStopSaves(true);
		try
		{		
			// This ends up holding the fill definition of the last node that had a context. The
			// second pass uses its name for every node.
			VariableDefinition vd = null;
			
			
			Map<WComponentContext, DataTable> values = new HashMap<WComponentContext, DataTable>();
	
			
			for(TemplateResourceNode node : nodes)
			{				
				WComponentContext ctx = guiBuilder.getViewer().getComponentContextByName(node.getResource().getID());
				if(ctx == null) continue;
				
				vd = ctx.getVariableDefinition("fill");
					DataTable dt;
					// A failed read aborts the whole edit with an IllegalStateException before any
					// value has been written.
					try
					{
						dt = ctx.getVariable(vd.getName());
					}
					catch (ContextException ex)
					{
						throw new IllegalStateException("Failed to get component " + ctx.getName() + " variable '"
										+ vd.getName() + "' value: " + ex.getMessage(), ex);
					}
					WContainer cont = WidgetComponentUtils.getComponentParent(ctx.getComponent(),ctx.getWidget());
					WGridConstraints cs = (WGridConstraints)cont.getChildConstraints(ctx.getComponent());
					
					// Vertical case. When switched on, a horizontal fill becomes both and none becomes
					// vertical, while both and vertical stay. When switched off, both becomes
					// horizontal, vertical becomes none, and other values stay.
					if(type==GridBagConstraints.VERTICAL)
					{
					
						// JToggleButton flips its selected state before notifying listeners, so
						// this already reflects the click. For example, switching vertical on
						// turns a node with HORIZONTAL into BOTH, and a node with NONE into
						// VERTICAL.
						if(this.verticalFillSwitcher.isSelected()) 
						{
							if(cs.getFill()==GridBagConstraints.VERTICAL||cs.getFill()==GridBagConstraints.BOTH)
							{
								// Unchanged nodes are still stored, so the second pass writes back
								// an unmodified table for them.
								values.put(ctx, dt);		
								continue;
							}
							else if (cs.getFill()==GridBagConstraints.HORIZONTAL)
							{
								// Only the "fill" field of the table's first record changes.
								dt.getRecord(0).setValue("fill", GridBagConstraints.BOTH);
							}
							else
							{
								dt.getRecord(0).setValue("fill", GridBagConstraints.VERTICAL);
							}
						}
						else 
						{
							if(cs.getFill()==GridBagConstraints.VERTICAL||cs.getFill()==GridBagConstraints.BOTH)
							{
							if(cs.getFill()==GridBagConstraints.BOTH)
								dt.getRecord(0).setValue("fill", GridBagConstraints.HORIZONTAL);
							else 
							{
								dt.getRecord(0).setValue("fill", GridBagConstraints.NONE);
							}
							}
							else 
							{
								values.put(ctx, dt);		
								continue;								
							}
						}	
					}
					else
					{
					
						// Horizontal case, mirroring the vertical one. When switched on, a vertical
						// fill becomes both and none becomes horizontal. When switched off, both
						// becomes vertical and horizontal becomes none.
						if(this.horizontalFillSwitcher.isSelected()) 
						{
							if(cs.getFill()==GridBagConstraints.HORIZONTAL||cs.getFill()==GridBagConstraints.BOTH)
							{
								values.put(ctx, dt);		
								continue;
							}
							else if (cs.getFill()==GridBagConstraints.VERTICAL)
							{
								dt.getRecord(0).setValue("fill", GridBagConstraints.BOTH);
							}
							else
							{
								dt.getRecord(0).setValue("fill", GridBagConstraints.HORIZONTAL);
							}
						}
						else 
						{
							if(cs.getFill()==GridBagConstraints.HORIZONTAL||cs.getFill()==GridBagConstraints.BOTH)
							{
							if(cs.getFill()==GridBagConstraints.BOTH)
								dt.getRecord(0).setValue("fill", GridBagConstraints.VERTICAL);
							else 
								{
								dt.getRecord(0).setValue("fill", GridBagConstraints.NONE);
								}
							}
							else 
							{
								values.put(ctx, dt);		
								continue;								
							}
							
						}	
					}
				
				values.put(ctx, dt);				
			}
			try
			{						
				// The second pass looks each context up again by resource ID and writes the table
				// prepared for it.
				for(TemplateResourceNode node : nodes)
				{	
					WComponentContext ctx = guiBuilder.getViewer().getComponentContextByName(node.getResource().getID());	
					ctx.setVariable(vd.getName(), values.get(ctx));					
				}	
				// Saves are resumed before the step is added. The finally block resumes them
				// again, which also covers the error path, where no step is added.
				guiBuilder.getTemplateChangesManager().setStopSaves(false);
				String mess = MessageFormat.format(Pres.get().getString("gbChangeProperty"), "fill", StringUtils.print(nodes));
				guiBuilder.getTemplateChangesManager().addChangesStep(mess);
			}
			catch (ContextException ex)
			{
				// A write failure is reported to the user and the changes step is skipped.
				guiBuilder.showErrorToClient(null, Pres.get().getString("gbFailedSetFill"), ex);
			}
		}
		finally
		{
			guiBuilder.getTemplateChangesManager().setStopSaves(false);
		}
	}
	/**
	 * Reads the "anchor" variable, overwrites the first record's "anchor" field and writes the
	 * table back. A null context is ignored. A failure is shown to the user rather than thrown, so
	 * the caller's loop continues with the remaining nodes.
	 */
	private void setElementAnchor(WComponentContext ctx,int value)
	{
		if(ctx==null) 
			return;		
		VariableDefinition vd = ctx.getVariableDefinition("anchor");
		try
		{	
			DataTable dt = ctx.getVariable(vd.getName());
			dt.getRecord(0).setValue("anchor", value);
			ctx.setVariable(vd.getName(), dt);
		}
		catch (ContextException ex)
		{							
			guiBuilder.showErrorToClient(null, Pres.get().getString("gbFailedSetAnchor"), ex);
		} 		
	}
	/**
	 * Widget engine for the preview. It gets guiBuilder.getWidget().clone() rather than the edited
	 * widget instance, and shares the builder's main frame, context manager, default context,
	 * device controller, data model, action executor and script compiler.
	 */
	private class TemplatePreviewer extends AbstractSwingWidgetEngine
	{
		private InternalFrame frame;
		
		public TemplatePreviewer(String uniqueScriptPrefix) throws ParserConfigurationException, SAXException, IOException
		{
			super(guiBuilder.getMainFrame(), guiBuilder.getContextManager(), guiBuilder.getDefaultContext(), guiBuilder.getWidget().clone(),
					uniqueScriptPrefix, guiBuilder.getDeviceController(), ComponentHelper.getIoThreadPool(), false);
			
			// The frame size is derived from the root panel's width and height via ClientUtils,
			// relative to the work form frame.
			int width=guiBuilder.getWidget().getRootPanel().getWidth();
			int height=guiBuilder.getWidget().getRootPanel().getHeight();
			Dimension size = ClientUtils.getWidgetFrameSize(guiBuilder.getWorkFormFrame(), new Dimension(width,height));
			WindowLocation location = new WindowLocation(WindowLocation.STATE_FLOATING, 2, 1, size);
			
			// The frame ID "widgetPreview" must match the one stop passes to the docking manager.
			// The frame is docked only in onStartSuccess.
			frame =new InternalFrame("widgetPreview", Pres.get().getString("gbRunWidget"), location, null, true,false,null);						
			frame.addDockableFrameListener(new DockableFrameAdapter()
			{				
				public void dockableFrameRemoved(DockableFrameEvent event)
				{				
					// Removing the docked frame stops the engine, which also restores the preview
					// button and the work form.
					TemplatePreviewer.this.stop();
				}
			});			
			frame.getContentPane().setLayout(new GridBagLayout());
			// Debug logging is started for the preview viewer's context manager once the frame is
			// prepared.
			guiBuilder.startDebugLog(this.getViewer().getComponentContextManager());
		}

		public JFrame getMainFrame()
		{
			return guiBuilder.getMainFrame();
		}

		/**
		 * Stops the engine, shuts the frame, removes it from docking, re-enables the preview
		 * button and brings back the work form, in that order.
		 */
		public void stop()
		{
			super.stop();
			frame.shutdown();
			guiBuilder.getMainFrame().getDockingManager().removeFrame("widgetPreview");		
			previewButton.setEnabled(true);
			guiBuilder.showWorkForm();
		}

		/**
		 * Empty on purpose: the cleanup lives in stop.
		 */
		protected void afterEngineStopped()
		{
		}

		protected AbstractSwingViewer createGEViewer()
		{
			return new DefaultSwingViewer(this);
		}

		protected void onStartSuccess()
		{
			
			
			// The base success handling runs first. Then the main template component fills the
			// frame, with weights of 1 so it stretches, and the frame is docked. The preview
			// therefore appears only after a successful start.
			super.onStartSuccess();			
			GridBagConstraints c =new GridBagConstraints();
			c.fill=GridBagConstraints.BOTH;
			c.weightx=1.0d;
			c.weighty=1.0d;
			// The content pane is cleared before adding, so the frame never holds more than one
			// template component.
			frame.getContentPane().removeAll();
			frame.getContentPane().add(this.getViewer().getMainTemlateComponent(),c);						
			
			guiBuilder.getMainFrame().getDockingManager().addFrame(frame);
		}

		/**
		 * Returns the builder's own data model, so preview and editor work on the same model.
		 */
		protected WidgetDataModel createDataModel()
		{
			return guiBuilder.getDataModel();
		}
		
		/**
		 * Fails if the viewer has not built its main component yet. Otherwise it replaces the
		 * content and sizes the frame to the component's preferred size.
		 */
		public void resetMainComponent()
		{
			if (this.getViewer().getMainTemlateComponent() == null)
				throw new IllegalStateException("Root panel renderer is not initialized yet.");
			GridBagConstraints c =new GridBagConstraints();
			c.fill=GridBagConstraints.BOTH;
			c.weightx=1.0d;
			c.weighty=1.0d;
			frame.getContentPane().removeAll();
			frame.getContentPane().add(this.getViewer().getMainTemlateComponent(),c);	
			
			frame.setSize(this.getViewer().getMainTemlateComponent().getPreferredSize());
		}

		public ReferredActionExecutor getActionExecutor()
		{
			return guiBuilder.getActionExecutor();
		}

		public ScriptCompiler getScriptCompiler()
		{
			return guiBuilder.getScriptCompiler();
		}
		/**
		 * Preview errors are shown over the main frame at WARN level.
		 */
		protected void showErrorToClient(String title, String message, Exception ex)
		{
			ClientUtils.showError(guiBuilder.getMainFrame(), Level.WARN, title, message, ex);
		}

		

	

	}

	/**
	 * When true, buttonsEnabledForElements leaves every button state as it is.
	 */
	public boolean isBlocked()
	{
		return blocked;
	}

	public void setBlocked(boolean blocked)
	{
		this.blocked = blocked;
	}
	
	

}
