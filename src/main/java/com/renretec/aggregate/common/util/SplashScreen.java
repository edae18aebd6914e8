/*
 * Builds the window once in the constructor; run() shows it. setStatus() and setSubStatus() change
 * its two status lines from any thread by queueing the change on the Swing event thread. Changes
 * apply in the order they were queued, so a new status and the cleared sub-status appear together.
 */
package com.renretec.aggregate.common.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The window shown while a program starts: a logo, a title and two lines of status.
 */
public class SplashScreen extends JWindow
{
  /**
   * A single space, rather than empty text, gives the label a line's height, so pack() leaves room
   * for both status lines.
   */
  private final JLabel statusLabel = new JLabel(" ", SwingConstants.CENTER);
  private final JLabel subStatusLabel = new JLabel(" ", SwingConstants.CENTER);
  
  public SplashScreen(Icon logo, String title)
  {
    JPanel panel = new JPanel(new BorderLayout(0, 4));
    panel.setBackground(Color.WHITE);
    panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(8, 8, 8, 8)));
    
    JLabel logoLabel = new JLabel(logo);
    panel.add(logoLabel, BorderLayout.NORTH);
    
    JLabel titleLabel = new JLabel(title, SwingConstants.CENTER);
    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 14f));
    panel.add(titleLabel, BorderLayout.CENTER);
    
    JPanel statusPanel = new JPanel(new BorderLayout());
    statusPanel.setOpaque(false);
    statusPanel.add(statusLabel, BorderLayout.NORTH);
    subStatusLabel.setFont(subStatusLabel.getFont().deriveFont(Font.PLAIN, 10f));
    statusPanel.add(subStatusLabel, BorderLayout.SOUTH);
    panel.add(statusPanel, BorderLayout.SOUTH);
    
    getContentPane().add(panel);
  }
  
  /**
   * Shows the window in the middle of the screen.
   */
  public void run()
  {
    // Sizes the window to its content before it is placed and shown.
    pack();
    GuiUtils.center(this);
    setVisible(true);
  }
  
  public void setStatus(String status)
  {
    update(statusLabel, status);
    // A new status also clears the sub-status line.
    update(subStatusLabel, null);
  }
  
  public void setSubStatus(String subStatus)
  {
    update(subStatusLabel, subStatus);
  }
  
  private static void update(final JLabel label, final String text)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        // Null or empty text becomes a space, which keeps the line's height.
        label.setText(text != null && text.length() > 0 ? text : " ");
      }
    });
  }
}
