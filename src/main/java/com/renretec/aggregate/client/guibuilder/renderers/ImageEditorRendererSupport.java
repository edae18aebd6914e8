/*
 * Designer support for an image widget. When imageTable or expression changes, the image is
 * resolved through ImageSwingRenderer.getImageByExpression and set on the label render. NO_IMAGE
 * text is shown instead when no image is found, and the exception message is shown when resolution
 * throws. The editable component of the renderer registered under this component's name is then
 * validated, the render's UI is updated, and height and width are reset before the superclass
 * handles the property. initView sizes the editable component to the label's preferred size.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.widget.component.WImage;
import com.renretec.aggregate.common.widget.context.WImageContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.ImageSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

public class ImageEditorRendererSupport extends DefaultEditorComponentRendererSupport<WImage, WImageContext, JLabel> {
    public ImageEditorRendererSupport(AbstractSwingRenderer<WImage, WImageContext, JLabel, SwingRendererSupport> renderer) {
        super(renderer);
    }
    
    @Override
    public void initView() {
        super.initView();
        // The preferred and minimum sizes are both set to the label's preferred size, so the
        // editor cannot shrink below the current image or text.
        getEditableComponent().setPreferredSize(getRenderer().getRender().getPreferredSize());
        getEditableComponent().setMinimumSize(getRenderer().getRender().getPreferredSize());
        // Runs after sizing so the parent picks up the new width.
        refreshParentWidth();
    }
    
    @Override
    public void componentPropertyChanged(String prop) {
        if (prop.equals("imageTable") || prop.equals("expression")) {
            
            try {
                ImageIcon icon = ImageSwingRenderer.getImageByExpression(getGuiBuilder().getBindingProcessor(),
                        getRenderer().getComponentContext(), getRenderer().getComponentContext().getComponent()
                                .getExpression(), getGuiBuilder());
                if (icon != null) {
                    getRenderer().getRender().setIcon(icon);
                    // Text is cleared so the label shows only the icon.
                    getRenderer().getRender().setText(null);
                } else {
                    getRenderer().getRender().setIcon(null);
                    getRenderer().getRender().setText(WImageContext.NO_IMAGE);
                }
            } catch (Exception ex) {
                // Falls back to toString for an exception whose message is null, so the label
                // never ends up with null text here.
                getRenderer().getRender().setText(ex.getMessage() != null ? ex.getMessage() : ex.toString());
                getRenderer().getRender().setIcon(null);
                Logger.getLogger("ag.widgets").warn(
                        "Failed to render image for component: " + getRenderer().getComponentContext().getName(), ex);
            }
            
            // The renderer is looked up again by component name through the GUI builder rather
            // than taken from getRenderer(); its editable component may be null, and that case is
            // checked.
            AbstractEditorRenderer renderer = getGuiBuilder().getComponentRenderer(
                    getRenderer().getComponentContext().getName());
            if (renderer.getEditableComponent() != null) {
                renderer.getEditableComponent().validate();
            }
            renderer.getRender().updateUI();
        }
        // Sizes are reset only after the label content above has changed, so the reset reflects
        // the new icon or text.
        if (prop.equals("imageTable") || prop.equals("expression")) {
            resetHeight();
            resetWidth();
        }
        
        super.componentPropertyChanged(prop);
        
    }
}
