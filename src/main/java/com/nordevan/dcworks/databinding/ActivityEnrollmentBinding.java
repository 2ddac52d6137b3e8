/*
 * Typed holder for activity_enrollment: eleven child views plus the RelativeLayout root, which
 * doubles as activityEnrollment. The children include two enroll buttons, a code input, status
 * progress and text, a logo and a version label. inflate builds the tree and passes it to bind,
 * which resolves each child by id in a fixed order. The first id that cannot be found ends the
 * search with a NullPointerException naming it. A caller therefore receives either a binding with
 * all fields set and final, or no binding.
 */
package com.nordevan.dcworks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.nordevan.dcworks.R;

/**
 * A view binding class for the layout activity_enrollment.xml
 */
@SuppressWarnings("all")
public final class ActivityEnrollmentBinding implements ViewBinding {
  /**
   * Returned by getRoot(); this is the same object as activityEnrollment.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout activityEnrollment;

  @NonNull
  public final Button cameraEnrollBtn;

  @NonNull
  public final ImageView dcworksLogo;

  @NonNull
  public final Button enrollBtn;

  @NonNull
  public final LinearLayout enrollLinearLayout;

  @NonNull
  public final RelativeLayout enrollRelLayout;

  @NonNull
  public final LinearLayout enrollStatusLayout;

  @NonNull
  public final ProgressBar enrollStatusProg;

  @NonNull
  public final TextView enrollStatusTv;

  /**
   * Declared as EditText, so this field accepts typed input despite the Tv suffix.
   */
  @NonNull
  public final EditText enrollmentCodeTv;

  @NonNull
  public final TextView textViewVersionNumber;

  @NonNull
  public final LinearLayout versionLayout;

  private ActivityEnrollmentBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout activityEnrollment, @NonNull Button cameraEnrollBtn,
      @NonNull ImageView dcworksLogo, @NonNull Button enrollBtn,
      @NonNull LinearLayout enrollLinearLayout, @NonNull RelativeLayout enrollRelLayout,
      @NonNull LinearLayout enrollStatusLayout, @NonNull ProgressBar enrollStatusProg,
      @NonNull TextView enrollStatusTv, @NonNull EditText enrollmentCodeTv,
      @NonNull TextView textViewVersionNumber, @NonNull LinearLayout versionLayout) {
    this.rootView = rootView;
    this.activityEnrollment = activityEnrollment;
    this.cameraEnrollBtn = cameraEnrollBtn;
    this.dcworksLogo = dcworksLogo;
    this.enrollBtn = enrollBtn;
    this.enrollLinearLayout = enrollLinearLayout;
    this.enrollRelLayout = enrollRelLayout;
    this.enrollStatusLayout = enrollStatusLayout;
    this.enrollStatusProg = enrollStatusProg;
    this.enrollStatusTv = enrollStatusTv;
    this.enrollmentCodeTv = enrollmentCodeTv;
    this.textViewVersionNumber = textViewVersionNumber;
    this.versionLayout = versionLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEnrollmentBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's XML layout params are not resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEnrollmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached, then calls addView only when attachToParent is true. That path
    // needs a non-null parent or addView throws.
    View root = inflater.inflate(R.layout.activity_enrollment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEnrollmentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    RelativeLayout activityEnrollment = (RelativeLayout) rootView;

    // Tracks the id currently being looked up; after a break it is the id that was missing and is
    // used for the error.
    int id;
    // Eleven lookups run in declaration order, and each null result jumps straight past this
    // block. If, for example, enroll_status_prog is absent, the lookups after it never run and the
    // error names enroll_status_prog.
    missingId: {
      id = R.id.camera_enroll_btn;
      Button cameraEnrollBtn = ViewBindings.findChildViewById(rootView, id);
      if (cameraEnrollBtn == null) {
        break missingId;
      }

      id = R.id.dcworks_logo;
      ImageView dcworksLogo = ViewBindings.findChildViewById(rootView, id);
      if (dcworksLogo == null) {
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

      id = R.id.enroll_status_layout;
      LinearLayout enrollStatusLayout = ViewBindings.findChildViewById(rootView, id);
      if (enrollStatusLayout == null) {
        break missingId;
      }

      id = R.id.enroll_status_prog;
      ProgressBar enrollStatusProg = ViewBindings.findChildViewById(rootView, id);
      if (enrollStatusProg == null) {
        break missingId;
      }

      id = R.id.enroll_status_tv;
      TextView enrollStatusTv = ViewBindings.findChildViewById(rootView, id);
      if (enrollStatusTv == null) {
        break missingId;
      }

      id = R.id.enrollment_code_tv;
      EditText enrollmentCodeTv = ViewBindings.findChildViewById(rootView, id);
      if (enrollmentCodeTv == null) {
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

      // Reached only when all eleven lookups succeed. The root is passed twice, as rootView and as
      // activityEnrollment.
      return new ActivityEnrollmentBinding((RelativeLayout) rootView, activityEnrollment,
          cameraEnrollBtn, dcworksLogo, enrollBtn, enrollLinearLayout, enrollRelLayout,
          enrollStatusLayout, enrollStatusProg, enrollStatusTv, enrollmentCodeTv,
          textViewVersionNumber, versionLayout);
    }
    // Turns the numeric id into its resource name so the exception text is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
