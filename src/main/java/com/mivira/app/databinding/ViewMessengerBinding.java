/*
 * Gives typed access to the views of the messenger layout. inflate builds R.layout.view_messenger
 * and hands its root to bind. bind finds each child by id, throws a NullPointerException naming
 * the first id it cannot find, and passes the views to the private constructor. getRoot returns
 * the ConstraintLayout that bind cast the root to.
 */
package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mivira.app.R;

/**
 * ViewBinding class for view_messenger.xml.
 */
public final class ViewMessengerBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button btnMessengerRetry;
    @NonNull
    public final LinearLayout layoutMessengerError;
    @NonNull
    public final ProgressBar pbMessenger;
    @NonNull
    public final RecyclerView rvChatGroups;
    @NonNull
    public final TextView tvMessengerError;
    @NonNull
    public final TextView tvMessengerTitle;

    /**
     * Reachable only through bind, which has checked every argument for null. The argument order
     * must match the call at the end of bind. tvMessengerError and tvMessengerTitle share a type,
     * so swapping them would still compile.
     */
    private ViewMessengerBinding(@NonNull ConstraintLayout rootView,
            @NonNull Button btnMessengerRetry,
            @NonNull LinearLayout layoutMessengerError,
            @NonNull ProgressBar pbMessenger,
            @NonNull RecyclerView rvChatGroups,
            @NonNull TextView tvMessengerError,
            @NonNull TextView tvMessengerTitle) {
        this.rootView = rootView;
        this.btnMessengerRetry = btnMessengerRetry;
        this.layoutMessengerError = layoutMessengerError;
        this.pbMessenger = pbMessenger;
        this.rvChatGroups = rvChatGroups;
        this.tvMessengerError = tvMessengerError;
        this.tvMessengerTitle = tvMessengerTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewMessengerBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes are not resolved against any container,
        // and the caller attaches the view itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewMessengerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // false keeps LayoutInflater returning the inflated root rather than parent, so bind
        // receives the ConstraintLayout. parent still supplies the layout parameters.
        View root = inflater.inflate(R.layout.view_messenger, parent, false);
        if (attachToParent) {
            // Requires a non-null parent whenever attachToParent is true. The view is added before
            // bind runs.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The lookups cover every descendant of rootView but not rootView itself. A root of the wrong
     * class passes every lookup and fails only at the cast below.
     */
    @NonNull
    public static ViewMessengerBinding bind(@NonNull View rootView) {
        int id;

        // Lookups run in alphabetical order of id. If both btnMessengerRetry and pbMessenger are
        // missing, only btnMessengerRetry is reported.
        id = R.id.btnMessengerRetry;
        Button btnMessengerRetry = ViewBindings.findChildViewById(rootView, id);
        if (btnMessengerRetry == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.layoutMessengerError;
        LinearLayout layoutMessengerError = ViewBindings.findChildViewById(rootView, id);
        if (layoutMessengerError == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.pbMessenger;
        ProgressBar pbMessenger = ViewBindings.findChildViewById(rootView, id);
        if (pbMessenger == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.rvChatGroups;
        RecyclerView rvChatGroups = ViewBindings.findChildViewById(rootView, id);
        if (rvChatGroups == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvMessengerError;
        TextView tvMessengerError = ViewBindings.findChildViewById(rootView, id);
        if (tvMessengerError == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvMessengerTitle;
        TextView tvMessengerTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvMessengerTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // A ClassCastException is thrown here if the layout root is not a ConstraintLayout.
        return new ViewMessengerBinding((ConstraintLayout) rootView,
                btnMessengerRetry,
                layoutMessengerError,
                pbMessenger,
                rvChatGroups,
                tvMessengerError,
                tvMessengerTitle);
    }
}
