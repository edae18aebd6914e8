package com.renretec.linkserver.device;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AddressRepository
{

    /**
     * Maps each device context path to the set of addresses it owns; the same address may be
     * listed under several paths.
     */
    private final Map<String, Set<String>> contextPathsByAddress = Collections.synchronizedMap(new HashMap<String, Set<String>>());

    /**
     * Iteration must hold the map's lock, because a synchronized map only guards single calls.
     * Returns the first matching path in hash order, or null when no set holds the address.
     */
    public String getContextPath(String address)
    {
        synchronized (contextPathsByAddress)
        {
            for (Map.Entry<String, Set<String>> entry : contextPathsByAddress.entrySet())
            {
                if (entry.getValue().contains(address))
                {
                    return entry.getKey();
                }
            }
            return null;
        }
    }

    /**
     * Replaces the whole address set for the path rather than merging into it.
     */
    public void update(String deviceContextPath, Set<String> newAddresses)
    {
        contextPathsByAddress.put(deviceContextPath, newAddresses);
    }

    /**
     * The get, remove and put run together under the map's lock, so another thread never sees the
     * old path missing before the new one appears. If the old path is absent, nothing changes.
     */
    void changeDeviceContextPath(String oldPath, String newPath)
    {
        synchronized (contextPathsByAddress)
        {
            Set<String> addresses = contextPathsByAddress.get(oldPath);
            if (addresses == null)
            {
                return;
            }
            contextPathsByAddress.remove(oldPath);
            contextPathsByAddress.put(newPath, addresses);
        }
    }

    public void delete(String contextPath)
    {
        contextPathsByAddress.remove(contextPath);
    }
}
