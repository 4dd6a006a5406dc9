package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mivira.app.R;

/**
 * Binding for activity_chat. clInputBar and recordingBar sit directly in the ConstraintLayout
 * root, whose layout params the activity moves above the keyboard.
 */
public final class ActivityChatBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnAttach;

  @NonNull
  public final ImageButton btnCancelRecord;

  @NonNull
  public final ImageButton btnChatBack;

  @NonNull
  public final ImageButton btnEditClose;

  @NonNull
  public final ImageButton btnRecordVoice;

  @NonNull
  public final ImageButton btnReplyClose;

  @NonNull
  public final ImageButton btnSendMessage;

  @NonNull
  public final ImageButton btnSendRecord;

  @NonNull
  public final ConstraintLayout clInputBar;

  @NonNull
  public final LinearLayout editBar;

  @NonNull
  public final EditText etChatMessage;

  @NonNull
  public final LinearLayout recordingBar;

  @NonNull
  public final LinearLayout replyBar;

  @NonNull
  public final RelativeLayout rlChatHeader;

  @NonNull
  public final RecyclerView rvMessages;

  @NonNull
  public final TextView tvChatTitle;

  @NonNull
  public final TextView tvRecordingTime;

  @NonNull
  public final TextView tvReplyName;

  @NonNull
  public final TextView tvReplyText;

  private ActivityChatBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnAttach,
      @NonNull ImageButton btnCancelRecord, @NonNull ImageButton btnChatBack,
      @NonNull ImageButton btnEditClose, @NonNull ImageButton btnRecordVoice,
      @NonNull ImageButton btnReplyClose, @NonNull ImageButton btnSendMessage,
      @NonNull ImageButton btnSendRecord, @NonNull ConstraintLayout clInputBar,
      @NonNull LinearLayout editBar, @NonNull EditText etChatMessage,
      @NonNull LinearLayout recordingBar, @NonNull LinearLayout replyBar,
      @NonNull RelativeLayout rlChatHeader, @NonNull RecyclerView rvMessages,
      @NonNull TextView tvChatTitle, @NonNull TextView tvRecordingTime,
      @NonNull TextView tvReplyName, @NonNull TextView tvReplyText) {
    this.rootView = rootView;
    this.btnAttach = btnAttach;
    this.btnCancelRecord = btnCancelRecord;
    this.btnChatBack = btnChatBack;
    this.btnEditClose = btnEditClose;
    this.btnRecordVoice = btnRecordVoice;
    this.btnReplyClose = btnReplyClose;
    this.btnSendMessage = btnSendMessage;
    this.btnSendRecord = btnSendRecord;
    this.clInputBar = clInputBar;
    this.editBar = editBar;
    this.etChatMessage = etChatMessage;
    this.recordingBar = recordingBar;
    this.replyBar = replyBar;
    this.rlChatHeader = rlChatHeader;
    this.rvMessages = rvMessages;
    this.tvChatTitle = tvChatTitle;
    this.tvRecordingTime = tvRecordingTime;
    this.tvReplyName = tvReplyName;
    this.tvReplyText = tvReplyText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.btnAttach;
      ImageButton btnAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnAttach == null) {
        break missingId;
      }

      id = R.id.btnCancelRecord;
      ImageButton btnCancelRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelRecord == null) {
        break missingId;
      }

      id = R.id.btnChatBack;
      ImageButton btnChatBack = ViewBindings.findChildViewById(rootView, id);
      if (btnChatBack == null) {
        break missingId;
      }

      id = R.id.btnEditClose;
      ImageButton btnEditClose = ViewBindings.findChildViewById(rootView, id);
      if (btnEditClose == null) {
        break missingId;
      }

      id = R.id.btnRecordVoice;
      ImageButton btnRecordVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnRecordVoice == null) {
        break missingId;
      }

      id = R.id.btnReplyClose;
      ImageButton btnReplyClose = ViewBindings.findChildViewById(rootView, id);
      if (btnReplyClose == null) {
        break missingId;
      }

      id = R.id.btnSendMessage;
      ImageButton btnSendMessage = ViewBindings.findChildViewById(rootView, id);
      if (btnSendMessage == null) {
        break missingId;
      }

      id = R.id.btnSendRecord;
      ImageButton btnSendRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnSendRecord == null) {
        break missingId;
      }

      id = R.id.clInputBar;
      ConstraintLayout clInputBar = ViewBindings.findChildViewById(rootView, id);
      if (clInputBar == null) {
        break missingId;
      }

      id = R.id.editBar;
      LinearLayout editBar = ViewBindings.findChildViewById(rootView, id);
      if (editBar == null) {
        break missingId;
      }

      id = R.id.etChatMessage;
      EditText etChatMessage = ViewBindings.findChildViewById(rootView, id);
      if (etChatMessage == null) {
        break missingId;
      }

      id = R.id.recordingBar;
      LinearLayout recordingBar = ViewBindings.findChildViewById(rootView, id);
      if (recordingBar == null) {
        break missingId;
      }

      id = R.id.replyBar;
      LinearLayout replyBar = ViewBindings.findChildViewById(rootView, id);
      if (replyBar == null) {
        break missingId;
      }

      id = R.id.rlChatHeader;
      RelativeLayout rlChatHeader = ViewBindings.findChildViewById(rootView, id);
      if (rlChatHeader == null) {
        break missingId;
      }

      id = R.id.rvMessages;
      RecyclerView rvMessages = ViewBindings.findChildViewById(rootView, id);
      if (rvMessages == null) {
        break missingId;
      }

      id = R.id.tvChatTitle;
      TextView tvChatTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvChatTitle == null) {
        break missingId;
      }

      id = R.id.tvRecordingTime;
      TextView tvRecordingTime = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordingTime == null) {
        break missingId;
      }

      id = R.id.tvReplyName;
      TextView tvReplyName = ViewBindings.findChildViewById(rootView, id);
      if (tvReplyName == null) {
        break missingId;
      }

      id = R.id.tvReplyText;
      TextView tvReplyText = ViewBindings.findChildViewById(rootView, id);
      if (tvReplyText == null) {
        break missingId;
      }

      return new ActivityChatBinding((ConstraintLayout) rootView, btnAttach, btnCancelRecord,
          btnChatBack, btnEditClose, btnRecordVoice, btnReplyClose, btnSendMessage, btnSendRecord,
          clInputBar, editBar, etChatMessage, recordingBar, replyBar, rlChatHeader, rvMessages,
          tvChatTitle, tvRecordingTime, tvReplyName, tvReplyText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
