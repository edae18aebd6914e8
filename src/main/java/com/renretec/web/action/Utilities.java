/*
 * Static helpers for the web UI. Messages, errors, confirmations and custom dialogs are pushed
 * onto the session's ModalComponents stack; dashboard helpers add and remove components in frames;
 * JavaScript is either attached to the current Faces request or queued in the frame model. The
 * download helpers register a byte-backed resource handler under a temporary URL and open it in
 * the browser. Background work goes to the session's execution manager. The waiting variants add a
 * close listener, push the component under the session lock, render, and then block the calling
 * thread on a latch until the component reports that it closed.
 */
package com.renretec.web.action;

import com.icesoft.faces.context.effects.JavascriptContext;
import com.renretec.aggregate.common.action.execution.ExecutionManager;
import com.renretec.web.SessionContext;
import com.renretec.web.controller.ConfirmController;
import com.renretec.web.controller.Dashboard;
import com.renretec.web.controller.ErrorDialogController;
import com.renretec.web.controller.FrameModel;
import com.renretec.web.controller.InternalFrame;
import com.renretec.web.controller.MessageBoxController;
import com.renretec.web.controller.ModalComponents;
import com.renretec.web.model.Grid;
import com.renretec.web.model.GridConstraints;
import com.renretec.web.model.Renderable;
import com.renretec.web.model.Toolbar;
import com.renretec.web.model.WebDataTableEditor;
import com.renretec.web.resource.FilePatternMask;
import com.renretec.web.resource.InputStreamResourceHandler;
import com.renretec.web.resource.ResourceManager;
import com.renretec.web.resource.ResourceMask;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;

import javax.faces.context.FacesContext;

import org.apache.log4j.Logger;

/**
 * Basic utility methods to handle most important UI operations
 */
public class Utilities
{
  /**
   * Runs the procedure directly in the calling thread.
   */
  public static void runUIProcedure(final SessionContext sessionContext, final Runnable procedure)
  {
    procedure.run();
  }
  
  /**
   * Pushes a new message box as a modal component, forwarding the synchronous flag to the push.
   */
  public static void showMessage(final SessionContext sessionContext, final String message, final String title, boolean synchronous)
  {
    MessageBoxController c = new MessageBoxController(sessionContext, message, title);
    ModalComponents modalComponents = sessionContext.getModalComponents();
    modalComponents.push(c, synchronous);
  }
  
  /**
   * Pushes a caller-built message box without changing it.
   */
  public static void showMessage(final SessionContext sessionContext, MessageBoxController mc, boolean synchronous)
  {
    ModalComponents modalComponents = sessionContext.getModalComponents();
    modalComponents.push(mc, synchronous);
  }
  
  /**
   * Uses the exception message as the text and the full printed stack trace as the details, then
   * follows the single-error-dialog rule of the overload below.
   */
  public static void showError(final SessionContext sessionContext, final Throwable e, final String title, boolean synchronous)
  {
    StringWriter s = new StringWriter();
    e.printStackTrace(new PrintWriter(s));
    
    showError(sessionContext, e.getMessage(), title, s.toString(), synchronous);
  }

  /**
   * Shows error message box and awaits for user confirmation/cancel. 
   */
  public static void showErrorAndWait(final SessionContext sessionContext, final String message, final String title, final String details)
  {
    ModalComponents modals = sessionContext.getModalComponents();
    
    // At most one error dialog is on the stack at a time; later errors are only logged at info
    // level.
    if (!modals.contains(ErrorDialogController.class))
    {
      final ErrorDialogController c = new ErrorDialogController(sessionContext, message, title, details);
      final ModalComponents.Options opts = new ModalComponents.Options();
      // The dialog is sized from the client area, two thirds of the width and half of the height.
      // With a 1200 by 900 client this gives 800px by 450px, since the multiplication happens
      // before the integer division.
      int width = sessionContext.getUserAgentInfo().getClientWidth() * 2 / 3;
      int height = sessionContext.getUserAgentInfo().getClientHeight() / 2;
      opts.setWidth(width + "px");
      opts.setHeight(height + "px");
      // Count of one, released once by the close listener below.
      final CountDownLatch l = new CountDownLatch(1);
      Renderable.RenderableClosedListener listener = new Renderable.RenderableClosedListener()
      {          
        @Override
        public void renderableClosed()
        {
          l.countDown();
        }
      };
      // The listener is attached before the push, so a close that happens right away still
      // releases the latch.
      c.addCloseListener(listener);
      // The push happens under the session lock with synchronous false, and the explicit render
      // then sends the dialog to the client.
      sessionContext.lockAndExecute(new Runnable()
      {
        
        @Override
        public void run()
        {
          modals.push(c, opts, false);
        }
      });
      sessionContext.render();
      try
      {
        // Blocks the calling thread until the dialog closes; an interrupt is rethrown as
        // IllegalStateException.
        l.await();
      } catch (InterruptedException e)
      {
        throw new IllegalStateException(e);
      }
    }
    else
      Logger.getLogger("ag.web").info("Suppressed error dialog (message=" + message + " title=" + title + " details = " + details + ")");
  }
  

