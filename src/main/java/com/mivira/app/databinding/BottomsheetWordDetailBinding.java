/*
 * Wraps the views of one inflated word-detail sheet in a single object, so callers reach the speak
 * button, synonym chips, definitions container and the three text views as typed fields instead of
 * repeated lookups. The inflate overloads build the view tree and pass it to bind; bind can also
 * be called on a tree inflated elsewhere. bind resolves each view by ID once and throws if any is
 * absent. The tree's root must be a NestedScrollView, because bind casts it to that type.
 */
package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.mivira.app.R;

public final class BottomsheetWordDetailBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it as the NestedScrollView type rather
   * than a plain View.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageView btnSpeak;

  @NonNull
  public final ChipGroup flexSynonyms;

  @NonNull
  public final LinearLayout llDefinitions;

  @NonNull
  public final TextView tvDetailPos;

  @NonNull
  public final TextView tvDetailWord;

  @NonNull
  public final TextView tvSynonymsLabel;

  /**
   * Only bind calls this, and only after every lookup has returned a view, so no field of a built
   * binding is null.
   */
  private BottomsheetWordDetailBinding(@NonNull NestedScrollView rootView,
      @NonNull ImageView btnSpeak, @NonNull ChipGroup flexSynonyms,
      @NonNull LinearLayout llDefinitions, @NonNull TextView tvDetailPos,
      @NonNull TextView tvDetailWord, @NonNull TextView tvSynonymsLabel) {
    this.rootView = rootView;
    this.btnSpeak = btnSpeak;
    this.flexSynonyms = flexSynonyms;
    this.llDefinitions = llDefinitions;
    this.tvDetailPos = tvDetailPos;
    this.tvDetailWord = tvDetailWord;
    this.tvSynonymsLabel = tvSynonymsLabel;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout attributes are not resolved against a container
   * and the view is left detached; the caller must add getRoot() to a parent itself.
   */
  @NonNull
  public static BottomsheetWordDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomsheetWordDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false so the inflater can build layout parameters for
    // that parent without adding the view; attaching is done below, so bind sees the same detached
    // tree either way.
    View root = inflater.inflate(R.layout.bottomsheet_word_detail, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomsheetWordDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step stores its ID in id before searching, so a break leaves id naming the first view
    // not found; the label and the String below share a name, which Java allows.
    missingId: {
      id = R.id.btnSpeak;
      // findChildViewById searches the root's descendants, not the root itself, so each of these
      // IDs must be on a child view.
      ImageView btnSpeak = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeak == null) {
        break missingId;
      }

      id = R.id.flexSynonyms;
      ChipGroup flexSynonyms = ViewBindings.findChildViewById(rootView, id);
      if (flexSynonyms == null) {
        break missingId;
      }

      id = R.id.llDefinitions;
      LinearLayout llDefinitions = ViewBindings.findChildViewById(rootView, id);
      if (llDefinitions == null) {
        break missingId;
      }

      id = R.id.tvDetailPos;
      TextView tvDetailPos = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailPos == null) {
        break missingId;
      }

      id = R.id.tvDetailWord;
      TextView tvDetailWord = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailWord == null) {
        break missingId;
      }

      id = R.id.tvSynonymsLabel;
      TextView tvSynonymsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSynonymsLabel == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed; the cast throws ClassCastException if the
      // layout's root is not a NestedScrollView.
      return new BottomsheetWordDetailBinding((NestedScrollView) rootView, btnSpeak, flexSynonyms,
          llDefinitions, tvDetailPos, tvDetailWord, tvSynonymsLabel);
    }
    // Reached only through a break; getResourceName turns the numeric ID into a name such as
    // "<package>:id/tvDetailPos", so the message names the view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
