/*
 * Holds typed references to the four child views of the teacher goals layout, one of them a
 * WebView, plus its LinearLayout root. inflate builds the layout and delegates to bind, which
 * looks the children up by id in order and constructs the binding only when all four are present.
 */
package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.mivira.app.R;

public final class ActivityTeacherGoalsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnGoalsBack;

  @NonNull
  public final TextView tvGoalsEmpty;

  @NonNull
  public final TextView tvGoalsTitle;

  @NonNull
  public final WebView wvGoals;

  /**
   * Private, so every instance comes from bind with all four views already found.
   */
  private ActivityTeacherGoalsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnGoalsBack, @NonNull TextView tvGoalsEmpty,
      @NonNull TextView tvGoalsTitle, @NonNull WebView wvGoals) {
    this.rootView = rootView;
    this.btnGoalsBack = btnGoalsBack;
    this.tvGoalsEmpty = tvGoalsEmpty;
    this.tvGoalsTitle = tvGoalsTitle;
    this.wvGoals = wvGoals;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTeacherGoalsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTeacherGoalsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to the addView below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_teacher_goals, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTeacherGoalsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing id is reported.
    int id;
    // wvGoals is checked last, so for example a layout lacking it fails only after btnGoalsBack,
    // tvGoalsEmpty and tvGoalsTitle have all been found, with id left at R.id.wvGoals.
    missingId: {
      id = R.id.btnGoalsBack;
      MaterialButton btnGoalsBack = ViewBindings.findChildViewById(rootView, id);
      if (btnGoalsBack == null) {
        break missingId;
      }

      id = R.id.tvGoalsEmpty;
      TextView tvGoalsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvGoalsEmpty == null) {
        break missingId;
      }

      id = R.id.tvGoalsTitle;
      TextView tvGoalsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGoalsTitle == null) {
        break missingId;
      }

      id = R.id.wvGoals;
      WebView wvGoals = ViewBindings.findChildViewById(rootView, id);
      if (wvGoals == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here instead of the
      // missing-view error.
      return new ActivityTeacherGoalsBinding((LinearLayout) rootView, btnGoalsBack, tvGoalsEmpty,
          tvGoalsTitle, wvGoals);
    }
    // getResourceName turns the failing int id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
