/*
 * Defines an alert that adds up the sizes of every row in the FTP folder-contents table. It fires
 * when that total meets a user-chosen numeric comparison against a byte threshold.
 * getDefaultSpecificParameters supplies the editable comparison and threshold fields.
 * createBuilder reads them back from the saved parameters record and builds them into the trigger
 * expression and message. isSupported offers the tool only when the context's FTP service exists
 * and is enabled.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.ftp;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.Operation;
import com.renretec.linkserver.plugin.context.netmanagement.tools.OperationSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ServiceAccessHelpers;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;
import com.renretec.linkserver.plugin.device.ip.ftp.FtpService;

public class FtpTotalFileSizesAlertSpecifiction extends AlertSpecification implements NetworkManagementToolSpecification {

  private static final String NAME = "ftpTotalFileSizes";
  private static final String DESCRIPTION = Lres.get().getString("alertFtpTotalFileSizes");
  /**
   * 5 * 60 * 1000 = 300000, passed to the base class as the default period.
   */
  private static final long DEFAULT_PERIOD = 5 * 60 * 1000;
  private static final long DEFAULT_DELAY = 1;
  private static final int DEFAULT_LEVEL = 3;
  static final String FIELD_THRESHOLD = "threshold";
  /**
   * 1 * 1024 * 1024 = 1048576, the default total in bytes shown in the threshold field.
   */
  private static final int DEFAULT_THRESHOLD = 1 * 1024 * 1024;
  /**
   * The same spec object adds the comparison field to the parameter form and reads the chosen
   * operation back in createBuilder.
   */
  static final OperationSpecification OPERATION_SPEC = new OperationSpecification("comparison",
          Lres.get().getString("compare"), OperationSpecification.NUMERICAL_COMPARISON);

  public FtpTotalFileSizesAlertSpecifiction() {
    super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
  }

  @Override
  public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext,
          CallerController aCallerController) {
    // Both values are read once here and kept as final locals, which the anonymous builder below
    // captures for its expression and message.
    final Integer threshold = specificationDataRecord.getDataTable("parameters").rec().getInt(FIELD_THRESHOLD);
    final Operation comparison = OPERATION_SPEC.readValue(specificationDataRecord.getDataTable("parameters").rec());

    return new VariableTriggerAlertBuilder(specificationDataRecord, "ftp", false) {
      
      // The aggregate call folds the table: it starts the accumulator at 0 and adds each row's
      // size to {env/previous}. The comparison value and threshold are then appended as plain
      // text. For example, with '>' and the default threshold, the expression ends in
      // '0)>1048576'.
      @Override
      public String getVariableTriggerExpression(DeviceContext aDeviceContext) {
        //sums up the sizes of all files in the result table and compares the total with the threshold
        return      "aggregate(" +    
                    //source table
                    "{" + FtpService.VF_FTP_FOLDER_CONTENTS + "}" + ", " + 
                    //total size calculation expression
                    "'" + "{" + "env/previous" + "}" + " + " + "{" + FtpService.VF_FTP_FILE_RESULT_SIZE + "}" + "'" + ", " + 
                    //start from 0
                    0 + ")" +
                    comparison.getValue() + threshold;
      }
      
      @Override
      public String getVariableTriggerMessage(DeviceContext aDeviceContext) {
        // The message comes from the operation's own wording of the localized text, the threshold
        // number, and the bytes unit with a leading space.
        return comparison.getMeaning(Lres.get().getString("alertFtpTotalFileSizesMessage"), threshold,
                " " + Lres.get().getString("unitsBytes"));
      }
    };
  }

  @Override
  public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController) {
    TableFormat tableFormat = new TableFormat(1, 1);
    // The defaults are the '>' operator and the 1048576-byte threshold. The threshold field is
    // created with the localized label.
    OPERATION_SPEC.addFields(tableFormat, ">", FIELD_THRESHOLD,
            Lres.get().getString("ftpFileSizeThreshold"), (Integer) DEFAULT_THRESHOLD);
    return new DataTable(tableFormat, true);
  }

  @Override
  public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController) {    
    // Returns true only when the FTP service lookup finds a service and that service is enabled; a
    // null lookup result means unsupported.
    Service service = ServiceAccessHelpers.getFtpService(aContext);
    if(service != null && service.isEnabled())
      return true;
    else
      return false;
  }
}
