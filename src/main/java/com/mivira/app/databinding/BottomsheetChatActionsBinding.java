/*
 * Holds typed references to a bottom sheet layout of six chat message action rows under a
 * LinearLayout root. inflate builds the layout and passes its root to bind, which finds each row
 * by id in order and constructs the binding only when all six exist, so no field of a returned
 * binding is null.
 */
package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mivira.app.R;

public final class BottomsheetChatActionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * All six action fields are typed LinearLayout, so they offer only the View and layout API,
   * click listeners included, and no button-specific methods.
   */
  @NonNull
  public final LinearLayout actionCopy;

  @NonNull
  public final LinearLayout actionDelete;

  @NonNull
  public final LinearLayout actionEdit;

  @NonNull
  public final LinearLayout actionForward;

  @NonNull
  public final LinearLayout actionReply;

  @NonNull
  public final LinearLayout actionSave;

  /**
   * Private, so only bind creates instances, and it calls here only after all six rows were found.
   */
  private BottomsheetChatActionsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout actionCopy, @NonNull LinearLayout actionDelete,
      @NonNull LinearLayout actionEdit, @NonNull LinearLayout actionForward,
      @NonNull LinearLayout actionReply, @NonNull LinearLayout actionSave) {
    this.rootView = rootView;
    this.actionCopy = actionCopy;
    this.actionDelete = actionDelete;
    this.actionEdit = actionEdit;
    this.actionForward = actionForward;
    this.actionReply = actionReply;
    this.actionSave = actionSave;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomsheetChatActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root stays detached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomsheetChatActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only borrows parent for layout params; the addView below attaches, which needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.bottomsheet_chat_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomsheetChatActionsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing id is reported.
    int id;
    // id is written before each search, so for example if actionCopy, actionDelete and actionEdit
    // resolve but actionForward returns null, id holds R.id.actionForward and actionReply and
    // actionSave are never searched.
    missingId: {
      id = R.id.actionCopy;
      LinearLayout actionCopy = ViewBindings.findChildViewById(rootView, id);
      if (actionCopy == null) {
        break missingId;
      }

      id = R.id.actionDelete;
      LinearLayout actionDelete = ViewBindings.findChildViewById(rootView, id);
      if (actionDelete == null) {
        break missingId;
      }

      id = R.id.actionEdit;
      LinearLayout actionEdit = ViewBindings.findChildViewById(rootView, id);
      if (actionEdit == null) {
        break missingId;
      }

      id = R.id.actionForward;
      LinearLayout actionForward = ViewBindings.findChildViewById(rootView, id);
      if (actionForward == null) {
        break missingId;
      }

      id = R.id.actionReply;
      LinearLayout actionReply = ViewBindings.findChildViewById(rootView, id);
      if (actionReply == null) {
        break missingId;
      }

      id = R.id.actionSave;
      LinearLayout actionSave = ViewBindings.findChildViewById(rootView, id);
      if (actionSave == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here instead of the
      // missing-view error.
      return new BottomsheetChatActionsBinding((LinearLayout) rootView, actionCopy, actionDelete,
          actionEdit, actionForward, actionReply, actionSave);
    }
    // Reached only through a break; getResourceName gives the package:type/entry name of the row
    // that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
