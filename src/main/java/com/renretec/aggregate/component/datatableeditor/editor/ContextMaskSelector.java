/*
 * Text field for typing a context path or mask, with a completion popup. Pressing space reads the
 * text before the caret and splits it into a parent path pattern and a name prefix. That work runs
 * on a pool thread, which expands the pattern to contexts and builds menu items for those whose
 * names start with the prefix. The field is read-only while this runs. The popup is filled and
 * shown on the event thread. Picking an item writes its path with a dot and lists the next level,
 * and hiding the popup trims trailing dots from the text.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

public class ContextMaskSelector extends DmfComponent {

  private CallerController callerController;
  private ContextManager contextManager;
  private boolean allowMasks;
  
  private final JPanel mainPanel = new JPanel();
  protected JTextField maskField = new JTextField();
  /**
   * Whenever the popup hides, the field is rewritten through getMaskText, which removes the dot
   * left by an item pick.
   */
  private final JPopupMenu popupList = new JPopupMenu() {
	  @Override
	  public void setVisible(boolean b) {
	    super.setVisible(b);
	    if (!b) {
	      setMaskText(getMaskText());
	    }
	  }
	};
  
	public ContextMaskSelector(String mask, boolean allowMasks, ContextManager cm, CallerController cc) {
		callerController = cc;
		contextManager = cm;
		setAllowMasks(allowMasks);
	initView();
	  setMaskText(mask);
	  addFocusListener(new FocusListener() {
	  
	    @Override
	    public void focusGained(FocusEvent e) {
	    	ContextMaskSelector.this.maskField.requestFocusInWindow();
	    }
	  
	    @Override
	    public void focusLost(FocusEvent e) {
	    }
	  });
	  
	}
	
	/**
	 * Leaves the view unbuilt and masks disallowed; the component has no children until initView
	 * is called.
	 */
	public ContextMaskSelector(ContextManager cm, CallerController cc) {
		callerController = cc;
		contextManager = cm;
	}

	public void initView() {
	    setLayout(new BorderLayout());
	    mainPanel.setLayout(new BorderLayout());
	    mainPanel.add(maskField, BorderLayout.CENTER);

	    InputMap im = maskField.getInputMap();
	    ActionMap am = maskField.getActionMap();
	    
	    im.put(KeyStroke.getKeyStroke(' '), "ShowContextList");
	    am.put("ShowContextList", new ShowContextList());
	    
	    InputMap imp = popupList.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
	    // Escape, in the window that holds the popup, only hides the popup, which also runs the
	    // write-back above.
	    imp.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "BlockEscape");
	    ActionMap amp = popupList.getActionMap();
	    amp.put("BlockEscape", new EscapeBlocker());
	    
	    add(mainPanel, BorderLayout.CENTER);
	}
	
	public boolean isAllowMasks() {
		return allowMasks;
	}

	public String getStartMask() {
		return maskField.getText();
	}

	public String getMaskText() {
		String mask = maskField.getText();
		
		// A lone "." is returned as is; otherwise every trailing dot goes, e.g. "a.b.." becomes
		// "a.b".
		if (".".equals(mask)) return mask;
		
		while (mask.endsWith(".")) {
			mask = mask.substring(0, mask.length() - 1);
		}
		return mask;
	}

	public void setAllowMasks(boolean b) {
		allowMasks = b;
	}

	public void setMaskText(String startMask) {
		maskField.setText(startMask);
	}
	
	class EscapeBlocker extends AbstractAction {

	    @Override
	    public void actionPerformed(ActionEvent e) {
	    	ContextMaskSelector.this.popupList.setVisible(false);
	    }
	}
	
	class ShowContextList extends AbstractAction {
	  
	    private String mainPath;
	    private String actualPattern;
	  
	    @Override
	    public void actionPerformed(ActionEvent e) {
	      // The field stays read-only until the worker's done() runs, so the text can't change
	      // while completions are computed.
	      ContextMaskSelector.this.maskField.setEditable(false);
	      final String fieldText = ContextMaskSelector.this.maskField.getText();
	      final int caretPosition = ContextMaskSelector.this.maskField.getCaretPosition();
	  
	      SwingWorker sw = new SwingWorker() {
	  
	        @Override
	        public Object doInBackground() {
	          try {
	            // Only the text before the caret is used: for "a.b.c" with the caret after "a.b.",
	            // the request is "a.b.".
	            prepareContextPatterns(fieldText.substring(0, caretPosition));
	            fillPopupList();
	          } catch (Exception ex) {
	            Logger.getLogger("ag.data_table_editor").warn("Failed to parse mask with exception: ", ex);
	          }
	          return null;
	        }
	  
	        @Override
	        public void done() {
	        	ContextMaskSelector.this.maskField.setEditable(true);
	        }
	      };
	  
	      // Submitting the worker to the shared IO pool runs doInBackground there; done() still
	      // follows on the event thread.
	      ComponentHelper.getIoThreadPool().submit(sw);
	    }
	  
	    private void prepareContextPatterns(String requestMask) {
	      this.actualPattern = "";
	      this.mainPath = ".*";
	  
	      if (requestMask == null) {
	        requestMask = "";
	      }
	  
	      if (requestMask.length() == 0 || requestMask.equals(".")) {
	        return;
	      }
	  
	      if (requestMask.charAt(0) == '.') {
	        this.mainPath = requestMask;
	      } else {
	        this.mainPath = "." + requestMask;
	      }
	  
	      // Example: "a.b" becomes ".a.b"; the scan stops at the dot at index 2, so the pattern is
	      // "b" and mainPath is ".a.*". For "a." the pattern is "" and mainPath is again ".a.*".
	      int i = this.mainPath.length() - 1;
	      while (i > 0 && ".".charAt(0) != this.mainPath.charAt(i)) {
	        i--;
	      }
	      
	      i++;
	      
	      this.actualPattern = this.mainPath.substring(i);
	      if (this.actualPattern.equals("*")) {
	        this.actualPattern = "";
	      }
	      
	      this.mainPath = this.mainPath.substring(0, i);
	      this.mainPath = this.mainPath + "*";
	    }
	  
	    private void fillPopupList() {
	      final List<JMenuItem> items = new ArrayList<JMenuItem>();
	      JMenuItem item = null;
	      // A "*" before the final one, as in ".*.*" from typing "*.b", produces no list when
	      // masks are disallowed.
	      if (mainPath.substring(0, mainPath.length() - 1).contains("*") && !isAllowMasks()) {
	        return;
	      }
	  
	      List<Context> cons = ContextUtils.expandMaskToContexts(mainPath, contextManager, callerController, true);
	      
	      // The "*" entry shows only with no typed prefix and masks allowed; for ".a.*" it inserts
	      // "a.*".
	      boolean showGroupMask = actualPattern.length() == 0 && isAllowMasks();
	      
	      if (cons.size() == 0 && !showGroupMask) {
	        return;
	      }
	      
	      if (showGroupMask) {
	        item = new JMenuItem("*");
	        item.addActionListener(new ItemSelectedActionListener(mainPath.substring(1, mainPath.length() - 1) + "*"));
	        items.add(item);
	      }
	  
	      for (Context con : cons) {
	        // The prefix match is case-sensitive, and an empty prefix matches every context.
	        if (con.getName().startsWith(actualPattern)) {
	          String itName = con.getName();
	          
	          if (con.getDescription() != null && con.getDescription().length() > 0)
	            itName = itName + " (" + con.getDescription() + ")";
	  
	          String mainPathBase = mainPath.substring(1, mainPath.length() - 1);
	  
	          // mainPathBase drops the leading dot and the closing "*" (".a.*" gives "a."), and
	          // the lookup drops the last dot as well. If that context is found and con is not
	          // among its children, the item uses con's own full path instead of the base plus its
	          // name.
	          Context mainContext = con.get(mainPathBase.endsWith(".") ? mainPathBase.substring(0, mainPathBase.length() - 1) : mainPathBase);
	          String actualPath = mainContext == null || mainContext.getChildren(callerController).contains(con) ? mainPathBase + con.getName()
	              : con.getPath();
	          item = new JMenuItem(itName);
	          item.addActionListener(new ItemSelectedActionListener(actualPath));
	          items.add(item);
	        }
	      }
	  
	      // item is set only if an entry was built, so an empty result leaves the popup as it was.
	      if (item != null) {
	        SwingUtilities.invokeLater(new Runnable() {
	  
	          @Override
	          public void run() {
	            ContextMaskSelector.this.popupList.removeAll();
	            for (JMenuItem it : items) {
	              ContextMaskSelector.this.popupList.add(it);
	            }
	            // The popup opens just below the field, and only if the field is still showing
	            // when this runs.
	            if (ContextMaskSelector.this.maskField.isShowing()) {
	            	ContextMaskSelector.this.popupList.show(ContextMaskSelector.this.maskField, ContextMaskSelector.this.maskField.getX(), ContextMaskSelector.this.maskField.getY()
	                      + ContextMaskSelector.this.maskField.getHeight());
	            }
	          }
	        });
	      }
	    }
	  }
	  
	  class ItemSelectedActionListener implements ActionListener {
	  
	    private final String text;
	  
	    public ItemSelectedActionListener(String text) {
	      this.text = text;
	    }
	  
	    @Override
	    public void actionPerformed(ActionEvent e) {
	      SwingUtilities.invokeLater(new Runnable() {
	  
	        @Override
	        public void run() {
	        	// The trailing dot with the caret at the end makes the rerun list this context's
	        	// children: "a.b." gives mainPath ".a.b.*" with an empty prefix.
	        	ContextMaskSelector.this.maskField.setText(text + ".");
	        	ContextMaskSelector.this.maskField.setCaretPosition(ContextMaskSelector.this.maskField.getText().length());
	          new ShowContextList().actionPerformed(null);
	        }
	      });
	    }
	  }

}
