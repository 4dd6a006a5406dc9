/*
 * Binds the dictionary word item layout, a card with a favourite icon and two text views, to typed
 * fields. inflate builds the card and passes it to bind, which resolves the three views in order
 * and throws, naming the first id that is missing.
 */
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

public final class ItemDictionaryWordBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Typed as ImageView, so the view under this id must be an ImageView or a subclass; it is not a
   * Button.
   */
  @NonNull
  public final ImageView btnFav;

  @NonNull
  public final TextView tvPreview;

  @NonNull
  public final TextView tvWord;

  /**
   * Only bind calls this, and only once all three lookups have returned views.
   */
  private ItemDictionaryWordBinding(@NonNull MaterialCardView rootView, @NonNull ImageView btnFav,
      @NonNull TextView tvPreview, @NonNull TextView tvWord) {
    this.rootView = rootView;
    this.btnFav = btnFav;
    this.tvPreview = tvPreview;
    this.tvWord = tvWord;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDictionaryWordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDictionaryWordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout parameters; attaching is done by addView below when
    // requested, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.item_dictionary_word, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDictionaryWordBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    // Lookups run in the order btnFav, tvPreview, tvWord; for example, a layout lacking tvPreview
    // and tvWord produces an error naming tvPreview, because the search stops at the first null.
    missingId: {
      id = R.id.btnFav;
      ImageView btnFav = ViewBindings.findChildViewById(rootView, id);
      if (btnFav == null) {
        break missingId;
      }

      id = R.id.tvPreview;
      TextView tvPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvPreview == null) {
        break missingId;
      }

      id = R.id.tvWord;
      TextView tvWord = ViewBindings.findChildViewById(rootView, id);
      if (tvWord == null) {
        break missingId;
      }

      // Casts the root to MaterialCardView, so binding a view of another type fails here with
      // ClassCastException.
      return new ItemDictionaryWordBinding((MaterialCardView) rootView, btnFav, tvPreview, tvWord);
    }
    // The resource name gives a readable id in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
