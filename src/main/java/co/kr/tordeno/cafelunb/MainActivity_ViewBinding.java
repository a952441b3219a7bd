package co.kr.tordeno.cafelunb;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.Unbinder;

import c.a.a_2;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  public MainActivity_ViewBinding(T target, View source) {
    target.mainWebView = a_2.c(source, R.id.mainWebView, "field 'mainWebView'", WaldWebView.class);
    target.notOnlineImageView = a_2.c(source, R.id.notOnlineLayout, "field 'notOnlineImageView'", RelativeLayout.class);
    target.sideMenuWebView = a_2.c(source, R.id.sideMenuWebView, "field 'sideMenuWebView'", WaldWebView.class);
    target.sideAlertWebView = a_2.c(source, R.id.sideAlertWebView, "field 'sideAlertWebView'", WaldWebView.class);
    target.blowView = a_2.b(source, R.id.blowView, "field 'blowView'");
    target.alertBlowView = a_2.b(source, R.id.alertBlowView, "field 'alertBlowView'");
    target.sideMenuLayout = a_2.c(source, R.id.sideMenuLayout, "field 'sideMenuLayout'", RelativeLayout.class);
    target.sideAlertLayout = a_2.c(source, R.id.sideAlertLayout, "field 'sideAlertLayout'", RelativeLayout.class);
    target.closeButton = a_2.c(source, R.id.closeButton, "field 'closeButton'", ImageButton.class);
  }

  @Override
  public void unbind() {
    // Bound views are not released.
  }
}
