/*
 * Builds a Swing panel for composing and testing an expression typed into a text area. Operator
 * buttons, a functions dialog, entity selectors and a double-click reference list all insert text
 * at the caret through insertTextInCaretPosition. A caret listener finds the {reference} around
 * the caret and loads it into a table editor. Edits made in that table are written back between
 * the braces, and the two listeners share previousReference so one does not undo the other.
 * Validation and evaluation run on the IO thread pool and report through dialogs, while the
 * function table is built once at class load and shared by every instance.
 */
package com.renretec.aggregate.component.expressionbuilder;

import com.jidesoft.swing.JideSplitPane;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.expression.Function;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.expression.function.Functions;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.entityselector.EntitySelector;
import com.renretec.aggregate.component.entityselector.EntitySelectorListener;
import com.renretec.aggregate.component.texteditor.TextEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;
import org.gjt.sp.jedit.textarea.Selection;
import org.gjt.sp.jedit.textarea.StandaloneTextArea;

public class ExpressionBuilder extends DmfComponent
{
  /**
   * Shared by every instance and assigned once in the static block. It has four columns: name,
   * parameters footprint, HTML declaration and category, with rows sorted by name.
   */
  public static final DefaultTableModel FUNCTIONS_TABLE_MODEL;
  
  /**
   * Operators offered as buttons, in button order.
   */
  public static final List<String> BASIC_OPERATIONS = Collections.unmodifiableList(Arrays.asList("+", "-", "*", "/", "%", "==", "!=", "<", ">", "||", "&&", "!", "(", ")"));
  
  /**
   * Holds the only copy of the expression text; getExpression, evaluation and the caret listeners
   * all read it directly.
   */
  private final StandaloneTextArea expTextArea;
  
  private final JButton addButton = new JButton("+");
  private final JButton subButton = new JButton("-");
  private final JButton mulButton = new JButton("*");
  private final JButton divButton = new JButton("/");
  private final JButton modButton = new JButton("%");
  private final JButton eqButton = new JButton("==");
  private final JButton ltButton = new JButton("<");
  private final JButton gtButton = new JButton(">");
  private final JButton neButton = new JButton("!=");
  private final JButton orButton = new JButton("||");
  private final JButton andButton = new JButton("&&");
  private final JButton notButton = new JButton("!");
  private final JButton lbraceButton = new JButton("(");
  private final JButton rbraceButton = new JButton(")");
  /**
   * Starts disabled and is enabled by the caret listener only while the caret sits inside a
   * reference.
   */
  private final JButton resolveReferenceButton = new JButton(Cres.get().getString("resolve"));
  private final JButton validateButton = new JButton(Pres.get().getString("ebValidate"));
  private final JButton evaluateButton = new JButton(Pres.get().getString("ebEvaluate"));
  
  /**
   * Filled from the references collection only when that collection is non-empty; otherwise it is
   * never added to the layout.
   */
  private final JList referenceList = new JList();
  /**
   * Shows the reference under the caret as a table; its "changed" event rewrites that reference in
   * the text.
   */
  private final DataTableEditor referenceEditor;
  
  private final Window parent;
  private final ContextManager contextManager;
  private final CaretListener expressionCaretListener = new ExpressionCaretListener();
  /**
   * Last reference found around the caret; the caret listener reloads the editor only when the
   * current one differs from it.
   */
  private Reference previousReference;
  /**
   * Evaluates with the default resolver plus every named resolver passed to the constructor, and
   * supplies the map used to find the "form" context manager.
   */
  private final Evaluator evaluator;
  
  /**
   * Schema stamped onto references picked from the components selector; it is the key of the first
   * resolver met while iterating the map, or null when no resolvers are given.
   */
  private String referencesSchema;
  
