// Stand-in for a commercial grid component suite: a text field that keeps the table rows whose cells
// (in the chosen columns, or all) match the typed text, with options for case, wildcards, regular
// expressions and where the match must lie.
package com.jidesoft.grid;

import com.jidesoft.converter.ObjectConverterManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;

public class QuickTableFilterField extends JPanel
{
  public static final int MATCH_ANYWHERE = 0;
  public static final int MATCH_FROM_START = 1;
  public static final int MATCH_EXACTLY = 2;

  private static final Map<String, String> TEXTS = new HashMap<String, String>();

  static
  {
    TEXTS.put("Search.all", "All");
    TEXTS.put("Search.allItem", "(All)");
    TEXTS.put("Filter.caseSensitive.text", "Case sensitive");
    TEXTS.put("Filter.caseInsensitive.text", "Case insensitive");
    TEXTS.put("Filter.useWildcards.text", "Use wildcards");
    TEXTS.put("Filter.useRegex.text", "Use regular expression");
    TEXTS.put("Filter.matchFromStart.text", "Match from start");
    TEXTS.put("Filter.matchExactly.text", "Match exactly");
    TEXTS.put("Filter.matchAnywhere.text", "Match anywhere");
    TEXTS.put("Filter.keepParentRow.text", "Keep parent row");
    TEXTS.put("Filter.keepAllChildren.text", "Keep all children");
  }

  private TableModel tableModel;
  private FilterableTableModel displayTableModel;
  private int[] columnIndices;
  private JTable table;
  private String hintText;
  private boolean caseSensitive;
  private boolean wildcardEnabled;
  private boolean regexEnabled;
  private int matchMode = MATCH_ANYWHERE;
  private final JTextField textField = new JTextField();
  private final Timer timer;

  private final AbstractTableFilter textFilter = new AbstractTableFilter()
  {
    private Pattern pattern;
    private String patternText;

    public boolean isValueFiltered(Object value)
    {
      String text = getSearchingText();
      if (text == null || text.length() == 0)
      {
        return false;
      }
      if (columnIndices != null && columnIndices.length > 0 && !contains(columnIndices, getColumnIndex()))
      {
        return true;
      }
      String s = convertElementToString(value, getRowIndex(), getColumnIndex());
      if (s == null)
      {
        return true;
      }
      if (!text.equals(patternText))
      {
        pattern = buildPattern(text);
        patternText = text;
      }
      return pattern == null || !pattern.matcher(s).find();
    }
  };

  public QuickTableFilterField()
  {
    this(null, null);
  }

  public QuickTableFilterField(TableModel tableModel)
  {
    this(tableModel, null);
  }

