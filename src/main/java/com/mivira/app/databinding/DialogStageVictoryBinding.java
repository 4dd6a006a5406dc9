/*
 * Binds the stage-victory dialog, whose layout combines a battle scene of text views, a confetti
 * layer, a flash view, a row of three stars, a victory card with title and message, and a
 * next-level button. inflate creates the tree from dialog_stage_victory and hands it to bind,
 * which looks up seventeen child views by ID and, unlike the other lookups, takes rootVictory from
 * the root itself by casting. A binding is returned only when all seventeen child lookups succeed;
 * otherwise bind throws with the name of the first missing ID. rootVictory and getRoot() return
 * the same FrameLayout object, so code using either one affects the same view.
 */
package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.mivira.app.R;

public final class DialogStageVictoryBinding implements ViewBinding {
  /**
   * The same object as rootVictory; both are set from the one root passed to bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnNextLevel;

  @NonNull
  public final MaterialCardView cardVictory;

  @NonNull
  public final FrameLayout confettiLayer;

  @NonNull
  public final LinearLayout layoutStars;

  /**
   * Not found by ID: findChildViewById only searches the root's descendants, so the root view is
   * taken directly instead.
   */
  @NonNull
  public final FrameLayout rootVictory;

  @NonNull
  public final FrameLayout sceneBattle;

  @NonNull
  public final TextView tvCastle;

  @NonNull
  public final TextView tvCastleLabel;

  @NonNull
  public final TextView tvDragon;

  @NonNull
  public final TextView tvKnight;

  @NonNull
  public final TextView tvSlash;

  @NonNull
  public final TextView tvSmoke;

  @NonNull
  public final TextView tvStar1;

  @NonNull
  public final TextView tvStar2;

  @NonNull
  public final TextView tvStar3;

  @NonNull
  public final TextView tvVictoryMessage;

  @NonNull
  public final TextView tvVictoryTitle;

  /**
   * Typed as plain View, so any view class with this ID satisfies the lookup and only View methods
   * are available without a cast.
   */
  @NonNull
  public final View viewFlash;

