/*
 * Checks that a radio button placed in a widget's root panel creates its button group, and that
 * selecting the button updates the group's selected name.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.tests.CommonsTestCase;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WRadioButton;
import com.renretec.aggregate.common.widget.component.WRootPanel;

import java.util.List;

public class TestButtonGroups extends CommonsTestCase {

  protected WidgetTemplate widget;

  @Override
  protected void setUp() {
    widget = new WidgetTemplate();
    WRootPanel rootPanel = new WRootPanel("root");
    widget.setRootPanel(rootPanel);
  }

  /**
   * Adding a radio button with a group ID that does not exist yet should create exactly one group
   * with that name.
   */
  public void testAutoCreateBG() {
    String bgName = "bg1";
    WRadioButton rb1 = new WRadioButton("rb1");
    rb1.setButtonGroupID(bgName);
    WConstraints cs = WidgetUtils.getComponentDefaultConstraints(rb1.getKey(), widget.getRootPanel().getLayout());
    widget.getRootPanel().add(rb1, cs);
    List<WButtonGroup> bgs = widget.getButtonGroups();
    assertTrue(bgs.size() == 1);
    WButtonGroup bg = bgs.get(0);
    assertNotNull(bg);
    assertEquals(bg.getName(), bgName);
  }

  /**
   * Selecting the button must record its name in the group, and deselecting it must clear the
   * group's selection back to null.
   */
  public void testSelectedIDChange() {
    String bgName = "bg1";
    WRadioButton rb1 = new WRadioButton("rb1");
    rb1.setButtonGroupID(bgName);
    WConstraints cs = WidgetUtils.getComponentDefaultConstraints(rb1.getKey(), widget.getRootPanel().getLayout());
    widget.getRootPanel().add(rb1, cs);
    List<WButtonGroup> bgs = widget.getButtonGroups();
    WButtonGroup bg = bgs.get(0);
    rb1.setSelected(true);
    assertEquals(bg.getSelectedButton(), rb1.getName());
    rb1.setSelected(false);
    assertNull(bg.getSelectedButton());
  }
}