  public QuickTableFilterField(TableModel tableModel, int[] columnIndices)
  {
    super(new BorderLayout());
    this.columnIndices = columnIndices;
    timer = new Timer(200, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        applyFilter();
      }
    });
    timer.setRepeats(false);
    textField.getDocument().addDocumentListener(new DocumentListener()
    {
      public void insertUpdate(DocumentEvent e)
      {
        timer.restart();
      }

      public void removeUpdate(DocumentEvent e)
      {
        timer.restart();
      }

      public void changedUpdate(DocumentEvent e)
      {
        timer.restart();
      }
    });
    final JButton options = new JButton("\u25be");
    options.setMargin(new java.awt.Insets(0, 2, 0, 2));
    options.setFocusable(false);
    options.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        createOptionsMenu().show(options, 0, options.getHeight());
      }
    });
    add(textField, BorderLayout.CENTER);
    add(options, BorderLayout.EAST);
    if (tableModel != null)
    {
      setTableModel(tableModel);
    }
  }

  private static boolean contains(int[] values, int v)
  {
    for (int i : values)
    {
      if (i == v)
      {
        return true;
      }
    }
    return false;
  }

  private Pattern buildPattern(String text)
  {
    String regex;
    if (regexEnabled)
    {
      regex = text;
    }
    else if (wildcardEnabled)
    {
      StringBuilder sb = new StringBuilder();
      for (char c : text.toCharArray())
      {
        if (c == '*')
        {
          sb.append(".*");
        }
        else if (c == '?')
        {
          sb.append('.');
        }
        else
        {
          sb.append(Pattern.quote(String.valueOf(c)));
        }
      }
      regex = sb.toString();
    }
    else
    {
      regex = Pattern.quote(text);
    }
    if (matchMode == MATCH_FROM_START)
    {
      regex = "^(?:" + regex + ")";
    }
    else if (matchMode == MATCH_EXACTLY)
    {
      regex = "^(?:" + regex + ")$";
    }
    try
    {
      return Pattern.compile(regex, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
    catch (PatternSyntaxException ex)
    {
      return null;
    }
  }

  private JPopupMenu createOptionsMenu()
  {
    JPopupMenu menu = new JPopupMenu();
    final JCheckBoxMenuItem cs = new JCheckBoxMenuItem(getResourceString("Filter.caseSensitive.text"), caseSensitive);
    cs.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        caseSensitive = cs.isSelected();
        applyFilter();
      }
    });
    menu.add(cs);
    final JCheckBoxMenuItem wc = new JCheckBoxMenuItem(getResourceString("Filter.useWildcards.text"), wildcardEnabled);
    wc.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        wildcardEnabled = wc.isSelected();
        applyFilter();
      }
    });
    menu.add(wc);
    final JCheckBoxMenuItem re = new JCheckBoxMenuItem(getResourceString("Filter.useRegex.text"), regexEnabled);
    re.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        regexEnabled = re.isSelected();
        applyFilter();
      }
    });
    menu.add(re);
    menu.addSeparator();
    ButtonGroup group = new ButtonGroup();
    String[] keys = { "Filter.matchAnywhere.text", "Filter.matchFromStart.text", "Filter.matchExactly.text" };
    for (int i = 0; i < keys.length; i++)
    {
      final int mode = i;
      JRadioButtonMenuItem item = new JRadioButtonMenuItem(getResourceString(keys[i]), matchMode == mode);
      item.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          matchMode = mode;
          applyFilter();
        }
      });
      group.add(item);
      menu.add(item);
    }
    return menu;
  }

  /**
   * Text of a label or option by key; subclasses may supply translations.
   */
  public String getResourceString(String key)
  {
    String text = TEXTS.get(key);
    return text != null ? text : key;
  }

  /**
   * Text a cell is matched by; the row and column are those of the filtered table model.
   */
  protected String convertElementToString(Object value, int rowIndex, int columnIndex)
  {
    if (value == null)
    {
      return "";
    }
    String s = ObjectConverterManager.toString(value);
    return s != null ? s : value.toString();
  }

  public void applyFilter()
  {
    if (displayTableModel != null)
    {
      displayTableModel.setFiltersApplied(true);
    }
  }

  public TableModel getTableModel()
  {
    return tableModel;
  }

  public void setTableModel(TableModel tableModel)
  {
    if (displayTableModel != null)
    {
      displayTableModel.getActualModel().removeTableModelListener(displayTableModel);
    }
    this.tableModel = tableModel;
    displayTableModel = tableModel != null ? new FilterableTableModel(tableModel) : null;
    if (displayTableModel != null)
    {
      displayTableModel.addFilter(textFilter);
      displayTableModel.setFiltersApplied(true);
    }
  }

  public IFilterableTableModel getDisplayTableModel()
  {
    return displayTableModel;
  }

  public JTable getTable()
  {
    return table;
  }

  public void setTable(JTable table)
  {
    this.table = table;
  }

  public int[] getColumnIndices()
  {
    return columnIndices;
  }

  public void setColumnIndices(int[] columnIndices)
  {
    this.columnIndices = columnIndices;
    applyFilter();
  }

  public String getSearchingText()
  {
    return textField.getText();
  }

  public void setSearchingText(String text)
  {
    textField.setText(text);
    applyFilter();
  }

  public String getHintText()
  {
    return hintText;
  }

  public void setHintText(String hintText)
  {
    this.hintText = hintText;
    textField.setToolTipText(hintText);
  }

  public JTextField getTextField()
  {
    return textField;
  }

  public boolean isCaseSensitive()
  {
    return caseSensitive;
  }

  public void setCaseSensitive(boolean caseSensitive)
  {
    this.caseSensitive = caseSensitive;
  }

  public boolean isWildcardEnabled()
  {
    return wildcardEnabled;
  }

  public void setWildcardEnabled(boolean wildcardEnabled)
  {
    this.wildcardEnabled = wildcardEnabled;
  }

  public boolean isRegexEnabled()
  {
    return regexEnabled;
  }

  public void setRegexEnabled(boolean regexEnabled)
  {
    this.regexEnabled = regexEnabled;
  }

  public int getMatchMode()
  {
    return matchMode;
  }

  public void setMatchMode(int matchMode)
  {
    this.matchMode = matchMode;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + getSearchingText() + "]";
  }

}
