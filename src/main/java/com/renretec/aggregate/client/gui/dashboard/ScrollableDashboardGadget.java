/*
 * Adapts a DashboardElement to the JIDE gadget API: the element supplies the component and the
 * key, and the constructor links the element back to this gadget.
 */
package com.renretec.aggregate.client.gui.dashboard;

import com.jidesoft.dashboard.AbstractGadget;
import com.jidesoft.dashboard.GadgetComponent;
import com.renretec.aggregate.common.util.WindowLocation;

public class ScrollableDashboardGadget extends AbstractGadget {

    private final DashboardElement element;

    public ScrollableDashboardGadget(DashboardElement element) {
        super(element.getKey());
        this.element = element;
        element.setGadget(this);
    }

    @Override
    public GadgetComponent createGadgetComponent() {
        return element.getComponent();
    }

    /**
     * Shuts the element down only when the component being disposed is the element's own.
     */
    public void disposeGadgetComponent(GadgetComponent component) {
        if (element.getComponent() == component) {
            element.shutdown();
        }
    }

    /**
     * Delegates to the element, so setKey renames the gadget too.
     */
    @Override
    public String getKey() {
        return element.getKey();
    }

    public void setKey(String key) {
        element.setKey(key);
    }

    public WindowLocation getWindowLocation() {
        return element.getWindowLocation();
    }

    public DashboardElement getElement() {
        return element;
    }
}
