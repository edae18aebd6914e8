/*
 * Defines the variables of a device widget. These are a context source, an image picked from a
 * device image folder, a status number, and component-backed lists of labels and status entries.
 * Static formats and definitions are shared by every instance. Each context removes the inherited
 * foreground, font and enabled variables and then registers the device ones in a fixed order.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.DataFieldFormat;
import com.renretec.aggregate.common.widget.DeviceLabel;
import com.renretec.aggregate.common.widget.DeviceStatus;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WDevice;

import java.util.LinkedList;
import java.util.List;

public class WDeviceContext extends WAbstractContext<WComponentContext, WDevice> {
  
  /**
   * Folder passed into the image editor options below.
   */
  public static final String DEVICE_IMAGES_FOLDER = "images/devices";
  
  public static final TableFormat VFT_SOURCE = new TableFormat(1, 1, "<source><S><F=N><E=context>");
  
  /**
   * Created without fields; the following static block adds the image field. It must come after
   * this declaration and before IMAGE_VD, because static initializers run in textual order.
   */
  public static final TableFormat VFT_IMAGE = new TableFormat(1, 1);
  static {
    List<String> extensions = new LinkedList<>();
    extensions.add("gif");
    extensions.add("jpeg");
    extensions.add("jpg");
    extensions.add("png");
    extensions.add("svg");
    
    FieldFormat ff = FieldFormat.create("<image><A>");
    ff.setEditor("image");
    // Editor options encode a localized filter label, the device image folder and the five
    // accepted extensions.
    ff.setEditorOptions(DataFieldFormat.encodeTextEditorOptions(Cres.get().getString("wDeviceImageFilter"), DEVICE_IMAGES_FOLDER, extensions));
    VFT_IMAGE.addField(ff);
  }
  
  public static final TableFormat VFT_STATUS = new TableFormat(1, 1, "<status><I><F=N>");

  /**
   * Public, non-final shared definitions; the formats they wrap must already be fully built when
   * these initializers run.
   */
  public static VariableDefinition SOURCE_VD = new VariableDefinition("source", VFT_SOURCE, true, true, Cres.get().getString("source"), "default");
  public static VariableDefinition IMAGE_VD = new VariableDefinition("image", VFT_IMAGE, true, true, Cres.get().getString("wImage"), "default");
  public static VariableDefinition STATUS_VD = new VariableDefinition("status", VFT_STATUS, true, true, Cres.get().getString("status"), "default");
  
  public WDeviceContext(WDevice component, WidgetTemplate widget) {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions() {
    // The base definitions must exist before the three removals below can find them.
    super.createVariableDefinitions();
    removeVariableDefinition("foreground");
    removeVariableDefinition("font");
    removeVariableDefinition("enabled");
    addVariableDefinition(SOURCE_VD);
    addVariableDefinition(IMAGE_VD);
    // Labels and status table are list formats wrapping the row formats, mapped to DeviceLabel and
    // DeviceStatus objects respectively.
    addComponentPropertyDefinition("labels", Cres.get().getString("wLabels"), createListFormat(DeviceLabel.FORMAT), DeviceLabel.class);
    addVariableDefinition(STATUS_VD);
    addComponentPropertyDefinition("statusTable", Cres.get().getString("wStatusTable"), createListFormat(DeviceStatus.FORMAT), DeviceStatus.class);
  }
}
