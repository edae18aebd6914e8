/*
 * Tests that adding a radio button with a group ID to a fresh root panel creates a matching button
 * group, and that the group tracks the button's selection.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.tests.CommonsTestCase;

import java.util.List;

public class TestButtonGroups extends CommonsTestCase
{
  protected WidgetTemplate widget;
  
  @Override
  protected void setUp()
  {
    widget = new WidgetTemplate();
    
    WRootPanel rootPanel = new WRootPanel("root");
    widget.setRootPanel(rootPanel);
  }
  
  public void testAutoCreateBG()
  {
    String bgName = "bg1";
    
    WRadioButton rb1 = new WRadioButton("rb1");
    rb1.setButtonGroupID(bgName);
    
    WConstraints cs = WidgetComponentUtils.getComponentDefaultConstraints(rb1.getKey(), widget.getRootPanel().getLayout());
    widget.getRootPanel().add(rb1, cs);
    
    // Exactly one group is expected, named after the ID set before the button was added.
    List<WButtonGroup> bgs = widget.getButtonGroups();
    assertTrue(bgs.size() == 1);
    
    WButtonGroup bg = bgs.get(0);
    assertNotNull(bg);
    
    assertEquals(bg.getName(), bgName);
  }
  
  public void testSelectedIDChange()
  {
    String bgName = "bg1";
    
    WRadioButton rb1 = new WRadioButton("rb1");
    rb1.setButtonGroupID(bgName);
    
    WConstraints cs = WidgetComponentUtils.getComponentDefaultConstraints(rb1.getKey(), widget.getRootPanel().getLayout());
    widget.getRootPanel().add(rb1, cs);
    
    List<WButtonGroup> bgs = widget.getButtonGroups();
    WButtonGroup bg = bgs.get(0);
    
    rb1.setSelected(true);
    
    assertEquals(bg.getSelectedButton(), rb1.getName());
    
    // Deselecting the only selected button is expected to clear the group's selection to null.
    rb1.setSelected(false);
    
    assertNull(bg.getSelectedButton());
    
  }
  
}
