/*
 * Gives typed access to the views of the teacher class layout: a student list, a save bar, loading
 * and error views, and several buttons. Either inflate overload builds the layout and hands its
 * root to bind, or bind is called on an existing tree. bind resolves twelve child views by id in a
 * fixed order, takes the root itself as a thirteenth public reference, and builds the instance
 * only when every lookup succeeds, so no field of a returned binding is null. getRoot returns the
 * same LinearLayout that rootTeacherClass holds.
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

public final class ActivityTeacherClassBinding implements ViewBinding {
  /**
   * Top of the bound tree; bind casts the given root to LinearLayout twice, once for this field
   * and once for rootTeacherClass.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnSaveScores;

  @NonNull
  public final MaterialButton btnTeacherBack;

  @NonNull
  public final MaterialButton btnTeacherGoals;

  @NonNull
  public final Button btnTeacherScoresRetry;

  @NonNull
  public final MaterialButton btnViewHistory;

  @NonNull
  public final LinearLayout layoutSaveBar;

  @NonNull
  public final LinearLayout layoutTeacherScoresError;

  @NonNull
  public final ProgressBar pbTeacherScores;

  /**
   * Same object as rootView: bind fills it by casting the root instead of by a lookup, so it can
   * never be the id reported as missing.
   */
  @NonNull
  public final LinearLayout rootTeacherClass;

  @NonNull
  public final RecyclerView rvStudents;

  @NonNull
  public final TextView tvTeacherClassTitle;

  @NonNull
  public final TextView tvTeacherDate;

  @NonNull
  public final TextView tvTeacherScoresError;

  /**
   * Private, so only bind creates instances, and it does so only after all twelve lookups returned
   * views.
   */
  private ActivityTeacherClassBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnSaveScores, @NonNull MaterialButton btnTeacherBack,
      @NonNull MaterialButton btnTeacherGoals, @NonNull Button btnTeacherScoresRetry,
      @NonNull MaterialButton btnViewHistory, @NonNull LinearLayout layoutSaveBar,
      @NonNull LinearLayout layoutTeacherScoresError, @NonNull ProgressBar pbTeacherScores,
      @NonNull LinearLayout rootTeacherClass, @NonNull RecyclerView rvStudents,
      @NonNull TextView tvTeacherClassTitle, @NonNull TextView tvTeacherDate,
      @NonNull TextView tvTeacherScoresError) {
    this.rootView = rootView;
    this.btnSaveScores = btnSaveScores;
    this.btnTeacherBack = btnTeacherBack;
    this.btnTeacherGoals = btnTeacherGoals;
    this.btnTeacherScoresRetry = btnTeacherScoresRetry;
    this.btnViewHistory = btnViewHistory;
    this.layoutSaveBar = layoutSaveBar;
    this.layoutTeacherScoresError = layoutTeacherScoresError;
    this.pbTeacherScores = pbTeacherScores;
    this.rootTeacherClass = rootTeacherClass;
    this.rvStudents = rvStudents;
    this.tvTeacherClassTitle = tvTeacherClassTitle;
    this.tvTeacherDate = tvTeacherDate;
    this.tvTeacherScoresError = tvTeacherScoresError;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTeacherClassBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTeacherClassBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so parent only supplies layout params and the addView
    // below attaches; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_teacher_class, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTeacherClassBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing id is reported.
    int id;
    // id is set before each search so a break leaves it naming the failing view. For example, if
    // the five buttons resolve but layoutSaveBar returns null, id equals R.id.layoutSaveBar when
    // control leaves the block, and that name is reported.
    missingId: {
      id = R.id.btnSaveScores;
      MaterialButton btnSaveScores = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveScores == null) {
        break missingId;
      }

      id = R.id.btnTeacherBack;
      MaterialButton btnTeacherBack = ViewBindings.findChildViewById(rootView, id);
      if (btnTeacherBack == null) {
        break missingId;
      }

      id = R.id.btnTeacherGoals;
      MaterialButton btnTeacherGoals = ViewBindings.findChildViewById(rootView, id);
      if (btnTeacherGoals == null) {
        break missingId;
      }

      id = R.id.btnTeacherScoresRetry;
      Button btnTeacherScoresRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnTeacherScoresRetry == null) {
        break missingId;
      }

      id = R.id.btnViewHistory;
      MaterialButton btnViewHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnViewHistory == null) {
        break missingId;
      }

      id = R.id.layoutSaveBar;
      LinearLayout layoutSaveBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutSaveBar == null) {
        break missingId;
      }

      id = R.id.layoutTeacherScoresError;
      LinearLayout layoutTeacherScoresError = ViewBindings.findChildViewById(rootView, id);
      if (layoutTeacherScoresError == null) {
        break missingId;
      }

      id = R.id.pbTeacherScores;
      ProgressBar pbTeacherScores = ViewBindings.findChildViewById(rootView, id);
      if (pbTeacherScores == null) {
        break missingId;
      }

      // No lookup and no id update here: a root that is not a LinearLayout throws
      // ClassCastException at this line, after the first eight lookups have already passed and
      // before rvStudents is searched.
      LinearLayout rootTeacherClass = (LinearLayout) rootView;

      id = R.id.rvStudents;
      RecyclerView rvStudents = ViewBindings.findChildViewById(rootView, id);
      if (rvStudents == null) {
        break missingId;
      }

      id = R.id.tvTeacherClassTitle;
      TextView tvTeacherClassTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTeacherClassTitle == null) {
        break missingId;
      }

      id = R.id.tvTeacherDate;
      TextView tvTeacherDate = ViewBindings.findChildViewById(rootView, id);
      if (tvTeacherDate == null) {
        break missingId;
      }

      id = R.id.tvTeacherScoresError;
      TextView tvTeacherScoresError = ViewBindings.findChildViewById(rootView, id);
      if (tvTeacherScoresError == null) {
        break missingId;
      }

      // Casts the root again for rootView, so rootView and rootTeacherClass end up as one
      // reference.
      return new ActivityTeacherClassBinding((LinearLayout) rootView, btnSaveScores, btnTeacherBack,
          btnTeacherGoals, btnTeacherScoresRetry, btnViewHistory, layoutSaveBar,
          layoutTeacherScoresError, pbTeacherScores, rootTeacherClass, rvStudents,
          tvTeacherClassTitle, tvTeacherDate, tvTeacherScoresError);
    }
    // Reached only through a break; getResourceName gives the full package:type/entry name of the
    // id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException rather than a dedicated exception type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
