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
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.OrientationEnum;

/**
 * Builds the design of a report that lists the records of a data table, one column per field. The
 * columns come from a parameters table (see getParameters) that the user may edit first: which
 * fields are shown, under which titles and how wide.
 */
public class DesignBuilder
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_SHOW = "show";
  public static final String FIELD_WIDTH = "width";
  
  public static final TableFormat PARAMETERS_FORMAT = new TableFormat();
  
  static
  {
    PARAMETERS_FORMAT.addField("<" + FIELD_NAME + "><S><F=RH><D=" + Cres.get().getString("field") + ">");
    PARAMETERS_FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><D=" + Cres.get().getString("title") + ">");
    PARAMETERS_FORMAT.addField("<" + FIELD_SHOW + "><B><A=1><D=" + Cres.get().getString("show") + ">");
    PARAMETERS_FORMAT.addField("<" + FIELD_WIDTH + "><I><A=100><D=" + Cres.get().getString("width") + ">");
  }
  
  private static final int MARGIN = 20;
  private static final int PORTRAIT_WIDTH = 595;
  private static final int PORTRAIT_HEIGHT = 842;
  private static final int TITLE_HEIGHT = 30;
  private static final int ROW_HEIGHT = 16;
  private static final int FONT_SIZE = 9;
  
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
   * One record for each field of the source: hidden fields not shown, the others shown under their
   * descriptions.
   */
  public DataTable getParameters(DataTable source)
  {
    DataTable res = new SimpleDataTable(PARAMETERS_FORMAT);
    
    for (int i = 0; i < source.getFormat().getFieldCount(); i++)
    {
      FieldFormat ff = source.getFormat().getField(i);
      DataRecord rec = res.addRecord();
      rec.setValue(FIELD_NAME, ff.getName());
      rec.setValue(FIELD_DESCRIPTION, ff.getDescription() != null ? ff.getDescription() : ff.getName());
      rec.setValue(FIELD_SHOW, !ff.isHidden() && ff.getType() != FieldFormat.DATA_FIELD);
      rec.setValue(FIELD_WIDTH, 100);
    }
    
    return res;
  }
  
  /**
   * @param parameters the columns, as getParameters gives them (possibly edited)
   */
  public JasperDesign makeDesign(String name, DataTable source, DataTable parameters) throws JRException
  {
    List<DataRecord> columns = new LinkedList<DataRecord>();
    int totalWidth = 0;
    for (DataRecord rec : parameters)
    {
      if (rec.getBoolean(FIELD_SHOW) && source.getFormat().hasField(rec.getString(FIELD_NAME)))
      {
        columns.add(rec);
        totalWidth += Math.max(1, rec.getInt(FIELD_WIDTH));
      }
    }
    
    JasperDesign design = new JasperDesign();
    design.setName(name);
    
    boolean landscape = totalWidth > PORTRAIT_WIDTH - 2 * MARGIN;
    design.setOrientation(landscape ? OrientationEnum.LANDSCAPE : OrientationEnum.PORTRAIT);
    design.setPageWidth(landscape ? PORTRAIT_HEIGHT : PORTRAIT_WIDTH);
    design.setPageHeight(landscape ? PORTRAIT_WIDTH : PORTRAIT_HEIGHT);
    design.setLeftMargin(MARGIN);
    design.setRightMargin(MARGIN);
    design.setTopMargin(MARGIN);
    design.setBottomMargin(MARGIN);
    
    int available = design.getPageWidth() - 2 * MARGIN;
    design.setColumnWidth(available);
    
    JRDesignBand titleBand = new JRDesignBand();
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
      int width = i == columns.size() - 1 ? available - x : available * Math.max(1, column.getInt(FIELD_WIDTH)) / Math.max(1, totalWidth);
      
      JRDesignField jrField = new JRDesignField();
      jrField.setName(field);
      jrField.setValueClass(String.class);
      design.addField(jrField);
      
      JRDesignStaticText columnTitle = new JRDesignStaticText();
      columnTitle.setText(column.getString(FIELD_DESCRIPTION));
      columnTitle.setX(x);
      columnTitle.setY(0);
      columnTitle.setWidth(width);
      columnTitle.setHeight(ROW_HEIGHT);
      columnTitle.setFontSize((float) FONT_SIZE);
      columnTitle.setBold(true);
      header.addElement(columnTitle);
      
      JRDesignTextField value = new JRDesignTextField();
      value.setExpression(new JRDesignExpression("$F{" + field + "}"));
      value.setX(x);
      value.setY(0);
      value.setWidth(width);
      value.setHeight(ROW_HEIGHT);
      value.setFontSize((float) FONT_SIZE);
      value.setStretchWithOverflow(true);
      value.setBlankWhenNull(true);
      detail.addElement(value);
      
      x += width;
      i++;
    }
    
    design.setColumnHeader(header);
    ((JRDesignSection) design.getDetailSection()).addBand(detail);
    
    return design;
  }
}
