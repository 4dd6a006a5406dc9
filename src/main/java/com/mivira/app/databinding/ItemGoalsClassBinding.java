/*
 * Binds the goals class item layout, a card with three text views, to typed fields. Either inflate
 * overload creates the card and hands it to bind. bind finds the icon, subtitle and title views by
 * id in that order and either builds the holder or throws, naming the first missing id.
 */
package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.mivira.app.R;

public final class ItemGoalsClassBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Typed as TextView, so the view under this id must be a TextView or a subclass.
   */
  @NonNull
  public final TextView tvGoalsClassIcon;

  @NonNull
  public final TextView tvGoalsClassSub;

  @NonNull
  public final TextView tvGoalsClassTitle;

  /**
   * Stores views that bind has already found; no argument reaching here is null.
   */
  private ItemGoalsClassBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView tvGoalsClassIcon, @NonNull TextView tvGoalsClassSub,
      @NonNull TextView tvGoalsClassTitle) {
    this.rootView = rootView;
    this.tvGoalsClassIcon = tvGoalsClassIcon;
    this.tvGoalsClassSub = tvGoalsClassSub;
    this.tvGoalsClassTitle = tvGoalsClassTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGoalsClassBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the card gets no container-specific layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGoalsClassBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the return value as the card rather than the parent; attaching
    // waits for addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_goals_class, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGoalsClassBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    // If tvGoalsClassSub is missing, the icon lookup succeeds, the second lookup returns null, and
    // id holds R.id.tvGoalsClassSub at the throw.
    missingId: {
      id = R.id.tvGoalsClassIcon;
      TextView tvGoalsClassIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvGoalsClassIcon == null) {
        break missingId;
      }

      id = R.id.tvGoalsClassSub;
      TextView tvGoalsClassSub = ViewBindings.findChildViewById(rootView, id);
      if (tvGoalsClassSub == null) {
        break missingId;
      }

      id = R.id.tvGoalsClassTitle;
      TextView tvGoalsClassTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGoalsClassTitle == null) {
        break missingId;
      }

      // Reached only after all three views were found; the root must be a MaterialCardView or the
      // cast throws ClassCastException.
      return new ItemGoalsClassBinding((MaterialCardView) rootView, tvGoalsClassIcon,
          tvGoalsClassSub, tvGoalsClassTitle);
    }
    // Converts the last id tried into its resource name, so the message identifies the view that
    // was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
