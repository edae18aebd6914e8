/*
 * Shows a modal error dialog with the look-and-feel error icon beside a message built from the
 * caller's text and the throwable's message. The details button toggles a hidden area holding the
 * stack trace plus the details of every AggreGateException in the cause chain. The report button
 * runs a worker on the IO thread pool. That worker asks for name, email and comments through a
 * DataTableEditorDialog, then posts the details and answers over HTTP. The errorReportSent flag
 * refuses any later submission. Close and details events arrive through two small adapter classes,
 * Close is the default button, and pack fixes the size at 900x500.
 */
package com.renretec.aggregate.client.gui.dialog;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

public class ErrorDialog extends AbstractDialog
{
  /**
   * The error report form data is posted to this address.
   */
  public static final String ERROR_REPORT_SUBMIT_DESTINATION = "http://reports.example/report/";
  
  /**
   * The report form's fields are appended by the static block below, once, when the class loads,
   * and every report shares this format.
   */
  private static final TableFormat ERROR_INFO_FORMAT = new TableFormat(1, 1);
  
  private final JButton detailsButton = new JButton();
  private final JButton closeButton = new JButton();
  private final JButton reportButton = new JButton();
  /**
   * The message area asks for 3 rows by 100 columns; line wrapping keeps it inside the scroll
   * pane's width.
   */
  private final JTextArea messageArea = new JTextArea(3, 100);
  private final JTextArea moreArea = new JTextArea();
  private JLabel iconLabel;
  private final JPanel messagePanel = new JPanel();
  private JScrollPane messageScroll;
  private JScrollPane moreScroll;
  private final JPanel buttonsPanel = new JPanel();
  private final JPanel mainPanel = new JPanel();
  private final JPanel infoPanel = new JPanel();
  private Component strut;
  /**
   * Tracks whether the details area is shown; switchExceptionInfo reads and flips it.
   */
  private boolean exceptionInfoShown;
  private String finalMessage;
  private String finalDetails;
  
  /**
   * Set inside the worker once the user confirms the form and before the post, so any later click
   * only shows the "already sent" message.
   */
  private boolean errorReportSent;
  
  public ErrorDialog(final Window owner, final String message, final Throwable ex)
  {
    super(owner, Cres.get().getString("error"), true);
    
    createErrorMessages(message, ex);
    
    initView();
  }
  
  private void createErrorMessages(final String message, final Throwable ex)
  {
    // ex must be non-null. Example: message "Load failed" with exception message "Timeout: host"
    // gives "Load failed: Timeout: host". The replace below then breaks the line after each ": ",
    // giving three lines.
    if (ex.getMessage() == null)
      finalMessage = message != null ? message : "";
    else
      finalMessage = (message != null ? message + ": " : "") + ex.getMessage();
    
    finalMessage = finalMessage.replace(": ", ": \n");
    
    messageArea.setText(finalMessage);
    
    StringWriter exTrace = new StringWriter();
    PrintWriter pw = new PrintWriter(exTrace);
    ex.printStackTrace(pw);
    
    finalDetails = exTrace.toString();
    
    // Walks the whole cause chain and appends the non-null details of each AggreGateException
    // after the stack trace.
    for (Throwable curEx = ex; curEx != null; curEx = curEx.getCause())
    {
      if (curEx instanceof AggreGateException)
      {
        String details = ((AggreGateException) curEx).getDetails();
        if (details != null)
          finalDetails += "\n" + details;
      }
    }
    
    moreArea.setText(finalDetails);
  }
  
  static
  {
    // The labels come from Pres, and the current username is built into the name field's
    // definition string.
    ERROR_INFO_FORMAT.addField("<name><S><A=" + ComponentHelper.getUsername() + "><D=" + Pres.get().getString("dlgYourName") + ">");
    ERROR_INFO_FORMAT.addField("<email><S><D=" + Pres.get().getString("dlgYourEmail") + ">");
    ERROR_INFO_FORMAT.addField("<comments><S><D=" + Pres.get().getString("dlgComments") + "><E=" + "textarea" + ">");
  }
  
