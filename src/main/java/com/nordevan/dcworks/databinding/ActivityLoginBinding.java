/*
 * Typed holder for activity_login: a RelativeLayout root, which doubles as activityLogin, plus six
 * children. These are the logo, login button, username and password inputs, and the version label
 * with its layout. inflate creates the tree and hands it to bind, which finds each child by id. A
 * missing id aborts with a NullPointerException that names it, so a returned binding always has
 * every field set.
 */
package com.nordevan.dcworks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.nordevan.dcworks.R;

/**
 * A view binding class for the layout activity_login.xml
 */
@SuppressWarnings("all")
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Returned by getRoot(); this is the same object as activityLogin.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout activityLogin;

  @NonNull
  public final ImageView dcworksLogo;

  @NonNull
  public final Button loginBtn;

  /**
   * The password and username fields are EditText inputs, read by whatever screen uses this
   * binding.
   */
  @NonNull
  public final EditText loginPasswordTv;

  @NonNull
  public final EditText loginUsernameTv;

  @NonNull
  public final TextView textViewVersionNumber;

  @NonNull
  public final LinearLayout versionLayout;

  private ActivityLoginBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout activityLogin, @NonNull ImageView dcworksLogo,
      @NonNull Button loginBtn, @NonNull EditText loginPasswordTv, @NonNull EditText loginUsernameTv,
      @NonNull TextView textViewVersionNumber, @NonNull LinearLayout versionLayout) {
    this.rootView = rootView;
    this.activityLogin = activityLogin;
    this.dcworksLogo = dcworksLogo;
    this.loginBtn = loginBtn;
    this.loginPasswordTv = loginPasswordTv;
    this.loginUsernameTv = loginUsernameTv;
    this.textViewVersionNumber = textViewVersionNumber;
    this.versionLayout = versionLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout params are not resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and then adds the view only on request. attachToParent set to true with
    // a null parent makes addView throw.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    RelativeLayout activityLogin = (RelativeLayout) rootView;

    // Holds the id of the lookup in progress so the error after a break can name it.
    int id;
    // Six lookups run in order. The first null result breaks out, so later children are never
    // searched and the message names only that first missing id.
    missingId: {
      id = R.id.dcworks_logo;
      ImageView dcworksLogo = ViewBindings.findChildViewById(rootView, id);
      if (dcworksLogo == null) {
        break missingId;
      }

      id = R.id.login_btn;
      Button loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      id = R.id.login_password_tv;
      EditText loginPasswordTv = ViewBindings.findChildViewById(rootView, id);
      if (loginPasswordTv == null) {
        break missingId;
      }

      id = R.id.login_username_tv;
      EditText loginUsernameTv = ViewBindings.findChildViewById(rootView, id);
      if (loginUsernameTv == null) {
        break missingId;
      }

      id = R.id.text_view_version_number;
      TextView textViewVersionNumber = ViewBindings.findChildViewById(rootView, id);
      if (textViewVersionNumber == null) {
        break missingId;
      }

      id = R.id.version_layout;
      LinearLayout versionLayout = ViewBindings.findChildViewById(rootView, id);
      if (versionLayout == null) {
        break missingId;
      }

      // Reached only when all six children were found; the root fills both rootView and
      // activityLogin.
      return new ActivityLoginBinding((RelativeLayout) rootView, activityLogin, dcworksLogo,
          loginBtn, loginPasswordTv, loginUsernameTv, textViewVersionNumber, versionLayout);
    }
    // getResourceName turns the id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
