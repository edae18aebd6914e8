/*
 * Renders a slider widget as a JSlider set up from the widget's value, orientation, range, tick
 * spacing, painting flags and labels. In interactive mode each slider change is written to the
 * context's "value" variable. Property changes reach the static sliderPropertyChanged first, which
 * only rebuilds labels on "customLabels", then the base class. The static helpers take the context
 * and slider as arguments, so they hold no renderer state.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.component.WSlider;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WSliderContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SliderSwingRenderer extends DefaultSwingComponentRenderer<WSlider, WSliderContext, JSlider, SwingRendererSupport>
{
  public SliderSwingRenderer(WSliderContext slider, AbstractSwingWidgetEngine engine)
  {
    super((WAbstractContext)slider, engine);
  }  

  public void componentPropertyChanged(String prop)
  {
    // Runs before the base handling, so a label rebuild is in place before anything else the base
    // class does for the same property.
    sliderPropertyChanged(getComponentContext(), prop, getRender());
    
    super.componentPropertyChanged(prop);
  }

  public JSlider createRender()
  {
    final WSliderContext sliderContext = getComponentContext();
    final JSlider slider = new JSlider();
    slider.setValue(sliderContext.getComponent().getValue());
    slider.setOrientation(sliderContext.getComponent().getOrientation());
    slider.setMinimum(sliderContext.getComponent().getMinimum());
    slider.setMaximum(sliderContext.getComponent().getMaximum());
    slider.setMinorTickSpacing(sliderContext.getComponent().getMinorTickSpacing());
    slider.setMajorTickSpacing(sliderContext.getComponent().getMajorTickSpacing());
    slider.setPaintTrack(sliderContext.getComponent().isPaintTrack());
    slider.setPaintTicks(sliderContext.getComponent().isPaintTicks());
    slider.setPaintLabels(sliderContext.getComponent().isPaintLabels());
    // Labels are set after the major tick spacing, since the fallback standard labels are derived
    // from that spacing.
    createSliderCustomLabels(sliderContext, slider);

    if (getRendererSupport().isInteractive())
    {
      // A new listener is added to each slider created; it writes through the context, so errors
      // surface as exception events and not as thrown exceptions.
      slider.addChangeListener(new ChangeListener()
      {
        public void stateChanged(ChangeEvent e)
        {
          try
          {
            sliderContext.setVariable("value", slider.getValue());
          }
          catch (ContextException e1)
          {            
            getComponentContext().fireExceptionEvent(Res.get().getString("errSettingNewValue") + ": " + e1.getMessage(), e1);
          }
        }
      });
    }

    return slider;
  }

  public void start()
  {
    super.start();
    
    // Replays "value" once after start; sliderPropertyChanged ignores it, so only the base class
    // handling acts on it.
    componentPropertyChanged("value");
  }

  public static void sliderPropertyChanged(final WSliderContext sliderContext, String prop, final JSlider slider)
  {
    // The property name must be non-null, as equals is called on it.
    if (prop.equals("customLabels"))
    {
      createSliderCustomLabels(sliderContext, slider);
    }
  }

  public static void createSliderCustomLabels(final WSliderContext sliderContext, JSlider slider)
  {
    // A non-empty custom label map wins: each integer key becomes a label position with a JLabel
    // of its text. With an empty map the slider falls back to standard labels every major tick,
    // for example at 0, 10 and 20 for spacing 10 over 0 to 20.
    if (sliderContext.getComponent().getCustomLabels().size() > 0)
    {
      Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
      for (Integer value : sliderContext.getComponent().getCustomLabels().keySet())
      {
        labels.put(value, new JLabel(sliderContext.getComponent().getCustomLabels().get(value)));
      }
      
      slider.setLabelTable(labels);
    }
    else
    {
      slider.setLabelTable(slider.createStandardLabels(slider.getMajorTickSpacing()));
    }
  }
}