  private void initView()
  {
    messageArea.setEditable(false);
    // Matching the panel background makes the read-only message look like a label instead of an
    // input.
    messageArea.setBackground(messagePanel.getBackground());
    messageArea.setLineWrap(true);
    messageArea.setWrapStyleWord(true);
    messageArea.setFont(messageArea.getFont().deriveFont(14f));
    
    messageScroll = new JScrollPane(messageArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    
    moreArea.setEditable(false);
    moreArea.setLineWrap(true);
    moreArea.setWrapStyleWord(true);
    
    moreScroll = new JScrollPane(moreArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    
    reportButton.setText(Pres.get().getString("dlgReport"));
    closeButton.setText(Cres.get().getString("close"));
    detailsButton.setText(Cres.get().getString("dlgMoreInfo"));
    
    Icon icon = UIManager.getIcon("OptionPane.errorIcon");
    
    iconLabel = new JLabel(icon);
    
    messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.X_AXIS));
    
    iconLabel.setAlignmentY(Component.TOP_ALIGNMENT);
    messagePanel.add(iconLabel);
    messagePanel.add(Box.createHorizontalStrut(12));
    
    messageScroll.setAlignmentY(Component.TOP_ALIGNMENT);
    messagePanel.add(messageScroll);
    
    // lower panel
    
    makeSameSize(new JComponent[]{detailsButton, reportButton, closeButton});
    
    buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
    buttonsPanel.add(Box.createHorizontalGlue());
    
    detailsButton.setAlignmentY(Component.BOTTOM_ALIGNMENT);
    buttonsPanel.add(detailsButton);
    buttonsPanel.add(Box.createHorizontalStrut(17));
    
    reportButton.setAlignmentY(Component.BOTTOM_ALIGNMENT);
    buttonsPanel.add(reportButton);
    buttonsPanel.add(Box.createHorizontalStrut(17));
    
    closeButton.setAlignmentY(Component.BOTTOM_ALIGNMENT);
    buttonsPanel.add(closeButton);
    
    buttonsPanel.add(Box.createHorizontalGlue());
    
    // The FlowLayout wrapper keeps the button row at its preferred size and centred, instead of
    // letting BorderLayout.SOUTH stretch it.
    JPanel upButPanel = new JPanel();
    upButPanel.setLayout(new FlowLayout());
    upButPanel.add(buttonsPanel);
    
    infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
    infoPanel.add(messagePanel);
    
    // The strut and the details scroll start hidden, and switchExceptionInfo always shows or hides
    // them together.
    strut = Box.createVerticalStrut(12);
    infoPanel.add(strut);
    strut.setVisible(false);
    infoPanel.add(moreScroll);
    moreScroll.setVisible(false);
    infoPanel.add(Box.createVerticalStrut(12));
    
    mainPanel.setLayout(new BorderLayout());
    mainPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    mainPanel.add(infoPanel, BorderLayout.CENTER);
    mainPanel.add(upButPanel, BorderLayout.SOUTH);
    
    getContentPane().add(mainPanel);
    
    detailsButton.addActionListener(new ErrorDialog_excSwitchButton_actionAdapter(this));
    closeButton.addActionListener(new ErrorDialog_closeButton_actionAdapter(this));
    reportButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        if (!errorReportSent)
        {
          // The worker is submitted to the IO pool, so doInBackground, including the modal form
          // and the HTTP post, runs on a pool thread.
          SwingWorker sw = new SwingWorker()
          {
            @Override
            public Object doInBackground()
            {
              try
              {
                DataTable info = new DataTable(ERROR_INFO_FORMAT, true);
                DataTableEditor dte = new DataTableEditor(ComponentHelper.getMainFrame(), info, false);
                DataTableEditorDialog dial = new DataTableEditorDialog(ComponentHelper.getMainFrame(), Pres.get().getString("dlgErrorInfo"), true, false, dte);
                
                // Any answer other than OK ends the worker without setting errorReportSent, so the
                // user can try again.
                if (dial.run() != JOptionPane.OK_OPTION)
                  return null;
                
                errorReportSent = true;
                
                DataTable res = dte.getDataTable();
                
                String report = finalDetails;
                
                // Each form field is added as a line of the form "name = value\r\n" after the
                // stack trace and details.
                for (FieldFormat ff : res.getFormat())
                {
                  report += ff.getName() + " = " + res.rec().getValue(ff.getName()).toString() + "\r\n";
                }
                
                report += "client_version = 4.50.00\r\n";
                
                // The post carries three form parameters: bundle, message and the assembled
                // details report.
                Map<String, String> data = new HashMap<String, String>();
                
                data.put("bundle", Cres.get().getString("aggregate"));
                data.put("message", finalMessage);
                data.put("details", report);
                
                String sendRes = ClientUtils.httpPost(new URL(ERROR_REPORT_SUBMIT_DESTINATION), data);
                
                Logger.getLogger("ag.core").info("Error report sending results: " + sendRes);
              } catch (Exception ex)
              {
                // Any failure, from the form, the URL or the post, is logged and shown to the
                // user, and the success message is skipped.
                Logger.getLogger("ag.core").warn(Pres.get().getString("dlgErrorSubmittingErrorReport"), ex);
                
                JOptionPane.showMessageDialog(ComponentHelper.getMainFrame(), Pres.get().getString("dlgErrorSubmittingErrorReport") + ": " + ex.getMessage());
                return null;
              }
              
              JOptionPane.showMessageDialog(ComponentHelper.getMainFrame(), Pres.get().getString("dlgErrorReportSent"));
              
              return null;
            }
          };
          
          ComponentHelper.getIoThreadPool().submit(sw);
        } else
          JOptionPane.showMessageDialog(ComponentHelper.getMainFrame(), Pres.get().getString("dlgErrorReportAlreadySent"));
      }
    });
    
    // Enter triggers Close, as long as the focused component does not consume it.
    getRootPane().setDefaultButton(closeButton);
  }
  
  public void excSwitchButton_actionPerformed(final ActionEvent e)
  {
    switchExceptionInfo();
  }
  
  @Override
  public void pack()
  {
    super.pack();
    
    // The first run packs with Swing's own sizing (limitSize stays false), then this sets 900x500
    // and clears packOnRun, so later runs keep that size.
    resizeDialogWindow();
  }
  
  private void resizeDialogWindow()
  {
    setSize(900, 500);
    setPackOnRun(false);
    
    validate();
  }
  
  /**
   * Every component takes the whole preferred Dimension, height included, of the component with
   * the widest preferred width. For example, widths 80, 95 and 70 give all three the second
   * button's size. An empty array fails when it indexes components[0].
   */
  public static void makeSameSize(final JComponent[] components)
  {
    int[] sizes = new int[components.length];
    for (int i = 0; i < sizes.length; i++)
      sizes[i] = components[i].getPreferredSize().width;
    int maxSizePos = maximumElementPosition(sizes);
    Dimension maxSize = components[maxSizePos].getPreferredSize();
    for (int i = 0; i < components.length; i++)
    {
      components[i].setPreferredSize(maxSize);
      components[i].setMaximumSize(maxSize);
      components[i].setMinimumSize(maxSize);
    }
  }
  
  /**
   * Returns the first index of the largest value, so ties keep the earlier element; for an empty
   * array it returns 0.
   */
  private static int maximumElementPosition(final int[] array)
  {
    int maxPos = 0;
    
    for (int i = 0; i < array.length; i++)
    {
      if (array[i] > array[maxPos])
        maxPos = i;
    }
    
    return maxPos;
  }
  
  /**
   * Disposes directly, without going through the close hook.
   */
  public void closeButton_actionPerformed(final ActionEvent e)
  {
    dispose();
  }
  
  public boolean isExceptionSwitchedOn()
  {
    return exceptionInfoShown;
  }
  
  /**
   * Flips the flag, shows or hides the strut and the details scroll, and switches the button label
   * between "more info" and "hide info". The window stays at its fixed size.
   */
  private void switchExceptionInfo()
  {
    if (isExceptionSwitchedOn())
    {
      exceptionInfoShown = false;
      strut.setVisible(false);
      moreScroll.setVisible(false);
      detailsButton.setText(Cres.get().getString("dlgMoreInfo"));
      setVisible(true);
    } else
    {
      exceptionInfoShown = true;
      strut.setVisible(true);
      moreScroll.setVisible(true);
      detailsButton.setText(Cres.get().getString("dlgHideInfo"));
      setVisible(true);
    }
  }
}
