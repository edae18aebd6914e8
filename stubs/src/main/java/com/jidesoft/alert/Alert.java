// Stand-in for a commercial alert popup: the served library's popup, which hides itself after its
// timeout, with the show and hide animations kept as settings.
package com.jidesoft.alert;

import com.jidesoft.animation.CustomAnimation;
import com.jidesoft.popup.JidePopup;

public class Alert extends JidePopup
{
  private CustomAnimation showAnimation;
  private CustomAnimation hideAnimation;

  public CustomAnimation getShowAnimation()
  {
    return showAnimation;
  }

  public void setShowAnimation(CustomAnimation showAnimation)
  {
    this.showAnimation = showAnimation;
  }

  public CustomAnimation getHideAnimation()
  {
    return hideAnimation;
  }

  public void setHideAnimation(CustomAnimation hideAnimation)
  {
    this.hideAnimation = hideAnimation;
  }
}
