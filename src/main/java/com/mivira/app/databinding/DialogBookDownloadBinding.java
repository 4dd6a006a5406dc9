/*
 * Holds typed references to the views of a book-download dialog card: a cancel button, an icon, a
 * progress bar, and text views for the title, byte count, percentage and stage. Callers get an
 * instance from inflate, which creates the tree from the dialog_book_download layout, or from bind
 * on a tree they already have. bind finds each view by ID in a fixed order and builds the binding
 * only when all seven exist; otherwise it throws and names the first missing ID. The root is cast
 * to MaterialCardView, so the layout's top element must be one.
 */
package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.mivira.app.R;

public final class DialogBookDownloadBinding implements ViewBinding {
  /**
   * The card itself, reachable only through getRoot; none of the seven child fields refer to it.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnDownloadCancel;

  @NonNull
  public final ImageView ivDownloadIcon;

  @NonNull
  public final ProgressBar pbDownloadProgress;

  @NonNull
  public final TextView tvDownloadBookTitle;

  @NonNull
  public final TextView tvDownloadBytes;

  @NonNull
  public final TextView tvDownloadPercent;

  @NonNull
  public final TextView tvDownloadStage;

  /**
   * Private so that bind is the only way to build a binding, which guarantees every argument
   * passed here was found and is non-null.
   */
  private DialogBookDownloadBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnDownloadCancel, @NonNull ImageView ivDownloadIcon,
      @NonNull ProgressBar pbDownloadProgress, @NonNull TextView tvDownloadBookTitle,
      @NonNull TextView tvDownloadBytes, @NonNull TextView tvDownloadPercent,
      @NonNull TextView tvDownloadStage) {
    this.rootView = rootView;
    this.btnDownloadCancel = btnDownloadCancel;
    this.ivDownloadIcon = ivDownloadIcon;
    this.pbDownloadProgress = pbDownloadProgress;
    this.tvDownloadBookTitle = tvDownloadBookTitle;
    this.tvDownloadBytes = tvDownloadBytes;
    this.tvDownloadPercent = tvDownloadPercent;
    this.tvDownloadStage = tvDownloadStage;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBookDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment; the caller decides where the card
    // goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBookDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching lets the card pick up layout parameters for
    // that parent while attachment stays under the flag below.
    View root = inflater.inflate(R.layout.dialog_book_download, parent, false);
    if (attachToParent) {
      // Assumes parent is non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBookDownloadBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The lookups run in this order and stop at the first miss. For example, if both
    // pbDownloadProgress and tvDownloadStage were absent, the break after the third lookup leaves
    // id set to pbDownloadProgress, and tvDownloadStage is never searched.
    missingId: {
      id = R.id.btnDownloadCancel;
      MaterialButton btnDownloadCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadCancel == null) {
        break missingId;
      }

      id = R.id.ivDownloadIcon;
      ImageView ivDownloadIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivDownloadIcon == null) {
        break missingId;
      }

      id = R.id.pbDownloadProgress;
      ProgressBar pbDownloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbDownloadProgress == null) {
        break missingId;
      }

      id = R.id.tvDownloadBookTitle;
      TextView tvDownloadBookTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadBookTitle == null) {
        break missingId;
      }

      id = R.id.tvDownloadBytes;
      TextView tvDownloadBytes = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadBytes == null) {
        break missingId;
      }

      id = R.id.tvDownloadPercent;
      TextView tvDownloadPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadPercent == null) {
        break missingId;
      }

      id = R.id.tvDownloadStage;
      TextView tvDownloadStage = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadStage == null) {
        break missingId;
      }

      // All seven views were found; the cast requires the inflated root to be a MaterialCardView,
      // or a ClassCastException is thrown here instead of the missing-view error.
      return new DialogBookDownloadBinding((MaterialCardView) rootView, btnDownloadCancel,
          ivDownloadIcon, pbDownloadProgress, tvDownloadBookTitle, tvDownloadBytes,
          tvDownloadPercent, tvDownloadStage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown here rather than returning null, so a layout that lacks a
    // view fails at bind time instead of at a later field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
