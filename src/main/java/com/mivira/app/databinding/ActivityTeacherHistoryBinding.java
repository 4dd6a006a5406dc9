/*
 * Holds typed references to the views of the teacher history layout: back and retry buttons, an
 * error panel and its text, a progress bar, a list and two text views. inflate builds the layout
 * and passes its root to bind; bind looks up eight children by id in a fixed order and only then
 * calls the private constructor, so a returned binding never holds a null field. getRoot returns
 * the LinearLayout at the top.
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
import com.mivira.app.R;

public final class ActivityTeacherHistoryBinding implements ViewBinding {
  /**
   * The given root is cast to LinearLayout in bind, so the layout's root element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnHistoryBack;

  @NonNull
  public final Button btnHistoryRetry;

  @NonNull
  public final LinearLayout layoutHistoryError;

  @NonNull
  public final ProgressBar pbHistory;

  @NonNull
  public final RecyclerView rvHistory;

  @NonNull
  public final TextView tvHistoryClassTitle;

  @NonNull
  public final TextView tvHistoryCount;

  @NonNull
  public final TextView tvHistoryError;

  /**
   * Private, so bind is the only caller, and it calls here only once all eight lookups have
   * succeeded.
   */
  private ActivityTeacherHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnHistoryBack, @NonNull Button btnHistoryRetry,
      @NonNull LinearLayout layoutHistoryError, @NonNull ProgressBar pbHistory,
      @NonNull RecyclerView rvHistory, @NonNull TextView tvHistoryClassTitle,
      @NonNull TextView tvHistoryCount, @NonNull TextView tvHistoryError) {
    this.rootView = rootView;
    this.btnHistoryBack = btnHistoryBack;
    this.btnHistoryRetry = btnHistoryRetry;
    this.layoutHistoryError = layoutHistoryError;
    this.pbHistory = pbHistory;
    this.rvHistory = rvHistory;
    this.tvHistoryClassTitle = tvHistoryClassTitle;
    this.tvHistoryCount = tvHistoryCount;
    this.tvHistoryError = tvHistoryError;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTeacherHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root stays detached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTeacherHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only borrows parent for layout params; the addView below attaches, which needs
    // a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_teacher_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTeacherHistoryBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing id is reported.
    int id;
    // id is written before each search, so a break leaves it naming the failed view. For example,
    // if the first six views resolve and tvHistoryCount returns null, id holds
    // R.id.tvHistoryCount, tvHistoryError is never searched, and the error names tvHistoryCount.
    missingId: {
      id = R.id.btnHistoryBack;
      MaterialButton btnHistoryBack = ViewBindings.findChildViewById(rootView, id);
      if (btnHistoryBack == null) {
        break missingId;
      }

      id = R.id.btnHistoryRetry;
      Button btnHistoryRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnHistoryRetry == null) {
        break missingId;
      }

      id = R.id.layoutHistoryError;
      LinearLayout layoutHistoryError = ViewBindings.findChildViewById(rootView, id);
      if (layoutHistoryError == null) {
        break missingId;
      }

      id = R.id.pbHistory;
      ProgressBar pbHistory = ViewBindings.findChildViewById(rootView, id);
      if (pbHistory == null) {
        break missingId;
      }

      id = R.id.rvHistory;
      RecyclerView rvHistory = ViewBindings.findChildViewById(rootView, id);
      if (rvHistory == null) {
        break missingId;
      }

      id = R.id.tvHistoryClassTitle;
      TextView tvHistoryClassTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryClassTitle == null) {
        break missingId;
      }

      id = R.id.tvHistoryCount;
      TextView tvHistoryCount = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryCount == null) {
        break missingId;
      }

      id = R.id.tvHistoryError;
      TextView tvHistoryError = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryError == null) {
        break missingId;
      }

      // A root of another type throws ClassCastException here, after every lookup has already
      // passed.
      return new ActivityTeacherHistoryBinding((LinearLayout) rootView, btnHistoryBack,
          btnHistoryRetry, layoutHistoryError, pbHistory, rvHistory, tvHistoryClassTitle,
          tvHistoryCount, tvHistoryError);
    }
    // Reached only by a break; getResourceName converts the int id into its full
    // package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as NullPointerException carrying that resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
