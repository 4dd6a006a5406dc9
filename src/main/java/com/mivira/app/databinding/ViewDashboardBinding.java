/*
 * Gives typed access to the views of the dashboard layout, so callers can reach them without their
 * own lookups. There are two ways to get a binding. inflate builds the layout from
 * R.layout.view_dashboard and passes the new root to bind. bind can also be called directly on a
 * root view that already exists. bind finds each child by id below the root, throws a
 * NullPointerException naming the first id it cannot find, and passes the views to the private
 * constructor, which keeps them in final fields. getRoot returns the NestedScrollView that holds
 * the rest.
 */
package com.mivira.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.mivira.app.R;

/**
 * ViewBinding class for view_dashboard.xml.
 * Provides type-safe references to all views in the dashboard layout.
 */
public final class ViewDashboardBinding implements ViewBinding {

    /**
     * The root of the binding. bind casts the view it receives to NestedScrollView, so a layout
     * whose root has another class fails with a ClassCastException, and only after every child
     * lookup has succeeded.
     */
    @NonNull
    private final NestedScrollView rootView;

    // Header
    @NonNull
    public final TextView tvWelcomeUser;
    @NonNull
    public final TextView tvUserSubMessage;
    @NonNull
    public final MaterialButton btnDashboardLogout;
    @NonNull
    public final MaterialCardView cardAvatar;

    // Banner
    @NonNull
    public final FrameLayout bannerBackground;
    @NonNull
    public final ImageView ivBannerImage;
    /**
     * Declared as a plain View, so the lookup accepts any widget class under this id. The other
     * fields need their exact class or a subclass.
     */
    @NonNull
    public final View viewBannerGrayOverlay;
    /**
     * Typed as a FrameLayout, not a button, so the layout must keep a FrameLayout or a subclass
     * under this id, or the assignment in bind fails.
     */
    @NonNull
    public final FrameLayout btnBannerDownload;
    @NonNull
    public final ImageView ivBannerAction;
    @NonNull
    public final ProgressBar pbBannerDownload;
    @NonNull
    public final TextView tvBannerStatus;

    // Shortcut cards
    @NonNull
    public final MaterialCardView cardLibraryBanner;
    @NonNull
    public final MaterialCardView cardDictionaryBanner;

    // Daily score
    @NonNull
    public final MaterialCardView layoutDailyScoreCard;
    @NonNull
    public final LinearLayout layoutDailyScoreContent;
    @NonNull
    public final TextView tvDailyScoreHead;
    @NonNull
    public final TextView tvDailyScoreTitle;
    @NonNull
    public final TextView tvDailyScoreDate;
    @NonNull
    public final TextView tvDailyScoreEmpty;
    /**
     * The four TextViews from here to tvDailyL share one type and sit next to each other in the
     * constructor. If two arguments are swapped, the code still compiles and the values show in
     * the wrong views.
     */
    @NonNull
    public final TextView tvDailyS;
    @NonNull
    public final TextView tvDailyR;
    @NonNull
    public final TextView tvDailyW;
    @NonNull
    public final TextView tvDailyL;

    // General status
    @NonNull
    public final MaterialCardView cardGeneralStatus;
    @NonNull
    public final TextView tvGeneralStatus;

    // Skills
    @NonNull
    public final TextView tvSkillsTitle;
    @NonNull
    public final RecyclerView rvSkills;
    @NonNull
    public final MaterialCardView cardProgressChart;
    @NonNull
    public final LinearLayout llProgressHeader;
    @NonNull
    public final ImageView ivProgressExpand;
    /**
     * A LineChart from MPAndroidChart. The layout must declare this chart class under the id,
     * because bind only assigns the view and never converts it.
     */
    @NonNull
    public final LineChart progressChart;

    // Teacher dashboard
    @NonNull
    public final MaterialCardView cardTeacherGoals;
    @NonNull
    public final LinearLayout layoutTeacherStats;
    @NonNull
    public final TextView tvTeacherClassesCount;
    @NonNull
    public final TextView tvTeacherNoticesCount;
    @NonNull
    public final TextView tvTeacherUnreadCount;

