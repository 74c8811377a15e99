/*
 * A dialog that shows a web view controller's content layout with a Close button. The constructor
 * creates the controller on the application context and links it to this dialog, and also to the
 * activity when the context is one. dismiss closes the controller and detaches its layout before
 * the dialog itself goes away.
 */
package com.jalvedex.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.jalvedex.core.AppFacade;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.UiUtils;
import com.jalvedex.web.WebViewController;

public class WebDialog extends CustomDialog implements DialogInterface.OnClickListener {

  private WebViewController controller;

  public WebDialog(Context context) {
    super(context);
    controller = new WebViewController(AppFacade.getApplicationContext(), null);
    controller.setDialog(this);
    setView(controller.getContentLayout());
    if (context instanceof Activity) {
      controller.setOwnerActivity((Activity) context);
    }
    setButton(DialogInterface.BUTTON1,
        AppFacade.getApplicationContext().getString(ResourceIds.stringID("close")),
        this);
  }

  @Override
  public void dismiss() {
    controller.close();
    // Detaching the layout from its parent leaves the view free to be added to another parent
    // later.
    UiUtils.removeFromSuperView(controller.getContentLayout());
    super.dismiss();
  }

  public WebViewController getController() {
    return controller;
  }

  public void onClick(DialogInterface dialog, int which) {

  }

}
