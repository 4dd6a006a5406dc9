package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.mivira.app.R;

/**
 * Binds the item_notice layout, whose root is a MaterialCardView, to a card field, an ImageView
 * and four TextViews. inflate creates the tree and calls bind. bind takes the card directly from
 * the root and looks up the other five views as children. cardNotice and the private rootView are
 * therefore the same object.
 */
public final class ItemNoticeBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * The same view that getRoot returns, exposed as a public field.
   */
  @NonNull
  public final MaterialCardView cardNotice;

  @NonNull
  public final ImageView ivExpand;

  @NonNull
  public final TextView tvNoticeContent;

  @NonNull
  public final TextView tvNoticeDate;

  @NonNull
  public final TextView tvNoticeRole;

  @NonNull
  public final TextView tvNoticeTitle;

  private ItemNoticeBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardNotice, @NonNull ImageView ivExpand,
      @NonNull TextView tvNoticeContent, @NonNull TextView tvNoticeDate,
      @NonNull TextView tvNoticeRole, @NonNull TextView tvNoticeTitle) {
    this.rootView = rootView;
    this.cardNotice = cardNotice;
    this.ivExpand = ivExpand;
    this.tvNoticeContent = tvNoticeContent;
    this.tvNoticeDate = tvNoticeDate;
    this.tvNoticeRole = tvNoticeRole;
    this.tvNoticeTitle = tvNoticeTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNoticeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent, so the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNoticeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout parameters here; attachment is a separate addView below, and
    // only when asked.
    View root = inflater.inflate(R.layout.item_notice, parent, false);
    if (attachToParent) {
      // With attachToParent true and parent null, this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNoticeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error below.
    int id;
    missingId: {
      // The card is the root itself, not a child, so it needs no lookup or null check. A root of
      // another type throws ClassCastException here, before any id is set and before the error
      // message path can run.
      MaterialCardView cardNotice = (MaterialCardView) rootView;

      // From here on each lookup searches only below the root, so the root cannot satisfy any of
      // these ids.
      id = R.id.ivExpand;
      ImageView ivExpand = ViewBindings.findChildViewById(rootView, id);
      if (ivExpand == null) {
        break missingId;
      }

      id = R.id.tvNoticeContent;
      TextView tvNoticeContent = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticeContent == null) {
        break missingId;
      }

      id = R.id.tvNoticeDate;
      TextView tvNoticeDate = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticeDate == null) {
        break missingId;
      }

      id = R.id.tvNoticeRole;
      TextView tvNoticeRole = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticeRole == null) {
        break missingId;
      }

      id = R.id.tvNoticeTitle;
      TextView tvNoticeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticeTitle == null) {
        break missingId;
      }

      // rootView is cast a second time and passed alongside cardNotice. Both constructor arguments
      // end up as the same card.
      return new ItemNoticeBinding((MaterialCardView) rootView, cardNotice, ivExpand, tvNoticeContent,
          tvNoticeDate, tvNoticeRole, tvNoticeTitle);
    }
    // Only the first absent id in the order ivExpand, tvNoticeContent, tvNoticeDate, tvNoticeRole,
    // tvNoticeTitle can reach this line.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
