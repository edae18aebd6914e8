/*
 * Turns a data table and a parameters record into a JasperReports design that lists the table's
 * records in columns. getParameters proposes the parameters from the table's format. makeDesign
 * keeps the visible columns that still exist in the source, picks portrait or landscape from their
 * total width and splits the printable width among them in proportion. It then adds a header band,
 * a detail band and, when the grouping field is set and exists, a group whose header shows that
 * field's value. The title is the only state kept between calls.
 */
package com.renretec.aggregate.common.report;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.LinkedList;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.OrientationEnum;

/**
 * Builds the design of a report that lists the records of a data table, one column per field. The
 * columns come from a parameters table (see getParameters) that the user may edit first: which
 * fields are shown, under which headers and how wide (relative to each other, 1 being a column of
 * 100 points), the field whose value groups the rows, whether rows stretch to show long values and
 * the font size of the rows.
 */
public class DesignBuilder
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_HEADER = "header";
  public static final String FIELD_VISIBLE = "visible";
  public static final String FIELD_WIDTH = "width";
  
  public static final String FIELD_FIELDS = "fields";
  public static final String FIELD_GROUPING = "grouping";
  public static final String FIELD_STRETCH = "stretch";
  public static final String FIELD_BODY_FONT_SIZE = "bodyFontSize";
  
  /**
   * Format of the nested fields table: one record per source field.
   */
  public static final TableFormat FIELDS_FORMAT = new TableFormat();
  
  public static final TableFormat PARAMETERS_FORMAT = new TableFormat(1, 1);
  
  /**
   * Both formats are filled once, when the class loads; the field descriptions are resource
   * strings from Cres.get().
   */
  static
  {
    FIELDS_FORMAT.addField("<" + FIELD_NAME + "><S><F=RH><D=" + Cres.get().getString("field") + ">");
    FIELDS_FORMAT.addField("<" + FIELD_HEADER + "><S><D=" + Cres.get().getString("title") + ">");
    FIELDS_FORMAT.addField("<" + FIELD_VISIBLE + "><B><A=1><D=" + Cres.get().getString("show") + ">");
    FIELDS_FORMAT.addField("<" + FIELD_WIDTH + "><F><A=1><D=" + Cres.get().getString("width") + ">");
    
    PARAMETERS_FORMAT.addField("<" + FIELD_FIELDS + "><T><D=" + Cres.get().getString("fields") + ">");
    PARAMETERS_FORMAT.addField("<" + FIELD_GROUPING + "><S><F=N><D=" + Cres.get().getString("grouping") + ">");
    PARAMETERS_FORMAT.addField("<" + FIELD_STRETCH + "><B><D=" + Cres.get().getString("stretch") + ">");
    PARAMETERS_FORMAT.addField("<" + FIELD_BODY_FONT_SIZE + "><I><A=9><D=" + Cres.get().getString("fontSize") + ">");
  }
  
  private static final int MARGIN = 20;
  /**
   * The landscape page swaps these two sizes.
   */
  private static final int PORTRAIT_WIDTH = 595;
  private static final int PORTRAIT_HEIGHT = 842;
  private static final int TITLE_HEIGHT = 30;
  private static final int ROW_HEIGHT = 16;
  /**
   * Used only for the group header; rows and column headers use the bodyFontSize parameter.
   */
  private static final int FONT_SIZE = 9;
  /**
   * The width taken for a column of relative width 1 when choosing the orientation.
   */
  private static final int COLUMN_WIDTH = 100;
  
  /**
   * When not null, printed as a bold title band across the page.
   */
  private String title;
  
  public String getTitle()
  {
    return title;
  }
  
  public void setTitle(String title)
  {
    this.title = title;
  }
  
  /**
   * One record whose fields table has a record for each field of the source: hidden fields not
   * shown, the others shown under their descriptions.
   */
  public DataTable getParameters(DataTable source)
  {
    DataTable fields = new SimpleDataTable(FIELDS_FORMAT);
    
    for (int i = 0; i < source.getFormat().getFieldCount(); i++)
    {
      FieldFormat ff = source.getFormat().getField(i);
      DataRecord rec = fields.addRecord();
      rec.setValue(FIELD_NAME, ff.getName());
      // A field without a description is headed by its name.
      rec.setValue(FIELD_HEADER, ff.getDescription() != null ? ff.getDescription() : ff.getName());
      // Hidden fields and binary data fields start unshown. The width is not set here, so it keeps
      // the format's default.
      rec.setValue(FIELD_VISIBLE, !ff.isHidden() && ff.getType() != FieldFormat.DATA_FIELD);
    }
    
    DataTable res = new SimpleDataTable(PARAMETERS_FORMAT, true);
    res.rec().setValue(FIELD_FIELDS, fields);
    return res;
  }
  
  /**
   * @param parameters the columns, as getParameters gives them (possibly edited)
   */
  public JasperDesign makeDesign(String name, DataTable source, DataTable parameters) throws JRException
  {
    List<DataRecord> columns = new LinkedList<DataRecord>();
    float totalWidth = 0;
    for (DataRecord rec : parameters.rec().getDataTable(FIELD_FIELDS))
    {
      // Records naming fields the source lacks are dropped, so edited parameters cannot add
      // columns with no data behind them.
      if (rec.getBoolean(FIELD_VISIBLE) && source.getFormat().hasField(rec.getString(FIELD_NAME)))
      {
        columns.add(rec);
        // Each width is at least 0.01, so totalWidth is positive whenever any column is kept.
        totalWidth += width(rec);
      }
    }
    String grouping = parameters.rec().getString(FIELD_GROUPING);
    boolean stretch = parameters.rec().getBoolean(FIELD_STRETCH);
    // Read as an int and widened to float for the font setters.
    float fontSize = parameters.rec().getInt(FIELD_BODY_FONT_SIZE);
    
    JasperDesign design = new JasperDesign();
    design.setName(name);
    
    // Landscape when the columns need more than the portrait printable width of 595 minus two
    // 20-point margins, which is 555. Widths summing to 5.5 (550) stay portrait; widths summing to
    // 6 (600) go landscape.
    boolean landscape = totalWidth * COLUMN_WIDTH > PORTRAIT_WIDTH - 2 * MARGIN;
    design.setOrientation(landscape ? OrientationEnum.LANDSCAPE : OrientationEnum.PORTRAIT);
    design.setPageWidth(landscape ? PORTRAIT_HEIGHT : PORTRAIT_WIDTH);
    design.setPageHeight(landscape ? PORTRAIT_WIDTH : PORTRAIT_HEIGHT);
    design.setLeftMargin(MARGIN);
    design.setRightMargin(MARGIN);
    design.setTopMargin(MARGIN);
    design.setBottomMargin(MARGIN);
    
    // Column widths are split from this width: 555 in portrait, 802 in landscape.
    int available = design.getPageWidth() - 2 * MARGIN;
    design.setColumnWidth(available);
    
    JRDesignBand titleBand = new JRDesignBand();
    // Without a title the band stays empty but is still set on the design.
    if (title != null)
    {
      titleBand.setHeight(TITLE_HEIGHT);
      JRDesignStaticText text = new JRDesignStaticText();
      text.setText(title);
      text.setX(0);
      text.setY(0);
      text.setWidth(available);
      text.setHeight(TITLE_HEIGHT);
      text.setFontSize(14f);
      text.setBold(true);
      titleBand.addElement(text);
    }
    design.setTitle(titleBand);
    
    JRDesignBand header = new JRDesignBand();
    header.setHeight(ROW_HEIGHT);
    JRDesignBand detail = new JRDesignBand();
    detail.setHeight(ROW_HEIGHT);
    
    int x = 0;
    int i = 0;
    for (DataRecord column : columns)
    {
      String field = column.getString(FIELD_NAME);
      // Each column gets its rounded share, and the last one takes what is left, so the columns
      // fill the width exactly. With widths 1, 1 and 1 in landscape (802), the first two get 267
      // each and the last gets 268.
      int width = i == columns.size() - 1 ? available - x : Math.round(available * width(column) / totalWidth);
      
      JRDesignField jrField = new JRDesignField();
      jrField.setName(field);
      // Every field is declared with String as its value class.
      jrField.setValueClass(String.class);
      design.addField(jrField);
      
      JRDesignStaticText columnTitle = new JRDesignStaticText();
      columnTitle.setText(column.getString(FIELD_HEADER));
      columnTitle.setX(x);
      columnTitle.setY(0);
      columnTitle.setWidth(width);
      columnTitle.setHeight(ROW_HEIGHT);
      columnTitle.setFontSize(fontSize);
      columnTitle.setBold(true);
      header.addElement(columnTitle);
      
      JRDesignTextField value = new JRDesignTextField();
      // $F{name} refers to the field declared just above.
      value.setExpression(new JRDesignExpression("$F{" + field + "}"));
      value.setX(x);
      value.setY(0);
      value.setWidth(width);
      value.setHeight(ROW_HEIGHT);
      value.setFontSize(fontSize);
      // With stretch on, a long value makes its text field, and so the row, grow downward instead
      // of being cut off.
      value.setStretchWithOverflow(stretch);
      // Null values print as blank instead of the word null.
      value.setBlankWhenNull(true);
      detail.addElement(value);
      
      x += width;
      i++;
    }
    
    design.setColumnHeader(header);
    ((JRDesignSection) design.getDetailSection()).addBand(detail);
    
    if (grouping != null && source.getFormat().hasField(grouping))
    {
      // A grouping field that is not among the shown columns is declared here, because the group
      // expression needs it. addField rejects a second declaration of a field that is already
      // shown.
      if (design.getFieldsMap().get(grouping) == null)
      {
        JRDesignField jrField = new JRDesignField();
        jrField.setName(grouping);
        jrField.setValueClass(String.class);
        design.addField(jrField);
      }
      JRDesignTextField groupValue = new JRDesignTextField();
      groupValue.setExpression(new JRDesignExpression("$F{" + grouping + "}"));
      groupValue.setWidth(available);
      groupValue.setHeight(ROW_HEIGHT);
      groupValue.setFontSize((float) FONT_SIZE);
      groupValue.setBold(true);
      groupValue.setBlankWhenNull(true);
      JRDesignBand groupHeader = new JRDesignBand();
      groupHeader.setHeight(ROW_HEIGHT);
      groupHeader.addElement(groupValue);
      JRDesignGroup group = new JRDesignGroup();
      group.setName(grouping);
      // A new group starts whenever this value changes from one record to the next. The source
      // needs to be sorted by the grouping field to get one header per value.
      group.setExpression(new JRDesignExpression("$F{" + grouping + "}"));
      ((JRDesignSection) group.getGroupHeaderSection()).addBand(groupHeader);
      design.addGroup(group);
    }
    
    return design;
  }
  
  private static float width(DataRecord column)
  {
    // Widths below 0.01, zero and negative ones included, count as 0.01, so totalWidth is never
    // zero in the division.
    return Math.max(0.01f, column.getFloat(FIELD_WIDTH));
  }
}
