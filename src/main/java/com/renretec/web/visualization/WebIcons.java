/*
 * Holds the relative paths of image resources under style/img as static String constants, so code
 * refers to one shared name instead of repeating each path.
 */
package com.renretec.web.visualization;

/**
 * The class has no state; an instance is needed only to call getServer16.
 */
public class WebIcons {

  public static final String ERROR = "style/img/messagebox_error.png";

  public static final String INFORMATION = "style/img/messagebox_info.png";

  public static final String WARNING = "style/img/messagebox_warning.png";

  public static final String QUESTION = "style/img/messagebox_question.png";

  public static final String PLAIN = "style/img/messagebox_plain.png";
  
  public static final String FILE = "style/img/file.png";
  
  public static final String EMPTY_TAB = "style/img/empty_tab_icon.png";
  
  public final static String SPACER = "style/img/spc.gif";
  
  public static final String BUTTON_CENTRAL_BACKGROUND = "style/img/agg-btn-bg.gif";

  public static final String BUTTON_LEFT_BACKGROUND = "style/img/agg-btn-left.gif";

  public static final String ZERO_ICON = "style/img/zero.gif";
  
  public static final String CLOSE_FRAME_ICON = "style/img/close_frame.gif";
  
  public static final String BLUE_CORNER = "style/img/blue_corner.png";
  
  public static final String SPLASH_ICON = "style/img/splash-background.png";
  
  public static final String AGG_LEFT_SIDE = "style/img/agg-leftside.gif";
  
  public static final String AGG_BACKGROUND = "style/img/agg-background.gif";
  
  public static final String AGG_PICTURE = "style/img/agg-picture.gif";
    
  public static final String AGG_LOGO = "style/img/agg-logo.gif";
      
  public static final String BUTTON_RIGHT_BACKGROUND= "style/img/agg-btn-right.gif";
  
  public static final String SERVER_16 = "style/img/server_16.png";
  
  public static final String REMOVE_ROW = "style/img/dte_remove_row.png";
  
  public static final String ADD_ROW = "style/img/dte_add_row.png";
  
  public static final String ROW_UP = "style/img/dte_row_up.png";
  
  public static final String ROW_DOWN = "style/img/dte_row_down.png";
  
  public static final String COPY = "style/img/cm_copy.png";

  /**
   * The instance getter makes SERVER_16 readable as the bean property server16, for callers that
   * read bean properties rather than static fields.
   */
  public String getServer16(){
      return SERVER_16;
  }
  
}
