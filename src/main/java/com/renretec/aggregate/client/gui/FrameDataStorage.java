package com.renretec.aggregate.client.gui;

/**
 * Holds per-frame state keyed by frame key, so a frame can restore its contents when reopened.
 */
public interface FrameDataStorage {
    
    public Object getFrameData(String frameKey);
    
    public void setFrameData(String frameKey, Object frameData);

    /**
     * Saved window layout of a dashboard, or null.
     */
    public byte[] getLayoutData(String dashboardName);

}