  /**
   * Receives rootView and rootVictory as the same reference, along with seventeen looked-up views,
   * all non-null by the time bind calls it.
   */
  private DialogStageVictoryBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnNextLevel, @NonNull MaterialCardView cardVictory,
      @NonNull FrameLayout confettiLayer, @NonNull LinearLayout layoutStars,
      @NonNull FrameLayout rootVictory, @NonNull FrameLayout sceneBattle,
      @NonNull TextView tvCastle, @NonNull TextView tvCastleLabel, @NonNull TextView tvDragon,
      @NonNull TextView tvKnight, @NonNull TextView tvSlash, @NonNull TextView tvSmoke,
      @NonNull TextView tvStar1, @NonNull TextView tvStar2, @NonNull TextView tvStar3,
      @NonNull TextView tvVictoryMessage, @NonNull TextView tvVictoryTitle,
      @NonNull View viewFlash) {
    this.rootView = rootView;
    this.btnNextLevel = btnNextLevel;
    this.cardVictory = cardVictory;
    this.confettiLayer = confettiLayer;
    this.layoutStars = layoutStars;
    this.rootVictory = rootVictory;
    this.sceneBattle = sceneBattle;
    this.tvCastle = tvCastle;
    this.tvCastleLabel = tvCastleLabel;
    this.tvDragon = tvDragon;
    this.tvKnight = tvKnight;
    this.tvSlash = tvSlash;
    this.tvSmoke = tvSmoke;
    this.tvStar1 = tvStar1;
    this.tvStar2 = tvStar2;
    this.tvStar3 = tvStar3;
    this.tvVictoryMessage = tvVictoryMessage;
    this.tvVictoryTitle = tvVictoryTitle;
    this.viewFlash = viewFlash;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStageVictoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the returned root is detached and has no layout parameters
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStageVictoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Using the parent for layout parameters while keeping attachToRoot false means the attach
    // step below is the only place the view is added.
    View root = inflater.inflate(R.layout.dialog_stage_victory, parent, false);
    // A true flag with a null parent fails at addView, so a caller that asks for attachment must
    // pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStageVictoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The break-on-first-null pattern means the order matters: if tvKnight and viewFlash were both
    // missing, id would be left at tvKnight and viewFlash would never be searched.
    missingId: {
      id = R.id.btnNextLevel;
      MaterialButton btnNextLevel = ViewBindings.findChildViewById(rootView, id);
      if (btnNextLevel == null) {
        break missingId;
      }

      id = R.id.cardVictory;
      MaterialCardView cardVictory = ViewBindings.findChildViewById(rootView, id);
      if (cardVictory == null) {
        break missingId;
      }

      id = R.id.confettiLayer;
      FrameLayout confettiLayer = ViewBindings.findChildViewById(rootView, id);
      if (confettiLayer == null) {
        break missingId;
      }

      id = R.id.layoutStars;
      LinearLayout layoutStars = ViewBindings.findChildViewById(rootView, id);
      if (layoutStars == null) {
        break missingId;
      }

      // This cast runs after the first four lookups. If one of those four is missing, the break
      // happens before it; if they all exist and the root is not a FrameLayout, a
      // ClassCastException is thrown here even when later views are also missing.
      FrameLayout rootVictory = (FrameLayout) rootView;

      // Lookups resume after the root cast; each of the remaining thirteen follows the same
      // assign-id, search, break-on-null step.
      id = R.id.sceneBattle;
      FrameLayout sceneBattle = ViewBindings.findChildViewById(rootView, id);
      if (sceneBattle == null) {
        break missingId;
      }

      id = R.id.tvCastle;
      TextView tvCastle = ViewBindings.findChildViewById(rootView, id);
      if (tvCastle == null) {
        break missingId;
      }

      id = R.id.tvCastleLabel;
      TextView tvCastleLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCastleLabel == null) {
        break missingId;
      }

      id = R.id.tvDragon;
      TextView tvDragon = ViewBindings.findChildViewById(rootView, id);
      if (tvDragon == null) {
        break missingId;
      }

      id = R.id.tvKnight;
      TextView tvKnight = ViewBindings.findChildViewById(rootView, id);
      if (tvKnight == null) {
        break missingId;
      }

      id = R.id.tvSlash;
      TextView tvSlash = ViewBindings.findChildViewById(rootView, id);
      if (tvSlash == null) {
        break missingId;
      }

      id = R.id.tvSmoke;
      TextView tvSmoke = ViewBindings.findChildViewById(rootView, id);
      if (tvSmoke == null) {
        break missingId;
      }

      // The three star views are separate fields found by separate IDs; bind does not check
      // whether they sit inside layoutStars.
      id = R.id.tvStar1;
      TextView tvStar1 = ViewBindings.findChildViewById(rootView, id);
      if (tvStar1 == null) {
        break missingId;
      }

      id = R.id.tvStar2;
      TextView tvStar2 = ViewBindings.findChildViewById(rootView, id);
      if (tvStar2 == null) {
        break missingId;
      }

      id = R.id.tvStar3;
      TextView tvStar3 = ViewBindings.findChildViewById(rootView, id);
      if (tvStar3 == null) {
        break missingId;
      }

      id = R.id.tvVictoryMessage;
      TextView tvVictoryMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvVictoryMessage == null) {
        break missingId;
      }

      id = R.id.tvVictoryTitle;
      TextView tvVictoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvVictoryTitle == null) {
        break missingId;
      }

      id = R.id.viewFlash;
      View viewFlash = ViewBindings.findChildViewById(rootView, id);
      if (viewFlash == null) {
        break missingId;
      }

      // The root is cast again for the rootView parameter; this cannot fail, because the same cast
      // already succeeded for rootVictory.
      return new DialogStageVictoryBinding((FrameLayout) rootView, btnNextLevel, cardVictory,
          confettiLayer, layoutStars, rootVictory, sceneBattle, tvCastle, tvCastleLabel, tvDragon,
          tvKnight, tvSlash, tvSmoke, tvStar1, tvStar2, tvStar3, tvVictoryMessage, tvVictoryTitle,
          viewFlash);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown only when a lookup breaks out of the block; the message carries the resource name of
    // the ID left in id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
