/*
 * An avatar view that, on each user change, first resets to the unknown-avatar placeholder with no
 * image, no gray scaling and state 1. It also removes its image-version delegate for that uid, and
 * only then lets the base class take the new user.
 */
package com.jalvedex.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jalvedex.core.AppContext;
import com.jalvedex.core.AppFacade;

public class UserImageView extends CardImageView {
  public UserImageView(Context context) {
    super(context);
  }

  public UserImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public UserImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setUserID(int uid) {
    setDefaultDrawable(AppFacade.getBitmapDrawable("avatar_unknown"));
    setImageDrawable(null);
    setGrayScaled(false);
    setStateDrawable(1);
    AppContext.getImageVersion().removeDelegate(this, 2, uid);
    super.setUserID(uid);
  }
}
