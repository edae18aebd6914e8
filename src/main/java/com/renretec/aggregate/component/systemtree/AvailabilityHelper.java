/*
 * Reports whether a context defines an event with the given name. The lookup runs on the component
 * IO thread pool, but the caller blocks on its result, so the method answers synchronously. It
 * answers false for a null context, a missing definition, or any failure or interruption while
 * waiting.
 */
package com.renretec.aggregate.component.systemtree;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.component.ComponentHelper;

import javax.swing.SwingWorker;

public abstract class AvailabilityHelper
{
  
  public static boolean isDeviceEventAvailable(final Context con, final String name)
  {
    SwingWorker<Boolean, Object> sw = new SwingWorker<Boolean, Object>()
    {
      @Override
      public Boolean doInBackground()
      {
        if (con != null)
        {
          EventDefinition def = con.getEventDefinition(name);
          if (def != null)
            return true;
          
        }
        return false;
      }
    };
    
    ComponentHelper.getIoThreadPool().submit(sw);
    
    try
    {
      // The second get returns the same completed result as the first.
      return sw.get() != null ? sw.get().booleanValue() : false;
    }
    catch (Exception ex)
    {
      return false;
    }
    
  }
  

}
