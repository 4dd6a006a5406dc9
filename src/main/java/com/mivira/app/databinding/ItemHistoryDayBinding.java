/*
 * Holds the root LinearLayout of the item_history_day layout and its three TextViews, so callers
 * can set text without repeating id lookups. Both inflate overloads build the view tree and pass
 * it to bind. The constructor is private, so bind is the only way an instance is made. Every field
 * is final and is checked in bind, so a returned binding never holds a null view.
 */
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

public final class ItemHistoryDayBinding implements ViewBinding {
  /**
   * The top view of the layout, exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvHistoryDayDate;

  @NonNull
  public final TextView tvHistoryDaySkills;

  @NonNull
  public final TextView tvHistoryDayTotal;

  private ItemHistoryDayBinding(@NonNull LinearLayout rootView, @NonNull TextView tvHistoryDayDate,
      @NonNull TextView tvHistoryDaySkills, @NonNull TextView tvHistoryDayTotal) {
    this.rootView = rootView;
    this.tvHistoryDayDate = tvHistoryDayDate;
    this.tvHistoryDaySkills = tvHistoryDaySkills;
    this.tvHistoryDayTotal = tvHistoryDayTotal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHistoryDayBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is not given LayoutParams from a container and stays detached until
    // the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHistoryDayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so parent only supplies layout parameters. Attaching is
    // done in the next step. A true flag with a null parent fails there with a
    // NullPointerException.
    View root = inflater.inflate(R.layout.item_history_day, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHistoryDayBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error below.
    int id;
    missingId: {
      id = R.id.tvHistoryDayDate;
      TextView tvHistoryDayDate = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryDayDate == null) {
        break missingId;
      }

      id = R.id.tvHistoryDaySkills;
      TextView tvHistoryDaySkills = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryDaySkills == null) {
        break missingId;
      }

      id = R.id.tvHistoryDayTotal;
      TextView tvHistoryDayTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryDayTotal == null) {
        break missingId;
      }

      // This cast requires the layout's top view to be a LinearLayout. Any other type throws
      // ClassCastException, but only after all three lookups succeed.
      return new ItemHistoryDayBinding((LinearLayout) rootView, tvHistoryDayDate, tvHistoryDaySkills,
          tvHistoryDayTotal);
    }
    // For example, if tvHistoryDaySkills is absent, id still holds R.id.tvHistoryDaySkills and
    // getResourceName gives its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
