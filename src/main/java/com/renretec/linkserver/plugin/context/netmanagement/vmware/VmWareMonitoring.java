/*
 * Registers the resources for virtual machine monitoring: two query-and-report pairs under a
 * shared vmWare group, and a widget resource built per user from a bundled template.
 * createResources only adds the definitions; the widget itself is created when the repository
 * calls build for a user. The widget's validity rule ties it to contexts that hold a vmTable
 * variable with at least one record.
 */
package com.renretec.linkserver.plugin.context.netmanagement.vmware;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.NetResourceHelper;
import com.renretec.linkserver.util.ValidityListenerInfo;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

import java.io.IOException;

import net.sf.jasperreports.engine.JRException;

public class VmWareMonitoring
{
  public static final String VMWARE_SUMMARY = "vmWareSummary";
  public static final String VMWARE_MEMORY_UTIL = "vmWareMemoryUtil";
  public static final String WIDGET_VMWARE_INFO = "vmWareInfo";
  private static final String VMWARE_TEMPLATE_NAME = WIDGET_VMWARE_INFO + ".xml";

  /**
   * Passed to both reports, so they appear under one group.
   */
  static final Group GROUP_VMWARE = new Group("vmWare", Lres.get().getString("vmWare"), true);

  public static void createResources() throws ContextException, PluginException, EvaluationException, SyntaxErrorException, IOException, JRException
  {
    // The anonymous TableFormat subclass adds its columns in an instance initializer, so they
    // exist before the format is handed over.
    NetResourceHelper.createQueryAndReport(VMWARE_SUMMARY, Lres.get().getString("vmWareSummary"), GROUP_VMWARE, new TableFormat()
    {
      {
        addField('S', "device", Cres.get().getString("device"));
        addField('S', "virtual_machine_name", Lres.get().getString("qVMName"));
        addField('S', "virtual_machine_state", Lres.get().getString("qVMState"));
        addField('S', "guest_name", Lres.get().getString("qGuestName"));
        addField('S', "guest_state", Lres.get().getString("qGuestState"));
      }
    });

    NetResourceHelper.createQueryAndReport(VMWARE_MEMORY_UTIL, Lres.get().getString("vmWareMemoryUtilization"), GROUP_VMWARE, new TableFormat()
    {
      {
        addField('S', "virtual_machine_name", Lres.get().getString("qVMName"));
        addField('I', "configured_memory_in_kilobytes", Lres.get().getString("qConfiguredMemory"));
        addField('I', "used_memory_in_kilobyes", Lres.get().getString("qUsedMemoryKB"));
        addField('I', "used_memory_in_percents", Lres.get().getString("qUsedMemoryPercents"));
      }
    });

    // Passes % as the user part of the widgets context name, giving a pattern rather than one
    // user's context.
    final String pattern = ContextUtils.widgetsContextName("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, VmWareMonitoring.WIDGET_VMWARE_INFO, Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString("vmWareInfo"), true)
    {
      @Override
      public void build(String username) throws ContextException
      {
        Widget vmWareInfo = new Widget(getName(), getDescription());

        try
        {
          // The template is loaded as a class-path resource relative to this package; any failure
          // is wrapped in ContextException so build keeps its declared signature.
          vmWareInfo.setTemplate(WidgetExport.importWidget(getClass().getResourceAsStream(VMWARE_TEMPLATE_NAME)));
        }
        catch (Exception ex)
        {
          throw new ContextException(ex);
        }

        vmWareInfo.setResourceBundle(Lres.class.getName());
        vmWareInfo.setValidityExpression("hasVariable({.:}, \"vmTable\") && {.:vmTable#records} > 0");
        // Registers a validity listener on the synchronized event of device contexts matched by
        // the wildcard name, so the check can be redone when devices synchronize.
        vmWareInfo.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextName("*", "*"), "synchronized"));

        // The widget is created for the given user only after its template, bundle and validity
        // settings are in place.
        WidgetManager.get().create(username, vmWareInfo);
      }
    });
  }
}
