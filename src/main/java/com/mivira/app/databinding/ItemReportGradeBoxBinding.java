package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mivira.app.R;

/**
 * Wraps the item_report_grade_box layout: a LinearLayout root holding two TextViews. inflate
 * creates the views and passes them to bind. bind checks that both TextViews exist and then builds
 * the binding, which only hands out those views and the root.
 */
public final class ItemReportGradeBoxBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvGradeLabel;

  @NonNull
  public final TextView tvGradeValue;

  private ItemReportGradeBoxBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvGradeLabel, @NonNull TextView tvGradeValue) {
    this.rootView = rootView;
    this.tvGradeLabel = tvGradeLabel;
    this.tvGradeValue = tvGradeValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReportGradeBoxBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReportGradeBoxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate runs with attachToRoot false, so the layout parameters can still come from parent.
    // The separate addView below attaches the view only when the flag is set.
    View root = inflater.inflate(R.layout.item_report_grade_box, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReportGradeBoxBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error below.
    int id;
    // tvGradeLabel is checked before tvGradeValue. If both are absent, the error names
    // tvGradeLabel.
    missingId: {
      id = R.id.tvGradeLabel;
      TextView tvGradeLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvGradeLabel == null) {
        break missingId;
      }

      id = R.id.tvGradeValue;
      TextView tvGradeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvGradeValue == null) {
        break missingId;
      }

      // Requires the top view to be a LinearLayout, or ClassCastException is thrown.
      return new ItemReportGradeBoxBinding((LinearLayout) rootView, tvGradeLabel, tvGradeValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
