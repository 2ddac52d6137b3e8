/*
 * Typed holder for activity_main: a RelativeLayout root, which doubles as activityMain, plus a
 * WebView, a loading spinner, and a status progress bar and text. inflate builds the view tree and
 * passes it to bind, which finds the four children by id in order. bind throws a
 * NullPointerException naming the first id it cannot find, so every returned binding has all
 * fields non-null.
 */
package com.nordevan.dcworks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.nordevan.dcworks.R;

/**
 * A view binding class for the layout activity_main.xml
 */
@SuppressWarnings("all")
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Returned by getRoot(); this is the same object as activityMain.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout activityMain;

  @NonNull
  public final ProgressBar loadStatusProg;

  @NonNull
  public final TextView loadStatusTv;

  @NonNull
  public final ProgressBar loadingSpinner;

  /**
   * The WebView shown by the screen that uses this binding; it is held for the binding's lifetime
   * like the other fields.
   */
  @NonNull
  public final WebView webview;

  private ActivityMainBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout activityMain,
      @NonNull ProgressBar loadStatusProg, @NonNull TextView loadStatusTv,
      @NonNull ProgressBar loadingSpinner, @NonNull WebView webview) {
    this.rootView = rootView;
    this.activityMain = activityMain;
    this.loadStatusProg = loadStatusProg;
    this.loadStatusTv = loadStatusTv;
    this.loadingSpinner = loadingSpinner;
    this.webview = webview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's XML layout params are not resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and calls addView itself only when asked; that case needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    RelativeLayout activityMain = (RelativeLayout) rootView;

    // Set before each lookup so that, after a break, it identifies the missing view.
    int id;
    // The four lookups break out on the first null result; the block otherwise ends in return, so
    // code after it is only the failure path.
    missingId: {
      id = R.id.load_status_prog;
      ProgressBar loadStatusProg = ViewBindings.findChildViewById(rootView, id);
      if (loadStatusProg == null) {
        break missingId;
      }

      id = R.id.load_status_tv;
      TextView loadStatusTv = ViewBindings.findChildViewById(rootView, id);
      if (loadStatusTv == null) {
        break missingId;
      }

      id = R.id.loading_spinner;
      ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      return new ActivityMainBinding((RelativeLayout) rootView, activityMain, loadStatusProg,
          loadStatusTv, loadingSpinner, webview);
    }
    // Converts the missing id into its resource name for the NullPointerException text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
