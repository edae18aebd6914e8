/*
 * Factory methods for Hamcrest matchers on action commands. They combine selector matchers on the
 * command's getters with the format and error matchers.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.tests.hamcrest.MultyMatcher;
import com.renretec.aggregate.common.tests.hamcrest.PluggableSelectorMatcher;
import com.renretec.linkserver.Lsres;

import org.hamcrest.Factory;
import org.hamcrest.Matcher;
import org.hamcrest.Matchers;

public class ActionCommandMatchers {
  
  @Factory
  public static Matcher<GenericActionCommand> isCorrectEditDataCommand(String idString, String titleString, TableFormat dataTableFormat)
  {
    // All four matchers must hold: the type, the title, the standard edit-data parameters format,
    // and the format of the nested "data" table.
    return MultyMatcher.satisfiesAll(
        hasId(idString),
        hasTitle(titleString),
        ActionCommandParametersFormatMatcher.hasParametersFormat(EditData.CFT_EDIT_DATA),
        ActionCommandDataFormatMatcher.hasDataFormat(dataTableFormat, "data")
        );
  }
  
  @Factory
  public static PluggableSelectorMatcher<Boolean, GenericActionCommand> batchEntry()
  {
    // The selector pairs an expected value with the name of a command getter, here the batch-entry
    // flag being true.
    return new PluggableSelectorMatcher<>(true, "isBatchEntry");
  }
  
  @Factory
  public static PluggableSelectorMatcher<Boolean, GenericActionCommand> last()
  {
    return new PluggableSelectorMatcher<>(true, "isLast");
  }

  
  @Factory
  public static PluggableSelectorMatcher<String, GenericActionCommand> hasId(String idString)
  {
    // The "id" here is matched against the command's type, not its request id.
    return new PluggableSelectorMatcher<>(idString, "getType");
  }
  
  @Factory
  public static PluggableSelectorMatcher<String, GenericActionCommand> hasTitle(String titleString)
  {
    return new PluggableSelectorMatcher<>(titleString, "getTitle");
  }
  
  @Factory
  public static Matcher isErrorWith(String errorString)
  {
    // The title is fixed to the user-registration error resource, and the command must be neither
    // last nor a batch entry.
    return MultyMatcher.satisfiesAll(
        hasId("showError"),
        hasTitle(Lsres.get().getString("userErrRegisteringUser")),
        Matchers.not(last()),
        Matchers.not(batchEntry()),
        ActionCommandErrorMatcher.hasError(errorString)
     );
  }
}
