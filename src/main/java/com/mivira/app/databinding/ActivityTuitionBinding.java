/*
 * Holds typed references to the tuition layout, whose root is a NestedScrollView rather than a
 * LinearLayout. inflate builds the layout and hands its root to bind, which finds four children by
 * id in order and constructs the binding only once all are present; getRoot returns the scroll
 * view with its own type.
 */
package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.mivira.app.R;

public final class ActivityTuitionBinding implements ViewBinding {
  /**
   * Typed as NestedScrollView so getRoot can return it without callers casting.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnCopyCard;

  @NonNull
  public final MaterialButton btnTuitionBack;

  @NonNull
  public final LinearLayout cardBank;

  @NonNull
  public final Space tuitionHeadSpacer;

  private ActivityTuitionBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnCopyCard, @NonNull MaterialButton btnTuitionBack,
      @NonNull LinearLayout cardBank, @NonNull Space tuitionHeadSpacer) {
    this.rootView = rootView;
    this.btnCopyCard = btnCopyCard;
    this.btnTuitionBack = btnTuitionBack;
    this.cardBank = cardBank;
    this.tuitionHeadSpacer = tuitionHeadSpacer;
  }

  /**
   * Overrides with the narrower NestedScrollView return type, so scroll methods are reachable
   * directly from the binding.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTuitionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root stays detached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTuitionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; the addView below attaches, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_tuition, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTuitionBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing id is reported.
    int id;
    // id is set before each search, so for example if btnCopyCard and btnTuitionBack resolve but
    // cardBank returns null, id stays at R.id.cardBank and tuitionHeadSpacer is never looked up.
    missingId: {
      id = R.id.btnCopyCard;
      MaterialButton btnCopyCard = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyCard == null) {
        break missingId;
      }

      id = R.id.btnTuitionBack;
      MaterialButton btnTuitionBack = ViewBindings.findChildViewById(rootView, id);
      if (btnTuitionBack == null) {
        break missingId;
      }

      id = R.id.cardBank;
      LinearLayout cardBank = ViewBindings.findChildViewById(rootView, id);
      if (cardBank == null) {
        break missingId;
      }

      id = R.id.tuitionHeadSpacer;
      Space tuitionHeadSpacer = ViewBindings.findChildViewById(rootView, id);
      if (tuitionHeadSpacer == null) {
        break missingId;
      }

      // A root that is not a NestedScrollView throws ClassCastException here, after all four
      // lookups have passed.
      return new ActivityTuitionBinding((NestedScrollView) rootView, btnCopyCard, btnTuitionBack,
          cardBank, tuitionHeadSpacer);
    }
    // getResourceName turns the failed id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
