/*
 * Renders a toggle button model as a JRadioButton when its key is "radioButton" and as a
 * JToggleButton otherwise, taking text, icons, selection, alignment and margin from the model. In
 * interactive mode, a change listener copies the button's selected state into the model on every
 * change. The listener is detached from the previous button on re-render and in stop. Icon
 * property changes re-apply icons on the current render and signal a render change, skipping the
 * default property handling.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.component.WToggleButton;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WToggleButtonContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Interactable renderer for the {@link WToggleButton}
 */
public class ToggleButtonSwingRenderer extends DefaultSwingComponentRenderer<WToggleButton, WToggleButtonContext, JToggleButton, SwingRendererSupport> {
    /**
     * The listener reads the button field when an event arrives, so it always reflects the button
     * currently rendered.
     */
    private ChangeListener listener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            getComponent().setSelected(button.isSelected());
        }
    };
    private JToggleButton button;

    public ToggleButtonSwingRenderer(WToggleButtonContext tb, AbstractSwingWidgetEngine engine) {
        super(tb, engine);
    }

    @Override
    public JToggleButton createRender() {

        // On a repeated render the listener is removed from the old button so that button no
        // longer writes into the model.
        if (getRendererSupport().isInteractive() && button != null) {
            button.removeChangeListener(listener);
        }

        WToggleButtonContext tbContext = getComponentContext();

        // getKey() must not be null here, since equals is called on it.
        if (tbContext.getComponent().getKey().equals("radioButton")) {
            button = new JRadioButton(tbContext.getComponent().getText());
        } else {
            button = new JToggleButton(tbContext.getComponent().getText());
        }

        // The model is cast to WButton to share the icon setup, so the toggle model must also be a
        // WButton.
        ButtonSwingRenderer.setupIcons(button, (WButton) tbContext.getComponent());

        if (getRendererSupport().isInteractive()) {
            button.addChangeListener(listener);
        }

        // The listener is attached before this call, so setting the initial state can fire a
        // change that writes the same value back to the model.
        button.setSelected(tbContext.getComponent().isSelected());
        button.setHorizontalAlignment(tbContext.getComponent().getHorizontalAlignment());
        button.setVerticalAlignment(tbContext.getComponent().getVerticalAlignment());
        button.setMargin(tbContext.getComponent().getMargin());

        return button;
    }

    @Override
    public void stop() {
        if (getRendererSupport().isInteractive() && button != null) {
            button.removeChangeListener(listener);
        }

        super.stop();
    }

    @Override
    public void componentPropertyChanged(String property) {
        if (WidgetComponentRendererUtilities.isIconProperty(property)) {
            ButtonSwingRenderer.setupIcons(getRender(), (WButton) getComponent());
            // After icons are replaced in place, this tells the renderer support that the render
            // changed.
            getRendererSupport().renderChanged();
            return;
        }

        super.componentPropertyChanged(property);
    }

}
