/*
 * Holds the settings of a camera video view (stream address, credentials, refresh rate, video
 * mode, scaling and status display) as bean properties of a widget component. Each setter stores
 * the new value and then fires a property change named after that bean property. The component's
 * context turns these bean properties into variables of the same names, and its listener reports
 * the fired changes as variable updates. The constructor registers the component type together
 * with its context class, and it sets a default size.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WVideoPlayerContext;

/**
 * Shows the video stream of a camera (a motion JPEG stream or a periodically read image).
 */
public class WVideoPlayer extends WAbstractComponent
{
  public static final String V_URL = "url";
  
  private String url = "";
  private String username;
  private String password;
  private int refreshRate = 1000;
  private Integer videoMode = 0;
  private boolean scaleVideo = true;
  private boolean showStatus = true;
  
  public WVideoPlayer(String name)
  {
    // The context class passed here is the one built for this component; the 320 by 240 size is
    // only the initial value, and it can be changed later through the width and height variables.
    super(name, "videoPlayer", WVideoPlayerContext.class, Cres.get().getString("wVideoPlayer"), "gb_component_videoplayer", "ls_widgets_video_player");
    setWidth(320);
    setHeight(240);
  }
  
  public String getUrl()
  {
    return url;
  }
  
  public void setUrl(String url)
  {
    String old = this.url;
    this.url = url;
    // The event name must equal the bean property name, because WComponentContext looks up the
    // variable with the event's property name to report the change; an old value equal to the new
    // one usually fires nothing.
    firePropertyChange(V_URL, old, url);
  }
  
  public String getUsername()
  {
    return username;
  }
  
  public void setUsername(String username)
  {
    String old = this.username;
    this.username = username;
    firePropertyChange("username", old, username);
  }
  
  public String getPassword()
  {
    return password;
  }
  
  public void setPassword(String password)
  {
    String old = this.password;
    this.password = password;
    firePropertyChange("password", old, password);
  }
  
  public int getRefreshRate()
  {
    return refreshRate;
  }
  
  public void setRefreshRate(int refreshRate)
  {
    int old = this.refreshRate;
    this.refreshRate = refreshRate;
    firePropertyChange("refreshRate", old, refreshRate);
  }
  
  public Integer getVideoMode()
  {
    return videoMode;
  }
  
  public void setVideoMode(Integer videoMode)
  {
    Integer old = this.videoMode;
    this.videoMode = videoMode;
    firePropertyChange("videoMode", old, videoMode);
  }
  
  public boolean isScaleVideo()
  {
    return scaleVideo;
  }
  
  public void setScaleVideo(boolean scaleVideo)
  {
    boolean old = this.scaleVideo;
    this.scaleVideo = scaleVideo;
    firePropertyChange("scaleVideo", old, scaleVideo);
  }
  
  public boolean isShowStatus()
  {
    return showStatus;
  }
  
  public void setShowStatus(boolean showStatus)
  {
    boolean old = this.showStatus;
    this.showStatus = showStatus;
    firePropertyChange("showStatus", old, showStatus);
  }
  
  @Override
  public WVideoPlayer clone()
  {
    return (WVideoPlayer) super.clone();
  }
}
