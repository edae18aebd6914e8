/*
 * Renders a widget container in the GUI builder work pane as an editable panel that wraps a core
 * panel, either directly or inside a scroll pane. reinitCoreComponent rebuilds the content. It
 * applies root panel background settings and replaces the scroll pane, moving the work pane's size
 * and insets editing listener onto the new one. It then sizes the result from the model through
 * reviewElementSizes. resetPreferredWidth and resetPreferredHeight set one preferred dimension
 * from the model component, or from the layout when the model value is zero, and subclasses supply
 * importing and moving of children.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.ContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.EditableComponent;
import com.renretec.aggregate.client.guibuilder.GBWorkPane;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.PanelWithBackground;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

public abstract class AbstractContainerEditableComponent extends EditableComponent
        implements ContainerEditableComponent {

    /**
     * Builder whose work pane goes to the superclass and whose editing listener and data model are
     * used when rebuilding and titling.
     */
    private GUIBuilder guiBuilder;
    /**
     * Current scroll wrapper of the core panel, or null when the utility creates none; kept so its
     * listeners can be detached on the next rebuild.
     */
    private JScrollPane scrollPane;
    /**
     * reinitCoreComponent works on the panel returned by getCoreComponent through a local of the
     * same name, not on this field.
     */
    protected JPanel corePanel;

    /**
     * Creates a new <code>EditableComponent</code> for the definite
     * <code>WContainerContext</code> of <code>GUIBuilder</code>.
     *
     * @param guiBuilder     <code>GUIBuilder</code> associated with this
     *                       <code>EditableComponent</code>
     * @param containerComp associated <code>WContainerContext</code>
     */
    public AbstractContainerEditableComponent(GUIBuilder guiBuilder, WContainerContext containerComp) {
        super(guiBuilder.getWorkPane(), containerComp);
        this.guiBuilder = guiBuilder;
    }

    /**
     * Returns <code>GUIBuilder</code> associated with this
     * <code>EditableComponent</code>.
     */
    protected GUIBuilder getGuiBuilder() {
        return guiBuilder;
    }

    /**
     * Imports given <code>elements</code> to the target
     * <code>parentContext</code> from <code>sourceGB</code> to
     * <code>targetGB</code>.
     *
     * @param elements      the <code>List</code> of
     *                      <code>WComponentContext</code> with elements to be
     *                      imported.
     * @param parentContext the description of the container into component to be
     *                      added.
     * @param sourceGB      the original component builder.
     * @param targetGB      the recipient component builder.
     * @return true if the element is copied or false otherwise.
     */
    public abstract boolean importElements(List<WComponentContext> elements,
                                           WComponentContext parentContext,
                                           GUIBuilder sourceGB, GUIBuilder targetGB);

    /**
     * Moves the given child component to the position described by the given
     * constraints.
     *
     * @param wComponentContext child <code>WComponentContext</code> to be displaced.
     * @param wConstraints      new constraints of the child component.
     */
    public abstract void displaceSubComponent(WComponentContext wComponentContext, WConstraints wConstraints);

    /**
     * A model width of zero means no fixed width: the preferred size is cleared so
     * getPreferredSize reports the layout's own width, and that width is stored. Otherwise the
     * model width is used, so a model width of 200 gives a preferred width of 200. The height read
     * at the start is kept in both cases.
     */
    public void resetPreferredWidth() {
        Dimension d = getPreferredSize();
        if (getComponentContext().getComponent().getWidth() == 0) {
            setPreferredSize(null);
            d.width = getPreferredSize().width;
        } else {
            d.width = getComponentContext().getComponent().getWidth();
        }
        setPreferredSize(d);
    }
    
    /**
     * Works like resetPreferredWidth for the height and leaves the width unchanged.
     */
    public void resetPreferredHeight() {
        Dimension d = getPreferredSize();
        if (getComponentContext().getComponent().getHeight() == 0) {
            setPreferredSize(null);
            Dimension currentSize = getPreferredSize();
            d.height = currentSize.height;
        } else {
            d.height = getComponentContext().getComponent().getHeight();
        }
        setPreferredSize(d);
    }
    
    @Override
    public void reinitCoreComponent() {
        JPanel corePanel = getCoreComponent();
        WComponent component = getComponentContext().getComponent();
        // Only root panels carry a background image and alignment; the cast relies on the core
        // panel being the PanelWithBackground that createPanel produces.
        if (component instanceof WRootPanel && corePanel != null) {
            WRootPanel wPanel = (WRootPanel) component;
            PanelWithBackground backPanel = (PanelWithBackground) corePanel;
            Data icon = wPanel.getBackgroundImage();
            // Missing image data sets the image to null, which replaces any image set earlier.
            backPanel.setImage(icon != null && icon.getData() != null ? new ImageIcon(icon.getData()).getImage() : null);
            backPanel.setImageAlignment(wPanel.getBackgroundImageAlignment());
        }
        
        // Clears the old children so the core panel or the new scroll pane is not added a second
        // time.
        removeAll();
        
        GBWorkPane.SizesInsetsEditingListener listener = getGuiBuilder().getWorkPane().getSizesInsetsEditingListener();

        // The listener is taken off the previous scroll pane before it is replaced, so the
        // discarded pane stops reporting mouse events to the work pane.
        if (scrollPane != null) {
            scrollPane.removeMouseListener(listener);
            scrollPane.removeMouseMotionListener(listener);
        }

            // The utility may return null, in which case the core panel itself is added below.
            scrollPane = WidgetComponentRendererUtilities.createScrollPane(corePanel, (WContainerContext)getComponentContext());
            if(scrollPane != null) {
            scrollPane.addMouseListener(listener);
            scrollPane.addMouseMotionListener(listener);
            scrollPane.setBorder(null);
        }

        

        // A single cell with weight 1 and fill BOTH lets the one child stretch over this
        // component's whole area.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.weightx = 1;
        constraints.weighty = 1;

        if (scrollPane != null) {
            // Scrolling moves the content under the work pane, so the whole work pane is repainted
            // on every horizontal or vertical adjustment.
            scrollPane.getHorizontalScrollBar().addAdjustmentListener(new AdjustmentListener() {

                @Override
                public void adjustmentValueChanged(AdjustmentEvent e) {
                	 getGuiBuilder().getWorkPane().repaint();
                }
            });

            scrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {

                @Override
                public void adjustmentValueChanged(AdjustmentEvent e) {
                	 getGuiBuilder().getWorkPane().repaint();
                }
            });
            add(scrollPane, constraints);
        } else {
            add(corePanel, constraints);
        }

        reviewElementSizes();
    }

    /**
     * Applies the model component's size to this renderer, then revalidates this panel and the
     * scroll pane so the layout uses the new size.
     */
    private void reviewElementSizes() {
        WidgetComponentRendererUtilities.setRendererSize(this, getComponentContext().getComponent());
        revalidate();
        if (scrollPane != null) {
            scrollPane.revalidate();
        }
    }

    @Override
    public Border getEditorModeBorder() {
        // The title is the description, or the name when there is no description.
        String title = getComponentContext().getDescription();
        if (title == null) {
            title = getComponentContext().getName();
        }
        // Dependent containers get their parent resource ID as a prefix, so a container described
        // as Main under a parent with ID p shows p/Main.
        if (getComponentContext().getComponent().isDependentContainer()) {
            title =
                    getGuiBuilder().getDataModel().getResourceByID(getComponentContext().getName()).getParent().getID() + "/" + title;
        }
        return BorderFactory.createTitledBorder(title);
    }

    /**
     * Supplies the PanelWithBackground that reinitCoreComponent casts to for root panels, starting
     * with no image.
     */
    protected JPanel createPanel() {
        return new PanelWithBackground(null, 0);
    }
    
}
