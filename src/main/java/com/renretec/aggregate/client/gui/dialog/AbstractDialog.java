/*
 * Provides a base Swing dialog that sends title-bar closing to the overridable onClosing hook and
 * the Escape key to the overridable close hook; both dispose the dialog by default. Every
 * constructor calls init, and the constructors that take a modal flag map true to document-modal
 * and false to modeless. Showing goes through run, which packs if packOnRun is set, then centres,
 * then makes the dialog visible. When limitSize is set, pack stops using Swing's layout-based
 * sizing. It then uses the preferred size plus subclass increases, kept between the minimum
 * constants and the screen maximum that ClientUtils reports.
 */
package com.renretec.aggregate.client.gui.dialog;

import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.util.GuiUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public abstract class AbstractDialog extends JDialog
{
  /**
   * The minimum width and height are lower bounds that pack applies only when limitSize is true.
   */
  public static final int MIN_WINDOW_WIDTH = 700;
  public static final int MIN_WINDOW_HEIGHT = 500;
  public static final int MAX_WINDOW_WIDTH_DIFF = 100;
  public static final int MAX_WINDOW_HEIGHT_DIFF = 100;
  
  /**
   * When true, pack uses the clamped preferred-size calculation instead of Swing's own pack.
   */
  private boolean limitSize = false;
  /**
   * run calls pack only while this is true; subclasses that fix their size inside pack clear it so
   * that later runs keep that size.
   */
  private boolean packOnRun = true;
  
  //##### The following properties have effect only if limitSize is true.
  private int preferredWidthIncrease = 0;
  private int preferredHeightIncrease = 0;
  
  public AbstractDialog() throws HeadlessException
  {
    init();
  }
  
  public AbstractDialog(final Window owner) throws HeadlessException
  {
    super(owner);
    
    init();
  }
  
  public AbstractDialog(final Window owner, final boolean modal) throws HeadlessException
  {
    // DOCUMENT_MODAL blocks only the windows in the same top-level window hierarchy as the owner,
    // not the whole application.
    super(owner, modal ? Dialog.ModalityType.DOCUMENT_MODAL : Dialog.ModalityType.MODELESS);
    
    init();
  }
  
  public AbstractDialog(final Window owner, final String title) throws HeadlessException
  {
    super(owner, title);
    
    init();
  }
  
  public AbstractDialog(final Window owner, final String title, final boolean modal) throws HeadlessException
  {
    super(owner, title, modal ? Dialog.ModalityType.DOCUMENT_MODAL : Dialog.ModalityType.MODELESS);
    
    init();
  }
  
  /**
   * Every constructor calls this, so each extra call registers another window listener and binds
   * Escape again.
   */
  public void init()
  {
    // Closing from the title bar reaches onClosing, so subclasses can replace the plain dispose
    // with their own cancel handling.
    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(final WindowEvent e)
      {
        AbstractDialog.this.onClosing();
      }
    });
    
    addCancelByEscapeKey();
  }
  
  protected void onClosing()
  {
    dispose();
  }
  
  @Override
  public void pack()
  {
    Dimension dim = null;
    
    // Example: preferred size 600x450 with increases 50 and 20 gives 650x470, which is raised to
    // 700x500. On a screen whose maximum is 1200x800 the size stays 700x500.
    if (limitSize)
    {
      Dimension maxSize = ClientUtils.getMaximumDialogSize(getGraphicsConfiguration());
      Dimension preferredSize = getPreferredSize();
      
      int width = preferredSize.width + preferredWidthIncrease;
      if (width < MIN_WINDOW_WIDTH)
        width = MIN_WINDOW_WIDTH;
      if (width > maxSize.width)
        width = maxSize.width;
      
      int height = preferredSize.height + preferredHeightIncrease;
      if (height < MIN_WINDOW_HEIGHT)
        height = MIN_WINDOW_HEIGHT;
      if (height > maxSize.height)
        height = maxSize.height;
      
      dim = new Dimension(width, height);
      
      setSize(dim);
    }
    
    // dim is still null only when limitSize is false, and then Swing sizes the window from its
    // layout.
    if (dim == null)
      super.pack();
    else
      setSize(dim);
  }
  
  private void addCancelByEscapeKey()
  {
    String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";
    
    int noModifiers = 0;
    // The false argument makes the binding fire on key press, not on release.
    KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, noModifiers, false);
    
    // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child component has focus.
    InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    inputMap.put(escapeKey, CANCEL_ACTION_KEY);
    
    AbstractAction cancelAction = new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        close();
      }
    };
    // The same key string must be used here and in the InputMap put above, or Escape finds no
    // action.
    getRootPane().getActionMap().put(CANCEL_ACTION_KEY, cancelAction);
  }
  
  protected void close()
  {
    dispose();
  }
  
  /**
   * The dialog is packed before it is centred, so centring uses the final size. For a modal
   * dialog, setVisible returns only after the dialog closes. This base version always returns 0.
   */
  public int run()
  {
    if (packOnRun)
      pack();
    
    center();
    
    setVisible(true);
    
    return 0;
  }
  
  /**
   * Sizes the dialog to the largest size allowed on its screen; run then centres it.
   */
  public void maximize()
  {
    setSize(ClientUtils.getMaximumDialogSize(getGraphicsConfiguration()));
  }
  
  public void center()
  {
    GuiUtils.center(this);
  }
  
  public boolean isPackOnRun()
  {
    return packOnRun;
  }
  
  public boolean isLimitSize()
  {
    return limitSize;
  }
  
  public void setPackOnRun(final boolean packOnRun)
  {
    this.packOnRun = packOnRun;
  }
  
  public void setLimitSize(final boolean limitSize)
  {
    this.limitSize = limitSize;
  }
  
  protected void setPreferredHeightIncrease(final int preferredHeightIncrease)
  {
    this.preferredHeightIncrease = preferredHeightIncrease;
  }
  
  protected void setPreferredWidthIncrease(final int preferredWidthIncrease)
  {
    this.preferredWidthIncrease = preferredWidthIncrease;
  }
}
