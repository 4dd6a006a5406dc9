/*
 * Binds the goals-classes dialog: a close button, a vertical container for a list of classes, and
 * title and subtitle text, all under a LinearLayout root. inflate creates the tree from
 * dialog_goals_classes and delegates to bind. bind looks up the four child views by ID and either
 * returns a binding holding all of them or throws with the name of the first missing one.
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

import com.google.android.material.button.MaterialButton;
import com.mivira.app.R;

public final class DialogGoalsClassesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnGoalsClassesClose;

  /**
   * Found by searching the root's descendants, so it can never be the root itself.
   */
  @NonNull
  public final LinearLayout llGoalsClassList;

  @NonNull
  public final TextView tvGoalsDialogSub;

  @NonNull
  public final TextView tvGoalsDialogTitle;

  /**
   * Takes the root plus the four child views exactly as bind found them.
   */
  private DialogGoalsClassesBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnGoalsClassesClose, @NonNull LinearLayout llGoalsClassList,
      @NonNull TextView tvGoalsDialogSub, @NonNull TextView tvGoalsDialogTitle) {
    this.rootView = rootView;
    this.btnGoalsClassesClose = btnGoalsClassesClose;
    this.llGoalsClassList = llGoalsClassList;
    this.tvGoalsDialogSub = tvGoalsDialogSub;
    this.tvGoalsDialogTitle = tvGoalsDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGoalsClassesBinding inflate(@NonNull LayoutInflater inflater) {
    // Calls the three-argument overload with a null parent and attachToParent false, so the root
    // comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGoalsClassesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here regardless of the flag; attaching happens below with addView, and
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_goals_classes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGoalsClassesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id holds the ID being searched so the code after the block can report it; the block is left
    // by break on the first null lookup.
    missingId: {
      id = R.id.btnGoalsClassesClose;
      MaterialButton btnGoalsClassesClose = ViewBindings.findChildViewById(rootView, id);
      if (btnGoalsClassesClose == null) {
        break missingId;
      }

      id = R.id.llGoalsClassList;
      LinearLayout llGoalsClassList = ViewBindings.findChildViewById(rootView, id);
      if (llGoalsClassList == null) {
        break missingId;
      }

      id = R.id.tvGoalsDialogSub;
      TextView tvGoalsDialogSub = ViewBindings.findChildViewById(rootView, id);
      if (tvGoalsDialogSub == null) {
        break missingId;
      }

      id = R.id.tvGoalsDialogTitle;
      TextView tvGoalsDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGoalsDialogTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout.
      return new DialogGoalsClassesBinding((LinearLayout) rootView, btnGoalsClassesClose,
          llGoalsClassList, tvGoalsDialogSub, tvGoalsDialogTitle);
    }
    // Converts the failing numeric ID to its resource name, for example one ending in
    // "id/tvGoalsDialogSub", and throws with it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
