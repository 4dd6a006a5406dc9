/*
 * Binds the full-screen media viewer layout, which holds both a video player and a
 * ZoomableImageView, together with close and download buttons, a top bar with a title, and two
 * separate progress bars. inflate creates the tree from dialog_media_viewer and passes it to bind,
 * which requires all nine child views to exist and returns them as final fields. Callers show the
 * dialog through getRoot and reach each view through its field. Because the bind lookups stop at
 * the first miss, a layout change that drops or renames any of these IDs makes bind throw before
 * any field can be used.
 */
package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mivira.app.R;
import com.mivira.app.views.ZoomableImageView;

public final class DialogMediaViewerBinding implements ViewBinding {
  /**
   * The FrameLayout at the top of the layout, returned by getRoot; it is not one of the nine
   * looked-up fields.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnViewerClose;

  @NonNull
  public final ImageButton btnViewerDownload;

  /**
   * flVideoContainer and videoViewer are resolved independently by ID, so bind does not check
   * whether the player sits inside this container.
   */
  @NonNull
  public final FrameLayout flVideoContainer;

  @NonNull
  public final LinearLayout llViewerTopBar;

  /**
   * pbViewerDownload and pbViewerLoading share the ProgressBar type and differ only by ID, so code
   * must use the field matching the layout's intended bar.
   */
  @NonNull
  public final ProgressBar pbViewerDownload;

  @NonNull
  public final ProgressBar pbViewerLoading;

  @NonNull
  public final TextView tvViewerTitle;

  @NonNull
  public final PlayerView videoViewer;

  @NonNull
  public final ZoomableImageView zoomImageView;

  /**
   * Takes the root and nine views, all non-null because bind constructs a binding only after every
   * lookup has succeeded.
   */
  private DialogMediaViewerBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnViewerClose, @NonNull ImageButton btnViewerDownload,
      @NonNull FrameLayout flVideoContainer, @NonNull LinearLayout llViewerTopBar,
      @NonNull ProgressBar pbViewerDownload, @NonNull ProgressBar pbViewerLoading,
      @NonNull TextView tvViewerTitle, @NonNull PlayerView videoViewer,
      @NonNull ZoomableImageView zoomImageView) {
    this.rootView = rootView;
    this.btnViewerClose = btnViewerClose;
    this.btnViewerDownload = btnViewerDownload;
    this.flVideoContainer = flVideoContainer;
    this.llViewerTopBar = llViewerTopBar;
    this.pbViewerDownload = pbViewerDownload;
    this.pbViewerLoading = pbViewerLoading;
    this.tvViewerTitle = tvViewerTitle;
    this.videoViewer = videoViewer;
    this.zoomImageView = zoomImageView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMediaViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the viewer root is returned unattached and without layout parameters
    // from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMediaViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is only used to create layout parameters at this point; whether the view is added
    // to it depends on attachToParent.
    View root = inflater.inflate(R.layout.dialog_media_viewer, parent, false);
    // addView is called on parent directly, so attachToParent true with a null parent throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMediaViewerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Nine lookups follow, each one assigning id first; a break at any of them skips the remaining
    // lookups and goes straight to the error below.
    missingId: {
      id = R.id.btnViewerClose;
      ImageButton btnViewerClose = ViewBindings.findChildViewById(rootView, id);
      if (btnViewerClose == null) {
        break missingId;
      }

      id = R.id.btnViewerDownload;
      ImageButton btnViewerDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnViewerDownload == null) {
        break missingId;
      }

      id = R.id.flVideoContainer;
      FrameLayout flVideoContainer = ViewBindings.findChildViewById(rootView, id);
      if (flVideoContainer == null) {
        break missingId;
      }

      id = R.id.llViewerTopBar;
      LinearLayout llViewerTopBar = ViewBindings.findChildViewById(rootView, id);
      if (llViewerTopBar == null) {
        break missingId;
      }

      id = R.id.pbViewerDownload;
      ProgressBar pbViewerDownload = ViewBindings.findChildViewById(rootView, id);
      if (pbViewerDownload == null) {
        break missingId;
      }

      id = R.id.pbViewerLoading;
      ProgressBar pbViewerLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbViewerLoading == null) {
        break missingId;
      }

      id = R.id.tvViewerTitle;
      TextView tvViewerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvViewerTitle == null) {
        break missingId;
      }

      id = R.id.videoViewer;
      // findChildViewById is generic, so the result is assigned to the declared type without a
      // cast; a view of another class under this ID would fail at this assignment.
      PlayerView videoViewer = ViewBindings.findChildViewById(rootView, id);
      if (videoViewer == null) {
        break missingId;
      }

      id = R.id.zoomImageView;
      ZoomableImageView zoomImageView = ViewBindings.findChildViewById(rootView, id);
      if (zoomImageView == null) {
        break missingId;
      }

      // Reached with all nine views present; the root cast requires a FrameLayout at the top of
      // the layout.
      return new DialogMediaViewerBinding((FrameLayout) rootView, btnViewerClose, btnViewerDownload,
          flVideoContainer, llViewerTopBar, pbViewerDownload, pbViewerLoading, tvViewerTitle,
          videoViewer, zoomImageView);
    }
    // getResourceName maps the ID left in id to its name, so the thrown message identifies which
    // of the nine views is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
