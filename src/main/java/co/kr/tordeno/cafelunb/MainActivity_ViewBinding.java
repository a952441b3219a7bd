/*
 * Fills MainActivity's view fields from a source view by resource id; unbind leaves those
 * references in place.
 */
package co.kr.tordeno.cafelunb;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.Unbinder;

import butterknife.internal.Utils;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  /**
   * Each required lookup throws if the id is missing from source or, for the typed lookups, if the
   * view has another class; the quoted field name appears in that error. blowView and
   * alertBlowView are bound as plain View.
   */
  public MainActivity_ViewBinding(T target, View source) {
    target.mainWebView = Utils.findRequiredViewAsType(source, R.id.mainWebView, "field 'mainWebView'", WaldWebView.class);
    target.notOnlineLayout = Utils.findRequiredViewAsType(source, R.id.notOnlineLayout, "field 'notOnlineLayout'", RelativeLayout.class);
    target.sideMenuWebView = Utils.findRequiredViewAsType(source, R.id.sideMenuWebView, "field 'sideMenuWebView'", WaldWebView.class);
    target.sideAlertWebView = Utils.findRequiredViewAsType(source, R.id.sideAlertWebView, "field 'sideAlertWebView'", WaldWebView.class);
    target.blowView = Utils.findRequiredView(source, R.id.blowView, "field 'blowView'");
    target.alertBlowView = Utils.findRequiredView(source, R.id.alertBlowView, "field 'alertBlowView'");
    target.sideMenuLayout = Utils.findRequiredViewAsType(source, R.id.sideMenuLayout, "field 'sideMenuLayout'", RelativeLayout.class);
    target.sideAlertLayout = Utils.findRequiredViewAsType(source, R.id.sideAlertLayout, "field 'sideAlertLayout'", RelativeLayout.class);
    target.closeButton = Utils.findRequiredViewAsType(source, R.id.closeButton, "field 'closeButton'", ImageButton.class);
  }

  @Override
  public void unbind() {
    // Bound views are not released.
  }
}
