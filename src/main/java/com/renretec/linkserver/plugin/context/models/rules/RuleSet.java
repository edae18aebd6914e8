/*
 * A bean for a named rule set holding a name, a description, an integer type and a list of Rule
 * beans. FORMAT, built once at class load, describes the matching record: the name checked by a
 * syntax validator, the description, the type and a nested rules table typed by Rule.FORMAT.
 * ModelManager converts a rule set into a record in this format when adding it to a model. The
 * rules list is created lazily, so callers always get a list back.
 */
package com.renretec.linkserver.plugin.context.models.rules;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * A named list of rules run one after another (type 0, sequential). A model offers each of its rule
 * sets as a function of the contexts it is installed to.
 */
public class RuleSet extends AggreGateBean
{
  /**
   * The only type constant; the int field also starts at 0 when no type is set.
   */
  public static final int TYPE_SEQUENTIAL = 0;
  
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_TYPE = "type";
  public static final String FIELD_RULES = "rules";
  
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><F=K><D=" + Cres.get().getString("name") + ">");
    // Names must pass the name-syntax check before they are accepted.
    ff.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    FORMAT.addField(FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=N><D=" + Cres.get().getString("description") + ">"));
    
    ff = FieldFormat.create("<" + FIELD_TYPE + "><I><A=" + TYPE_SEQUENTIAL + "><D=" + Cres.get().getString("type") + ">");
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<" + FIELD_RULES + "><T><D=" + Cres.get().getString("rules") + ">");
    // The rules field is a nested table whose default is an empty table in Rule.FORMAT.
    ff.setDefault(new DataTable(Rule.FORMAT));
    FORMAT.addField(ff);
    
    // Adds a table-level validator for the key fields of tables in this format.
    FORMAT.addTableValidator(new TableKeyFieldsValidator());
  }
  
  private String name;
  private String description;
  private int type;
  private List<Rule> rules;
  
  public RuleSet()
  {
    super(FORMAT);
  }
  
  public RuleSet(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  public RuleSet(String name, String description, int type)
  {
    this();
    this.name = name;
    this.description = description;
    this.type = type;
  }
  
  /**
   * An unnamed sequential rule set of the given rules.
   */
  public RuleSet(List<Rule> rules)
  {
    this();
    // Copies the given list, so later changes to the caller's list do not reach this set. A null
    // list stays null until getRules replaces it.
    this.rules = rules != null ? new LinkedList<Rule>(rules) : null;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public int getType()
  {
    return type;
  }
  
  public void setType(int type)
  {
    this.type = type;
  }
  
  public List<Rule> getRules()
  {
    // Never returns null. The list returned is the live one, so a caller's additions change this
    // set.
    if (rules == null)
    {
      rules = new LinkedList<Rule>();
    }
    return rules;
  }
  
  public void setRules(List<Rule> rules)
  {
    // Stores the list as given without copying, unlike the list constructor; a null list is
    // replaced lazily on the next read.
    this.rules = rules;
  }
  
  public void addRule(Rule rule)
  {
    // Appends the rule to the end, after all existing rules.
    getRules().add(rule);
  }
}
