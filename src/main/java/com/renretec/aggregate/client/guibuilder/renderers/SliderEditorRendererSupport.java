/*
 * Keeps the GUI builder's slider preview in step with the edited WSlider. Every property change
 * first goes to SliderSwingRenderer.sliderPropertyChanged. Properties in a fixed set are then
 * copied onto the rendered JSlider with width or height resets, followed by a refresh of the
 * editable component, the production and the work pane. All other properties go to the base class.
 * A listener registered on the component in the constructor and removed in stop revalidates the
 * slider and updates its UI on each change through a worker.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.widget.component.WSlider;
import com.renretec.aggregate.common.widget.context.WSliderContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SliderSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JSlider;

public class SliderEditorRendererSupport extends DefaultEditorComponentRendererSupport<WSlider, WSliderContext, JSlider> 
{
    /**
     * Properties handled here instead of only by the base class; membership is checked with
     * contains, a linear scan over this short list.
     */
    private static final List<String> PECULIAR_SLIDER_PROPERTIES;
    
    static
    {
        PECULIAR_SLIDER_PROPERTIES = new LinkedList<String> ();
        PECULIAR_SLIDER_PROPERTIES.add("paintLabels");
        PECULIAR_SLIDER_PROPERTIES.add("paintTicks");
        PECULIAR_SLIDER_PROPERTIES.add("paintTrack");
        PECULIAR_SLIDER_PROPERTIES.add("width");
        PECULIAR_SLIDER_PROPERTIES.add("height");
        PECULIAR_SLIDER_PROPERTIES.add("minorTickSpacing");
        PECULIAR_SLIDER_PROPERTIES.add("majorTickSpacing");
        PECULIAR_SLIDER_PROPERTIES.add("maximum");
		PECULIAR_SLIDER_PROPERTIES.add("orientation");
		PECULIAR_SLIDER_PROPERTIES.add("fill");
    }
    
    /**
     * Reacts to any property change on the WSlider by validating the editable component, if one
     * exists yet, and updating the rendered slider's UI inside an AggreGateSwingWorker.
     */
    private PropertyChangeListener listener = new PropertyChangeListener()
    {
        
        public void propertyChange(final PropertyChangeEvent evt)
        {
            new AggreGateSwingWorker<ContextException>()
            {
                public void run()
                {
                    if (getEditableComponent() != null)
                    {
                        getEditableComponent().validate();
                    }
                    getRenderer().getRender().updateUI();
                }
            }.execute();
        }
    };    
    
    public SliderEditorRendererSupport(AbstractSwingRenderer<WSlider, WSliderContext, JSlider, SwingRendererSupport> renderer)
    {
        super(renderer);
        // Registered here and removed in stop, so each instance must be stopped to detach from the
        // component.
        getRenderer().getComponent().addPropertyChangeListener(listener);
    }
    

    
    @Override 
    public void componentPropertyChanged(String prop)
    {
        // Runs for every property, including those the branches below then handle again.
        SliderSwingRenderer.sliderPropertyChanged(getRenderer().getComponentContext(), prop, getRenderer().getRender());
        if (PECULIAR_SLIDER_PROPERTIES.contains(prop))
        {
            WSlider sl = getRenderer().getComponentContext().getComponent();
            if (prop.equals("paintLabels"))
            {
                getRenderer().getRender().setPaintLabels(sl.isPaintLabels());
            } else if (prop.equals("paintTicks"))
            {
                getRenderer().getRender().setPaintTicks(sl.isPaintTicks());
            } else if (prop.equals("paintTrack"))
            {
                getRenderer().getRender().setPaintTrack(sl.isPaintTrack());
            } else if (prop.equals("minorTickSpacing"))
            {
                // Tick spacing and maximum also reset the width. Orientation resets both width and
                // height and defers a size revalidation of the component.
                getRenderer().getRender().setMinorTickSpacing(sl.getMinorTickSpacing());
                resetWidth();
            } else if (prop.equals("majorTickSpacing"))
            {
                getRenderer().getRender().setMajorTickSpacing(sl.getMajorTickSpacing());
                resetWidth();
            } else if (prop.equals("maximum"))
            {
                getRenderer().getRender().setMaximum(sl.getMaximum());
                resetWidth();
            }
			else if (prop.equals("orientation"))
			{
				getRenderer().getRender().setOrientation(sl.getOrientation());
				resetWidth();
				resetHeight();
                getGuiBuilder().getTemplateChangesManager().deferComponentSizeRevalidation(sl);
			}
			else if (prop.equals("fill"))
			{
				// fill is applied by the base class, and the component's size revalidation is then
				// deferred like orientation's.
				super.componentPropertyChanged(prop);                
				getGuiBuilder().getTemplateChangesManager().deferComponentSizeRevalidation(sl);
			}
            else if (prop.equals("width"))
            {
                resetWidth(); 
            } else {
                resetHeight();
            }
            // After any listed property, the render is reviewed, the production revalidated, the
            // editable component refreshed and the work pane repainted so the preview shows the
            // new state.
            getEditableComponent().reviewRender();
            getProduction().revalidate();
            getEditableComponent().refresh();
            getGuiBuilder().getWorkPane().repaint();
        } else
        {
            super.componentPropertyChanged(prop);
        }
    }    
    
    @Override
    public void stop()
    {
        // Detaches the listener added in the constructor before the base class stops.
        getRenderer().getComponent().removePropertyChangeListener(listener);
        super.stop();
    }
    
    
    


}
