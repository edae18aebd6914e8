/*
 * Backs a dialog for editing a table cell's expression. It offers a server-data tree, a function
 * chooser, a list of configured references and a small editor for the reference under the caret.
 * showDialog loads state from the cell editor through setupExpressionEditorParams, and OK writes
 * the text back with setData. setExpressionText finds the reference at the caret and reloads the
 * reference editor when that reference differs. Edits made in the reference editor come back
 * through ReferenceChangeListener, which splices the new reference image into the text between
 * braces. Tree clicks and list selections insert text in the browser through a client-side script
 * call.
 */
package com.renretec.web.model;

import com.icesoft.faces.component.ext.HtmlInputText;
import com.icesoft.faces.context.effects.Effect;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableEditorModel;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.entityselector.Parameters;
import com.renretec.aggregate.component.expressionbuilder.ExpressionBuilder;
import com.renretec.aggregate.component.expressionbuilder.ReferenceFormat;
import com.renretec.aggregate.component.expressionbuilder.ReferenceListElement;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.DataTableUIProducer;
import com.renretec.linkserver.web.TreeProducer;
import com.renretec.web.SessionContext;
import com.renretec.web.action.OkCancelButtons;
import com.renretec.web.action.Utilities;
import com.renretec.web.resource.ResourceManager;
import com.renretec.web.visualization.tree.TreeUIProducer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.event.ValueChangeEvent;

import org.icefaces.ace.util.ComponentUtils;

/**
 * Dialog model for one expression cell. setEditor must be called before showDialog, because
 * parameter setup, evaluation and the tree all read the cell editor.
 */
public class EmbeddedExpressionEditor extends AbstractRenderable implements EmbeddedEditor
{
  /**
   * Short ids of components in the facelet. The getExtended getters resolve them to full client
   * ids for use in scripts.
   */
  public static final String EXPRESSION_TEXT_AREA_ID = "expression";
  public static final String CARET_POSITION_ID = "caretPosition";
  public static final String IS_EXPRESSION_IN_FOCUS_ID = "isExpressionInFocus";
  public static final String EVALUATE_ID = "evaluate";

  private Context defaultContext;
  private DataTable defaultTable;

  private CellEditor editor;
  private Tree systemTree;

  /**
   * Built on the first evaluation from the cell editor's context manager, caller controller,
   * defaultContext and defaultTable, then reused for later evaluations.
   */
  private Evaluator evaluator;
  private FunctionChooser functionChooser;
  private String expressionText;
  /**
   * Index into expressionText that is used to find the reference under the caret. It must be set
   * before setExpressionText is called, because that method reads it.
   */
  private int caretPosition = 0;
  /**
   * Reference found at the caret by the last setExpressionText call. It is the source of the
   * reference editor's table.
   */
  private Reference currentReference;
  private WebDataTableEditor referenceEditor;
  /**
   * Filled from the field's editor options only while the list is empty, so opening the dialog
   * again does not add duplicates.
   */
  private final List<ReferenceListElement> editorOptionsReferences = new LinkedList<ReferenceListElement>();
  /**
   * A single instance that is registered on the reference editor when the editor is created.
   */
  private final PropertyChangeListener referenceListener = new ReferenceChangeListener();

  public EmbeddedExpressionEditor(SessionContext sessionContext)
  {
    super(sessionContext);
    FACELET = "editor/expression-dialog.xhtml";
  }
  
  @Override
  public String getTitle()
  {
    return getResourceManager().getResourceString("webDesktop_ExpressionEditor_title");
  }

  public String getExpressionId()
  {
    return EXPRESSION_TEXT_AREA_ID;
  }

  public String getCaretPositionId()
  {
    return CARET_POSITION_ID;
  }

  public String getExpressionInFocusId()
  {
    return IS_EXPRESSION_IN_FOCUS_ID;
  }

  public String getEvaluateId()
  {
    return EVALUATE_ID;
  }

  public Collection<String> getOperations() {
    return ExpressionBuilder.BASIC_OPERATIONS;
  }
  
  /**
   * Chooses the icon from a syntax check only. Any exception while parsing or validating gives the
   * invalid icon, so the check never reaches the caller as an error.
   */
  public String getEvaluateButtonImage()
  {
    try
    {
      Expression expression = new Expression(getExpressionText());
      ExpressionUtils.validateSyntax(expression, false);
      return ResourceManager.getIconPath("cm_valid");
    } catch (Exception ex)
    {
      return ResourceManager.getIconPath("cm_invalid");
    }
  }

