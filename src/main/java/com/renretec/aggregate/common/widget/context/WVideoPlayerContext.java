/*
 * Declares the variables of a video player's context: stream address, credentials, refresh rate,
 * video mode, scaling and status display. The video mode is stored as an integer, the ordinal of
 * VIDEO_PLAYER_MODE, and the static block builds its selection list from those ordinals.
 * createVariableDefinitions adds all of them after the inherited variables.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WVideoPlayer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Context of a video player: the address of the stream, the credentials, the refresh rate and how
 * the stream is read.
 */
public class WVideoPlayerContext extends WAbstractContext<WComponentContext, WVideoPlayer>
{
  /**
   * How the stream is read: as a motion JPEG stream, or by reading a single image repeatedly.
   */
  public enum VIDEO_PLAYER_MODE
  {
    /**
     * The stored video mode is the ordinal, so MJPEG is 0 and JPEG is 1. Reordering these
     * constants or inserting one before them would change what saved values mean.
     */
    MJPEG, JPEG
  }
  
  public static final TableFormat VFT_URL = new TableFormat(1, 1, "<url><S><F=N>");
  public static final TableFormat VFT_USERNAME = new TableFormat(1, 1, "<username><S><F=N>");
  /**
   * The password field gets its own editor, while the username format does not.
   */
  public static final TableFormat VFT_PASSWORD = new TableFormat(1, 1, "<password><S><F=N><E=password>");
  public static final TableFormat VFT_REFRESH_RATE = new TableFormat(1, 1, "<refreshRate><I><A=1000><V=<L=10 86400000>>");
  public static final TableFormat VFT_SCALE_VIDEO = new TableFormat(1, 1, "<scaleVideo><B><A=1>");
  public static final TableFormat VFT_SHOW_STATUS = new TableFormat(1, 1, "<showStatus><B><A=1>");
  public static final TableFormat VFT_VIDEO_MODE = new TableFormat(1, 1);
  
  static
  {
    // The default in the format string is built from MJPEG's ordinal, so it follows the enum
    // rather than a literal number.
    FieldFormat<Integer> mode = FieldFormat.create("<videoMode><I><A=" + VIDEO_PLAYER_MODE.MJPEG.ordinal() + ">");
    Map<Integer, String> modes = new LinkedHashMap<Integer, String>();
    modes.put(VIDEO_PLAYER_MODE.MJPEG.ordinal(), Res.get().getString("wVideoModeMjpeg"));
    modes.put(VIDEO_PLAYER_MODE.JPEG.ordinal(), Res.get().getString("wVideoModeJpeg"));
    mode.setSelectionValues(modes);
    VFT_VIDEO_MODE.addField(mode);
  }
  
  public WVideoPlayerContext(WVideoPlayer component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    // The URL is the only property registered with the extra null and true arguments.
    addComponentPropertyDefinition("url", Cres.get().getString("url"), VFT_URL, null, true);
    addComponentPropertyDefinition("username", Cres.get().getString("username"), VFT_USERNAME);
    addComponentPropertyDefinition("password", Cres.get().getString("password"), VFT_PASSWORD);
    addComponentPropertyDefinition("refreshRate", Res.get().getString("wRefreshRate"), VFT_REFRESH_RATE);
    addComponentPropertyDefinition("videoMode", Res.get().getString("wVideoMode"), VFT_VIDEO_MODE);
    addComponentPropertyDefinition("scaleVideo", Res.get().getString("wScaleVideo"), VFT_SCALE_VIDEO);
    addComponentPropertyDefinition("showStatus", Res.get().getString("wShowStatus"), VFT_SHOW_STATUS);
  }
}
