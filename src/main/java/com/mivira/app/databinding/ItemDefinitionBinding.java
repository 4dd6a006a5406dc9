/*
 * Binds the definition item layout, a card holding two text views, to typed fields. inflate
 * creates the card and passes it to bind, which finds both text views by id and throws with the
 * first missing id if either is absent.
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

public final class ItemDefinitionBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tvDef;

  @NonNull
  public final TextView tvExample;

  /**
   * Receives views that bind has already verified as non-null; it does not check them again.
   */
  private ItemDefinitionBinding(@NonNull MaterialCardView rootView, @NonNull TextView tvDef,
      @NonNull TextView tvExample) {
    this.rootView = rootView;
    this.tvDef = tvDef;
    this.tvExample = tvExample;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDefinitionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDefinitionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_definition, parent, false);
    // Adding to a null parent here throws NullPointerException, so attachToParent must be false
    // when parent is null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDefinitionBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    missingId: {
      // tvDef is looked up first, so if both views are absent, the error names tvDef.
      id = R.id.tvDef;
      TextView tvDef = ViewBindings.findChildViewById(rootView, id);
      if (tvDef == null) {
        break missingId;
      }

      id = R.id.tvExample;
      TextView tvExample = ViewBindings.findChildViewById(rootView, id);
      if (tvExample == null) {
        break missingId;
      }

      // The root must be a MaterialCardView, or this cast throws ClassCastException.
      return new ItemDefinitionBinding((MaterialCardView) rootView, tvDef, tvExample);
    }
    // id still holds the failed lookup's id, which is turned into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