  /**
   * Evaluates the text and shows a table result in a table dialog and any other result as a
   * message. Catching Throwable means every evaluation failure is logged at info level and shown
   * to the user as an error dialog.
   */
  private void evaluate(String text)
  {
    if(evaluator == null)
    {
      DataTableEditorModel editorModel = editor.getEditor().getEditorModel();
      evaluator = new Evaluator(editorModel.getContextManager(), defaultContext, defaultTable, editorModel.getCallerController());
    }

    Expression expression = new Expression(text);

    try
    {
      Object result = evaluator.evaluate(expression);

      // A null result falls to the else branch, which prints "null" without a type name.
      if (result != null && result instanceof DataTable)
      {
        String title = Pres.get().getString("ebExpEvaluatedTo") + Cres.get().getString("dtDataTable");
        DataTableUIProducer datatableUI = new DataTableUIProducer((DataTable) result, title, true, getSessionContext(), null, null);

        Utilities.showDialog(getSessionContext(), datatableUI.execute(), new OkCancelButtons(getSessionContext())
        {
          @Override
          public boolean additionalOkCondition()
          {
            return true;
          }
        }, null, true);
      } else
      {
        // A non-table result is shown with its simple class name, for example a value 5 of type
        // Integer shows as "5 (Integer)" after the prefix.
        String dialogText = Pres.get().getString("ebExpEvaluatedTo") + (result != null ? result.toString() + " (" + result.getClass().getSimpleName() + ")" : "null");
        Utilities.showMessage(getSessionContext(), dialogText, Pres.get().getString("ebEvaluationResult"), true);
      }
    } catch (Throwable ex)
    {
      Log.WEB.info(Pres.get().getString("ebEvaluationError"), ex);
      Utilities.showError(getSessionContext(), ex.getMessage(), Pres.get().getString("ebEvaluationError"), null, true);
    }
  }

  public void evaluateExpression(ActionEvent event)
  {
    evaluate(getExpressionText());
  }
  
  /**
   * Evaluates only the reference currently held in the reference editor. An empty image is
   * skipped, so nothing is shown.
   */
  public void evaluateReference()
  {
    Reference ref = ReferenceFormat.getReferenceFromTable(referenceEditor.getEditorModel().getDataTable());
    if(ref != null && !ref.getImage().isEmpty()){
      evaluate(new Expression(ref).getText());
    }
  }

  public String getExpressionText()
  {
    return expressionText;
  }

  /**
   * Updating the text also updates the reference at the current caret. The reference editor's
   * table is reset only when that reference differs from the one already shown, so its current
   * state is kept otherwise.
   */
  public void setExpressionText(String text)
  {
    expressionText = text;
    
    currentReference = ExpressionBuilder.getReferenceFromExpression(getExpressionText(), getCaretPosition());
    Reference ref = ReferenceFormat.getReferenceFromTable(getReferenceEditor().getEditorModel().getDataTable());
    if(referenceEditor == null){
      initReferenceEditor();
    }
    if(!Util.equals(ref, currentReference))
    {
      referenceEditor.resetVariableValue(ReferenceFormat.getDataTableForReference(currentReference));
    }    
  }

  /**
   * Built once per instance and cached afterwards. Each node's default action inserts that node's
   * reference into the expression. The tree is expanded to defaultContext, so showDialog must have
   * set defaultContext before the first call.
   */
  public Tree getSystemTree()
  {
    if (systemTree == null)
    {
      TreeProducer treeModelProvider = new TreeProducer(getSessionContext(), false, false, false, 
              false, null, defaultContext)
      {
        @Override
        public void setupInfo(TreeNode node, Object object, CallerController callerController)
        {
          super.setupInfo(node, object, callerController);
          node.setDefaultAction(new EditExpressionAction(node));
        }
      };

      treeModelProvider.setTreeParameters(new Parameters(
                null, 
                getEditor().getEditor().getEditorModel().getContextManager()).
                showVars().
                showFuncs().
                allowMasks().
                showFields());

      TreeUIProducer treeUIProducer = new TreeUIProducer(getSessionContext(), treeModelProvider, true, Server.getContextManager().getRoot());
      systemTree = treeUIProducer.execute();

      systemTree.expandPath(defaultContext.getPath(), true, false);
    }

    return systemTree;
  }

  public FunctionChooser getFunctionChooser()
  {
    if (functionChooser == null)
    {
      functionChooser = new FunctionChooser(getSessionContext());
    }

    return functionChooser;
  }

  /**
   * Inserts the first selected row of the references table into the expression on the client at
   * the caret.
   */
  public void referenceSelected(AjaxBehaviorEvent e)
  {
    ReferenceListElement reference = (ReferenceListElement)((org.icefaces.ace.component.datatable.DataTable)e.getSource()).getStateMap().getSelected().iterator().next();
    // Inserts the reference image between braces.
    Utilities.executeJavaScript(getSessionContext(), "insertOperationIntoExpression('{" + reference.getReference().getImage() + "}');", true);
  }