  public ExpressionBuilder(Window parent, Expression expression, ContextManager contextManager, Context defaultContext,
                           DataTable defaultTable, Collection<ReferenceListElement> references, Map<String, ReferenceResolver> resolvers,
                           UserSettings userSettings)
  {
    this.parent = parent;
    this.contextManager = contextManager;
    
    // The text area starts with the text of the given expression.
    this.expTextArea = TextEditor.createEditor(expression.getText(), "aggregate", true, 110);
    
    
    // The default resolver gets the context manager, default context and default table before the
    // evaluator is built around it; named resolvers are added afterwards.
    DefaultReferenceResolver resolver = new DefaultReferenceResolver();
    resolver.setContextManager(contextManager);
    resolver.setDefaultContext(defaultContext);
    resolver.setDefaultTable(defaultTable);
    
    evaluator = new Evaluator(resolver);
    
    // A caller-supplied collection is used as is; only a null one is replaced by the default
    // table's visible fields, each referenced by field name and labelled with the field format's
    // string. With no default table the list stays empty and the reference list pane is skipped.
    if (references == null)
    {
      references = new LinkedList();
      
      if (defaultTable != null)
      {
        for (FieldFormat ff : defaultTable.getFormat())
        {
          if (ff.isHidden())
            continue;
          
          references.add(new ReferenceListElement(new Reference(ff.getName()), ff.toString()));
        }
      }
    }
    
    // Every resolver is registered under its key. Only the first key seen becomes
    // referencesSchema, so with a map holding just "form" the schema is "form", and with several
    // keys the result follows the map's iteration order.
    if (resolvers != null)
    {
      boolean firstResolver = true;
      
      for (Map.Entry<String, ReferenceResolver> entry : resolvers.entrySet())
      {
        evaluator.setResolver(entry.getKey(), entry.getValue());
        
        if (firstResolver)
        {
          setReferencesSchema(entry.getKey());
          
          firstResolver = false;
        }
      }
    }
    
    this.setLayout(new BorderLayout());
    // The minimum size keeps the text area usable when the split pane is dragged; the preferred
    // height is forced to 150 while the width is kept.
    expTextArea.setMinimumSize(new Dimension(100, 70));
    expTextArea.setPreferredSize(new Dimension(expTextArea.getPreferredSize().width, 150));
    expTextArea.addCaretListener(expressionCaretListener);
    expTextArea.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10),
                                                             BorderFactory.createEtchedBorder(EtchedBorder.RAISED)));
    
    JPanel mainTopPanel = new JPanel(new BorderLayout());
    
    mainTopPanel.add(expTextArea, BorderLayout.CENTER);
    
    // The info strip is added only when a default context or table exists, with the context label
    // on top and the table label below.
    if (defaultContext != null || defaultTable != null)
    {
      JPanel defaultDataPanel = new JPanel(new BorderLayout());
      defaultDataPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
      
      if (defaultContext != null)
      {
        String text =
            new StringBuilder("<html><b>").append(Cres.get().getString("conDefaultContext")).append("</b>: ").append(defaultContext.toDetailedString()).toString();
        // The label shows at most 160 characters with an ellipsis, while the tooltip holds the
        // full text wrapped at 100 characters.
        JLabel label = new JLabel(StringUtils.truncate(text, 160, "..."));
        label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        label.setToolTipText(StringUtils.wrapText(text, 100, "\n"));
        defaultDataPanel.add(label, BorderLayout.NORTH);
      }
      
      if (defaultTable != null)
      {
        String text =
            new StringBuilder("<html><b>").append(Cres.get().getString("conDefaultDataTable")).append("</b>: ").append(defaultTable.toString()).toString();
        JLabel label = new JLabel(StringUtils.truncate(text, 160, "..."));
        label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        label.setToolTipText(StringUtils.wrapText(text, 100, "\n"));
        defaultDataPanel.add(label, BorderLayout.SOUTH);
      }
      
      mainTopPanel.add(defaultDataPanel, BorderLayout.SOUTH);
    }
    
    JPanel mainButtonBar = new JPanel(new BorderLayout());
    mainButtonBar.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    
    JPanel leftButtonBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    
    // Each operator button inserts its own literal token at the caret, in the same order as
    // BASIC_OPERATIONS.
    addButton.addActionListener(new AddTextActionListener("+"));
    subButton.addActionListener(new AddTextActionListener("-"));
    mulButton.addActionListener(new AddTextActionListener("*"));
    divButton.addActionListener(new AddTextActionListener("/"));
    modButton.addActionListener(new AddTextActionListener("%"));
    eqButton.addActionListener(new AddTextActionListener("=="));
    neButton.addActionListener(new AddTextActionListener("!="));
    ltButton.addActionListener(new AddTextActionListener("<"));
    gtButton.addActionListener(new AddTextActionListener(">"));
    orButton.addActionListener(new AddTextActionListener("||"));
    andButton.addActionListener(new AddTextActionListener("&&"));
    notButton.addActionListener(new AddTextActionListener("!"));
    lbraceButton.addActionListener(new AddTextActionListener("("));
    rbraceButton.addActionListener(new AddTextActionListener(")"));
    
    leftButtonBar.add(addButton);
    leftButtonBar.add(subButton);
    leftButtonBar.add(mulButton);
    leftButtonBar.add(divButton);
    leftButtonBar.add(modButton);
    leftButtonBar.add(eqButton);
    leftButtonBar.add(neButton);
    leftButtonBar.add(ltButton);
    leftButtonBar.add(gtButton);
    leftButtonBar.add(orButton);
    leftButtonBar.add(andButton);
    leftButtonBar.add(notButton);
    leftButtonBar.add(lbraceButton);
    leftButtonBar.add(rbraceButton);
    
    // Empty 5-pixel-wide panel used as a spacer between button groups.
    JPanel strut = new JPanel();
    strut.setPreferredSize(new Dimension(5, 0));
    leftButtonBar.add(strut);
    
    // Built once and reused for every click, showing the shared static function table.
    final FunctionsDialog funcDialog = new FunctionsDialog(parent, FUNCTIONS_TABLE_MODEL);
    
    JButton fButton = new JButton();
    AbstractAction action = new AbstractAction(Pres.get().getString("ebFunctions"))
    {
      public void actionPerformed(ActionEvent e)
      {
        int result = funcDialog.run();
        String selectedFunction = funcDialog.getSelectedFunction();
        // Text is inserted only when the dialog returns OK and a function is actually selected.
        if (result == JOptionPane.OK_OPTION && selectedFunction != null)
          insertTextInCaretPosition(selectedFunction);
      }
    };
    
    fButton.setAction(action);
    
    leftButtonBar.add(fButton);
    
    strut = new JPanel();
    strut.setPreferredSize(new Dimension(5, 0));
    leftButtonBar.add(strut);
    
    mainButtonBar.add(leftButtonBar, BorderLayout.WEST);
    
    JPanel rightButtonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    rightButtonBar.add(validateButton);
    rightButtonBar.add(evaluateButton);
    
    validateButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        validateExpression();
      }
    });
    
    evaluateButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        String selectedText = expTextArea.getSelectedText();
        // A non-null selection is evaluated on its own, which lets a user test part of an
        // expression; otherwise the whole text is used.
        Expression expression = selectedText != null ? new Expression(selectedText) : getExpression();
        evaluateExpression(expression);
      }
    });
    
    mainButtonBar.add(rightButtonBar, BorderLayout.EAST);
    
    JideSplitPane bottomPanel = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
    bottomPanel.setContinuousLayout(true);
    bottomPanel.setOpaque(false);
    bottomPanel.setShowGripper(true);
    bottomPanel.setOneTouchExpandable(true);
    bottomPanel.setProportionalLayout(true);
    bottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
    
    // The server-data selector exists only with a context manager; its picks are inserted in
    // braces without changing their schema.
    if (contextManager != null)
    {
      EntitySelector es =
          new EntitySelector(parent, contextManager, null, contextManager.getRoot(), defaultContext, defaultContext, true, true, true,
                             true, false, true);
      es.setBorder(BorderFactory.createTitledBorder(Pres.get().getString("ebServerData")));
      es.addListener(new ServerDataSelectedListener());
      bottomPanel.addPane(es);
    }
    
    // The components selector appears only when a "form" resolver exists and supplies a context
    // manager.
    ContextManager formContextManager = getFormContextManager(evaluator.getResolvers());
    
    if (formContextManager != null)
    {
      EntitySelector es =
          new EntitySelector(parent, formContextManager, null, formContextManager.getRoot(), defaultContext, null, true, false, true,
                             false, false, true);
      es.setBorder(BorderFactory.createTitledBorder(Cres.get().getString("components")));
      es.addListener(new ReferenceSelectedListener());
      bottomPanel.addPane(es);
    }
    
    // An empty reference collection means no relative-references pane, so the list's mouse
    // listener is not attached either.
    if (references.size() > 0)
    {
      this.referenceList.addMouseListener(new ReferenceListSelectedListener());
      this.referenceList.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
      
      DefaultListModel lm = new DefaultListModel();
      
      for (ReferenceListElement rel : references)
        lm.addElement(rel);
      
      this.referenceList.setModel(lm);
      
      JScrollPane referenceListScrollPanel =
          new JScrollPane(this.referenceList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      referenceListScrollPanel.setBorder(BorderFactory.createTitledBorder(Pres.get().getString("ebRelativeReferences")));
      
      JPanel referenceListPanel = new JPanel(new BorderLayout());
      referenceListPanel.add(referenceListScrollPanel, BorderLayout.CENTER);
      
      bottomPanel.addPane(referenceListScrollPanel);
    }
    
    JPanel referencePanel = new JPanel(new BorderLayout());
    // The editor starts with the table built for a null reference and uses the default context in
    // a dynamic model.
    referenceEditor = new DataTableEditor(parent, ReferenceFormat.getDataTableForReference(null), userSettings, true);
    referenceEditor.setToolbarVisible(false);
    referenceEditor.getModel().setDynamic(true);
    referenceEditor.getModel().setContext(defaultContext);
    // Fires on each edit of the reference table, which drives the text rewrite in
    // ReferenceChangedListener.
    referenceEditor.addPropertyChangeListener("changed", new ReferenceChangedListener());
    referenceEditor.start();
    referencePanel.add(referenceEditor, BorderLayout.CENTER);
    
    resolveReferenceButton.setEnabled(false);
    resolveReferenceButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Rebuilds a Reference from the editor table's current values, so unsaved edits are what
        // get resolved.
        Reference ref = ReferenceFormat.getReferenceFromTable(referenceEditor.getDataTable());
        evaluateExpression(new Expression(ref));
      }
    });
    referencePanel.add(resolveReferenceButton, BorderLayout.SOUTH);
    
    referencePanel.setBorder(BorderFactory.createTitledBorder(Pres.get().getString("ebReferenceEditor")));
    bottomPanel.addPane(referencePanel);
    
    JPanel mainBottomPanel = new JPanel(new BorderLayout());
    mainBottomPanel.add(mainButtonBar, BorderLayout.NORTH);
    mainBottomPanel.add(bottomPanel, BorderLayout.CENTER);
    
    // The text area sits above; buttons and the selector, list and editor panes sit below, in a
    // user-resizable vertical split.
    JSplitPane horizontalSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, mainTopPanel, mainBottomPanel);
    
    this.add(horizontalSplit, BorderLayout.CENTER);
  }
  
  public Expression getExpression()
  {
    // A new Expression is built from the current text on each call; nothing is cached.
    return new Expression(expTextArea.getText());
  }
  
  private void validateExpression()
  {
    // The syntax check runs on the IO pool, not the event thread; the worker's result is always
    // null, because the outcome is reported only through the dialogs.
    SwingWorker<String, Object> sw = new SwingWorker<String, Object>()
    {
      public String doInBackground()
      {
        Expression expression = getExpression();
        
        try
        {
          ExpressionUtils.validateSyntax(expression, false);
          JOptionPane.showMessageDialog(parent, Pres.get().getString("ebExpressionIsValid"), Pres.get().getString("ebValidationResult"),
                                        JOptionPane.INFORMATION_MESSAGE);
          
        } catch (SyntaxErrorException ex)
        {
          // A syntax error is logged at info level and its message shown as a warning, rather than
          // thrown to the caller.
          Logger.getLogger("ag.expression_builder").info(Pres.get().getString("ebValidationResult"), ex);
          JOptionPane.showMessageDialog(parent, ex.getMessage(), Pres.get().getString("ebValidationResult"), JOptionPane.WARNING_MESSAGE);
        }
        
        return null;
      }
    };
    
    ComponentHelper.getIoThreadPool().submit(sw);
  }
  
  public static ContextManager getFormContextManager(Map<String, ReferenceResolver> referenceResolvers)
  {
    // Returns null when the map is null or has no non-null "form" entry; otherwise it returns that
    // resolver's context manager, which may itself be null.
    return referenceResolvers != null && referenceResolvers.get("form") != null ? referenceResolvers.get(
        "form").getContextManager() : null;
  }
  
  private void evaluateExpression(final Expression expression)
  {
    // Runs the evaluation on the IO pool and reports only through dialogs, always returning null
    // from the worker.
    SwingWorker sw = new SwingWorker()
    {
      public Object doInBackground()
      {
        try
        {
          Object result = evaluator.evaluate(expression);
          
          // A DataTable result opens in a table viewer, while any other result is shown as text.
          if (result != null && result instanceof DataTable)
          {
            String text = new StringBuilder().append(Pres.get().getString("ebExpEvaluatedTo")).append(Cres.get().getString(
                "dtDataTable")).toString();
            DataTableEditorDialog.showData(parent, text, (DataTable) result);
          } else
          {
            // Non-null results are shown as their string followed by their simple class name, so
            // an Integer 5 gives "5 (Integer)" after the prefix; a null result prints "null".
            String text = new StringBuilder().append(Pres.get().getString("ebExpEvaluatedTo")).append(
                result != null ? new StringBuilder().append(result.toString()).append(" (").append(
                    result.getClass().getSimpleName()).append(")").toString() : "null").toString();
            
            JOptionPane.showMessageDialog(parent, text, Pres.get().getString("ebEvaluationResult"), JOptionPane.INFORMATION_MESSAGE);
          }
          
        } catch (Throwable ex)
        {
          Logger.getLogger("ag.expression_builder").info(Pres.get().getString("ebEvaluationError"), ex);
          JOptionPane.showMessageDialog(parent, ex.getMessage(), Pres.get().getString("ebEvaluationError"), JOptionPane.WARNING_MESSAGE);
        }
        
        return null;
      }
    };
    
    ComponentHelper.getIoThreadPool().submit(sw);
  }
  
  private Reference getReferenceFromExpression()
  {
    // Uses the live text and caret, so the result follows the most recent edit.
    return getReferenceFromExpression(expTextArea.getText(), expTextArea.getCaretPosition());
  }
  
  /**
   * The reference between the braces around the caret position of the expression text, or null.
   */
  public static Reference getReferenceFromExpression(String expression, int caret)
  {
    // Scans left from caret-1 and right from caret for the nearest braces of each kind. In
    // "a+{x}+b" with the caret at 3, the nearest '{' is at 2, there is no '}' on the left, and '}'
    // is at 4 with no '{' after it, so "x" is returned. At caret 5, a '}' at 4 lies after the '{'
    // at 2, so the result is null.
    int prevIdx = expression.lastIndexOf('{', caret - 1);
    int prevClosing = expression.lastIndexOf('}', caret - 1);
    int nextIdx = expression.indexOf('}', caret);
    int nextOpening = expression.indexOf('{', caret);
    
    // The caret is inside a reference only if no '}' lies between it and the nearest '{' on the
    // left, and no '{' lies between it and the nearest '}' on the right.
    boolean left = prevIdx != -1 && (prevClosing == -1 || prevClosing < prevIdx);
    boolean right = nextIdx != -1 && (nextOpening == -1 || nextOpening > nextIdx);
    
    if (left && right)
    {
      try
      {
        // Text that the Reference constructor rejects is logged and yields null, the same as
        // having no reference.
        return new Reference(expression.substring(prevIdx + 1, nextIdx));
      } catch (Exception ex)
      {
        Logger.getLogger("ag.expression_builder").info("Error extracting currently edited reference", ex);
      }
    }
    
    return null;
  }
  
  private void insertTextInCaretPosition(String text)
  {
    try
    {
      // Inserts at the caret; the selection below is then computed back from the caret by the
      // text's length.
      expTextArea.getBuffer().insert(expTextArea.getCaretPosition(), text);
      expTextArea.setSelection(new Selection.Range(expTextArea.getCaretPosition() - text.length(), expTextArea.getCaretPosition()));
    } catch (Exception ex)
    {
      // Any failure from the buffer is logged as a warning and not rethrown to the button or
      // selector.
      Logger.getLogger("ag.expression_builder").warn("Cannot insert text", ex);
    }
  }
  
  /**
   * One instance per operator button, holding the fixed token that button inserts.
   */
  private class AddTextActionListener implements ActionListener
  {
    private final String text;
    
    public AddTextActionListener(String text)
    {
      this.text = text;
    }
    
    public void actionPerformed(ActionEvent e)
    {
      insertTextInCaretPosition(this.text);
    }
  }
  
  private class ReferenceSelectedListener implements EntitySelectorListener
  {
    public void entitySelected(Reference entity)
    {
      // The clone keeps the selector's own reference unchanged when the schema is overwritten; a
      // null referencesSchema clears the schema.
      Reference clone = entity.clone();
      clone.setSchema(referencesSchema);
      insertTextInCaretPosition("{" + clone.getImage() + "}");
    }
  }
  
  private class ServerDataSelectedListener implements EntitySelectorListener
  {
    public void entitySelected(Reference entity)
    {
      // Server references are inserted exactly as the selector reports them, with no schema
      // change.
      insertTextInCaretPosition("{" + entity.getImage() + "}");
    }
  }
  
  private class ReferenceListSelectedListener extends MouseAdapter
  {
    
    public void mouseClicked(MouseEvent evt)
    {
      JList list = (JList) evt.getSource();
      
      // Only double clicks insert; locationToIndex returns -1 when no row can be found, so such
      // clicks are ignored.
      if (evt.getClickCount() == 2)
      {
        int index = list.locationToIndex(evt.getPoint());
        if (index != -1)
        {
          ReferenceListElement rel = (ReferenceListElement) list.getModel().getElementAt(index);
          insertTextInCaretPosition("{" + rel.getReference().getImage() + "}");
        }
      }
    }
  }
  
  private class ExpressionCaretListener implements CaretListener
  {
    
    public void caretUpdate(CaretEvent e)
    {
      
      Reference cur = getReferenceFromExpression();
      // Editor state is rebuilt only when the reference changes, so moving the caret within the
      // same reference keeps the user's table edits.
      if (!Util.equals(cur, previousReference))
      {
        previousReference = cur;
        
        referenceEditor.setDataTable(ReferenceFormat.getDataTableForReference(cur));
        ContextManager refCM = null;
        
        // A reference with no schema uses the server context manager, one with the "form" schema
        // uses the form manager, and any other schema or no reference gets null.
        if (cur != null)
        {
          if (cur.getSchema() == null)
            refCM = contextManager;
          else if ("form".equals(cur.getSchema()))
            refCM = getFormContextManager(evaluator.getResolvers());
        }
        
        referenceEditor.getModel().setContextManager(refCM);
        // Outside a reference the editor is read-only and resolving is disabled.
        referenceEditor.setReadOnly(cur == null);
        resolveReferenceButton.setEnabled(cur != null);
      }
    }
  }
  
  private class ReferenceChangedListener implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent e)
    {
      // The changed flag is cleared first, so each later edit is reported as a new change.
      referenceEditor.setDataChanged(false);
      
      String expression = expTextArea.getText();
      
      int caret = expTextArea.getCaretPosition();
      
      // This search takes the nearest '{' at or before the caret and the nearest '}' at or after
      // it, without the checks for braces in between used by getReferenceFromExpression.
      int prevIdx = expression.lastIndexOf('{', caret);
      int nextIdx = expression.indexOf('}', caret);
      
      if (prevIdx == -1 || nextIdx == -1)
      {
        return;
        
      } else
      {
        Reference ref = ReferenceFormat.getReferenceFromTable(referenceEditor.getDataTable());
        String image = ref.getImage(false);
        
        // An empty image leaves the text untouched instead of emptying the braces.
        if (image.length() == 0)
        {
          return;
        }
        
        // Recording the written reference stops the next caret event from reloading the editor
        // with what it just produced.
        previousReference = ref;
        
        // The caret listener is detached during the rewrite so the intermediate remove and insert
        // do not reload the table being edited.
        expTextArea.removeCaretListener(expressionCaretListener);
        
        try
        {
          // Replaces only the characters between the braces. For "{ab}" with the caret at 2, it
          // removes two characters from index 1, inserts the image there, and puts the caret just
          // before the '}'.
          expTextArea.getBuffer().remove(prevIdx + 1, nextIdx - prevIdx - 1);
          expTextArea.getBuffer().insert(prevIdx + 1, image);
          
          expTextArea.setCaretPosition(prevIdx + 1 + image.length());
          
        } catch (Exception ex)
        {
          Logger.getLogger("ag.expression_builder").warn("Cannot replace text", ex);
        }
        
        // Reattached after the edit even when it failed, because failures are caught above.
        expTextArea.addCaretListener(expressionCaretListener);
      }
    }
  }
  
  /**
   * Rows of the function table (name, parameters footprint, declaration, category), sorted by name.
   */
  @SuppressWarnings("unchecked")
  public static Vector<Vector<String>> getFunctionsForChooser()
  {
    // Each row is copied into a new Vector, so callers can change the returned rows without
    // altering the shared table model; the strings themselves are shared.
    Vector<Vector<String>> res = new Vector<Vector<String>>();
    for (Object row : FUNCTIONS_TABLE_MODEL.getDataVector())
    {
      res.add(new Vector<String>((Vector<String>) row));
    }
    return res;
  }
  
  static
  {
    // Runs once at class load, building rows from the function map of an Evaluator created with no
    // table.
    Vector<Vector<String>> functions = new Vector();
    
    Map<String, Function> functionDefs = new Evaluator((DataTable) null).getFunctions();
    
    for (String fName : functionDefs.keySet())
    {
      Function f = functionDefs.get(fName);
  
      // Functions in the system category are left out of the table.
      if (!Functions.GROUP_SYSTEM.equals(f.getCategory()))
      {
        Vector<String> row = new Vector();
        row.add(fName);
        row.add(f.getParametersFootprint());
        // The declaration column is HTML with the name in bold and the return value greyed; a
        // function with no return value shows "Null".
        row.add(MessageFormat.format("<html><b>{0}</b>({1}):<span style=\"color: #585858\">{2}</span></html>", new Object[] {fName, f.getParametersFootprint(), f.getReturnValue() != null ? f.getReturnValue() : "Null"}));
        row.add(f.getCategory());
        functions.add(row);
      }
    }
    
    // Rows are sorted by String.compareTo on the name, which is case-sensitive, so uppercase names
    // come before lowercase ones.
    Collections.sort(functions, new Comparator<Vector<String>>()
    {
      public int compare(Vector<String> o1, Vector<String> o2)
      {
        String name1 = o1.get(0);
        String name2 = o2.get(0);
        return name1.compareTo(name2);
      }
    });
    
    // The model is assigned at the end of the block, after sorting, so every reader sees the
    // finished rows.
    FUNCTIONS_TABLE_MODEL =
        new DefaultTableModel(functions, new Vector(Arrays.asList(new String[] {Cres.get().getString("name"),
                                                                           "Parameters Footprint -- HIDDEN",
                                                                           Pres.get().getString("fDeclaration"),
                                                                           Pres.get().getString("fCategory")})));
  }
  
  public Evaluator getEvaluator()
  {
    // Returns the same evaluator used by the buttons, with every resolver registered in the
    // constructor.
    return evaluator;
  }
  
  private void setReferencesSchema(String referencesSchema)
  {
    // Called only from the constructor, with the first resolver key.
    this.referencesSchema = referencesSchema;
  }
}
