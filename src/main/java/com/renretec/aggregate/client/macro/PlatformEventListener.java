package com.renretec.aggregate.client.macro;

import java.util.EventListener;

/**
 * Marker type. PlatformEventMulticaster routes an instance by which listener sub-interfaces it
 * implements.
 */
public interface PlatformEventListener extends EventListener
{
    
    // Used as a convenient basis for specialized listener interfaces, available in aggregate platform
    
}
