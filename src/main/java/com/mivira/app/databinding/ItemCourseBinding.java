/*
 * Binds the course item layout, a card with a header, an expandable section and three buttons, to
 * typed fields. inflate creates the card and hands it to bind, which looks up nine child views by
 * id in order and throws on the first one absent.
 */
package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.mivira.app.R;

public final class ItemCourseBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnAttendance;

  @NonNull
  public final MaterialButton btnJoinOnline;

  @NonNull
  public final MaterialButton btnViewReport;

  @NonNull
  public final ImageView ivExpand;

  @NonNull
  public final LinearLayout llExpandable;

  @NonNull
  public final RelativeLayout rlHeader;

  @NonNull
  public final TextView tvCourseDetails;

  @NonNull
  public final TextView tvCourseTerm;

  @NonNull
  public final TextView tvCourseTitle;

  /**
   * Only bind constructs instances, and it does so after all nine lookups returned non-null views.
   */
  private ItemCourseBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton btnAttendance,
      @NonNull MaterialButton btnJoinOnline, @NonNull MaterialButton btnViewReport,
      @NonNull ImageView ivExpand, @NonNull LinearLayout llExpandable,
      @NonNull RelativeLayout rlHeader, @NonNull TextView tvCourseDetails,
      @NonNull TextView tvCourseTerm, @NonNull TextView tvCourseTitle) {
    this.rootView = rootView;
    this.btnAttendance = btnAttendance;
    this.btnJoinOnline = btnJoinOnline;
    this.btnViewReport = btnViewReport;
    this.ivExpand = ivExpand;
    this.llExpandable = llExpandable;
    this.rlHeader = rlHeader;
    this.tvCourseDetails = tvCourseDetails;
    this.tvCourseTerm = tvCourseTerm;
    this.tvCourseTitle = tvCourseTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCourseBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the card is not attached and gets no container-specific layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCourseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters, but attachment is left to addView so that inflate
    // returns the card itself. A true attachToParent with a null parent makes addView throw
    // NullPointerException.
    View root = inflater.inflate(R.layout.item_course, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCourseBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    // Example: with tvCourseTerm absent, the first seven lookups succeed, the eighth returns null,
    // and the throw reports R.id.tvCourseTerm.
    missingId: {
      id = R.id.btnAttendance;
      MaterialButton btnAttendance = ViewBindings.findChildViewById(rootView, id);
      if (btnAttendance == null) {
        break missingId;
      }

      id = R.id.btnJoinOnline;
      MaterialButton btnJoinOnline = ViewBindings.findChildViewById(rootView, id);
      if (btnJoinOnline == null) {
        break missingId;
      }

      id = R.id.btnViewReport;
      MaterialButton btnViewReport = ViewBindings.findChildViewById(rootView, id);
      if (btnViewReport == null) {
        break missingId;
      }

      id = R.id.ivExpand;
      ImageView ivExpand = ViewBindings.findChildViewById(rootView, id);
      if (ivExpand == null) {
        break missingId;
      }

      id = R.id.llExpandable;
      LinearLayout llExpandable = ViewBindings.findChildViewById(rootView, id);
      if (llExpandable == null) {
        break missingId;
      }

      id = R.id.rlHeader;
      RelativeLayout rlHeader = ViewBindings.findChildViewById(rootView, id);
      if (rlHeader == null) {
        break missingId;
      }

      id = R.id.tvCourseDetails;
      TextView tvCourseDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvCourseDetails == null) {
        break missingId;
      }

      id = R.id.tvCourseTerm;
      TextView tvCourseTerm = ViewBindings.findChildViewById(rootView, id);
      if (tvCourseTerm == null) {
        break missingId;
      }

      id = R.id.tvCourseTitle;
      TextView tvCourseTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCourseTitle == null) {
        break missingId;
      }

      // The card is cast only here, after every lookup has passed.
      return new ItemCourseBinding((MaterialCardView) rootView, btnAttendance, btnJoinOnline,
          btnViewReport, ivExpand, llExpandable, rlHeader, tvCourseDetails, tvCourseTerm,
          tvCourseTitle);
    }
    // Converts the last id tried into its resource name so the exception message names the view
    // that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
