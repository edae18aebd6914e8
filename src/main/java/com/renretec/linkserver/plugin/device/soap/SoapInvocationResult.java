/*
 * Pairs an Axis Call with the value it returned and turns both into a one-record DataTable, one
 * field per non-null output parameter plus a field named returnValue.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AggreGateConversionException;
import com.renretec.aggregate.common.datatable.converter.AggreGateFieldConverter;
import com.renretec.aggregate.common.datatable.converter.GenericTableConverter;

import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;

public class SoapInvocationResult {

  private final Call call;
  private final Object returnValue;

  public SoapInvocationResult(Call aCall, Object returnObject) {
    call = aCall;
    returnValue = returnObject;
  }

  public Object getReturnValue() {
    return returnValue;
  }

  public Map getOutputParameters() {
    return call.getOutputParams();
  }

  public DataTable asDataTable(TableFormat aTableFormat) {
    DataRecord resultRecord = new DataRecord(aTableFormat);
    Map outputParameters = getOutputParameters();
    // The return value goes into the same map under a QName with no namespace, so the loop
    // converts it like any output parameter.
    outputParameters.put(new QName("returnValue"), getReturnValue());
    for (Object eachParameter : outputParameters.keySet()) {
      QName parameterQName = (QName) eachParameter;
      // Only the local part names the field, so parameters that differ only by namespace map to
      // the same field.
      String parameterName = parameterQName.getLocalPart();
      Object parameterValue = outputParameters.get(parameterQName);
      // Null values are skipped and their fields keep the format default, which is why the login
      // test finds returnValue null.
      if (parameterValue == null) {
        continue;
      }
      // The converter is chosen from the runtime class of the value, not from the table format.
      AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(parameterValue.getClass(), parameterName, null, true, Object.class);
      try {
        converter.setFieldInFrom(resultRecord, parameterValue);
      } catch (AggreGateConversionException ex) {
        // A failed conversion is logged and that field keeps its default; the remaining parameters
        // are still filled.
        SoapLog.GENERIC.error("Exception while converting value of " + parameterName, ex);
      }
    }
    return resultRecord.wrap();
  }

}
