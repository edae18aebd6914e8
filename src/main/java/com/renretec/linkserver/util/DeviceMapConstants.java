/*
 * Holds a shared table format with a single string field named "context", added when the class
 * loads, along with that field's name as a constant.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class DeviceMapConstants {
	  public static final String FORMAT_DEFAULT_DEVICES_CONTEXT = "context";
	  public static final TableFormat FORMAT_DEFAULT_DEVICES = new TableFormat();
	  
	  static {
		  FORMAT_DEFAULT_DEVICES.addField(FieldFormat.create(FORMAT_DEFAULT_DEVICES_CONTEXT, FieldFormat.STRING_FIELD, Cres.get().getString("context")));
	  }
}
