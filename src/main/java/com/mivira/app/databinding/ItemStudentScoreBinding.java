package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.mivira.app.R;

/**
 * Binds the item_student_score layout: a MaterialCardView root holding four EditTexts, one
 * LinearLayout and five TextViews. inflate builds the tree and bind resolves the ten children by
 * id. Because the constructor is private and bind checks every lookup, each public field of a
 * returned binding is non-null. The binding adds no behavior of its own; any text or input
 * handling belongs to whoever holds it.
 */
public final class ItemStudentScoreBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * One of four EditText fields, all resolved the same way in bind.
   */
  @NonNull
  public final EditText etListening;

  @NonNull
  public final EditText etReading;

  @NonNull
  public final EditText etSpeaking;

  @NonNull
  public final EditText etWriting;

  /**
   * A LinearLayout resolved by id like the other children.
   */
  @NonNull
  public final LinearLayout layoutScoreInputs;

  @NonNull
  public final TextView tvLockedBadge;

  @NonNull
  public final TextView tvScoreTotal;

  @NonNull
  public final TextView tvStudentInitial;

  @NonNull
  public final TextView tvStudentName;

  @NonNull
  public final TextView tvStudentSub;

  /**
   * Takes the root first, then the ten children in the same order bind finds them.
   */
  private ItemStudentScoreBinding(@NonNull MaterialCardView rootView,
      @NonNull EditText etListening, @NonNull EditText etReading, @NonNull EditText etSpeaking,
      @NonNull EditText etWriting, @NonNull LinearLayout layoutScoreInputs,
      @NonNull TextView tvLockedBadge, @NonNull TextView tvScoreTotal,
      @NonNull TextView tvStudentInitial, @NonNull TextView tvStudentName,
      @NonNull TextView tvStudentSub) {
    this.rootView = rootView;
    this.etListening = etListening;
    this.etReading = etReading;
    this.etSpeaking = etSpeaking;
    this.etWriting = etWriting;
    this.layoutScoreInputs = layoutScoreInputs;
    this.tvLockedBadge = tvLockedBadge;
    this.tvScoreTotal = tvScoreTotal;
    this.tvStudentInitial = tvStudentInitial;
    this.tvStudentName = tvStudentName;
    this.tvStudentSub = tvStudentSub;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStudentScoreBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the card comes back with no attached parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStudentScoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the card as the returned view. The parent is only used for layout
    // parameters.
    View root = inflater.inflate(R.layout.item_student_score, parent, false);
    if (attachToParent) {
      // Reached only with attachToParent true; a null parent fails here with NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStudentScoreBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error below.
    int id;
    // Ten lookups run in declaration order: the four EditTexts, then layoutScoreInputs, then the
    // five TextViews. A layout with several views absent reports only the earliest. For example,
    // if etWriting and tvStudentSub are both absent, the error names etWriting.
    missingId: {
      id = R.id.etListening;
      EditText etListening = ViewBindings.findChildViewById(rootView, id);
      if (etListening == null) {
        break missingId;
      }

      id = R.id.etReading;
      EditText etReading = ViewBindings.findChildViewById(rootView, id);
      if (etReading == null) {
        break missingId;
      }

      id = R.id.etSpeaking;
      EditText etSpeaking = ViewBindings.findChildViewById(rootView, id);
      if (etSpeaking == null) {
        break missingId;
      }

      id = R.id.etWriting;
      EditText etWriting = ViewBindings.findChildViewById(rootView, id);
      if (etWriting == null) {
        break missingId;
      }

      id = R.id.layoutScoreInputs;
      LinearLayout layoutScoreInputs = ViewBindings.findChildViewById(rootView, id);
      if (layoutScoreInputs == null) {
        break missingId;
      }

      id = R.id.tvLockedBadge;
      TextView tvLockedBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvLockedBadge == null) {
        break missingId;
      }

      id = R.id.tvScoreTotal;
      TextView tvScoreTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvScoreTotal == null) {
        break missingId;
      }

      id = R.id.tvStudentInitial;
      TextView tvStudentInitial = ViewBindings.findChildViewById(rootView, id);
      if (tvStudentInitial == null) {
        break missingId;
      }

      id = R.id.tvStudentName;
      TextView tvStudentName = ViewBindings.findChildViewById(rootView, id);
      if (tvStudentName == null) {
        break missingId;
      }

      id = R.id.tvStudentSub;
      TextView tvStudentSub = ViewBindings.findChildViewById(rootView, id);
      if (tvStudentSub == null) {
        break missingId;
      }

      // All ten views were found; the cast throws ClassCastException if the root is not a
      // MaterialCardView.
      return new ItemStudentScoreBinding((MaterialCardView) rootView, etListening, etReading,
          etSpeaking, etWriting, layoutScoreInputs, tvLockedBadge, tvScoreTotal, tvStudentInitial,
          tvStudentName, tvStudentSub);
    }
    // id still holds the value set before the failed lookup, so the name matches the view that was
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
