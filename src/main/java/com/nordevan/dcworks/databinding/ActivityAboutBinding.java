/*
 * Typed holder for the views of the activity_about layout, whose root is a ScrollView. inflate
 * builds the view tree and hands it to bind. bind looks up each required child by id and throws a
 * NullPointerException naming the first one missing. A caller therefore receives either a binding
 * whose final fields are all non-null, or no binding. The root also serves as activityAbout, so
 * getRoot() and that field return the same ScrollView.
 */
package com.nordevan.dcworks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.nordevan.dcworks.R;

/**
 * A view binding class for the layout activity_about.xml
 */
@SuppressWarnings("all")
public final class ActivityAboutBinding implements ViewBinding {
  /**
   * Returned by getRoot(); this is the same object as activityAbout.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ScrollView activityAbout;

  @NonNull
  public final LinearLayout dcworksAboutPager;

  @NonNull
  public final ImageView dcworksDevices;

  @NonNull
  public final Button enrollBtn;

  @NonNull
  public final LinearLayout enrollLinearLayout;

  @NonNull
  public final RelativeLayout enrollRelLayout;

  @NonNull
  public final Button learnMoreBtn;

  private ActivityAboutBinding(@NonNull ScrollView rootView, @NonNull ScrollView activityAbout,
      @NonNull LinearLayout dcworksAboutPager, @NonNull ImageView dcworksDevices,
      @NonNull Button enrollBtn, @NonNull LinearLayout enrollLinearLayout,
      @NonNull RelativeLayout enrollRelLayout, @NonNull Button learnMoreBtn) {
    this.rootView = rootView;
    this.activityAbout = activityAbout;
    this.dcworksAboutPager = dcworksAboutPager;
    this.dcworksDevices = dcworksDevices;
    this.enrollBtn = enrollBtn;
    this.enrollLinearLayout = enrollLinearLayout;
    this.enrollRelLayout = enrollRelLayout;
    this.learnMoreBtn = learnMoreBtn;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so layout params on the XML root are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, then adds the view itself when asked. In that case
    // the parent must be non-null or addView throws. The parent still supplies layout params even
    // when it is not attached to.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    ScrollView activityAbout = (ScrollView) rootView;

    // id is set before each lookup, so after a break it holds the exact id that was not found.
    int id;
    // The block ends in a return, so code after it runs only through a break from a failed lookup.
    missingId: {
      id = R.id.dcworks_about_pager;
      LinearLayout dcworksAboutPager = ViewBindings.findChildViewById(rootView, id);
      if (dcworksAboutPager == null) {
        break missingId;
      }

      id = R.id.dcworks_devices;
      ImageView dcworksDevices = ViewBindings.findChildViewById(rootView, id);
      if (dcworksDevices == null) {
        break missingId;
      }

      id = R.id.enroll_btn;
      Button enrollBtn = ViewBindings.findChildViewById(rootView, id);
      if (enrollBtn == null) {
        break missingId;
      }

      id = R.id.enroll_linear_layout;
      LinearLayout enrollLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (enrollLinearLayout == null) {
        break missingId;
      }

      id = R.id.enroll_rel_layout;
      RelativeLayout enrollRelLayout = ViewBindings.findChildViewById(rootView, id);
      if (enrollRelLayout == null) {
        break missingId;
      }

      id = R.id.learn_more_btn;
      Button learnMoreBtn = ViewBindings.findChildViewById(rootView, id);
      if (learnMoreBtn == null) {
        break missingId;
      }

      return new ActivityAboutBinding((ScrollView) rootView, activityAbout, dcworksAboutPager,
          dcworksDevices, enrollBtn, enrollLinearLayout, enrollRelLayout, learnMoreBtn);
    }
    // getResourceName gives the full "package:type/name" form, so the message names the layout
    // entry that was missing, for example the learn_more_btn id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
