/*
 * Opens a filled report in JasperReports' own viewer window, so callers need not use the viewer
 * class directly.
 */
package com.renretec.aggregate.client.util;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JasperViewer;

/**
 * Shows a filled report in the report library's viewer window.
 */
public class ReportViewer
{
  /**
   * Opens the viewer; closing it leaves the client running.
   */
  public static void viewReport(JasperPrint print)
  {
    JasperViewer.viewReport(print, false);
  }
}
