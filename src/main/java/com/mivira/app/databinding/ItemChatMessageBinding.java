/*
 * Holds typed references to every view of the chat message item layout, so callers reach them
 * without repeated lookups. A caller either inflates the layout through one of the inflate
 * overloads, which pass the new root to bind, or passes an already inflated root straight to bind.
 * bind resolves each required view by id in a fixed order. It either builds the holder from all of
 * them or throws, naming the first id it could not find. After construction the references never
 * change, and getRoot returns the top-level LinearLayout for placing in a list or parent.
 */
package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.mivira.app.R;

/**
 * Instances come only from bind, since the constructor is private, so every field is non-null once
 * an object exists.
 */
public final class ItemChatMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnPlayVoice;

  @NonNull
  public final MaterialCardView cvMessageBubble;

  @NonNull
  public final FrameLayout flImageContainer;

  @NonNull
  public final ImageView ivChatMessage;

  @NonNull
  public final ImageView ivImageStatus;

  @NonNull
  public final ImageView ivMediaProgressIcon;

  @NonNull
  public final ImageView ivMediaTypeIcon;

  @NonNull
  public final ImageView ivMessageStatus;

  @NonNull
  public final ImageView ivPlayOverlay;

  @NonNull
  public final ImageView ivVoiceMic;

  @NonNull
  public final LinearLayout llFloatingImageTime;

  /**
   * Typed as FrameLayout, so the view under this id must be a FrameLayout or a subclass, or bind
   * throws ClassCastException when it assigns the lookup result.
   */
  @NonNull
  public final FrameLayout llMediaProgress;

  /**
   * Refers to the same LinearLayout as rootView, because bind takes it from the root itself
   * instead of searching for it.
   */
  @NonNull
  public final LinearLayout llMessageRoot;

  @NonNull
  public final LinearLayout llNormalTimeStatus;

  @NonNull
  public final LinearLayout llReplyQuote;

  @NonNull
  public final LinearLayout llTextAndInfo;

  @NonNull
  public final LinearLayout llVoiceContainer;

  @NonNull
  public final ProgressBar pbMediaProgress;

  @NonNull
  public final SeekBar seekVoice;

  @NonNull
  public final TextView tvImageTime;

  @NonNull
  public final TextView tvMediaProgress;

  @NonNull
  public final TextView tvMessageText;

  @NonNull
  public final TextView tvMessageTime;

  @NonNull
  public final TextView tvReplyQuoteName;

  @NonNull
  public final TextView tvReplyQuoteText;

  @NonNull
  public final TextView tvSenderName;

  @NonNull
  public final TextView tvVoiceDuration;

  @NonNull
  public final View vReplyStripe;

  @NonNull
  public final View vVideoScrim;

  /**
   * Called only from bind after every lookup has succeeded, so each argument is already non-null;
   * it stores the references without checking them again.
   */
  private ItemChatMessageBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnPlayVoice,
      @NonNull MaterialCardView cvMessageBubble, @NonNull FrameLayout flImageContainer,
      @NonNull ImageView ivChatMessage, @NonNull ImageView ivImageStatus,
      @NonNull ImageView ivMediaProgressIcon, @NonNull ImageView ivMediaTypeIcon,
      @NonNull ImageView ivMessageStatus, @NonNull ImageView ivPlayOverlay,
      @NonNull ImageView ivVoiceMic, @NonNull LinearLayout llFloatingImageTime,
      @NonNull FrameLayout llMediaProgress, @NonNull LinearLayout llMessageRoot,
      @NonNull LinearLayout llNormalTimeStatus, @NonNull LinearLayout llReplyQuote,
      @NonNull LinearLayout llTextAndInfo, @NonNull LinearLayout llVoiceContainer,
      @NonNull ProgressBar pbMediaProgress, @NonNull SeekBar seekVoice, @NonNull TextView tvImageTime,
      @NonNull TextView tvMediaProgress, @NonNull TextView tvMessageText,
      @NonNull TextView tvMessageTime, @NonNull TextView tvReplyQuoteName,
      @NonNull TextView tvReplyQuoteText, @NonNull TextView tvSenderName,
      @NonNull TextView tvVoiceDuration, @NonNull View vReplyStripe, @NonNull View vVideoScrim) {
    this.rootView = rootView;
    this.btnPlayVoice = btnPlayVoice;
    this.cvMessageBubble = cvMessageBubble;
    this.flImageContainer = flImageContainer;
    this.ivChatMessage = ivChatMessage;
    this.ivImageStatus = ivImageStatus;
    this.ivMediaProgressIcon = ivMediaProgressIcon;
    this.ivMediaTypeIcon = ivMediaTypeIcon;
    this.ivMessageStatus = ivMessageStatus;
    this.ivPlayOverlay = ivPlayOverlay;
    this.ivVoiceMic = ivVoiceMic;
    this.llFloatingImageTime = llFloatingImageTime;
    this.llMediaProgress = llMediaProgress;
    this.llMessageRoot = llMessageRoot;
    this.llNormalTimeStatus = llNormalTimeStatus;
    this.llReplyQuote = llReplyQuote;
    this.llTextAndInfo = llTextAndInfo;
    this.llVoiceContainer = llVoiceContainer;
    this.pbMediaProgress = pbMediaProgress;
    this.seekVoice = seekVoice;
    this.tvImageTime = tvImageTime;
    this.tvMediaProgress = tvMediaProgress;
    this.tvMessageText = tvMessageText;
    this.tvMessageTime = tvMessageTime;
    this.tvReplyQuoteName = tvReplyQuoteName;
    this.tvReplyQuoteText = tvReplyQuoteText;
    this.tvSenderName = tvSenderName;
    this.tvVoiceDuration = tvVoiceDuration;
    this.vReplyStripe = vReplyStripe;
    this.vVideoScrim = vVideoScrim;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root passed to bind, which is the top of the item; callers add this view, not
    // one of its children, to their container.
    return rootView;
  }

  @NonNull
  public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout attributes have no container to be resolved against,
    // so the view comes back detached and without parent-specific layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false gives the root layout parameters suited to that container, and it
    // makes inflate return the item root rather than the parent, which bind needs as its argument.
    View root = inflater.inflate(R.layout.item_chat_message, parent, false);
    if (attachToParent) {
      // Attachment happens only after inflation, so the same root is handed to bind whether or not
      // it was added.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatMessageBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    // Each step stores the id before searching, so a break leaves id set to the view that was not
    // found. For example, if tvSenderName is absent, the first 24 lookups succeed and id holds
    // R.id.tvSenderName when control reaches the throw below.
    missingId: {
      id = R.id.btnPlayVoice;
      // findChildViewById searches the descendants of rootView and returns null when none has the
      // id. The result is cast to the declared type, so a view of another type under this id fails
      // with ClassCastException instead of reaching the break.
      ImageButton btnPlayVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayVoice == null) {
        break missingId;
      }

      id = R.id.cvMessageBubble;
      MaterialCardView cvMessageBubble = ViewBindings.findChildViewById(rootView, id);
      if (cvMessageBubble == null) {
        break missingId;
      }

      id = R.id.flImageContainer;
      FrameLayout flImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (flImageContainer == null) {
        break missingId;
      }

      id = R.id.ivChatMessage;
      ImageView ivChatMessage = ViewBindings.findChildViewById(rootView, id);
      if (ivChatMessage == null) {
        break missingId;
      }

      id = R.id.ivImageStatus;
      ImageView ivImageStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivImageStatus == null) {
        break missingId;
      }

      id = R.id.ivMediaProgressIcon;
      ImageView ivMediaProgressIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMediaProgressIcon == null) {
        break missingId;
      }

      id = R.id.ivMediaTypeIcon;
      ImageView ivMediaTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMediaTypeIcon == null) {
        break missingId;
      }

      id = R.id.ivMessageStatus;
      ImageView ivMessageStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivMessageStatus == null) {
        break missingId;
      }

      id = R.id.ivPlayOverlay;
      ImageView ivPlayOverlay = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayOverlay == null) {
        break missingId;
      }

      id = R.id.ivVoiceMic;
      ImageView ivVoiceMic = ViewBindings.findChildViewById(rootView, id);
      if (ivVoiceMic == null) {
        break missingId;
      }

      id = R.id.llFloatingImageTime;
      LinearLayout llFloatingImageTime = ViewBindings.findChildViewById(rootView, id);
      if (llFloatingImageTime == null) {
        break missingId;
      }

      id = R.id.llMediaProgress;
      FrameLayout llMediaProgress = ViewBindings.findChildViewById(rootView, id);
      if (llMediaProgress == null) {
        break missingId;
      }

      // The root is the message row itself, so it is cast rather than looked up. If rootView is
      // not a LinearLayout, this throws ClassCastException before the remaining lookups run.
      LinearLayout llMessageRoot = (LinearLayout) rootView;

      id = R.id.llNormalTimeStatus;
      LinearLayout llNormalTimeStatus = ViewBindings.findChildViewById(rootView, id);
      if (llNormalTimeStatus == null) {
        break missingId;
      }

      id = R.id.llReplyQuote;
      LinearLayout llReplyQuote = ViewBindings.findChildViewById(rootView, id);
      if (llReplyQuote == null) {
        break missingId;
      }

      id = R.id.llTextAndInfo;
      LinearLayout llTextAndInfo = ViewBindings.findChildViewById(rootView, id);
      if (llTextAndInfo == null) {
        break missingId;
      }

      id = R.id.llVoiceContainer;
      LinearLayout llVoiceContainer = ViewBindings.findChildViewById(rootView, id);
      if (llVoiceContainer == null) {
        break missingId;
      }

      id = R.id.pbMediaProgress;
      ProgressBar pbMediaProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbMediaProgress == null) {
        break missingId;
      }

      id = R.id.seekVoice;
      SeekBar seekVoice = ViewBindings.findChildViewById(rootView, id);
      if (seekVoice == null) {
        break missingId;
      }

      id = R.id.tvImageTime;
      TextView tvImageTime = ViewBindings.findChildViewById(rootView, id);
      if (tvImageTime == null) {
        break missingId;
      }

      id = R.id.tvMediaProgress;
      TextView tvMediaProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvMediaProgress == null) {
        break missingId;
      }

      id = R.id.tvMessageText;
      TextView tvMessageText = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageText == null) {
        break missingId;
      }

      id = R.id.tvMessageTime;
      TextView tvMessageTime = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageTime == null) {
        break missingId;
      }

      id = R.id.tvReplyQuoteName;
      TextView tvReplyQuoteName = ViewBindings.findChildViewById(rootView, id);
      if (tvReplyQuoteName == null) {
        break missingId;
      }

      id = R.id.tvReplyQuoteText;
      TextView tvReplyQuoteText = ViewBindings.findChildViewById(rootView, id);
      if (tvReplyQuoteText == null) {
        break missingId;
      }

      id = R.id.tvSenderName;
      TextView tvSenderName = ViewBindings.findChildViewById(rootView, id);
      if (tvSenderName == null) {
        break missingId;
      }

      id = R.id.tvVoiceDuration;
      TextView tvVoiceDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceDuration == null) {
        break missingId;
      }

      id = R.id.vReplyStripe;
      View vReplyStripe = ViewBindings.findChildViewById(rootView, id);
      if (vReplyStripe == null) {
        break missingId;
      }

      id = R.id.vVideoScrim;
      View vVideoScrim = ViewBindings.findChildViewById(rootView, id);
      if (vVideoScrim == null) {
        break missingId;
      }

      // Reached only when all 28 lookups found their views; the root cast here repeats the earlier
      // one and cannot fail once that one succeeded.
      return new ItemChatMessageBinding((LinearLayout) rootView, btnPlayVoice, cvMessageBubble,
          flImageContainer, ivChatMessage, ivImageStatus, ivMediaProgressIcon, ivMediaTypeIcon,
          ivMessageStatus, ivPlayOverlay, ivVoiceMic, llFloatingImageTime, llMediaProgress,
          llMessageRoot, llNormalTimeStatus, llReplyQuote, llTextAndInfo, llVoiceContainer,
          pbMediaProgress, seekVoice, tvImageTime, tvMediaProgress, tvMessageText, tvMessageTime,
          tvReplyQuoteName, tvReplyQuoteText, tvSenderName, tvVoiceDuration, vReplyStripe,
          vVideoScrim);
    }
    // getResourceName turns the saved id back into a readable name of the form package:id/entry,
    // so the message ends with, for example, id/tvSenderName.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException, and because inflate ends by calling bind,
    // callers of either inflate overload can receive it too.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