  /**
   * Shows error dialog unless an error dialog is already open.
   */
  public static void showError(final SessionContext sessionContext, final String message, final String title, final String details, boolean synchronous)
  {

    ModalComponents modals = sessionContext.getModalComponents();
    
    // Same single-dialog rule and sizing as showErrorAndWait, but the call returns right after the
    // push.
    if (!modals.contains(ErrorDialogController.class))
    {
      ErrorDialogController c = new ErrorDialogController(sessionContext, message, title, details);
      ModalComponents.Options opts = new ModalComponents.Options();
      int width = sessionContext.getUserAgentInfo().getClientWidth() * 2 / 3;
      int height = sessionContext.getUserAgentInfo().getClientHeight() / 2;
      opts.setWidth(width + "px");
      opts.setHeight(height + "px");
      modals.push(c, opts, synchronous);
    }
    else
      Logger.getLogger("ag.web").info("Suppressed error dialog (message=" + message + " title=" + title + " details = " + details + ")");
  }
  
  /**
   * The controller is returned so the caller can inspect the user's answer. A null listener is
   * skipped, and the listener is attached after the push.
   */
  public static ConfirmController confirm(final SessionContext sessionContext, final String title, final String message, final int optionType, final int messageType, Renderable.RenderableClosedListener listener, boolean synchronous)
  {
    ConfirmController c = new ConfirmController(sessionContext, message, title, optionType, messageType);
    ModalComponents modals = sessionContext.getModalComponents();
    modals.push(c, synchronous);
    if (listener != null)
      c.addCloseListener(listener);
    return c;
  }

  /**
   * Shows dialog and awaits dialog closing thread. 
   */
  public static void showDialogAndWait(final SessionContext sessionContext, final Renderable component, final Toolbar dialogButtons)
  {
    showDialogAndWait(sessionContext, component, dialogButtons, null);
  }
  /**
   * Null options fall through to the default push in showDialog.
   */
  public static void showDialogAndWait(final SessionContext sessionContext, final Renderable component, final Toolbar dialogButtons, final ModalComponents.Options options)
  {
    final CountDownLatch l = new CountDownLatch(1);
    Renderable.RenderableClosedListener listener = new Renderable.RenderableClosedListener()
    {          
      @Override
      public void renderableClosed()
      {
        l.countDown();
      }
    };
    // Listens on the passed component itself, not on the grid that showDialog wraps around it.
    component.addCloseListener(listener);
    sessionContext.lockAndExecute(new Runnable()
    {      
      @Override
      public void run()
      {
        // Pushed with synchronous false inside the lock; the render after it makes the dialog
        // visible before the thread blocks.
        showDialog(sessionContext, component, dialogButtons, options, false);          
      }
    });
    sessionContext.render();
    try
    {
      // Returns only after the component fires its close listeners.
      l.await();
    } catch (InterruptedException e)
    {
      throw new IllegalStateException(e);
    }
  }
  
  public static void showDTEDialog(final SessionContext sessionContext, final WebDataTableEditor component, final Toolbar dialogButtons, boolean synchronous)
  {
    showDialog(sessionContext, component, dialogButtons, null, synchronous);
  }

  /**
   * Wraps the component and the button toolbar in a Grid, with the component in the first cell
   * aligned top-left and the buttons in the second aligned right. The grid copies the component's
   * title and icon so the dialog header shows them.
   */
  public static void showDialog(final SessionContext sessionContext, final Renderable component, final Toolbar dialogButtons, final ModalComponents.Options options, boolean synchronous)
  {
    dialogButtons.setBottomSide(true);
    Grid g = new Grid(sessionContext);      
    g.addChild(component, new GridConstraints(0, 0, 1, 1, GridConstraints.ALIGN_LEFT, GridConstraints.VALIGN_TOP));
    g.addChild(dialogButtons, new GridConstraints(0, 1, 1, 1, GridConstraints.ALIGN_RIGHT, GridConstraints.VALIGN_CENTER));
    g.setTitle(component.getTitle());
    g.setIcon(component.getIcon());
    ModalComponents modals = sessionContext.getModalComponents();
    if (options == null)
      modals.push(g, synchronous);         
    else            
      modals.push(g, options, synchronous);
  }  
  