  /**
   * OK copies the text into the cell editor and always allows the dialog to close. On close, a
   * browser-side validation interval is cleared if one exists.
   */
  public void showDialog(ActionEvent e)
  {
    OkCancelButtons dialogButtons = new OkCancelButtons(getSessionContext())
    {
      @Override
      public boolean additionalOkCondition()
      {
        getEditor().setData(getExpressionText());
        return true;
      }
    };
    addCloseListener(new RenderableClosedListener()
    {
      @Override
      public void renderableClosed()
      {
        Utilities.executeJavaScript(getSessionContext(), "if(document.expressionEditorValidationTimer) { clearInterval(document.expressionEditorValidationTimer); delete document.expressionEditorValidationTimer; }", true);
      }
    });

    setupExpressionEditorParams();

    Utilities.showDialog(sessionContext, this, dialogButtons, null, true);
  }

  /**
   * Reads the default context and the current cell value into this editor. It also reads the
   * field's editor options, a table whose first record holds a "table" field and a "references"
   * table with "reference" and "description" fields. Any exception is logged as a warning, and the
   * fields already set keep their values.
   */
  private void setupExpressionEditorParams()
  {
    try
    {
      defaultContext = getEditor().getEditor().getEditorModel().getContext();
      // A null cell value becomes an empty expression.
      setExpressionText(getEditor().getData() == null ? "" : (String) getEditor().getData());

      FieldFormat ff = getEditor().getFieldFormat();

      if (ff != null && ff.getEditorOptions() != null)
      {
        DataRecord options = new DataTable(ff.getEditorOptions()).rec();
        
        // Set only while it is still null, so the first table taken from the options is kept for
        // the life of this instance.
        if(defaultTable == null)
        {
          defaultTable = options.getDataTable("table");
        }
        
        if(editorOptionsReferences.isEmpty())
        {
          for (DataRecord rec : options.getDataTable("references"))
          {
            editorOptionsReferences.add(new ReferenceListElement(new Reference(rec.getString("reference")), rec.getString("description")));
          }
        }
      }
    } catch (Exception ex)
    {
      Log.DATATABLEEDITOR.warn("Error while trying to setup Expression Editor parameters", ex);
    }
  }

  public Context getDefaultContext()
  {
    return defaultContext;
  }

  public DataTable getDefaultTable()
  {
    return defaultTable;
  }

  @Override
  public String getIcon()
  {
    FieldFormat ff = editor.getFieldFormat();

    if (ff.getIcon() != null)
    {
      return ff.getIcon();
    }

    return null;
  }
  
  public CellEditor getEditor()
  {
    return editor;
  }

  /**
   * Every call reloads the editor's table from currentReference and clears its row model. As a
   * result, the page always renders the reference under the caret.
   */
  public WebDataTableEditor getReferenceEditor()
  {
    if(referenceEditor == null)
    {
      initReferenceEditor();
    }
    referenceEditor.getEditorModel().setDataTable(ReferenceFormat.getDataTableForReference(currentReference));
    referenceEditor.emptyRowModel();
    
    return referenceEditor;
  }
  
  /**
   * Creates the reference editor with a dynamic model bound to defaultContext and registers
   * referenceListener on it. The listener is how edits reach the expression text.
   */
  private void initReferenceEditor()
  {
    DataTableEditorModel editorModel = new DataTableEditorModel();
    editorModel.setContext(defaultContext);    
    editorModel.setDataTable(ReferenceFormat.getDataTableForReference(currentReference));
    editorModel.updateVisibleFieldMapping();
    editorModel.setDynamic(true);
    referenceEditor = new WebDataTableEditor(getSessionContext(), editorModel, true, null);
    referenceEditor.addPropertyChangeListener(referenceListener);
  }
  
  public List<ReferenceListElement> getReferences()
  {
    return editorOptionsReferences;
  }
  
  public void expressionFocusChanged(ValueChangeEvent e)
  {
    int caret = Integer.valueOf((String)e.getNewValue());
  }

  @Override
  public void setEditor(CellEditor editor)
  {
    this.editor = editor;
  }

  @Override
  public void shutdown()
  {
  }
  
  /**
   * Default action for server tree nodes. It has no title, description or icon, it is always
   * enabled and immediate, and only actionPerformed does any work.
   */
  private class EditExpressionAction implements Action
  {
    private final TreeNode node;

    public EditExpressionAction(TreeNode node)
    {
      this.node = node;
    }