    /**
     * Private, so instances come only from bind, which has already checked every view for null.
     * The parameter order here follows the fields, not the lookup order in bind. Many neighbouring
     * parameters share the type TextView, so reordering them means changing the call at the end of
     * bind to match, or the views end up in the wrong fields without any error.
     */
    private ViewDashboardBinding(@NonNull NestedScrollView rootView,
            @NonNull TextView tvWelcomeUser,
            @NonNull TextView tvUserSubMessage,
            @NonNull MaterialButton btnDashboardLogout,
            @NonNull MaterialCardView cardAvatar,
            @NonNull FrameLayout bannerBackground,
            @NonNull ImageView ivBannerImage,
            @NonNull View viewBannerGrayOverlay,
            @NonNull FrameLayout btnBannerDownload,
            @NonNull ImageView ivBannerAction,
            @NonNull ProgressBar pbBannerDownload,
            @NonNull TextView tvBannerStatus,
            @NonNull MaterialCardView cardLibraryBanner,
            @NonNull MaterialCardView cardDictionaryBanner,
            @NonNull MaterialCardView layoutDailyScoreCard,
            @NonNull LinearLayout layoutDailyScoreContent,
            @NonNull TextView tvDailyScoreHead,
            @NonNull TextView tvDailyScoreTitle,
            @NonNull TextView tvDailyScoreDate,
            @NonNull TextView tvDailyScoreEmpty,
            @NonNull TextView tvDailyS,
            @NonNull TextView tvDailyR,
            @NonNull TextView tvDailyW,
            @NonNull TextView tvDailyL,
            @NonNull MaterialCardView cardGeneralStatus,
            @NonNull TextView tvGeneralStatus,
            @NonNull TextView tvSkillsTitle,
            @NonNull RecyclerView rvSkills,
            @NonNull MaterialCardView cardProgressChart,
            @NonNull LinearLayout llProgressHeader,
            @NonNull ImageView ivProgressExpand,
            @NonNull LineChart progressChart,
            @NonNull MaterialCardView cardTeacherGoals,
            @NonNull LinearLayout layoutTeacherStats,
            @NonNull TextView tvTeacherClassesCount,
            @NonNull TextView tvTeacherNoticesCount,
            @NonNull TextView tvTeacherUnreadCount) {
        // Each assignment stores a reference to a view inside the inflated hierarchy, not a copy,
        // so changes made through a field show on screen at once.
        this.rootView = rootView;
        this.tvWelcomeUser = tvWelcomeUser;
        this.tvUserSubMessage = tvUserSubMessage;
        this.btnDashboardLogout = btnDashboardLogout;
        this.cardAvatar = cardAvatar;
        this.bannerBackground = bannerBackground;
        this.ivBannerImage = ivBannerImage;
        this.viewBannerGrayOverlay = viewBannerGrayOverlay;
        this.btnBannerDownload = btnBannerDownload;
        this.ivBannerAction = ivBannerAction;
        this.pbBannerDownload = pbBannerDownload;
        this.tvBannerStatus = tvBannerStatus;
        this.cardLibraryBanner = cardLibraryBanner;
        this.cardDictionaryBanner = cardDictionaryBanner;
        this.layoutDailyScoreCard = layoutDailyScoreCard;
        this.layoutDailyScoreContent = layoutDailyScoreContent;
        this.tvDailyScoreHead = tvDailyScoreHead;
        this.tvDailyScoreTitle = tvDailyScoreTitle;
        this.tvDailyScoreDate = tvDailyScoreDate;
        this.tvDailyScoreEmpty = tvDailyScoreEmpty;
        this.tvDailyS = tvDailyS;
        this.tvDailyR = tvDailyR;
        this.tvDailyW = tvDailyW;
        this.tvDailyL = tvDailyL;
        this.cardGeneralStatus = cardGeneralStatus;
        this.tvGeneralStatus = tvGeneralStatus;
        this.tvSkillsTitle = tvSkillsTitle;
        this.rvSkills = rvSkills;
        this.cardProgressChart = cardProgressChart;
        this.llProgressHeader = llProgressHeader;
        this.ivProgressExpand = ivProgressExpand;
        this.progressChart = progressChart;
        this.cardTeacherGoals = cardTeacherGoals;
        this.layoutTeacherStats = layoutTeacherStats;
        this.tvTeacherClassesCount = tvTeacherClassesCount;
        this.tvTeacherNoticesCount = tvTeacherNoticesCount;
        this.tvTeacherUnreadCount = tvTeacherUnreadCount;
    }

