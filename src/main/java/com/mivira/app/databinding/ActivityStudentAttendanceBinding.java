/*
 * Holds typed references to the views of the student attendance layout so callers can reach them
 * without repeated id lookups. Callers get an instance from either inflate overload, which builds
 * the layout and passes its root to bind, or call bind on a view tree they already have. bind
 * resolves eleven child views by id in a fixed order and calls the private constructor only after
 * all of them are found, so no field of a returned binding is null. getRoot hands back the
 * LinearLayout at the top of that tree.
 */
package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.mivira.app.R;

public final class ActivityStudentAttendanceBinding implements ViewBinding {
  /**
   * Top of the bound tree; bind casts the given root to LinearLayout, so the layout's root element
   * must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAttBack;

  @NonNull
  public final Button btnAttRetry;

  @NonNull
  public final MaterialCardView cardAttSummary;

  @NonNull
  public final LinearLayout layoutAttError;

  @NonNull
  public final ProgressBar pbAttendance;

  @NonNull
  public final RecyclerView rvAttendance;

  @NonNull
  public final TextView tvAttClassTitle;

  @NonNull
  public final TextView tvAttEmpty;

  @NonNull
  public final TextView tvAttError;

  @NonNull
  public final TextView tvAttPercent;

  @NonNull
  public final TextView tvAttSummary;

  /**
   * Private, so bind is the only way to build an instance, and bind reaches this call only when
   * every lookup has returned a view.
   */
  private ActivityStudentAttendanceBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAttBack, @NonNull Button btnAttRetry,
      @NonNull MaterialCardView cardAttSummary, @NonNull LinearLayout layoutAttError,
      @NonNull ProgressBar pbAttendance, @NonNull RecyclerView rvAttendance,
      @NonNull TextView tvAttClassTitle, @NonNull TextView tvAttEmpty, @NonNull TextView tvAttError,
      @NonNull TextView tvAttPercent, @NonNull TextView tvAttSummary) {
    this.rootView = rootView;
    this.btnAttBack = btnAttBack;
    this.btnAttRetry = btnAttRetry;
    this.cardAttSummary = cardAttSummary;
    this.layoutAttError = layoutAttError;
    this.pbAttendance = pbAttendance;
    this.rvAttendance = rvAttendance;
    this.tvAttClassTitle = tvAttClassTitle;
    this.tvAttEmpty = tvAttEmpty;
    this.tvAttError = tvAttError;
    this.tvAttPercent = tvAttPercent;
    this.tvAttSummary = tvAttSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStudentAttendanceBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStudentAttendanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so the inflater uses parent only to build layout params
    // and the addView below does the attaching; attachToParent true therefore needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_student_attendance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStudentAttendanceBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing id is reported.
    int id;
    // Each step writes its id into id before searching, so a break leaves id naming the view that
    // failed. For example, if btnAttBack and btnAttRetry resolve but cardAttSummary returns null,
    // id still equals R.id.cardAttSummary when control jumps past the block.
    missingId: {
      id = R.id.btnAttBack;
      MaterialButton btnAttBack = ViewBindings.findChildViewById(rootView, id);
      if (btnAttBack == null) {
        break missingId;
      }

      id = R.id.btnAttRetry;
      Button btnAttRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnAttRetry == null) {
        break missingId;
      }

      id = R.id.cardAttSummary;
      MaterialCardView cardAttSummary = ViewBindings.findChildViewById(rootView, id);
      if (cardAttSummary == null) {
        break missingId;
      }

      id = R.id.layoutAttError;
      LinearLayout layoutAttError = ViewBindings.findChildViewById(rootView, id);
      if (layoutAttError == null) {
        break missingId;
      }

      id = R.id.pbAttendance;
      ProgressBar pbAttendance = ViewBindings.findChildViewById(rootView, id);
      if (pbAttendance == null) {
        break missingId;
      }

      id = R.id.rvAttendance;
      RecyclerView rvAttendance = ViewBindings.findChildViewById(rootView, id);
      if (rvAttendance == null) {
        break missingId;
      }

      id = R.id.tvAttClassTitle;
      TextView tvAttClassTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAttClassTitle == null) {
        break missingId;
      }

      id = R.id.tvAttEmpty;
      TextView tvAttEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvAttEmpty == null) {
        break missingId;
      }

      id = R.id.tvAttError;
      TextView tvAttError = ViewBindings.findChildViewById(rootView, id);
      if (tvAttError == null) {
        break missingId;
      }

      id = R.id.tvAttPercent;
      TextView tvAttPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvAttPercent == null) {
        break missingId;
      }

      id = R.id.tvAttSummary;
      TextView tvAttSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvAttSummary == null) {
        break missingId;
      }

      // A root of any type other than LinearLayout throws ClassCastException here, after all
      // eleven lookups have passed.
      return new ActivityStudentAttendanceBinding((LinearLayout) rootView, btnAttBack, btnAttRetry,
          cardAttSummary, layoutAttError, pbAttendance, rvAttendance, tvAttClassTitle, tvAttEmpty,
          tvAttError, tvAttPercent, tvAttSummary);
    }
    // Reached only through a break; getResourceName turns the int id into its full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException, so a caller must catch that type to handle
    // a layout that lacks a required id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
