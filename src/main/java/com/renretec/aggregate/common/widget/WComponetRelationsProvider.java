/*
 * Keeps a widget's button groups in step with its toggle buttons. When a toggle button is added to
 * a container, its group is added to the widget and a listener is attached, so that later changes
 * to the button's group ID or selection update the groups. When a group is removed from the
 * widget's buttonGroups collection, every toggle button that named it has its group ID cleared.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WToggleButton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class WComponetRelationsProvider {
  /**
   * Only removal events for the "buttonGroups" property have any effect. Additions are ignored.
   */
  public static CollectionListenerAdapter buttonGroupsCollectionListener = new CollectionListenerAdapter(new CollectionChangeListener() {
    @Override
    public void collectionElementAdded(CollectionElementAddedEvent event) {
    }

    @Override
    public void collectionElementRemoved(CollectionElementRemovedEvent event) {
      if (event.getPropertyName().equals("buttonGroups")) {
        WidgetTemplate widget = (WidgetTemplate)event.getSource();
        WButtonGroup bg = (WButtonGroup)event.getRemovedValue();
        // Clearing each button's group ID may fire that button's own buttonGroupID listener.
        for (WToggleButton tb : WidgetUtils.getToggleButtonsForGroup(widget, bg.getName())) {
          tb.setButtonGroupID(null);
        }
      }
    }
  });


  /**
   * Callers pass the widget explicitly, because the listener created here has to reach it later.
   */
  public static void containerGotNewChild(CollectionElementAddedEvent event, final WidgetTemplate widget) {
    WComponent comp = (WComponent)event.getAddedValue();

    // Components that are not toggle buttons are ignored. The group is added before the listener
    // is attached, so the button's existing group ID is not missed.
    if (WToggleButton.class.isAssignableFrom(comp.getClass())) {
      final WToggleButton tb = (WToggleButton)comp;
      widget.addButtonGroup(tb.getButtonGroupID());

      PropertyChangeListener buttonGroupListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          if (evt.getPropertyName().equals("buttonGroupID")) {
            buttonGroupIDPropertyChanged(tb, widget, (String)evt.getOldValue(), (String)evt.getNewValue());
          } else if (evt.getPropertyName().equals("selected")) {
            selectedPropertyChanged(tb, widget, (Boolean)evt.getOldValue(), (Boolean)evt.getNewValue());
          }
        }
      };
      tb.addPropertyChangeListener(buttonGroupListener);

    }
  }

  /**
   * Keeps the group's selected name equal to the name of the button that was selected last.
   * Buttons with no group matching their ID are ignored.
   */
  public static void selectedPropertyChanged(WToggleButton tb, WidgetTemplate widget, Boolean oldValue, Boolean newValue) {
    WButtonGroup bg = WidgetUtils.getButtonGroupByID(widget, tb.getButtonGroupID());
    if (bg == null) {
      return;
    }
    if (newValue) {
      // The name is set only if it differs, so a repeated selection does not set it again.
      if (bg.getSelectedButton() == null || !bg.getSelectedButton().equals(tb.getName())) {
        bg.setSelectedButton(tb.getName());
      }
    } else {
      // Deselecting a button clears the group only if that button is the group's current
      // selection. Deselecting some other button leaves it alone.
      if (bg.getSelectedButton() != null && tb.getName().equals(bg.getSelectedButton())) {
        bg.setSelectedButton(null);
      }
    }
  }

  /**
   * First clears the button from its old group's selection if the ID really changed. Next it drops
   * the old group once no toggle button refers to it, then ensures the new group exists.
   */
  public static void buttonGroupIDPropertyChanged(WToggleButton tb, WidgetTemplate widget, String oldValue, String newValue) {
    //Removal of button group
    WButtonGroup oldBg = (WButtonGroup)WidgetUtils.getComponentByName(widget, oldValue);
    if (oldBg != null && tb.getName().equals(oldBg.getSelectedButton()) && !oldValue.equals(newValue)) {
      oldBg.setSelectedButton(null);
    }

    // The emptiness check runs after the button's ID has already changed, so this button no longer
    // counts toward the old group.
    if (WidgetUtils.getToggleButtonsForGroup(widget, oldValue).size() == 0) widget.removeButtonGroup(oldValue);
    //Addition of button group
    widget.addButtonGroup(newValue);
  }
}