  public static void show(final SessionContext sessionContext, final Renderable component, final Dashboard.Constraints constraints, final int index)
  {
    // Targets the main dashboard by passing a null name together with the main dashboard
    // description as title.
    show(sessionContext, component, null, FrameModel.MAIN_DASHBOARD_DESCRIPTION, constraints, index);
  }
  
  public static void show(final SessionContext sessionContext, final Renderable component, final String dashboard, final String dashTitle, final Dashboard.Constraints constraints, final int index)
  {
    Dashboard dash = sessionContext.getFrameModel().getDashboard(dashboard, dashTitle);
    dash.addTable(constraints, component, index);
  }
  
  /**
   * Removal is skipped when either the dashboard or the frame for the constraints cannot be found.
   */
  public static void hide(final SessionContext sessionContext, final Renderable component, String dashboard, Dashboard.Constraints constr, int index)
  {
    Dashboard dash = sessionContext.getFrameModel().getDashboard(dashboard);
    if (dash != null)
    {
      InternalFrame fr = dash.getFrameByConstraint(constr);
      
      if (fr != null)
        fr.removeTable(index, component);
    }
  }
  

  public static void browse(final SessionContext sessionContext, final String url, boolean synchronous)
  {
    // The URL is placed between the quotes of the script as given.
    String script = "window.open('" + url + "');";
    executeJavaScript(sessionContext, script, synchronous);
  }
  
  /**
   * Synchronous calls attach the script to the FacesContext of the current thread's request, so
   * they need an active Faces request. Otherwise the script is queued in the frame model.
   */
  public static void executeJavaScript(SessionContext sessionContext, String script, boolean synchronous)
  {
    if (synchronous)
      JavascriptContext.addJavascriptCall(FacesContext.getCurrentInstance(), script);
    else
      sessionContext.getFrameModel().addJavascriptCall(script);
  }

  public static void download(SessionContext sessionContext, String url, boolean synchronous)
  {
    // Naming the target window "Download" makes the browser reuse one window for repeated
    // downloads.
    executeJavaScript(sessionContext, "window.open('" + url + "', 'Download');", synchronous);           
  }  

  /**
   * Places set of bytes with provided extension into temporary resource handler and return URL corresponding to this
   * handler
   */
  public static String addTemporaryURL(SessionContext sessionContext, byte[] bytes, String extension)
  {
    // The MIME type comes from the extension and may be null for an unknown one; the file is
    // served without content disposition.
    String mimeType = WebImportExportHelper.getMimeTypeByExtension(extension);
    return addTemporaryURL(sessionContext, bytes, extension, mimeType, false);
  }
  public static String addTemporaryURL(SessionContext sessionContext, byte[] bytes, String extension, String mimeType, boolean contentDisposition)
  {
    // The URL is created first; the handler is then registered under a pattern mask for exactly
    // that URL.
    String url = ResourceManager.getTemporaryURL(sessionContext, extension, bytes);
    createTemporaryResourceHandler(sessionContext, bytes, url, mimeType, contentDisposition);
    return url;
  }

  public static void createTemporaryResourceHandler(SessionContext sessionContext, byte[] bytes, String url, String mimeType, boolean contentDisposition)
  {
    Logger.getLogger("ag.web").debug("Creating byte stream handler (" + bytes.length + "bytes)");
    InputStream is = new ByteArrayInputStream(bytes);
    // The array length is handed to the handler as the content length.
    InputStreamResourceHandler resourceHandler = new InputStreamResourceHandler(is, mimeType, contentDisposition, Long.valueOf(bytes.length));
    ResourceMask tempMask = new FilePatternMask(url);
    ResourceManager rm = sessionContext.getStyleManager();
    rm.addTemporaryResourceHandler(tempMask, resourceHandler);
  }
  
  public static void playSoundUrl(SessionContext sc, Object idObject, String url, boolean synchronous)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("if (soundManager.supported()) {");
    sb.append(" var sound = soundManager.createSound( {");
    // The sound id is the identity hash of idObject, so calls with the same object share one id.
    sb.append("id : '").append(System.identityHashCode(idObject)).append("',"); 
    sb.append(" url : '").append(url).append("'");
    sb.append("});");
    sb.append("sound.play();");
    // Browsers where soundManager reports no support get an alert instead of playback.
    sb.append("}else{alert('Sound not supported');}");
    executeJavaScript(sc, sb.toString(), synchronous);
  }  
  
  /**
   * The operation is handed to the session's execution manager instead of being run here.
   */
  public static void executeOperation(SessionContext sessionContext, Runnable operation)
  {
    ExecutionManager em = sessionContext.getExecutionManager();
    em.execute(operation);
  }
}
