/*
 * Hosts dashboard elements as gadgets in one JIDE dashboard inside a vertically scrolling pane,
 * with the column count fixed at construction. addElementImpl requires each element to be an
 * InternalFrame, wraps it in a ScrollableDashboardGadget, registers it with the holder's
 * GadgetManager and shows it on the active dashboard. Lookups by key go through that same manager.
 * Closing a frame only hides its gadget. A gadget listener asks the main frame to drop this whole
 * dashboard once no gadget components remain, unless an element is being added.
 */
package com.renretec.aggregate.client.gui.dashboard;

import com.jidesoft.dashboard.Dashboard;
import com.jidesoft.dashboard.Gadget;
import com.jidesoft.dashboard.GadgetComponent;
import com.jidesoft.dashboard.GadgetEvent;
import com.jidesoft.dashboard.GadgetListener;
import com.jidesoft.dashboard.GadgetManager;
import com.jidesoft.dashboard.SingleDashboardHolder;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideSplitPane;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ScrollableDashboard extends AbstractDashboard {

    private final String key;
    /**
     * Initialized before the constructor body runs, so the constructor can wrap it in the scroll
     * pane and configure its single active dashboard.
     */
    private final SingleDashboardHolder holder = new CustomSingleDashboardHolder();

    public ScrollableDashboard(String key, int columnCount) {
        super();
        this.key = key;
        setLayout(new BorderLayout());
        // Only a vertical scrollbar can appear; horizontal scrolling is never offered.
        JScrollPane sp = new JScrollPane(holder, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(BorderFactory.createEmptyBorder());
        add(sp, BorderLayout.CENTER);
        final Dashboard dashboard = holder.getActiveDashboard();
        dashboard.setColumnResizable(true);
        dashboard.setColumnCount(columnCount);
        dashboard.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));
        dashboard.setShowGripper(false);
        holder.setRowResizable(false);
        holder.setShowGripper(false);
        // With multiple instances disallowed, each key maps to one gadget, which the key-based
        // lookups below rely on.
        holder.getGadgetManager().setAllowMultipleGadgetInstances(false);
        holder.getGadgetManager().addGadgetListener(new GadgetListener() {
            @Override
            public void eventHappened(GadgetEvent e) {
                // Remove the whole dashboard once its last gadget has been hidden
                if (e.getID() == 13204 && dashboard.getGadgetComponents().length == 0) {
                    // Skipped while isAddingElement() is true, so events fired during an add never
                    // remove the dashboard.
                    if (!isAddingElement()) {
                        ComponentHelper.getMainFrame().removeDashboard(getKey());
                    }
                }
            }
        });
        // Runs after setColumnCount so a gadget container exists for every column index; each
        // container's layout is cast to JideBoxLayout, and the 7-pixel gap matches the dashboard
        // border and divider size.
        for (int i = 0; i < columnCount; i++) {
            Container container = dashboard.getGadgetContainer(i);
            JideBoxLayout layout = (JideBoxLayout)container.getLayout();
            layout.setGap(7);
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public DmfComponent getHolder() {
        return this;
    }

    @Override
    public boolean isScrollable() {
        return true;
    }

    @Override
    public void dispose() {
        getGadgetManager().removeAllDashboards();
    }

    @Override
    public void resetLayout() {
        // ignore
    }
    
    public GadgetManager getGadgetManager() {
        return holder.getGadgetManager();
    }
    
    @Override
    public List<String> getElementNames() {
        // Only gadgets with a component on the active dashboard are listed, in that dashboard's
        // order, so hidden elements are left out even though getElement still finds them.
        List<String> res = new LinkedList<>();
        for (GadgetComponent gc : holder.getActiveDashboard().getGadgetComponents()) {
            Gadget gadget = gc.getGadget();
            if (gadget != null) {
                res.add(gadget.getKey());
            }
        }
        return res;
    }

    @Override
    public DashboardElement getElement(String key) {
        // Returns null for an unknown key or for a gadget that is not a ScrollableDashboardGadget.
        Gadget gadget = holder.getGadgetManager().getGadget(key);
        if (gadget instanceof ScrollableDashboardGadget) {
            return ((ScrollableDashboardGadget)gadget).getElement();
        }
        return null;
    }
    
    @Override
    public boolean removeElementImpl(String key, boolean removeIfHidden) {
        // createGadgetComponent returns the element's own component, so this hides what is on
        // screen before unregistering the gadget; the manager's removal result is returned, and an
        // unknown key counts as success.
        Gadget gadget = getGadgetManager().getGadget(key);
        if (gadget != null) {
            getGadgetManager().hideGadgetComponent(gadget.createGadgetComponent());
            return getGadgetManager().removeGadget(key);
        }
        return true;
    }
    
    @Override
    public void addElementImpl(DashboardElement element, boolean activate) {
        // Gadget and Swing changes below must run on the event dispatch thread; any other thread
        // gets an IllegalStateException.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Dashboard initialization from non-swing thread");
        }
        // Any element that is not an InternalFrame fails here with a ClassCastException.
        InternalFrame iframe = (InternalFrame)element;
        InternalFrame frame = iframe;
        frame.setBorder(BorderFactory.createLineBorder(ComponentHelper.BORDER_COLOR, 1));
        final ScrollableDashboardGadget gadget = new ScrollableDashboardGadget(element);
        frame.setOpaque(true);
        // Closing hides the gadget but keeps it registered, so showElement can bring it back;
        // hiding the last one can trigger the listener that removes the dashboard.
        frame.setCloseAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                gadget.getGadgetManager().hideGadgetComponent(gadget.createGadgetComponent());
                holder.revalidate();
                holder.repaint();
            }
        });
        // The gadget is registered before showGadget places it on the active dashboard at the
        // index taken from the element's window location.
        getGadgetManager().addGadget(gadget);
        getGadgetManager().showGadget(gadget, holder.getActiveDashboard(), element.getWindowLocation().getIndex(), -1);
    }
    
    @Override
    public void showElement(String key) {
        getGadgetManager().showGadget(getGadgetManager().getGadget(key));
    }
    
    @Override
    public void hideElement(String key) {
        Gadget gadget = getGadgetManager().getGadget(key);
        // Keys with no registered gadget are ignored.
        GadgetComponent gc = gadget != null ? gadget.createGadgetComponent() : null;
        if (gc != null) {
            getGadgetManager().hideGadgetComponent(gc);
        }
    }
    
    /**
     * Gives resizable columns, built as a JideSplitPane, 7-pixel dividers to match the gaps
     * between gadgets.
     */
    private class CustomSingleDashboardHolder extends SingleDashboardHolder {
        @Override
        protected JPanel createNormalGadgetContainer(boolean columnResizable) {
            JPanel container = super.createNormalGadgetContainer(columnResizable);
            if (container instanceof JideSplitPane) {
                ((JideSplitPane)container).setDividerSize(7);
            }
            return container;
        }
    }
    
    @Override
    public ClientDashboard getNestedDashboard(String key) {
        Gadget gadget = holder.getGadgetManager().getGadget(key);
        // Unwraps the frame of the keyed gadget and returns its main component when that is itself
        // a ClientDashboard, giving access to nested dashboards; null otherwise.
        InternalFrame ifr = gadget instanceof ScrollableDashboardGadget ? ((InternalFrame)((ScrollableDashboardGadget)gadget).getElement()) : null;
        return ifr != null && ifr.getMainComponent() instanceof ClientDashboard ? (ClientDashboard)ifr.getMainComponent() : null;
    }
}
