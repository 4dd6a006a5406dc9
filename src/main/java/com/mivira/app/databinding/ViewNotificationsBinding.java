/*
 * Gives typed access to the views of the notifications layout. inflate builds
 * R.layout.view_notifications and passes the root to bind. bind finds every child by id anywhere
 * below the root, including inside nested containers such as the SwipeRefreshLayout. It throws a
 * NullPointerException naming the first id it cannot find, then passes the views to the private
 * constructor. getRoot returns the root cast to ConstraintLayout.
 */
package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.mivira.app.R;

/**
 * ViewBinding class for view_notifications.xml.
 */
public final class ViewNotificationsBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialButton btnRetry;
    @NonNull
    public final MaterialButton btnTuition;
    @NonNull
    public final ProgressBar pbNotices;
    @NonNull
    public final RecyclerView rvNotices;
    /**
     * The SwipeRefreshLayout is a child view bound by id, not the root, so getRoot and
     * swipeNotices are different views.
     */
    @NonNull
    public final SwipeRefreshLayout swipeNotices;
    @NonNull
    public final TextView tvEmpty;
    @NonNull
    public final TextView tvNotificationsSub;
    @NonNull
    public final TextView tvNotificationsTitle;

    /**
     * Only bind calls this, after it has checked every argument for null. btnRetry and btnTuition
     * share a type, as do the three TextViews, so a swapped argument would still compile and put a
     * view in the wrong field.
     */
    private ViewNotificationsBinding(@NonNull ConstraintLayout rootView,
            @NonNull MaterialButton btnRetry,
            @NonNull MaterialButton btnTuition,
            @NonNull ProgressBar pbNotices,
            @NonNull RecyclerView rvNotices,
            @NonNull SwipeRefreshLayout swipeNotices,
            @NonNull TextView tvEmpty,
            @NonNull TextView tvNotificationsSub,
            @NonNull TextView tvNotificationsTitle) {
        this.rootView = rootView;
        this.btnRetry = btnRetry;
        this.btnTuition = btnTuition;
        this.pbNotices = pbNotices;
        this.rvNotices = rvNotices;
        this.swipeNotices = swipeNotices;
        this.tvEmpty = tvEmpty;
        this.tvNotificationsSub = tvNotificationsSub;
        this.tvNotificationsTitle = tvNotificationsTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewNotificationsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the caller must attach the returned root, and the root's
        // layout_ attributes are not resolved against any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewNotificationsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false, so the inflater returns the new root, not parent. bind can then
        // search and cast the right view, while a given parent still supplies layout parameters.
        View root = inflater.inflate(R.layout.view_notifications, parent, false);
        if (attachToParent) {
            // If attachToParent is true, parent must not be null. The root is attached before bind
            // checks its children.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Every id must exist below rootView, and each view must be assignable to its field type.
     * Otherwise the lookup throws, with a NullPointerException for a missing view or a
     * ClassCastException for the wrong class.
     */
    @NonNull
    public static ViewNotificationsBinding bind(@NonNull View rootView) {
        int id;

        // Lookups run in alphabetical order of id. If btnRetry and tvEmpty are both missing, only
        // btnRetry appears in the message.
        id = R.id.btnRetry;
        MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
        if (btnRetry == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.btnTuition;
        MaterialButton btnTuition = ViewBindings.findChildViewById(rootView, id);
        if (btnTuition == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.pbNotices;
        ProgressBar pbNotices = ViewBindings.findChildViewById(rootView, id);
        if (pbNotices == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.rvNotices;
        RecyclerView rvNotices = ViewBindings.findChildViewById(rootView, id);
        if (rvNotices == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.swipeNotices;
        SwipeRefreshLayout swipeNotices = ViewBindings.findChildViewById(rootView, id);
        if (swipeNotices == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvEmpty;
        TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
        if (tvEmpty == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvNotificationsSub;
        TextView tvNotificationsSub = ViewBindings.findChildViewById(rootView, id);
        if (tvNotificationsSub == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvNotificationsTitle;
        TextView tvNotificationsTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvNotificationsTitle == null) {
            // getResourceName gives the full package:type/name of the id that was not found.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The root is cast only after all eight children have been found. A root that is not a
        // ConstraintLayout fails here.
        return new ViewNotificationsBinding((ConstraintLayout) rootView,
                btnRetry,
                btnTuition,
                pbNotices,
                rvNotices,
                swipeNotices,
                tvEmpty,
                tvNotificationsSub,
                tvNotificationsTitle);
    }
}
