/*
 * Connects a TwoFactorActivity to its views: it fills the activity's verification-code field and
 * sends clicks on the recover and verify views to the activity's onRecover and onVerify methods.
 * The constructor sets up every binding. A later unbind call undoes them and can succeed only
 * once.
 */
package io.particle.android.sdk.accountsetup;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.particle.android.sdk.devicesetup.R;

public class TwoFactorActivity_ViewBinding implements Unbinder {
  private TwoFactorActivity target;

  private View recoverAuthView;
  private View verifyView;

  /**
   * Searches the whole window's decor view for the bound views.
   */
  public TwoFactorActivity_ViewBinding(TwoFactorActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TwoFactorActivity_ViewBinding(final TwoFactorActivity target, View source) {
    this.target = target;

    target.verificationCode = Utils.findRequiredViewAsType(source, R.id.verificationCode,
        "field 'verificationCode'", EditText.class);
    View view;
    // Kept in a field so that unbind can later remove this listener.
    view = Utils.findRequiredView(source, R.id.recover_auth, "method 'onRecover'");
    recoverAuthView = view;
    // The debouncing listener filters out rapid repeat clicks before calling the handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRecover();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_verify, "method 'onVerify'");
    verifyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onVerify();
      }
    });
  }

  @Override
  public void unbind() {
    TwoFactorActivity target = this.target;
    // A second call fails here because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.verificationCode = null;

    // Dropping the listeners and view references lets the activity and its views be released after
    // unbinding.
    recoverAuthView.setOnClickListener(null);
    recoverAuthView = null;
    verifyView.setOnClickListener(null);
    verifyView = null;
  }
}
