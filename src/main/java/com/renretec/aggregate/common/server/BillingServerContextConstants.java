/*
 * Pairs the updateBillingStatistics function name with its input and output formats.
 */
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * The function of the billing server plugin that takes the hourly statistics of a licensed server.
 */
public interface BillingServerContextConstants
{
  public static final String F_UPDATE_BILLING_STATISTICS = "updateBillingStatistics";
  
  /**
   * Input fields in call order are activationKey, updateTimestamp, then billingStatistics with
   * type T. The output is the single B field isSuccessfull.
   */
  public static final TableFormat FIFT_UPDATE_BILLING_STATISTICS = new TableFormat(1, 1, "<activationKey><S>").addField("<updateTimestamp><D>").addField("<billingStatistics><T>");
  
  public static final TableFormat FOFT_UPDATE_BILLING_STATISTICS = new TableFormat(1, 1, "<isSuccessfull><B>");
}