    /**
     * Overrides ViewBinding's getRoot with the narrower NestedScrollView return type, so callers
     * need no cast. The same instance comes back on every call.
     */
    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the layout_ attributes of the root have no container to resolve
     * against. The caller attaches the root itself, for example through setContentView or addView.
     */
    @NonNull
    public static ViewDashboardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates and binds in one step. When a parent is given, the inflater builds the root's
     * layout parameters from it even if attachToParent is false. When attachToParent is true,
     * parent must not be null, because addView is called on it directly.
     */
    @NonNull
    public static ViewDashboardBinding inflate(@NonNull LayoutInflater inflater, 
            @Nullable ViewGroup parent, 
            boolean attachToParent) {
        // attachToRoot is passed as false here. With true, LayoutInflater would return the parent
        // instead of the new view, and bind would then search and cast the wrong view. Attaching
        // is done by hand below.
        View root = inflater.inflate(R.layout.view_dashboard, parent, false);
        if (attachToParent) {
            // Adds the new root as the parent's last child, using the layout parameters that the
            // inflater generated from parent.
            parent.addView(root);
        }
        // bind runs after attaching. If a view is missing, the exception is thrown while the root
        // already sits inside parent.
        return bind(root);
    }

    /**
     * Finds each child by id below rootView and builds the binding from the results.
     * findChildViewById only walks the children of rootView, so the root's own id never matches,
     * and a rootView that is not a ViewGroup fails on the first lookup. If an id occurs twice, the
     * match found first, walking the children in order, is the one bound.
     */
    @NonNull
    public static ViewDashboardBinding bind(@NonNull View rootView) {
        // One variable is reused for every lookup, so each failure branch reports exactly the id
        // it was checking.
        int id;

        // Lookups run in alphabetical order of id, not in field order. Only the first missing id
        // is reported. For example, if both tvDailyL and tvDailyR are absent, the message names
        // tvDailyL, and the second gap shows up only after the first is added.
        id = R.id.bannerBackground;
        // findChildViewById returns a generic type. A view of an incompatible class under this id
        // therefore fails the assignment with a ClassCastException instead of reaching the null
        // check below. The same holds for every lookup in this method.
        FrameLayout bannerBackground = ViewBindings.findChildViewById(rootView, id);
        if (bannerBackground == null) {
            // getResourceName turns the numeric id into its package:type/name form, so the message
            // names the id from the layout and not a raw number.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.btnBannerDownload;
        FrameLayout btnBannerDownload = ViewBindings.findChildViewById(rootView, id);
        if (btnBannerDownload == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.btnDashboardLogout;
        MaterialButton btnDashboardLogout = ViewBindings.findChildViewById(rootView, id);
        if (btnDashboardLogout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.cardAvatar;
        MaterialCardView cardAvatar = ViewBindings.findChildViewById(rootView, id);
        if (cardAvatar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.cardDictionaryBanner;
        MaterialCardView cardDictionaryBanner = ViewBindings.findChildViewById(rootView, id);
        if (cardDictionaryBanner == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.cardGeneralStatus;
        MaterialCardView cardGeneralStatus = ViewBindings.findChildViewById(rootView, id);
        if (cardGeneralStatus == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.cardLibraryBanner;
        MaterialCardView cardLibraryBanner = ViewBindings.findChildViewById(rootView, id);
        if (cardLibraryBanner == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.cardProgressChart;
        MaterialCardView cardProgressChart = ViewBindings.findChildViewById(rootView, id);
        if (cardProgressChart == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.cardTeacherGoals;
        MaterialCardView cardTeacherGoals = ViewBindings.findChildViewById(rootView, id);
        if (cardTeacherGoals == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.ivBannerAction;
        ImageView ivBannerAction = ViewBindings.findChildViewById(rootView, id);
        if (ivBannerAction == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.ivBannerImage;
        ImageView ivBannerImage = ViewBindings.findChildViewById(rootView, id);
        if (ivBannerImage == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.ivProgressExpand;
        ImageView ivProgressExpand = ViewBindings.findChildViewById(rootView, id);
        if (ivProgressExpand == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Typed as a MaterialCardView, so the view under this id must be a card or a subclass of
        // one.
        id = R.id.layoutDailyScoreCard;
        MaterialCardView layoutDailyScoreCard = ViewBindings.findChildViewById(rootView, id);
        if (layoutDailyScoreCard == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.layoutDailyScoreContent;
        LinearLayout layoutDailyScoreContent = ViewBindings.findChildViewById(rootView, id);
        if (layoutDailyScoreContent == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.layoutTeacherStats;
        LinearLayout layoutTeacherStats = ViewBindings.findChildViewById(rootView, id);
        if (layoutTeacherStats == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.llProgressHeader;
        LinearLayout llProgressHeader = ViewBindings.findChildViewById(rootView, id);
        if (llProgressHeader == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.pbBannerDownload;
        ProgressBar pbBannerDownload = ViewBindings.findChildViewById(rootView, id);
        if (pbBannerDownload == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.progressChart;
        LineChart progressChart = ViewBindings.findChildViewById(rootView, id);
        if (progressChart == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // bind sets no adapter on this list. Any adapter or layout manager comes from the caller
        // or the layout.
        id = R.id.rvSkills;
        RecyclerView rvSkills = ViewBindings.findChildViewById(rootView, id);
        if (rvSkills == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvBannerStatus;
        TextView tvBannerStatus = ViewBindings.findChildViewById(rootView, id);
        if (tvBannerStatus == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvDailyL;
        TextView tvDailyL = ViewBindings.findChildViewById(rootView, id);
        if (tvDailyL == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvDailyR;
        TextView tvDailyR = ViewBindings.findChildViewById(rootView, id);
        if (tvDailyR == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvDailyS;
        TextView tvDailyS = ViewBindings.findChildViewById(rootView, id);
        if (tvDailyS == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvDailyScoreDate;
        TextView tvDailyScoreDate = ViewBindings.findChildViewById(rootView, id);
        if (tvDailyScoreDate == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvDailyScoreEmpty;
        TextView tvDailyScoreEmpty = ViewBindings.findChildViewById(rootView, id);
        if (tvDailyScoreEmpty == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvDailyScoreHead;
        TextView tvDailyScoreHead = ViewBindings.findChildViewById(rootView, id);
        if (tvDailyScoreHead == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvDailyScoreTitle;
        TextView tvDailyScoreTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvDailyScoreTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvDailyW;
        TextView tvDailyW = ViewBindings.findChildViewById(rootView, id);
        if (tvDailyW == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvGeneralStatus;
        TextView tvGeneralStatus = ViewBindings.findChildViewById(rootView, id);
        if (tvGeneralStatus == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvSkillsTitle;
        TextView tvSkillsTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvSkillsTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvTeacherClassesCount;
        TextView tvTeacherClassesCount = ViewBindings.findChildViewById(rootView, id);
        if (tvTeacherClassesCount == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvTeacherNoticesCount;
        TextView tvTeacherNoticesCount = ViewBindings.findChildViewById(rootView, id);
        if (tvTeacherNoticesCount == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvTeacherUnreadCount;
        TextView tvTeacherUnreadCount = ViewBindings.findChildViewById(rootView, id);
        if (tvTeacherUnreadCount == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvUserSubMessage;
        TextView tvUserSubMessage = ViewBindings.findChildViewById(rootView, id);
        if (tvUserSubMessage == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvWelcomeUser;
        TextView tvWelcomeUser = ViewBindings.findChildViewById(rootView, id);
        if (tvWelcomeUser == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // This is the last of the 36 lookups. Reaching the constructor call below means every
        // required view was found.
        id = R.id.viewBannerGrayOverlay;
        View viewBannerGrayOverlay = ViewBindings.findChildViewById(rootView, id);
        if (viewBannerGrayOverlay == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The cast is the only check on the root's type, and it runs after all children have been
        // found. The arguments follow the constructor's field order, not the alphabetical lookup
        // order above.
        return new ViewDashboardBinding((NestedScrollView) rootView,
                tvWelcomeUser,
                tvUserSubMessage,
                btnDashboardLogout,
                cardAvatar,
                bannerBackground,
                ivBannerImage,
                viewBannerGrayOverlay,
                btnBannerDownload,
                ivBannerAction,
                pbBannerDownload,
                tvBannerStatus,
                cardLibraryBanner,
                cardDictionaryBanner,
                layoutDailyScoreCard,
                layoutDailyScoreContent,
                tvDailyScoreHead,
                tvDailyScoreTitle,
                tvDailyScoreDate,
                tvDailyScoreEmpty,
                tvDailyS,
                tvDailyR,
                tvDailyW,
                tvDailyL,
                cardGeneralStatus,
                tvGeneralStatus,
                tvSkillsTitle,
                rvSkills,
                cardProgressChart,
                llProgressHeader,
                ivProgressExpand,
                progressChart,
                cardTeacherGoals,
                layoutTeacherStats,
                tvTeacherClassesCount,
                tvTeacherNoticesCount,
                tvTeacherUnreadCount);
    }
}