    @Override
    public String getTitle()
    {
      return null;
    }

    @Override
    public String getDescription()
    {
      return null;
    }

    @Override
    public String getIcon()
    {
      return null;
    }

    @Override
    public boolean isEnabled()
    {
      return true;
    }

    @Override
    public boolean isImmediate()
    {
      return true;
    }

    @Override
    public void actionPerformed(WebActionEvent e)
    {
      // Wraps the node's reference image in braces and inserts it on the client, the same way
      // referenceSelected does.
      Utilities.executeJavaScript(getSessionContext(), "insertOperationIntoExpression('{" + node.getWrapper().getReference().getImage() + "}');", true);
    }

    @Override
    public void processJSFEvent(ActionEvent e)
    {
      
    }

    @Override
    public Effect getFinalEffect() {
      return null;
    }
  }
  /**
   * Writes reference editor changes back into the expression text by replacing the reference that
   * encloses the caret.
   */
  private class ReferenceChangeListener implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      // The hidden input holds "1" while the expression area has focus. The splice runs only when
      // the input is missing or holds any other value.
      HtmlInputText expr = (HtmlInputText)ComponentUtils.findComponent(
              FacesContext.getCurrentInstance().getViewRoot(), 
              getExpressionInFocusId());
      boolean exprInFocus = expr != null && expr.getValue().equals("1");
      
      if(!exprInFocus){
        String expression = getExpressionText();
        // Searches backward for '{' and forward for '}' from the caret. Both must be found, with no
        // '}' between the '{' and the caret, otherwise the caret is not treated as being inside a
        // reference and nothing changes.
        int prevIdx = expression.lastIndexOf('{', getCaretPosition());
        int nextIdx = expression.indexOf('}', getCaretPosition());
        // Example: for "a+{x}" with the caret at 3, prevIdx is 2 and nextIdx is 4, and no '}'
        // comes before index 3, so the caret is inside. For "{x}+1" with the caret at 4, no '}'
        // follows the caret, so nothing changes.
        if(prevIdx != -1 && nextIdx != -1 && expression.lastIndexOf('}', getCaretPosition() - 1) < prevIdx)
        {
          // An empty image from the editor leaves the expression unchanged.
          Reference ref = ReferenceFormat.getReferenceFromTable(referenceEditor.getEditorModel().getDataTable());
          String image = ref.getImage();
          if(image.length() == 0) 
            return;
          
          // Keeps the braces and replaces only what lies between them. With image "y", "a+{x}"
          // becomes "a+{" + "y" + "}", which is "a+{y}".
          expression = expression.substring(0, prevIdx + 1) + image + expression.substring(nextIdx);
          // The caret is moved inside the new braces before the text is set, so that
          // setExpressionText picks up the spliced reference and not the old one.
          setCaretPosition(prevIdx + 1);
          setExpressionText(expression);
        }
      }
    }
  }
  
  /**
   * Caption getters read localized strings from the Pres and Cres bundles.
   */
  public String getServerDataCaption()
  {
    return Pres.get().getString("ebServerData");
  }

  public String getReferenceEditorCaption()
  {
    return Pres.get().getString("ebReferenceEditor");
  }

  public String getEvaluateButtonCaption()
  {
    return Pres.get().getString("ebEvaluate");
  }

  public String getDefaultContextCaption()
  {
    return Cres.get().getString("conDefaultContext");
  }

  public String getDefaultTableCaption()
  {
    return Cres.get().getString("conDefaultDataTable");
  }

  public String getFunctionsButtonCaption()
  {
    return Pres.get().getString("ebFunctions");
  }

  public String getReferencesCaption()
  {
    return Pres.get().getString("ebRelativeReferences");
  }
  
  public String getResolveButtonCaption()
  {
    return Cres.get().getString("resolve");
  }

  /**
   * Resolves the short component id to the client id that the rendered page uses.
   */
  public String getExtendedExpressionId()
  {
    return ComponentUtils.findComponentClientId(EXPRESSION_TEXT_AREA_ID);
  }

  public String getExtendedCaretPositionId()
  {
    return ComponentUtils.findComponentClientId(CARET_POSITION_ID);
  }

  public String getExtendedExpressionInFocusId()
  {
    return ComponentUtils.findComponentClientId(IS_EXPRESSION_IN_FOCUS_ID);
  }
  
  public String getExtendedEvaluateId()
  {
    return ComponentUtils.findComponentClientId(EVALUATE_ID);
  }

  public int getCaretPosition()
  {
    return caretPosition;
  }

  public void setCaretPosition(int caretPosition)
  {
    this.caretPosition = caretPosition;
  }
}
