package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.mivira.app.R;

/**
 * Keeps references to the views of the item_history_student layout: a card root, an ImageView, two
 * LinearLayouts and four TextViews. inflate builds the tree with the given parent's layout
 * parameters and adds it to that parent only when asked, then defers to bind. bind looks up the
 * seven children in a fixed order and fails on the first one that is absent. It builds the binding
 * only when all seven are found, so every public field is non-null.
 */
public final class ItemHistoryStudentBinding implements ViewBinding {
  /**
   * The card itself is not a looked-up child; it is reached only through getRoot.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView ivHistoryExpand;

  @NonNull
  public final LinearLayout llHistoryDays;

  /**
   * Typed as a LinearLayout whatever its name suggests, because bind looks it up and stores it
   * under that type.
   */
  @NonNull
  public final LinearLayout rlHistoryHeader;

  @NonNull
  public final TextView tvHistoryInitial;

  @NonNull
  public final TextView tvHistoryName;

  @NonNull
  public final TextView tvHistorySummary;

  @NonNull
  public final TextView tvHistoryTotal;

  private ItemHistoryStudentBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView ivHistoryExpand, @NonNull LinearLayout llHistoryDays,
      @NonNull LinearLayout rlHistoryHeader, @NonNull TextView tvHistoryInitial,
      @NonNull TextView tvHistoryName, @NonNull TextView tvHistorySummary,
      @NonNull TextView tvHistoryTotal) {
    this.rootView = rootView;
    this.ivHistoryExpand = ivHistoryExpand;
    this.llHistoryDays = llHistoryDays;
    this.rlHistoryHeader = rlHistoryHeader;
    this.tvHistoryInitial = tvHistoryInitial;
    this.tvHistoryName = tvHistoryName;
    this.tvHistorySummary = tvHistorySummary;
    this.tvHistoryTotal = tvHistoryTotal;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHistoryStudentBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHistoryStudentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and attaching by hand keeps the returned root equal to the
    // inflated view, not the parent.
    View root = inflater.inflate(R.layout.item_history_student, parent, false);
    if (attachToParent) {
      // parent is nullable in the signature, but this line needs it non-null whenever
      // attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHistoryStudentBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error below.
    int id;
    // Lookups run in declaration order, so when several views are absent only the first one,
    // starting with ivHistoryExpand, is reported.
    missingId: {
      id = R.id.ivHistoryExpand;
      ImageView ivHistoryExpand = ViewBindings.findChildViewById(rootView, id);
      if (ivHistoryExpand == null) {
        break missingId;
      }

      id = R.id.llHistoryDays;
      LinearLayout llHistoryDays = ViewBindings.findChildViewById(rootView, id);
      if (llHistoryDays == null) {
        break missingId;
      }

      id = R.id.rlHistoryHeader;
      LinearLayout rlHistoryHeader = ViewBindings.findChildViewById(rootView, id);
      if (rlHistoryHeader == null) {
        break missingId;
      }

      id = R.id.tvHistoryInitial;
      TextView tvHistoryInitial = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryInitial == null) {
        break missingId;
      }

      id = R.id.tvHistoryName;
      TextView tvHistoryName = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryName == null) {
        break missingId;
      }

      id = R.id.tvHistorySummary;
      TextView tvHistorySummary = ViewBindings.findChildViewById(rootView, id);
      if (tvHistorySummary == null) {
        break missingId;
      }

      id = R.id.tvHistoryTotal;
      TextView tvHistoryTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryTotal == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned a view. The cast throws ClassCastException if
      // the root is not a MaterialCardView.
      return new ItemHistoryStudentBinding((MaterialCardView) rootView, ivHistoryExpand,
          llHistoryDays, rlHistoryHeader, tvHistoryInitial, tvHistoryName, tvHistorySummary,
          tvHistoryTotal);
    }
    // getResourceName itself throws if id has no resource entry, and that exception replaces the
    // NullPointerException below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
