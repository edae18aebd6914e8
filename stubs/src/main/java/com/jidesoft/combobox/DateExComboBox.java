// Stand-in for a commercial combo box suite: a date field with a drop-down chooser (a date spinner
// with Today, None and OK buttons), built from plain Swing parts.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.event.EventListenerList;

public class DateExComboBox extends JPanel
{
  private DateModel dateModel = new DefaultDateModel();
  private Date date;
  private DateFormat format;
  private String timeFormat;
  private boolean timeDisplayed;
  private boolean showNoneButton = true;
  private boolean showOKButton;
  private boolean showTodayButton = true;
  private boolean showWeekNumbers;
  private boolean editable = true;
  private final JTextField field = new JTextField();
  private final JButton button = new JButton("...");
  private final EventListenerList actionListeners = new EventListenerList();

  public DateExComboBox()
  {
    super(new BorderLayout());
    add(field, BorderLayout.CENTER);
    add(button, BorderLayout.EAST);
    button.setMargin(new java.awt.Insets(0, 2, 0, 2));
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        showPopup();
      }
    });
    field.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        commitText();
      }
    });
    field.addFocusListener(new FocusAdapter()
    {
      @Override
      public void focusLost(FocusEvent e)
      {
        commitText();
      }
    });
  }

  public DateExComboBox(DateModel model)
  {
    this();
    setDateModel(model);
  }

  public DateModel getDateModel()
  {
    return dateModel;
  }

  public void setDateModel(DateModel dateModel)
  {
    this.dateModel = dateModel;
    updateText();
  }

  public Date getDate()
  {
    return date;
  }

  /**
   * A date outside the model's bounds is refused and the old one kept.
   */
  public void setDate(Date date)
  {
    if (date != null)
    {
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      if (!dateModel.isValidDate(c))
      {
        updateText();
        return;
      }
    }
    boolean changed = date == null ? this.date != null : !date.equals(this.date);
    this.date = date;
    updateText();
    if (changed)
    {
      fireActionPerformed();
    }
  }

  public Calendar getCalendar()
  {
    if (date == null)
    {
      return null;
    }
    Calendar c = Calendar.getInstance(dateModel.getTimeZone() != null ? dateModel.getTimeZone() : java.util.TimeZone.getDefault());
    c.setTime(date);
    return c;
  }

  public void setCalendar(Calendar calendar)
  {
    setDate(calendar != null ? calendar.getTime() : null);
  }

  /**
   * Format of the text: the one set here, else the model's, with the time format appended when time
   * is shown.
   */
  public DateFormat getEffectiveFormat()
  {
    DateFormat f = format != null ? format : dateModel.getDateFormat();
    if (f == null)
    {
      f = DateFormat.getDateInstance();
    }
    if (timeDisplayed && timeFormat != null && f instanceof SimpleDateFormat && !((SimpleDateFormat) f).toPattern().contains(timeFormat))
    {
      SimpleDateFormat sdf = new SimpleDateFormat(((SimpleDateFormat) f).toPattern() + " " + timeFormat);
      sdf.setTimeZone(f.getTimeZone());
      f = sdf;
    }
    if (dateModel.getTimeZone() != null)
    {
      f = (DateFormat) f.clone();
      f.setTimeZone(dateModel.getTimeZone());
    }
    return f;
  }

  private void updateText()
  {
    field.setText(date != null ? getEffectiveFormat().format(date) : "");
  }

  private void commitText()
  {
    if (!editable)
    {
      return;
    }
    String text = field.getText().trim();
    if (text.length() == 0)
    {
      if (showNoneButton)
      {
        setDate(null);
      }
      else
      {
        updateText();
      }
      return;
    }
    try
    {
      setDate(getEffectiveFormat().parse(text));
    }
    catch (ParseException ex)
    {
      updateText();
    }
  }

  private void showPopup()
  {
    final JPopupMenu popup = new JPopupMenu();
    Date min = dateModel.getMinDate() != null ? dateModel.getMinDate().getTime() : null;
    Date max = dateModel.getMaxDate() != null ? dateModel.getMaxDate().getTime() : null;
    final SpinnerDateModel sm = new SpinnerDateModel(date != null ? date : new Date(), null, null, Calendar.MINUTE);
    sm.setStart(min);
    sm.setEnd(max);
    final JSpinner spinner = new JSpinner(sm);
    DateFormat f = getEffectiveFormat();
    if (f instanceof SimpleDateFormat)
    {
      spinner.setEditor(new JSpinner.DateEditor(spinner, ((SimpleDateFormat) f).toPattern()));
    }
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    if (showTodayButton)
    {
      JButton today = new JButton("Today");
      today.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          setDate(new Date());
          popup.setVisible(false);
        }
      });
      buttons.add(today);
    }
    if (showNoneButton)
    {
      JButton none = new JButton("None");
      none.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          setDate(null);
          popup.setVisible(false);
        }
      });
      buttons.add(none);
    }
    // The OK button is always added, whatever showOKButton holds; in JIDE that flag decides
    // whether the date chooser shows an OK button.
    JButton ok = new JButton("OK");
    ok.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        setDate(sm.getDate());
        popup.setVisible(false);
      }
    });
    buttons.add(ok);
    JPanel content = new JPanel(new BorderLayout());
    content.add(spinner, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    popup.add(content);
    popup.show(this, 0, getHeight());
  }

  public void addActionListener(ActionListener l)
  {
    actionListeners.add(ActionListener.class, l);
  }

  public void removeActionListener(ActionListener l)
  {
    actionListeners.remove(ActionListener.class, l);
  }

  protected void fireActionPerformed()
  {
    ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "dateChanged");
    for (ActionListener l : actionListeners.getListeners(ActionListener.class))
    {
      l.actionPerformed(e);
    }
  }

  public DateFormat getFormat()
  {
    return format;
  }

  public void setFormat(DateFormat format)
  {
    this.format = format;
    updateText();
  }

  public String getTimeFormat()
  {
    return timeFormat;
  }

  public void setTimeFormat(String timeFormat)
  {
    this.timeFormat = timeFormat;
    updateText();
  }

  public boolean isTimeDisplayed()
  {
    return timeDisplayed;
  }

  public void setTimeDisplayed(boolean timeDisplayed)
  {
    this.timeDisplayed = timeDisplayed;
    updateText();
  }

  public boolean isShowNoneButton()
  {
    return showNoneButton;
  }

  public void setShowNoneButton(boolean showNoneButton)
  {
    this.showNoneButton = showNoneButton;
  }

  public boolean isShowOKButton()
  {
    return showOKButton;
  }

  public void setShowOKButton(boolean showOKButton)
  {
    this.showOKButton = showOKButton;
  }

  public boolean isShowTodayButton()
  {
    return showTodayButton;
  }

  public void setShowTodayButton(boolean showTodayButton)
  {
    this.showTodayButton = showTodayButton;
  }

  public boolean isShowWeekNumbers()
  {
    return showWeekNumbers;
  }

  /**
   * The flag is only stored and the popup shows no week numbers, unlike JIDE, whose date chooser
   * shows them when this is set.
   */
  public void setShowWeekNumbers(boolean showWeekNumbers)
  {
    this.showWeekNumbers = showWeekNumbers;
  }

  public boolean isEditable()
  {
    return editable;
  }

  public void setEditable(boolean editable)
  {
    this.editable = editable;
    field.setEditable(editable);
    button.setEnabled(editable);
  }

  public JTextField getEditorField()
  {
    return field;
  }
}
