/*
 * Sets up Postfix monitoring by registering a per-user widget resource and defining
 * synchronization options for the extTable setting. When the builder runs for a user, it loads the
 * widget template from postfix.xml beside this class. It then adds a validity rule that needs the
 * extTable variable, and a listener for device info changes.
 */
package com.renretec.linkserver.plugin.context.netmanagement.postfix;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.util.ResourceAccessor;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;
import com.renretec.linkserver.util.ValidityListenerInfo;

public class PostfixMonitoring
{
  ////////////////////////////////////////////////////////////////////////////
  //Constants
  private static final String POSTFIX = "postfix";  
  /**
   * Must match the variable name checked by the widget's validity expression.
   */
  private static final String POSTFIX_EXT_TABLE = "extTable";

  
  ////////////////////////////////////////////////////////////////////////////
  //Methods
  public static void createResources()
  {
    createWidget(POSTFIX, Lres.get().getString(POSTFIX));

    // 7*24*3600000 is 604800000 (a week if read as milliseconds) and 60000 is a minute on the same
    // reading; the int product stays below Integer.MAX_VALUE, so it does not overflow before
    // boxing.
    Server.getDeviceManager().defineSynchronizationOptions(POSTFIX_EXT_TABLE, new SettingSynchronizationOptions(new Long(7*24*3600000), new Long(60000)), false);     
  }
  
  ////////////////////////////////////////////////////////////////////////////
  //Private methods
  private static void createWidget(final String name, final String description)
  {
    // The name is both the resource name and the template file stem, and the anonymous builder
    // captures it, which is why the parameters are final.
    RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.widgetsContextPath("%"), name, Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString(POSTFIX), description, false)
      {
      public void build(String username) throws ContextException
      {
        Widget hostInfo = new Widget(this.getName(), this.getDescription());
        
        try
        {
          // The anonymous class sits in this package, so "postfix.xml" is resolved beside it; any
          // load or parse failure is rethrown as ContextException, and no widget is created.
          hostInfo.setTemplate(WidgetExport.importWidget(this.getClass().getResourceAsStream(name + ".xml")));
        }
        catch (Exception ex)
        {
          throw new ContextException(ex);
        }
        
        hostInfo.setResourceBundle(ResourceAccessor.getBundleName(Lres.class));
        hostInfo.setValidityExpression("hasVariable({.:}, \"extTable\")");
        // Validity is re-evaluated on "infoChanged" events from contexts matching the wildcard
        // device path.
        hostInfo.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "infoChanged"));
        
        WidgetManager.get().create(username, hostInfo);
      }
    });   
  }
}
