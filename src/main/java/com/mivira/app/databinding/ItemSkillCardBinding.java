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

import com.google.android.material.card.MaterialCardView;
import com.mivira.app.R;

/**
 * Binds the item_skill_card layout, a MaterialCardView root holding a LinearLayout and three
 * TextViews. The inflate overloads create the tree and call bind. bind resolves the four children
 * in a fixed order, so a binding exists only when every field is non-null. The constructor is
 * private; instances come only from bind.
 */
public final class ItemSkillCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * A LinearLayout found by id; bind stores it under this type.
   */
  @NonNull
  public final LinearLayout llAdviceContainer;

  @NonNull
  public final TextView tvSkillLevel;

  @NonNull
  public final TextView tvSkillMessage;

  @NonNull
  public final TextView tvSkillName;

  private ItemSkillCardBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout llAdviceContainer, @NonNull TextView tvSkillLevel,
      @NonNull TextView tvSkillMessage, @NonNull TextView tvSkillName) {
    this.rootView = rootView;
    this.llAdviceContainer = llAdviceContainer;
    this.tvSkillLevel = tvSkillLevel;
    this.tvSkillMessage = tvSkillMessage;
    this.tvSkillName = tvSkillName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSkillCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment, so the caller must add getRoot to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSkillCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached even when a parent is given, so the return value stays the
    // card, not the parent.
    View root = inflater.inflate(R.layout.item_skill_card, parent, false);
    if (attachToParent) {
      // Attaches only on request; parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSkillCardBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error below.
    int id;
    // Order is llAdviceContainer, tvSkillLevel, tvSkillMessage, tvSkillName. For example, if only
    // tvSkillMessage is absent, the first two lookups pass and the error names tvSkillMessage.
    missingId: {
      id = R.id.llAdviceContainer;
      LinearLayout llAdviceContainer = ViewBindings.findChildViewById(rootView, id);
      if (llAdviceContainer == null) {
        break missingId;
      }

      id = R.id.tvSkillLevel;
      TextView tvSkillLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvSkillLevel == null) {
        break missingId;
      }

      id = R.id.tvSkillMessage;
      TextView tvSkillMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvSkillMessage == null) {
        break missingId;
      }

      id = R.id.tvSkillName;
      TextView tvSkillName = ViewBindings.findChildViewById(rootView, id);
      if (tvSkillName == null) {
        break missingId;
      }

      // A root that is not a MaterialCardView throws ClassCastException here.
      return new ItemSkillCardBinding((MaterialCardView) rootView, llAdviceContainer, tvSkillLevel,
          tvSkillMessage, tvSkillName);
    }
    // The message names the missing view in package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
