/*
 * Connects LoginActivity's email field, password field and login button: the constructor finds
 * each required view under a root view, assigns the two EditText fields, and attaches listeners
 * that forward events to the activity. Both text fields call the same afterInput method after
 * every edit. The password field also passes keyboard editor actions to onPasswordEditorAction,
 * and the button calls attemptLogin. Each TextWatcher is kept in a field because removing it needs
 * the same instance, and unbind detaches every listener and throws if it is called twice.
 */
package io.particle.android.sdk.accountsetup;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.particle.android.sdk.devicesetup.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View view2131492969;

  private TextWatcher view2131492969TextWatcher;

  private View view2131492971;

  private TextWatcher view2131492971TextWatcher;

  private View view2131492970;

  public LoginActivity_ViewBinding(LoginActivity target) {
    // Lookups start at the window's decor view, so the activity's layout must already be in the
    // window.
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.email, "field 'emailView' and method 'afterInput'");
    target.emailView = Utils.castView(view, R.id.email, "field 'emailView'", EditText.class);
    view2131492969 = view;
    // Only afterTextChanged does any work; the other two callbacks are required by the interface
    // and left empty.
    view2131492969TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        target.afterInput();
      }
    };
    ((TextView) view).addTextChangedListener(view2131492969TextWatcher);
    view = Utils.findRequiredView(source, R.id.password, "field 'passwordView', method 'onPasswordEditorAction', and method 'afterInput'");
    target.passwordView = Utils.castView(view, R.id.password, "field 'passwordView'", EditText.class);
    view2131492971 = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // The returned boolean goes back to the TextView: true marks the editor action as handled,
        // and false lets the default action run.
        return target.onPasswordEditorAction(actionId);
      }
    });
    view2131492971TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        target.afterInput();
      }
    };
    ((TextView) view).addTextChangedListener(view2131492971TextWatcher);
    view = Utils.findRequiredView(source, R.id.action_log_in, "method 'attemptLogin'");
    view2131492970 = view;
    // Repeat clicks that arrive before the previous click has been handled are dropped, so one tap
    // starts at most one login attempt.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.attemptLogin();
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // A cleared target means unbind already ran, so it throws instead of nulling fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emailView = null;
    target.passwordView = null;

    ((TextView) view2131492969).removeTextChangedListener(view2131492969TextWatcher);
    view2131492969TextWatcher = null;
    view2131492969 = null;
    ((TextView) view2131492971).setOnEditorActionListener(null);
    ((TextView) view2131492971).removeTextChangedListener(view2131492971TextWatcher);
    view2131492971TextWatcher = null;
    view2131492971 = null;
    view2131492970.setOnClickListener(null);
    view2131492970 = null;
  }
}
