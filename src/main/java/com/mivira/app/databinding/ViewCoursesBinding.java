package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mivira.app.R;

/**
 * Holds the ConstraintLayout root of view_courses with a ProgressBar, a RecyclerView and a
 * TextView. The inflate overloads create the tree and hand it to bind. bind resolves the three
 * children in order and builds the binding only when all are present. The binding itself only
 * gives out references and sets nothing on the views.
 */
public final class ViewCoursesBinding implements ViewBinding {
  /**
   * The root layout, returned by getRoot and never looked up by id.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar pbCourses;

  @NonNull
  public final RecyclerView rvCourses;

  @NonNull
  public final TextView tvCoursesTitle;

  private ViewCoursesBinding(@NonNull ConstraintLayout rootView, @NonNull ProgressBar pbCourses,
      @NonNull RecyclerView rvCourses, @NonNull TextView tvCoursesTitle) {
    this.rootView = rootView;
    this.pbCourses = pbCourses;
    this.rvCourses = rvCourses;
    this.tvCoursesTitle = tvCoursesTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCoursesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent or attachment; the caller places the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCoursesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false means the inflated ConstraintLayout is what bind receives, whether or not
    // a parent was given.
    View root = inflater.inflate(R.layout.view_courses, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCoursesBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error below.
    int id;
    // pbCourses is checked first, then rvCourses, then tvCoursesTitle. The error names the first
    // one absent.
    missingId: {
      id = R.id.pbCourses;
      ProgressBar pbCourses = ViewBindings.findChildViewById(rootView, id);
      if (pbCourses == null) {
        break missingId;
      }

      id = R.id.rvCourses;
      RecyclerView rvCourses = ViewBindings.findChildViewById(rootView, id);
      if (rvCourses == null) {
        break missingId;
      }

      id = R.id.tvCoursesTitle;
      TextView tvCoursesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCoursesTitle == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or the cast throws ClassCastException.
      return new ViewCoursesBinding((ConstraintLayout) rootView, pbCourses, rvCourses,
          tvCoursesTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
