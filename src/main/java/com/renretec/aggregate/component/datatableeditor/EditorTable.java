/*
 * Displays and edits a data table as a JIDE group table for an owning DataTableEditor. That editor
 * supplies the model, the data table and user settings, and it converts view coordinates to
 * data-table record and field indices. The constructor sets look, selection and header menus from
 * the editor model's vertical, full and read-only modes. It then installs type defaults only for
 * field types found in the table format. Renderer and editor lookup check selection values first,
 * then per-field entries stored through setRenderer and setEditor, then column and class defaults.
 * Mouse listeners build a right-click menu of copy, paste and reset actions, and the start and end
 * of each edit are reported back to the editor.
 */
package com.renretec.aggregate.component.datatableeditor;

import com.jidesoft.combobox.DateModel;
import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.converter.ColorConverter;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.ColorCellRenderer;
import com.jidesoft.grid.DefaultGroupRow;
import com.jidesoft.grid.FontNameCellEditor;
import com.jidesoft.grid.GroupTable;
import com.jidesoft.grid.GroupTablePopupMenuCustomizer;
import com.jidesoft.grid.IPAddressCellEditor;
import com.jidesoft.grid.SelectTablePopupMenuCustomizer;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TreeTableUtils;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.util.AncestorAdapter;
import com.renretec.aggregate.client.util.EventInterceptor;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableEditorModel;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.ValidationException;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.PopupDialog;
import com.renretec.aggregate.component.datatableeditor.editor.BooleanEditor;
import com.renretec.aggregate.component.datatableeditor.editor.ColorEditor;
import com.renretec.aggregate.component.datatableeditor.editor.ContextMaskEditor;
import com.renretec.aggregate.component.datatableeditor.editor.DataEditor;
import com.renretec.aggregate.component.datatableeditor.editor.DataTableEditorEditor;
import com.renretec.aggregate.component.datatableeditor.editor.DateTimeEditor;
import com.renretec.aggregate.component.datatableeditor.editor.ExpressionEditor;
import com.renretec.aggregate.component.datatableeditor.editor.FloatEditor;
import com.renretec.aggregate.component.datatableeditor.editor.GenericEditor;
import com.renretec.aggregate.component.datatableeditor.editor.HexEditor;
import com.renretec.aggregate.component.datatableeditor.editor.PeriodEditor;
import com.renretec.aggregate.component.datatableeditor.editor.SelectionValuesEditor;
import com.renretec.aggregate.component.datatableeditor.editor.SpinnerEditor;
import com.renretec.aggregate.component.datatableeditor.editor.TargetActivatorEditor;
import com.renretec.aggregate.component.datatableeditor.editor.TextAreaEditor;
import com.renretec.aggregate.component.datatableeditor.editor.TextEditor;
import com.renretec.aggregate.component.datatableeditor.editor.TimeEditor;
import com.renretec.aggregate.component.datatableeditor.renderer.ActiveRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.BarRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.BooleanRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.BytesRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.ContextRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.DataRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.DataTableEditorRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.DateTimeRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.DoubleRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.EmbeddedTextAreaRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.EventLevelRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.ExpressionRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.FieldNameRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.FloatRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.FontRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.GenericRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.HexRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.NumberRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.PasswordRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.PeriodRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.ReadOnlyBooleanRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.ReferenceRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.RowNumberRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.TextAreaRenderer;
import com.renretec.aggregate.component.datatableeditor.renderer.TextRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class EditorTable extends GroupTable
{

  /**
   * Upper bound in pixels for the record-number column, applied in the constructor only when model
   * column 0 is that column.
   */
  private static final int ROW_NUMBER_COLUMN_MAX_WIDTH = 100;

  /**
   * Owning editor, shared by every listener and action here; getEditor returns it, unlike
   * getCellEditor, which returns a cell editor.
   */
  private final DataTableEditor editor;

  /**
   * Set only in full mode; in other modes it stays null, and getActualCellRenderer then falls back
   * to the column or class renderer for record-number cells.
   */
  private TableCellRenderer rowNumberRenderer;
  /**
   * Also set only in full mode, and used for both field-name and field-group columns.
   */
  private TableCellRenderer fieldNameRenderer;
  /**
   * Built on first use in getActualCellRenderer, then reused for every read-only Boolean cell.
   */
  private TableCellRenderer readOnlyBooleanRenderer;
  /**
   * One shared instance, built on first use in getCellEditor and returned for every field that has
   * selection values.
   */
  private TableCellEditor selectionValuesEditor;

  /**
   * Indexed by data-table field index and sized to the field count in the constructor; a null slot
   * means no per-field renderer, so lookup falls through to the column or class default.
   */
  private final TableCellRenderer[] renderers;
  /**
   * Same layout as renderers; a null slot sends getCellEditor on to the column or class default
   * editor.
   */
  private final TableCellEditor[] editors;

  /**
   * Assigned from outside through setPopup; while it is visible, prepareRenderer does not start
   * automatic editing, and shutdown hides it.
   */
  private PopupDialog popup;

  /**
   * Runs once when the class loads: the library's default converters are set up first, then a
   * converter that turns group rows into their header text is registered and shared by all
   * instances.
   */
  static
  {
    ObjectConverterManager.initDefaultConverter();
    ObjectConverterManager.registerConverter(DefaultGroupRow.class, new ObjectConverter()
    {

      // Builds the group header label. Each condition adds a space; only the last condition, or
      // every condition under single-level grouping, adds its value, with the column name and a
      // colon before it in horizontal mode. Horizontal mode then appends the visible descendant
      // count. Example: two conditions, multi-level, last column Type with value A and 3
      // descendants gives "  Type: A (3)".
      public String toString(Object object, ConverterContext context)
      {

        if (object instanceof DefaultGroupRow)
        {
          DefaultGroupRow row = (DefaultGroupRow) object;
          StringBuffer buf = new StringBuffer();

          // The cast requires group rows to come from a DataTableEditor.GroupTableModel; any other
          // tree model would make this throw ClassCastException.
          DataTableEditor.GroupTableModel defaultGroupTableModel = (DataTableEditor.GroupTableModel) row.getTreeTableModel();
          boolean vertical = defaultGroupTableModel.getEditor().getModel().isVerticalMode();

          for (int i = 0; i < row.getNumberOfConditions(); i++)
          {
            buf.append(" ");

            if (defaultGroupTableModel.isSingleLevelGrouping() || i == row.getNumberOfConditions() - 1)
            {
              if (!vertical)
              {
                // The condition's column index is resolved against the actual ungrouped model to
                // get its header name.
                buf.append(defaultGroupTableModel.getActualModel().getColumnName(row.getConditionColumn(i)));
                buf.append(": ");
              }

              buf.append(row.getConditionValue(i));
            }
          }

          if (!vertical)
          {
            int allVisibleChildrenCount = TreeTableUtils.getDescendantCount(row.getTreeTableModel(), row, true, true);
            buf.append(" (").append(allVisibleChildrenCount).append(")");
          }

          return buf.toString();
        } else
        {
          // Objects other than group rows get no text.
          return null;
        }
      }

      // Reports support for every object, although toString returns null for anything that is not
      // a group row.
      public boolean supportToString(Object object, ConverterContext context)
      {
        return true;
      }

      // Conversion is one-way: group rows are never parsed back from text, which matches
      // supportFromString below.
      public Object fromString(String string, ConverterContext context)
      {
        return null;
      }

      public boolean supportFromString(String string, ConverterContext context)
      {
        return false;
      }
    });
  }

  /**
   * The order matters: listeners and header menus come first, then mode-dependent appearance, then
   * default renderers and editors by field type. The per-field arrays come last and are sized to
   * the data table's field count at this moment.
   */
  public EditorTable(final DataTableEditor editor, TableModel model)
  {
    super(model);
    this.editor = editor;

    // Disable the table's Esc key binding
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        "none");

    addFocusListener(new EditorFocusListener());
    addMouseMotionListener(new EditorMouseMotionListener());

    // A single listener instance is kept so that the object added through EventInterceptor when
    // the table joins a window hierarchy is the same one removed when it leaves.
    final MouseListener ml = new EditorMouseListener();

    addAncestorListener(new AncestorAdapter()
    {

      @Override
      public void ancestorAdded(AncestorEvent event)
      {
        EventInterceptor.addMouseListener(EditorTable.this, ml);
      }

      @Override
      public void ancestorRemoved(AncestorEvent event)
      {
        EventInterceptor.removeMouseListener(EditorTable.this, ml);
      }

    });

    // The auto-resize entry is offered in every mode; the grouping, column chooser and select
    // entries appear only in horizontal mode. Each customizer swaps the library's menu text for
    // localized strings.
    TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(this);
    installer.addTableHeaderPopupMenuCustomizer(new I18nAutoResizePopupMenuCustomizer());

    if (!editor.getModel().isVerticalMode())
    {
      installer.addTableHeaderPopupMenuCustomizer(new I18nGroupTablePopupMenuCustomizer());
      installer.addTableHeaderPopupMenuCustomizer(new I18nTableColumnChooserPopupMenuCustomizer());
      installer.addTableHeaderPopupMenuCustomizer(new I18nSelectTablePopupMenuCustomizer());
    }

    setExpandedIcon(ResourceManager.getImageIcon("dte_collapse"));
    setCollapsedIcon(ResourceManager.getImageIcon("dte_expand"));

    // Tree lines are drawn only in horizontal mode.
    setShowLeafNodeTreeLines(!editor.getModel().isVerticalMode());
    setShowTreeLines(!editor.getModel().isVerticalMode());
    setTreeLineColor(Color.BLACK);
    setGridColor(Color.GRAY.brighter());

    // Row heights follow each renderer's preferred height and are recomputed when widths change,
    // so multi-line renderers can grow their rows.
    setAutoSelectTextWhenStartsEditing(true);
    setAutoStartCellEditing(true);
    setRespectRenderPreferredHeight(true);
    setCalculateRowHeightsOnWidthChange(true);
    setKeepRowHeights(true);
    setVariousRowHeights(true);
    // Automatic row resizing is turned on only in full mode.
    if (editor.getModel().isFullMode())
    {
      setRowAutoResizes(true);
    }
    setEditorAutoCompletionMode(0);

    if (editor.getModel().isVerticalMode())
    {
      setIndent(8);
    }

    // Outside full mode the table is drawn bare: no header, grid, border or cell spacing, and no
    // cell selection.
    if (!editor.getModel().isFullMode())
    {
      setTableHeader(null);
      setShowGrid(false);
      setBorder(BorderFactory.createEmptyBorder());
      setIntercellSpacing(new Dimension(0, 0));
      setCellSelectionEnabled(false);
    } else
    {
      rowNumberRenderer = new RendererWrapper(editor, new RowNumberRenderer(editor));
      fieldNameRenderer = new RendererWrapper(editor, new FieldNameRenderer(editor));

      // With both a context and an entity, single cells can be selected; otherwise whole rows can
      // be selected unless the model is read-only, and columns never can.
      if (editor.getModel().getContext() != null && editor.getModel().getEntity() != null)
      {
        setCellSelectionEnabled(true);
      } else
      {
        setRowSelectionAllowed(!editor.getModel().isReadOnly());
        setColumnSelectionAllowed(false);
      }
      // Only the bottom and right edges get a gray line.
      setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, Color.GRAY));
    }

    // Drag and drop is enabled under the same context-and-entity condition that allows cell
    // selection in full mode.
    if (editor.getModel().getContext() != null && editor.getModel().getEntity() != null)
    {
      setDragEnabled(true);
      setTransferHandler(new TableEditorTransferHandler());
    }

    // Asks the original model whether model column 0 holds record numbers before capping that
    // column's width.
    if (editor.getOriginalTableModel().isRecordNumberCell(0))
    {
      getColumnModel().getColumn(0).setMaxWidth(ROW_NUMBER_COLUMN_MAX_WIDTH);
    }

    // Typing into a focused cell hands keyboard focus to the cell editor that starts.
    setSurrendersFocusOnKeystroke(true);

    // The format decides which type-specific defaults are installed: each hasFields code below
    // guards the renderer and editor for the class paired with it, so tables without such fields
    // keep the inherited defaults.
    TableFormat format = editor.getDataTable().getFormat();

    // Object and String share the generic renderer, and Integer and Long share the number
    // renderer; every default is wrapped in a RendererWrapper bound to the owning editor.
    setDefaultRenderer(Object.class, new RendererWrapper(editor, new GenericRenderer(getEditor())));
    setDefaultRenderer(String.class, new RendererWrapper(editor, new GenericRenderer(getEditor())));
    setDefaultRenderer(Integer.class, new RendererWrapper(editor, new NumberRenderer(getEditor())));
    setDefaultRenderer(Long.class, new RendererWrapper(editor, new NumberRenderer(getEditor())));
    setDefaultRenderer(Float.class, new RendererWrapper(editor, new FloatRenderer(getEditor())));
    setDefaultRenderer(Double.class, new RendererWrapper(editor, new DoubleRenderer(getEditor())));
    setDefaultRenderer(Boolean.class, new RendererWrapper(editor, new BooleanRenderer()));

    if (format.hasFields('D'))
    {
      setDefaultRenderer(Date.class, new RendererWrapper(editor, new DateTimeRenderer(editor, editor.getUserSettings()
          .getDateTimePattern())));
    }
    if (format.hasFields('C'))
    {
      setDefaultRenderer(Color.class, prepareColorRenderer(true));
    }
    if (format.hasFields('A'))
    {
      setDefaultRenderer(Data.class, new RendererWrapper(editor, new DataRenderer(1)));
    }
    if (format.hasFields('T'))
    {
      setDefaultRenderer(DataTable.class, new RendererWrapper(editor, new DataTableEditorRenderer(editor)));
    }
    // Number.class gets no renderer above, so this reaches the inherited default; only renderers
    // that are DefaultTableCellRenderer instances are switched to left alignment, and the rest are
    // left as they are.
    processDefaultRenderer(getDefaultRenderer(Number.class));
    processDefaultRenderer(getDefaultRenderer(Float.class));

    // The false flag is the same argument that is set to true for password fields in
    // createCustomCellEditor.
    setDefaultEditor(Object.class, new GenericEditor(getEditor(), false));
    setDefaultEditor(Number.class, new GenericEditor(getEditor(), false));
    setDefaultEditor(Float.class, new FloatEditor(getEditor()));

    setDefaultEditor(Boolean.class, new BooleanEditor());
    if (format.hasFields('C'))
    {
      setDefaultEditor(Color.class, new ColorEditor());
    }
    if (format.hasFields('D'))
    {
      // The default date editor shows date and time using the date-time pattern; the "date" field
      // editor in createCustomCellEditor uses the date-only pattern instead.
      setDefaultEditor(Date.class, new DateTimeEditor(prepareDateModel(true), true));
    }
    if (format.hasFields('A'))
    {
      ContextManager cm = editor.getModel().getContextManager();
      // The Data editor is built with the model's context manager and context as they stand now.
      setDefaultEditor(Data.class, new DataEditor(editor, cm, editor.getModel().getContext(), DataEditor.DATA_FIELD_COMPONENT));
    }
    if (format.hasFields('T'))
    {
      setDefaultEditor(DataTable.class, new DataTableEditorEditor(editor));
    }

    // Sized once here to the current field count; setRenderer and setEditor expect field indices
    // within that range.
    renderers = new TableCellRenderer[editor.getDataTable().getFieldCount()];
    editors = new TableCellEditor[editor.getDataTable().getFieldCount()];
  }

  /**
   * Keyboard navigation stops only on cells the model reports as editable.
   */
  public boolean isCellNavigable(int row, int column)
  {
    return getModel().isCellEditable(row, column);
  }

  /**
   * Maps the field format's editor name to a renderer, or returns null when the field has no
   * editor name or the name is not listed. The names bar, bytes, reference, box and eventLevel get
   * a renderer here but no editor in createCustomCellEditor. The expression renderer is the only
   * one returned without a RendererWrapper.
   */
  TableCellRenderer createCustomCellRenderer(int dataTableField)
  {
    // The field format is read from the table format, not from a record's own format.
    FieldFormat ff = editor.getModel().getDataTable().getFormat().getField(dataTableField);

    if (ff.getEditor() != null)
    {
      if (ff.getEditor().equals("date"))
      {
        return new RendererWrapper(editor, new DateTimeRenderer(editor, (editor).getUserSettings()
            .getDatePattern()));
      }

      if (ff.getEditor().equals("time"))
      {
        return new RendererWrapper(editor, new DateTimeRenderer(editor, (editor).getUserSettings()
            .getTimePattern()));
      }

      if (ff.getEditor().equals("period"))
      {
        return new RendererWrapper(editor, new PeriodRenderer(editor, ff.getEditorOptions()));
      }

      if (ff.getEditor().equals("context"))
      {
        return new RendererWrapper(editor, new ContextRenderer(editor));
      }

      if (ff.getEditor().equals("bar"))
      {
        return new RendererWrapper(editor, new BarRenderer(ff.getEditorOptions()));
      }

      if (ff.getEditor().equals("bytes"))
      {
        return new RendererWrapper(editor, new BytesRenderer(editor, ff.getEditorOptions()));
      }

      if (ff.getEditor().equals("image"))
      {
        return new RendererWrapper(editor, new DataRenderer(2));
      }

      if (ff.getEditor().equals("sound"))
      {
        return new RendererWrapper(editor, new DataRenderer(3));
      }

      if (ff.getEditor().equals("hex"))
      {
        return new RendererWrapper(editor, new HexRenderer(editor));
      }

      if (ff.getEditor().equals("textarea"))
      {
        return new RendererWrapper(editor, new TextAreaRenderer(editor, ff));
      }

      if (ff.getEditor().equals("etextarea"))
      {
        return new RendererWrapper(editor, new EmbeddedTextAreaRenderer(editor, ff));
      }

      if (ff.getEditor().equals("text"))
      {
        return new RendererWrapper(editor, new TextRenderer(editor));
      }

      if (ff.getEditor().equals("expression"))
      {
        return new ExpressionRenderer(editor);
      }

      if (ff.getEditor().equals("reference"))
      {
        return new RendererWrapper(editor, new ReferenceRenderer(editor));
      }

      if (ff.getEditor().equals("password"))
      {
        return new RendererWrapper(editor, new PasswordRenderer(editor));
      }

      // A box field shows only a 16 by 16 colour swatch, because the colour renderer is built with
      // its value text hidden.
      if (ff.getEditor().equals("box"))
      {
        return new RendererWrapper(editor, prepareColorRenderer(false));
      }

      if (ff.getEditor().equals("font"))
      {
        return new RendererWrapper(editor, new FontRenderer(editor));
      }

      if (ff.getEditor().equals("eventLevel"))
      {
        return new RendererWrapper(editor, new EventLevelRenderer());
      }

    }

    return null;
  }

  /**
   * Maps the field format's editor name to a cell editor, or returns null when there is no name or
   * it is not listed. The names contextmask, target, activator, dtext, ip and spinner are handled
   * only here and have no custom renderer. Context-based and data editors need the model's context
   * manager and give null without one.
   */
  TableCellEditor createCustomCellEditor(int dataTableField)
  {
    FieldFormat ff = editor.getModel().getDataTable().getFormat().getField(dataTableField);
    ContextManager contextManager = editor.getModel().getContextManager();

    if (ff.getEditor() != null)
    {
      if (ff.getEditor().equals("date"))
      {
        // The date field editor uses the date-only pattern, unlike the default date-time editor
        // installed in the constructor.
        return new DateTimeEditor(prepareDateModel(false), false);
      }

      if (ff.getEditor().equals("time"))
      {
        return new TimeEditor(editor.getUserSettings());
      }

      if (ff.getEditor().equals("period"))
      {
        return new PeriodEditor(editor, false, ff.getEditorOptions());
      }

      // contextmask and context build the same editor class and differ only in the boolean flag.
      if (ff.getEditor().equals("contextmask"))
      {
        return contextManager != null ? new ContextMaskEditor(editor, "", true, contextManager, null) : null;
      }

      if (ff.getEditor().equals("context"))
      {
        return contextManager != null ? new ContextMaskEditor(editor, "", false, contextManager, null) : null;
      }

      if (ff.getEditor().equals("textarea"))
      {
        return new TextAreaEditor(editor);
      }

      // Embedded and plain text-area fields share one editor class, although their renderers
      // differ.
      if (ff.getEditor().equals("etextarea"))
      {
        return new TextAreaEditor(editor);
      }

      if (ff.getEditor().equals("text"))
      {
        return new TextEditor(editor);
      }

      if (ff.getEditor().equals("expression"))
      {
        return new ExpressionEditor(editor, "");
      }

      if (ff.getEditor().equals("target"))
      {
        return new TargetActivatorEditor(editor, "", TargetActivatorEditor.Mode.TARGET);
      }

      if (ff.getEditor().equals("activator"))
      {
        return new TargetActivatorEditor(editor, "", TargetActivatorEditor.Mode.ACTIVATOR);
      }

      if (ff.getEditor().equals("password"))
      {
        // Password fields reuse the generic editor with the flag set to true, unlike the Object
        // and Number defaults.
        return new GenericEditor(editor, true);
      }

      if (ff.getEditor().equals("image"))
      {
        return contextManager != null ? new DataEditor(editor, contextManager, editor.getModel().getContext(),
            DataEditor.IMAGE_FIELD_COMPONENT) : null;
      }

      if (ff.getEditor().equals("sound"))
      {
        return contextManager != null ? new DataEditor(editor, contextManager, editor.getModel().getContext(),
            DataEditor.SOUND_FIELD_COMPONENT) : null;
      }

      if (ff.getEditor().equals("dtext"))
      {
        return contextManager != null ? new DataEditor(editor, contextManager, editor.getModel().getContext(),
            DataEditor.TEXT_FILE_COMPONENT) : null;
      }

      if (ff.getEditor().equals("hex"))
      {
        return new HexEditor(editor);
      }

      if (ff.getEditor().equals("font"))
      {
        return new FontNameCellEditor();
      }

      if (ff.getEditor().equals("ip"))
      {
        return new IPAddressCellEditor();
      }

      if (ff.getEditor().equals("spinner"))
      {
        return new SpinnerEditor(ff);
      }
    }

    return null;
  }

  /**
   * Left-aligns the given renderer when it is a DefaultTableCellRenderer; any other type is
   * ignored.
   */
  private void processDefaultRenderer(TableCellRenderer tce)
  {
    if (tce instanceof DefaultTableCellRenderer)
    {
      DefaultTableCellRenderer dce = (DefaultTableCellRenderer) tce;
      dce.setHorizontalAlignment(SwingConstants.LEFT);
    }
  }

  /**
   * Hides the popup dialog if one was set; the reference itself is kept.
   */
  void shutdown()
  {
    if (popup != null)
    {
      popup.setVisible(false);
    }
  }

  /**
   * Writes one value into every row of a view column. It goes straight to the original model and
   * skips cells that model reports as not editable. Example: with five rows where rows 1 and 3 are
   * locked, three cells change. The column conversion gives the same result on every pass.
   */
  void fillDown(int tableColumn, Object value)
  {
    EditorTableModel tm = editor.getOriginalTableModel();

    for (int i = 0; i < getRowCount(); i++)
    {
      int modelColumn = editor.convertTableToOriginalModelColumn(tableColumn);
      int modelRow = editor.convertTableToOriginalModelRow(i);

      if (tm.isCellEditable(modelRow, modelColumn, false))
      {
        tm.setValueAt(value, modelRow, modelColumn, false);
      }
    }
  }

  /**
   * Builds an HTML tooltip with the record index, the value or field description, the field name
   * and its type. A pointer outside any cell, or over a cell with no data-table field, falls back
   * to the standard tooltip.
   */
  @Override
  public String getToolTipText(MouseEvent event)
  {
    Point p = event.getPoint();

    int r = rowAtPoint(p);
    int c = columnAtPoint(p);

    if (r == -1 || c == -1)
    {
      return super.getToolTipText(event);
    }

    int field = editor.convertTableToDataTableField(r, c);

    if (field == -1)
    {
      return super.getToolTipText(event);
    }

    int record = editor.convertTableToDataTableRecord(r, c);
    FieldFormat ff = editor.getDataTable().getFormat().getField(field);

    String value = null;
    boolean isValue = true;

    // Password fields leave value null, so no value line is shown; a null cell value shows the
    // localized placeholder instead.
    if (record != -1)
    {
      if (!Util.equals(ff.getEditor(), "password"))
      {
        Object val = editor.getDataTable().getRecord(record).getValue(field);
        value = val != null ? val.toString() : Pres.get().getString("dteNullCellTooltip");
      }
    } else
    {
      // When the cell has no record, the field's help, description or name is shown, labelled as a
      // description.
      isValue = false;
      value = getToolTipText(ff);
    }

    if (value != null)
    {
      // Escaping happens before the br tags are inserted, so those tags survive while any markup
      // inside the value shows as plain text; lines are wrapped at 100 characters.
      value = StringUtils.wrapText(StringUtils.escapeHtml(value), 100, "<br>");
      value = value.replace("\n", "<br>");
    }

    String tooltip = "<html>";

    if (record != -1)
    {
      tooltip += "<b>" + Cres.get().getString("record") + "</b>: " + record + "<br>";
    }
    if (value != null)
    {
      tooltip += "<b>" + (isValue ? Cres.get().getString("value") : Cres.get().getString("description")) + "</b>: "
          + value + "<br>";
    }

    tooltip += "<b>" + Cres.get().getString("field") + "</b>: " + ff.getName() + "<br>";
    tooltip += "<b>" + Cres.get().getString("type") + "</b>: " + ff.getTypeName();
    tooltip += "</html>";

    return tooltip;
  }

  /**
   * Assumes the table model is a DataTableEditor.GroupTableModel; the header allows sorting,
   * reordering, resizing and multi-value filtering, with auto-filter only in horizontal mode.
   */
  protected JTableHeader createDefaultTableHeader()
  {
    DataTableEditor.GroupTableModel tableModel = (DataTableEditor.GroupTableModel) getModel();
    DataTableEditorModel model = tableModel.getEditor().getModel();

    EditorTableHeader header = new EditorTableHeader(this);
    header.setShowSortArrow(true);
    header.setReorderingAllowed(true);
    header.setResizingAllowed(true);
    header.setAcceptTextInput(true);
    header.setAllowMultipleValues(true);
    header.setAutoFilterEnabled(!model.isVerticalMode());
    header.setRolloverEnabled(true);
    header.setShowFilterIcon(false);
    header.setShowFilterName(false);
    header.setUseNativeHeaderRenderer(true);
    header.setGroupHeaderEnabled(false);

    return header;
  }

  /**
   * Applies record colouring and may start editing. With a colouring field set, an unselected cell
   * takes its record's colour. If no colour applies and a white background is requested, it turns
   * white. A selected cell takes the selection background.
   */
  @Override
  public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
  {
    Component c = super.prepareRenderer(renderer, row, column);

    if (editor.getModel().getColoringField() != null)
    {
      if (!isCellSelected(row, column))
      {
        int record = editor.convertTableToDataTableRecord(row, column);
        Color color = record != -1 ? editor.getDataTable().getRecord(record).getColor(
            editor.getModel().getColoringField()) : null;

        if (color != null)
        {
          c.setBackground(color);
        } else if (editor.getModel().isUseWhiteBackground())
        {
          c.setBackground(Color.WHITE);
        }
      } else
      {
        c.setBackground(getSelectionBackground());
      }
    }

    // The anchor cell of the row and column selection models marks where editing should open
    // automatically.
    int aRow = getSelectionModel().getAnchorSelectionIndex();
    int aCol = getColumnModel().getSelectionModel().getAnchorSelectionIndex();

    int mRow = convertRowIndexToModel(row);
    int mCol = convertColumnIndexToModel(column);    
      
    // Automatically edit cell if we are using full mode and anchor is set and cell is editable and focus is on editor
    if (editor.getModel().isFullMode() && isFocusOwner() && row == aRow && column == aCol
        && getModel().isCellEditable(mRow, mCol) && getModel().getValueAt(mRow, mCol) != null 
        && (popup==null || !popup.isVisible()) )
    {
      // This runs during painting, so it fires again on each repaint of the anchor cell; JTable's
      // two-argument editCellAt reaches the override below, whose guard keeps an editor already
      // open there from being restarted. Cells holding null are never opened this way.
      editCellAt(row, column);
    }

    return c;
  }

  /**
   * If the requested cell is already being edited, returns true without restarting its editor.
   * Otherwise the editor starts normally; when that succeeds on a cell that maps to a data record
   * and field, the owning editor is told that editing began.
   */
  public boolean editCellAt(int row, int col, EventObject e)
  {
    boolean res;

    if (getEditingRow() == row && getEditingColumn() == col)
    {
      res = true;
    } else
    {
      res = super.editCellAt(row, col, e);   

      if (res)
      {
        int fieldIndex = editor.convertTableToDataTableField(row, col);
        int rowIndex = editor.convertTableToDataTableRecord(row, col);

        if (fieldIndex != -1 && rowIndex != -1)
        {
          String field = editor.getDataTable().getFormat().getFieldName(fieldIndex);

          editor.fireCellEditingStarted(rowIndex, field);
        }
      }
    }

    return res;
  }

  /**
   * Picks help text, then description, then the field name, taking the first that is not null.
   */
  String getToolTipText(FieldFormat ff)
  {
    return ff.getHelp() != null ? ff.getHelp() : ff.getDescription() != null ? ff.getDescription() : ff.getName();
  }

  /**
   * Horizontal mode widens the preferred viewport by the editor's per-column increase: four
   * columns with an increase of 10 add 40 pixels. Vertical mode adds no width.
   */
  public Dimension getPreferredScrollableViewportSize()
  {
    Dimension d = getPreferredSize();

    int width = d.width + (editor.getModel().isVerticalMode() ? 0 : getModel().getColumnCount()
        * editor.getColumnPreferredWidthIncrease());
    // One extra pixel of height
    int height = d.height + 1;

    return new Dimension(width, height);
  }

  /**
   * When focus arrives and neither selection model has an anchor, selects the first editable cell
   * so keyboard input has a target.
   */
  private final class EditorFocusListener extends FocusAdapter
  {

    @Override
    public void focusGained(FocusEvent e)
    {
      if (getSelectionModel().getAnchorSelectionIndex() < 0
          && getColumnModel().getSelectionModel().getAnchorSelectionIndex() < 0)
      {
        Point p = getFirstEditableCell();

        if (p != null)
        {
          setFocus(p);
        }
      }
    }
  }

  /**
   * Restores one cell. With useTableFormatDefault true, the format's default value is written.
   * With false, the original table's value for that record is used when the original has that many
   * records. The format default replaces it when that value is missing or null.
   */
  protected void resetValueToDefault(int r, int c, boolean useTableFormatDefault)
  {
    if (r != -1 && c != -1 && isCellEditable(r, c))
    {
      int modelColumn = convertColumnIndexToModel(c);
      int modelRow = convertRowIndexToModel(r);
      int dataTableField = editor.convertTableToDataTableField(r, c);
      int dataTableRecord = editor.convertTableToDataTableRecord(r, c);

      if (modelColumn != -1 && modelRow != -1 && dataTableRecord != -1 && dataTableField != -1)
      {
        Object value = null;

        // Editing is stopped first so an open editor commits now rather than writing its value
        // over the reset later.
        editor.stopEditing();

        if (!useTableFormatDefault && editor.getModel().getOriginal() != null
            && editor.getModel().getOriginal().getRecordCount() > dataTableRecord)
        {
          value = editor.getModel().getOriginal().getRecord(dataTableRecord).getValue(dataTableField);
        }

        if (value == null)
        {
          // Fall back to the default value from the table format
          value = editor.getDataTable().getFormat().getField(dataTableField).getDefaultValueCopy();
        }

        // The write goes through the view model with converted indices.
        getModel().setValueAt(value, modelRow, modelColumn);
      }
    }
  }

  /**
   * Chooses a renderer in this order. Cells outside the original model use the superclass choice.
   * Record-number, field-name and field-group columns use their own renderers, and read-only
   * Boolean values use the read-only Boolean renderer. Then comes the per-field renderer, and
   * finally the column renderer or the default for the cell class.
   */
  @Override
  public TableCellRenderer getActualCellRenderer(int row, int column)
  {
    TableCellRenderer renderer = null;
    int modelRow = editor.convertTableToOriginalModelRow(row);
    int modelColumn = editor.convertTableToOriginalModelColumn(column);

    if (modelRow == -1)
    {
      return super.getActualCellRenderer(row, column);
    }

    if (editor.getOriginalTableModel().isRecordNumberCell(modelColumn))
    {
      renderer = rowNumberRenderer;
    } else if (modelColumn != -1 && editor.getOriginalTableModel().isFieldNameCell(modelColumn))
    {
      renderer = fieldNameRenderer;
    } else if (modelColumn != -1 && editor.getOriginalTableModel().isFieldGroupCell(modelColumn))
    {
      renderer = fieldNameRenderer;
    } else
    {
      if (!isCellEditable(row, column) && getValueAt(row, column) != null
          && getValueAt(row, column).getClass().equals(Boolean.class))
      {
        if (readOnlyBooleanRenderer == null)
        {
          readOnlyBooleanRenderer = new RendererWrapper(editor, new ReadOnlyBooleanRenderer(editor));
        }
        renderer = readOnlyBooleanRenderer;
      }
      int field = editor.convertTableToDataTableField(row, column);
      int record = editor.convertTableToDataTableRecord(row, column);

      if (record != -1 && field != -1)
      {
        DataRecord rec = editor.getDataTable().getRecord(record);
        FieldFormat ff = rec.getFormat().getField(field);

        // Fields with selection values, and null values, return the String default at once, even
        // when the read-only Boolean renderer was chosen above; for example, a read-only Boolean
        // field with selection values renders as text.
        Map selVals = ff.getSelectionValues();

        if (selVals != null)
        {
          return getDefaultRenderer(String.class);
        }

        Object value = rec.getValue(field);

        if (value == null)
        {
          return getDefaultRenderer(String.class);
        }
      }

      if (renderer == null)
      {
        // The per-field slot is used only when both indices map to data, and only if no read-only
        // Boolean renderer was already chosen.
        renderer = field >= 0 && record >= 0 ? renderers[field] : null;
      }
    }

    if (renderer == null)
    {
      TableColumn tableColumn = getColumnModel().getColumn(column);

      renderer = tableColumn.getCellRenderer();

      if (renderer == null)
      {
        renderer = getDefaultRenderer(getCellClassAt(row, column));
      }
    }

    return renderer;
  }

  /**
   * Picks an editor. Fields with selection values share one selection editor. Data cells outside
   * the field-name, field-group and record-number columns use their per-field editor when one is
   * set. Otherwise the column editor is used, then the default editor for the cell class.
   */
  @Override
  public TableCellEditor getCellEditor(int row, int column)
  {
    TableCellEditor tce;
    int record = editor.convertTableToDataTableRecord(row, column);
    int field = editor.convertTableToDataTableField(row, column);
    int modelColumn = editor.convertTableToOriginalModelColumn(convertColumnIndexToModel(column));

    if (record != -1 && field != -1)
    {
      FieldFormat ff = editor.getDataTable().getRecord(record).getFormat().getField(field);

      Map selVals = ff.getSelectionValues();

      if (selVals != null)
      {
        if (selectionValuesEditor == null)
        {
          selectionValuesEditor = new SelectionValuesEditor(editor);
        }
        tce = selectionValuesEditor;

        return tce;
      }
    }

    if (field != -1 && !editor.getOriginalTableModel().isFieldNameCell(modelColumn)
        && !editor.getOriginalTableModel().isFieldGroupCell(modelColumn)
        && !editor.getOriginalTableModel().isRecordNumberCell(modelColumn))
    {
      tce = editors[field];

      if (tce != null)
      {
        return tce;
      }
    }

    // From here the local variable editor shadows the DataTableEditor field of the same name.
    TableColumn tableColumn = getColumnModel().getColumn(column);
    TableCellEditor editor = tableColumn.getCellEditor();

    if (editor == null)
    {
      editor = getDefaultEditor(getCellClassAt(row, column));
    }

    return editor;
  }

  /**
   * Cells that map into the original model take their class from it, and getActualCellRenderer and
   * getCellEditor use that class to pick defaults; other cells get the superclass answer.
   */
  public Class getCellClassAt(int row, int col)
  {
    int originalModelRow = editor.convertTableToOriginalModelRow(row);
    int originalModelColumn = editor.convertTableToOriginalModelColumn(col);

    if (originalModelRow != -1 && originalModelColumn != -1)
    {
      return editor.getOriginalTableModel().getCellClass(originalModelRow, originalModelColumn);
    }

    return super.getCellClassAt(row, col);
  }

  /**
   * The point holds the row in x and the column in y.
   */
  void setFocus(Point p)
  {
    changeSelection(p.x, p.y, false, false);
  }

  /**
   * Clears both anchors to -1. showPopup calls this so that, with no anchor cell, the row == aRow
   * check in prepareRenderer cannot open an editor under the menu, and the focus listener picks a
   * cell again the next time focus arrives.
   */
  void removeAnchor()
  {
    getSelectionModel().setAnchorSelectionIndex(-1);
    getColumnModel().getSelectionModel().setAnchorSelectionIndex(-1);
  }

  /**
   * field must lie between 0 and the field count fixed in the constructor.
   */
  protected void setEditor(int field, TableCellEditor tce)
  {
    editors[field] = tce;
  }

  protected void setRenderer(int field, TableCellRenderer tre)
  {
    renderers[field] = tre;
  }

  /**
   * Scans model rows, then columns, and returns the first editable cell with the row in x and the
   * column in y, or null when no cell is editable or the model is empty.
   */
  private Point getFirstEditableCell()
  {
    for (int i = 0; i < getModel().getRowCount(); i++)
    {
      for (int j = 0; j < getModel().getColumnCount(); j++)
      {
        if (getModel().isCellEditable(i, j))
        {
          return new Point(i, j);
        }
      }
    }

    return null;
  }

  /**
   * Builds a colour renderer that uses the RGBA converter context. When valueVisible is false, the
   * colour text is hidden and each cell asks for a 16 by 16 size, which gives a small swatch.
   */
  private static ColorCellRenderer prepareColorRenderer(boolean valueVisible)
  {
    // Copied into a final local so the anonymous subclass can read it.
    final boolean fValueVisible = valueVisible;

    ColorCellRenderer cc = new ColorCellRenderer()
    {

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
          int row, int column)
      {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        if (!fValueVisible)
        {
          c.setPreferredSize(new Dimension(16, 16));
        }

        return c;
      }
    };

    cc.setConverterContext(ColorConverter.CONTEXT_RGBA);
    cc.setColorValueVisible(valueVisible);

    return cc;
  }

  /**
   * Builds the model for date editors from user settings: useTime picks the date-time or date-only
   * pattern, the time pattern is always set, and the time zone is set only when the settings name
   * one.
   */
  private DateModel prepareDateModel(boolean useTime)
  {
    DefaultDateModel model = new DefaultDateModel();
    model.setDateFormat(new SimpleDateFormat(useTime ? editor.getUserSettings().getDateTimePattern() : editor
        .getUserSettings().getDatePattern()));
    model.setTimeFormat(editor.getUserSettings().getTimePattern());
    if (editor.getUserSettings().getTimeZone() != null)
    {
      model.setTimeZone(TimeZone.getTimeZone(editor.getUserSettings().getTimeZone()));
    }

    return model;
  }

  /**
   * Shows the context menu and activates active renderers on click. Popup triggers are checked on
   * press, release and click because platforms differ in which of these events reports the
   * trigger.
   */
  private final class EditorMouseListener extends MouseAdapter
  {

    public void mouseClicked(MouseEvent e)
    {
      if (showPopup(e))
      {
        return;
      }

      // Only left clicks delivered by the table itself are handled; the point is converted into
      // table coordinates first.
      if (e.getButton() == MouseEvent.BUTTON1 && e.getSource() == EditorTable.this)
      {
        Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), EditorTable.this);

        int row = rowAtPoint(p);
        int column = columnAtPoint(p);
        int mrow = convertRowIndexToModel(row);
        int mcolumn = convertColumnIndexToModel(column);
        int field = getEditor().convertTableToDataTableField(row, column);
        int record = getEditor().convertTableToDataTableRecord(row, column);

        // Activation applies only to non-editable data cells whose renderer is an ActiveRenderer;
        // if activate returns true, the event is consumed.
        if (field != -1 && record != -1 && !getModel().isCellEditable(mrow, mcolumn))
        {
          TableCellRenderer renderer = getCellRenderer(row, column);

          if (renderer instanceof ActiveRenderer)
          {
            ActiveRenderer ar = (ActiveRenderer) renderer;

            Object value = getModel().getValueAt(mrow, mcolumn);

            if (ar.activate(row, column, value))
            {
              e.consume();
            }
          }
        }
      }

    }

    public void mousePressed(MouseEvent e)
    {
      showPopup(e);

    }

    public void mouseReleased(MouseEvent e)
    {
      showPopup(e);
    }

    /**
     * Returns true when a menu was shown, which makes mouseClicked skip activation; a click
     * outside any cell shows nothing.
     */
    private boolean showPopup(MouseEvent e)
    {
      if (e.isPopupTrigger())
      {
        removeAnchor();

        Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), EditorTable.this);

        int row = rowAtPoint(p);
        int column = columnAtPoint(p);

        if (row != -1 && column != -1)
        {
          JPopupMenu menu = constructPopup(row, column);

          menu.show(e.getComponent(), e.getX(), e.getY());
          return true;
        }
      }

      return false;
    }

    /**
     * Builds the context menu for one view cell; each action keeps the view row and column as they
     * were when the menu was built.
     */
    private JPopupMenu constructPopup(int row, int column) throws HeadlessException
    {
      boolean editableCell = isCellEditable(row, column);
      int mcol = editor.getTable().convertColumnIndexToModel(column);

      JPopupMenu menu = new JPopupMenu();

      JMenuItem copy = new JMenuItem(createCopyItem(row, column));
      // Copy is enabled only when EditorUtils can produce text for the cell.
      copy.setEnabled(EditorUtils.copyValue(getEditor(), row, column) != null);

      JMenuItem paste = new JMenuItem(createPasteItem(row, column));
      // Paste needs an editable cell and text on the system clipboard at the moment the menu is
      // built.
      paste.setEnabled(editableCell && EditorUtils.getSystemClipboardAsString() != null);

      JMenuItem makeNull = new JMenuItem(createRemoveValueItem(row, column));

      JMenuItem clear = new JMenuItem(createResetChangesItem(row, column));
      clear.setEnabled(editableCell);

      JMenuItem rdefault = new JMenuItem(createResetToDefaultItem(row, column));
      rdefault.setEnabled(editableCell);

      JMenuItem fill = new JMenuItem(createFillItem(row, column));
      // Fill is enabled in horizontal mode only, and only when the original model marks the column
      // editable.
      fill.setEnabled(!editor.getModel().isVerticalMode() && editor.getOriginalTableModel().isColumnEditable(mcol));

      JMenuItem duplicate = new JMenuItem(createDuplicateItem(row, column));
      // The enabled state follows canAddRecord, while the item is added to the menu only when
      // canAddAndRemoveRecords is true.
      duplicate.setEnabled(editor.getModel().canAddRecord());

      JMenuItem resetAll = new JMenuItem(createResetAllItem());
      resetAll.setEnabled(!editor.isCurrentlyReadOnly());

      JMenuItem viewFormat = new JMenuItem(createViewFormatItem());

      FieldFormat ff = null;
      int dataTableField = editor.convertTableToDataTableField(row, column);
      int dataTableRecord = editor.convertTableToDataTableRecord(row, column);

      if (dataTableField != -1)
      {
        ff = editor.getDataTable().getFormat().getField(dataTableField);
        // The reset-to-default item is disabled when the format's own default fails validation.
        try
        {
          ff.checkAndConvertValue(ff.getDefaultValue(), true);
        } catch (ValidationException ex)
        {
          rdefault.setEnabled(false);
        }

        // For cells with a record, the states below are set after the earlier ones and decide the
        // final state. Remove-value is enabled for a non-null value. Reset-changes is enabled when
        // the value differs from the original, if the original has that record. Reset-to-default
        // is enabled when the value differs from the default.
        if (dataTableRecord != -1)
        {
          Object value = editor.getDataTable().getRecord(dataTableRecord).getValue(dataTableField);
          makeNull.setEnabled(value != null);

          if (editor.getModel().getOriginal() != null
              && editor.getModel().getOriginal().getRecordCount() > dataTableRecord)
          {
            Object originalValue = editor.getModel().getOriginal().getRecord(dataTableRecord).getValue(dataTableField);
            clear.setEnabled(!Util.equals(value, originalValue));
          }

          Object defaultValue = editor.getDataTable().getFormat().getField(dataTableField).getDefaultValueCopy();
          rdefault.setEnabled(!Util.equals(value, defaultValue));
        }
      }

      menu.add(copy);

      // Read-only models get only copy, view format and any extra actions.
      if (!editor.getModel().isReadOnly())
      {
        menu.add(paste);
        menu.add(new JPopupMenu.Separator());
        // Remove-value is offered only for nullable fields.
        if (ff != null && ff.isNullable())
        {
          menu.add(makeNull);
        }
        menu.add(clear);
        menu.add(rdefault);
        menu.add(new JPopupMenu.Separator());
        menu.add(fill);
        if (editor.getModel().canAddAndRemoveRecords())
        {
          menu.add(duplicate);
        }
        menu.add(resetAll);
      }
      menu.add(viewFormat);

      // Extra actions from the editor follow a separator; each receives the entity plus the record
      // and field name under the cursor, or null where the cell has none.
      if (editor.getContextMenuActions().size() > 0)
      {
        menu.add(new JPopupMenu.Separator());
        for (EditorMenuAction action : editor.getContextMenuActions())
        {
          DataRecord record = dataTableRecord != -1 ? editor.getDataTable().getRecord(dataTableRecord) : null;
          String field = dataTableField != -1 ? editor.getDataTable().getFormat(dataTableField).getName() : null;

          menu.add(action.createMenuItem(editor.getModel().getEntity(), record, field));
        }
        return menu;
      }

      return menu;
    }
  }

  /**
   * Converts the table format into a data table and shows it in a dialog owned by the editor's
   * owner window.
   */
  private AbstractAction createViewFormatItem()
  {
    return new AbstractAction()
    {
      {
        putValue(AbstractAction.NAME, Cres.get().getString("dteViewTableFormat"));
      }

      public void actionPerformed(ActionEvent e)
      {
        DataTable format = DataTableUtils.formatToTable(editor.getDataTable().getFormat(), true);
        DataTableEditorDialog.showData(editor.getOwner(), Cres.get().getString("format"), format);
      }
    };
  }

  /**
   * Resets the whole table through the editor.
   */
  private AbstractAction createResetAllItem()
  {
    return new AbstractAction()
    {

      {
        putValue(AbstractAction.NAME, Cres.get().getString("dteResetTable"));
      }

      public void actionPerformed(ActionEvent e)
      {
        editor.reset();
      }
    };
  }

  /**
   * Copies the clicked cell's current value down its whole column through fillDown.
   */
  public AbstractAction createFillItem(final int row, final int column)
  {
    return new AbstractAction()
    {

      {
        putValue(AbstractAction.NAME, Cres.get().getString("dteDistributeCellValue"));
      }

      public void actionPerformed(ActionEvent e)
      {
        fillDown(column, editor.getTable().getValueAt(row, column));
      }
    };
  }

  /**
   * Converts the saved view row to a model index and asks the editor to add a record at that
   * index.
   */
  public AbstractAction createDuplicateItem(final int row, final int column)
  {
    return new AbstractAction()
    {

      {
        putValue(AbstractAction.NAME, Cres.get().getString("dteDuplicateRecord"));
      }

      public void actionPerformed(ActionEvent e)
      {
        int index = editor.getTable().convertRowIndexToModel(row);

        editor.addRecord(index, true);
      }
    };
  }

  /**
   * Writes the table format's default value into the cell.
   */
  private AbstractAction createResetToDefaultItem(final int row, final int column)
  {
    return new AbstractAction()
    {

      {
        putValue(AbstractAction.NAME, Cres.get().getString("dteResetToDefault"));
      }

      public void actionPerformed(ActionEvent e)
      {
        resetValueToDefault(row, column, true);
      }
    };
  }

  /**
   * Writes the original table's value back into the cell, falling back to the format default.
   */
  private AbstractAction createResetChangesItem(final int row, final int column)
  {
    return new AbstractAction()
    {

      {
        putValue(AbstractAction.NAME, Cres.get().getString("dteResetChanges"));
      }

      public void actionPerformed(ActionEvent e)
      {
        resetValueToDefault(row, column, false);
      }
    };
  }

  /**
   * Sets the cell to null through the view model, after the same checks and stopEditing call that
   * resetValueToDefault uses.
   */
  private AbstractAction createRemoveValueItem(final int row, final int column)
  {
    return new AbstractAction()
    {

      {
        putValue(AbstractAction.NAME, Cres.get().getString("dteRemoveValue"));
      }

      public void actionPerformed(ActionEvent e)
      {
        if (row != -1 && column != -1 && isCellEditable(row, column))
        {
          editor.stopEditing();

          int modelColumn = convertColumnIndexToModel(column);
          int modelRow = convertRowIndexToModel(row);

          if (modelColumn != -1 && modelRow != -1)
          {
            getModel().setValueAt(null, modelRow, modelColumn);
          }
        }
      }
    };
  }

  /**
   * Reads the clipboard again when invoked, since it may have changed after the menu was built,
   * and pastes only if text is there.
   */
  private AbstractAction createPasteItem(final int row, final int column)
  {
    return new AbstractAction()
    {

      {
        putValue(AbstractAction.NAME, Cres.get().getString("paste"));
      }

      public void actionPerformed(ActionEvent e)
      {
        String value = EditorUtils.getSystemClipboardAsString();

        if (value != null)
        {
          editor.stopEditing();

          EditorUtils.pasteValue(getEditor(), row, column, value);
        }
      }
    };
  }

  /**
   * Places the cell's copy text on the system clipboard, passing the StringSelection as both
   * contents and owner.
   */
  private AbstractAction createCopyItem(final int row, final int column)
  {
    return new AbstractAction()
    {

      {
        putValue(AbstractAction.NAME, Cres.get().getString("copy"));
      }

      public void actionPerformed(ActionEvent e)
      {
        String value = EditorUtils.copyValue(getEditor(), row, column);

        if (value != null)
        {
          Clipboard system = Toolkit.getDefaultToolkit().getSystemClipboard();
          StringSelection stsel = new StringSelection(value);

          system.setContents(stsel, stsel);
        }
      }
    };
  }

  /**
   * Returns the owning DataTableEditor, not a cell editor.
   */
  public DataTableEditor getEditor()
  {
    return editor;
  }

  PopupDialog getPopup()
  {
    return popup;
  }

  /**
   * The popup set here is checked by prepareRenderer and hidden by shutdown.
   */
  void setPopup(PopupDialog popup)
  {
    this.popup = popup;
  }

  /**
   * Any active edit is stopped before columns move, so its value is committed while the editing
   * column index still points at the right column.
   */
  @Override
  public void columnMoved(TableColumnModelEvent e)
  {
    if (this.isEditing())
    {
      this.cellEditor.stopCellEditing();
    }
    super.columnMoved(e);
  }

  /**
   * Reports the end of editing to the owning editor. The value and cell are read before the
   * superclass call, because that call removes the editor and clears the editing row and column.
   */
  @Override
  public void editingStopped(ChangeEvent e)
  {
    Object value = null;
    int row = 0;
    int col = 0;

    TableCellEditor cellEditor = getCellEditor();

    if (cellEditor != null)
    {
      value = cellEditor.getCellEditorValue();
      row = getEditingRow();
      col = getEditingColumn();
    }

    super.editingStopped(e);

    if (cellEditor != null)
    {
      int fieldIndex = editor.convertTableToDataTableField(row, col);
      int rowIndex = editor.convertTableToDataTableRecord(row, col);
      
      // Only cells that map to a data record and field are reported, with the field's name and the
      // edited value.
      if (rowIndex != -1 && fieldIndex != -1)
      {
        String field = editor.getDataTable().getFormat().getFieldName(fieldIndex);
        
        editor.fireCellEditingStopped(rowIndex, field, value);
      }
    }
  }
  
  /**
   * Shows a hand cursor over non-editable data cells whose renderer wraps an ActiveRenderer, and
   * the default cursor over other non-editable data cells; elsewhere the cursor is left as it was.
   */
  private final class EditorMouseMotionListener extends MouseAdapter
  {

    @Override
    public void mouseMoved(MouseEvent e)
    {
      Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), EditorTable.this);

      int row = rowAtPoint(p);
      int column = columnAtPoint(p);
      int mrow = convertRowIndexToModel(row);
      int mcolumn = convertColumnIndexToModel(column);

      if (mrow != -1 && mcolumn != -1)
      {
        int field = getEditor().convertTableToDataTableField(row, column);
        int record = getEditor().convertTableToDataTableRecord(row, column);

        if (field != -1 && record != -1 && !getModel().isCellEditable(mrow, mcolumn))
        {
          TableCellRenderer renderer = getCellRenderer(row, column);

          boolean active = renderer instanceof RendererWrapper && ((RendererWrapper) renderer).getWrapped() instanceof ActiveRenderer;

          if (active)
          {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
          } else
          {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          }
        }
      }
    }
  }

  /**
   * Localizes the auto-resize entries of the header menu; the map is filled once when the class
   * loads.
   */
  private static class I18nAutoResizePopupMenuCustomizer extends AutoResizePopupMenuCustomizer
  {

    public final static HashMap<String, String> RESOURCES = new HashMap<String, String>();

    static
    {
      RESOURCES.put("TableColumnChooser.autoResize", Pres.get().getString("grtAutoResize"));
      RESOURCES.put("TableColumnChooser.autoResizeAll", Pres.get().getString("grtAutoResizeAll"));
    }

    protected String getResourceString(String res)
    {
      String key = RESOURCES.get(res);
      // The map holds already-localized text; unmapped keys fall back to the library's own text.
      return key != null ? key : super.getResourceString(res);
    }
  }

  /**
   * Localizes the group, ungroup, expand, collapse and sort entries of the header menu.
   */
  private static class I18nGroupTablePopupMenuCustomizer extends GroupTablePopupMenuCustomizer
  {

    public final static HashMap<String, String> RESOURCES = new HashMap<String, String>();

    static
    {
      RESOURCES.put("GroupTable.group", Pres.get().getString("grtGroupColumn"));
      RESOURCES.put("GroupTable.ungroup", Pres.get().getString("grtUngroup"));
      RESOURCES.put("GroupTable.expandAll", Pres.get().getString("grtExpandAll"));
      RESOURCES.put("GroupTable.collapseAll", Pres.get().getString("grtCollapseAll"));
      RESOURCES.put("Sort.ascending", Pres.get().getString("grtSortAscending"));
      RESOURCES.put("Sort.descending", Pres.get().getString("grtSortDescending"));
    }

    @Override
    protected String getResourceString(String res)
    {
      String key = RESOURCES.get(res);
      return key != null ? key : super.getResourceString(res);
    }
  }

  /**
   * Localizes the hide, show-all, reset and more entries of the column chooser.
   */
  private static class I18nTableColumnChooserPopupMenuCustomizer extends TableColumnChooserPopupMenuCustomizer
  {

    public final static HashMap<String, String> RESOURCES = new HashMap<String, String>();

    static
    {
      RESOURCES.put("TableColumnChooser.hide", Pres.get().getString("grtHideColumn"));
      RESOURCES.put("TableColumnChooser.otherColumns", Pres.get().getString("grtShowAllColumns"));
      RESOURCES.put("TableColumnChooser.resetColumns", Pres.get().getString("grtResetColumns"));
      RESOURCES.put("TableColumnChooser.more", Pres.get().getString("grtMore"));
    }

    @Override
    protected String getResourceString(String res)
    {
      String key = RESOURCES.get(res);
      return key != null ? key : super.getResourceString(res);
    }
  }

  /**
   * Localizes the select-all and clear-selection entries.
   */
  private static class I18nSelectTablePopupMenuCustomizer extends SelectTablePopupMenuCustomizer
  {

    public final static HashMap<String, String> RESOURCES = new HashMap<String, String>();

    static
    {
      RESOURCES.put("TableColumnChooser.selectAll", Pres.get().getString("grtSelectAllCells"));
      RESOURCES.put("TableColumnChooser.selectNone", Pres.get().getString("grtClearSelection"));
    }

    @Override
    protected String getResourceString(String res)
    {
      String key = RESOURCES.get(res);
      return key != null ? key : super.getResourceString(res);
    }
  }

}
