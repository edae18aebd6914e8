/*
 * Data table builder whose expression is fixed at construction and returned unchanged for every
 * user; the two-argument constructor passes a null icon id.
 */
package com.renretec.linkserver.plugin.context.dashboards;

public class DataTableElementBuilder extends AbstractDataTableElementBuilder
{
  private final String expression;
  
  public DataTableElementBuilder(String expression, String title, String iconId)
  {
    super(title, iconId);
    this.expression = expression;
  }
  
  public DataTableElementBuilder(String expression, String title)
  {
    this(expression, title, null);
  }
  
  @Override
  protected String constructExpression(String username)
  {
    return expression;
  }
}
