/*
 * Binds the views of the main screen layout to typed fields so callers can reach them without
 * repeated lookups. Callers either inflate the layout through one of the inflate methods or pass
 * an already built view tree to bind, and both paths end in bind. bind looks up each child by id,
 * stops at the first required view that is absent, and reports that view's resource name in the
 * exception. Fields marked nullable are looked up without a check, so they hold null whenever the
 * inflated tree lacks that id.
 */
package store.televizia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import store.televizia.app.R;

/**
 * Holds one reference per view in the layout plus the root; every field is final and set once in
 * the private constructor, so a binding always reflects the tree it was built from.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The inflated root, returned by getRoot; bind casts the incoming view to LinearLayout, so a
   * root of any other class fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnFullscreen;

  /**
   * Nullable fields such as this one are never checked in bind, so code that touches them must
   * test for null first or risk a NullPointerException on trees that lack the id.
   */
  @Nullable
  public final Button btnKeys;

  @NonNull
  public final Button btnLang;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final RecyclerView channels;

  @NonNull
  public final TextView clock;

  @Nullable
  public final TextView epgHint;

  @NonNull
  public final RecyclerView epgList;

  @NonNull
  public final TextView epgNext;

  @NonNull
  public final TextView epgNow;

  @NonNull
  public final ProgressBar epgProgress;

  @Nullable
  public final LinearLayout fsBar;

  @Nullable
  public final TextView fsClock;

  @Nullable
  public final ImageView fsLogo;

  @Nullable
  public final TextView fsName;

  @Nullable
  public final TextView fsNow;

  @Nullable
  public final TextView fsNum;

  @Nullable
  public final LinearLayout fsNumBox;

  @Nullable
  public final TextView fsNumDigits;

  @Nullable
  public final TextView fsNumName;

  @Nullable
  public final ProgressBar fsProgress;

  @Nullable
  public final LinearLayout groupHeader;

  @Nullable
  public final TextView groupNext;

  @Nullable
  public final TextView groupPrev;

  @Nullable
  public final TextView groupTitle;

  @NonNull
  public final RecyclerView groups;

  @NonNull
  public final LinearLayout infoBlock;

  @Nullable
  public final LinearLayout leftCol;

  @Nullable
  public final ImageView loadingLogo;

  @Nullable
  public final LinearLayout midCol;

  @NonNull
  public final TextView nowName;

  @NonNull
  public final TextView planInfo;

  @NonNull
  public final PlayerView preview;

  @NonNull
  public final FrameLayout previewBox;

  @NonNull
  public final TextView previewError;

  @NonNull
  public final ProgressBar previewLoading;

  @Nullable
  public final LinearLayout rightCol;

  /**
   * Refers to the same object as rootView, because bind passes the cast root for both parameters;
   * changing one view through either field changes the other.
   */
  @NonNull
  public final LinearLayout rootLand;

  @NonNull
  public final TextView status;

  /**
   * Private so that instances only come from bind, which has already rejected any tree missing a
   * required view.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button btnFullscreen,
      @Nullable Button btnKeys, @NonNull Button btnLang, @NonNull Button btnLogout,
      @NonNull RecyclerView channels, @NonNull TextView clock, @Nullable TextView epgHint,
      @NonNull RecyclerView epgList, @NonNull TextView epgNext, @NonNull TextView epgNow,
      @NonNull ProgressBar epgProgress, @Nullable LinearLayout fsBar, @Nullable TextView fsClock,
      @Nullable ImageView fsLogo, @Nullable TextView fsName, @Nullable TextView fsNow,
      @Nullable TextView fsNum, @Nullable LinearLayout fsNumBox, @Nullable TextView fsNumDigits,
      @Nullable TextView fsNumName, @Nullable ProgressBar fsProgress,
      @Nullable LinearLayout groupHeader, @Nullable TextView groupNext, @Nullable TextView groupPrev,
      @Nullable TextView groupTitle, @NonNull RecyclerView groups, @NonNull LinearLayout infoBlock,
      @Nullable LinearLayout leftCol, @Nullable ImageView loadingLogo, @Nullable LinearLayout midCol,
      @NonNull TextView nowName, @NonNull TextView planInfo, @NonNull PlayerView preview,
      @NonNull FrameLayout previewBox, @NonNull TextView previewError,
      @NonNull ProgressBar previewLoading, @Nullable LinearLayout rightCol,
      @NonNull LinearLayout rootLand, @NonNull TextView status) {
    this.rootView = rootView;
    this.btnFullscreen = btnFullscreen;
    this.btnKeys = btnKeys;
    this.btnLang = btnLang;
    this.btnLogout = btnLogout;
    this.channels = channels;
    this.clock = clock;
    this.epgHint = epgHint;
    this.epgList = epgList;
    this.epgNext = epgNext;
    this.epgNow = epgNow;
    this.epgProgress = epgProgress;
    this.fsBar = fsBar;
    this.fsClock = fsClock;
    this.fsLogo = fsLogo;
    this.fsName = fsName;
    this.fsNow = fsNow;
    this.fsNum = fsNum;
    this.fsNumBox = fsNumBox;
    this.fsNumDigits = fsNumDigits;
    this.fsNumName = fsNumName;
    this.fsProgress = fsProgress;
    this.groupHeader = groupHeader;
    this.groupNext = groupNext;
    this.groupPrev = groupPrev;
    this.groupTitle = groupTitle;
    this.groups = groups;
    this.infoBlock = infoBlock;
    this.leftCol = leftCol;
    this.loadingLogo = loadingLogo;
    this.midCol = midCol;
    this.nowName = nowName;
    this.planInfo = planInfo;
    this.preview = preview;
    this.previewBox = previewBox;
    this.previewError = previewError;
    this.previewLoading = previewLoading;
    this.rightCol = rightCol;
    this.rootLand = rootLand;
    this.status = status;
  }

  /**
   * Returns the root stored at construction; callers typically hand this to setContentView or add
   * it to a parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root gets no layout parameters from a
   * container and the caller must place it.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With a non-null parent, the parent supplies layout parameters during inflation even when
   * attachToParent is false; with attachToParent true the parent must not be null, or addView
   * throws a NullPointerException.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the view afterwards, so bind receives the layout root
    // itself rather than the parent the root was attached to.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Delegates all lookups to bind, so an inflated layout missing a required id throws here
    // instead of returning a partial binding.
    return bind(root);
  }

  /**
   * Each lookup's result type comes from the variable it is assigned to, so a view under the right
   * id but of a different class throws a ClassCastException at that assignment.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up every child view; a missing required one leaves the block and throws below.
    int id;
    // The labelled block lets any required check jump straight to the exception code after it,
    // skipping construction; only the return statement at its end leaves bind normally.
    missingId: {
      // id is updated before each lookup so that, on a break, it still holds the id that failed;
      // for example, if btnFullscreen is found but btnLang is absent, the break leaves id equal to
      // R.id.btnLang.
      id = R.id.btnFullscreen;
      Button btnFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreen == null) {
        break missingId;
      }

      // No null check follows, so an absent btnKeys neither stops the lookup nor reaches the
      // exception; id simply moves on to the next view.
      id = R.id.btnKeys;
      Button btnKeys = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btnLang;
      Button btnLang = ViewBindings.findChildViewById(rootView, id);
      if (btnLang == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.channels;
      RecyclerView channels = ViewBindings.findChildViewById(rootView, id);
      if (channels == null) {
        break missingId;
      }

      id = R.id.clock;
      TextView clock = ViewBindings.findChildViewById(rootView, id);
      if (clock == null) {
        break missingId;
      }

      id = R.id.epgHint;
      TextView epgHint = ViewBindings.findChildViewById(rootView, id);

      id = R.id.epgList;
      RecyclerView epgList = ViewBindings.findChildViewById(rootView, id);
      if (epgList == null) {
        break missingId;
      }

      id = R.id.epgNext;
      TextView epgNext = ViewBindings.findChildViewById(rootView, id);
      if (epgNext == null) {
        break missingId;
      }

      id = R.id.epgNow;
      TextView epgNow = ViewBindings.findChildViewById(rootView, id);
      if (epgNow == null) {
        break missingId;
      }

      id = R.id.epgProgress;
      ProgressBar epgProgress = ViewBindings.findChildViewById(rootView, id);
      if (epgProgress == null) {
        break missingId;
      }

      id = R.id.fsBar;
      LinearLayout fsBar = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fsClock;
      TextView fsClock = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fsLogo;
      ImageView fsLogo = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fsName;
      TextView fsName = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fsNow;
      TextView fsNow = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fsNum;
      TextView fsNum = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fsNumBox;
      LinearLayout fsNumBox = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fsNumDigits;
      TextView fsNumDigits = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fsNumName;
      TextView fsNumName = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fsProgress;
      ProgressBar fsProgress = ViewBindings.findChildViewById(rootView, id);

      id = R.id.groupHeader;
      LinearLayout groupHeader = ViewBindings.findChildViewById(rootView, id);

      id = R.id.groupNext;
      TextView groupNext = ViewBindings.findChildViewById(rootView, id);

      id = R.id.groupPrev;
      TextView groupPrev = ViewBindings.findChildViewById(rootView, id);

      id = R.id.groupTitle;
      TextView groupTitle = ViewBindings.findChildViewById(rootView, id);

      id = R.id.groups;
      RecyclerView groups = ViewBindings.findChildViewById(rootView, id);
      if (groups == null) {
        break missingId;
      }

      id = R.id.infoBlock;
      LinearLayout infoBlock = ViewBindings.findChildViewById(rootView, id);
      if (infoBlock == null) {
        break missingId;
      }

      id = R.id.leftCol;
      LinearLayout leftCol = ViewBindings.findChildViewById(rootView, id);

      id = R.id.loadingLogo;
      ImageView loadingLogo = ViewBindings.findChildViewById(rootView, id);

      id = R.id.midCol;
      LinearLayout midCol = ViewBindings.findChildViewById(rootView, id);

      id = R.id.nowName;
      TextView nowName = ViewBindings.findChildViewById(rootView, id);
      if (nowName == null) {
        break missingId;
      }

      id = R.id.planInfo;
      TextView planInfo = ViewBindings.findChildViewById(rootView, id);
      if (planInfo == null) {
        break missingId;
      }

      id = R.id.preview;
      PlayerView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.previewBox;
      FrameLayout previewBox = ViewBindings.findChildViewById(rootView, id);
      if (previewBox == null) {
        break missingId;
      }

      id = R.id.previewError;
      TextView previewError = ViewBindings.findChildViewById(rootView, id);
      if (previewError == null) {
        break missingId;
      }

      id = R.id.previewLoading;
      ProgressBar previewLoading = ViewBindings.findChildViewById(rootView, id);
      if (previewLoading == null) {
        break missingId;
      }

      id = R.id.rightCol;
      LinearLayout rightCol = ViewBindings.findChildViewById(rootView, id);

      // The root is reused for this field rather than searched for, so rootLand can never be null
      // once the cast succeeds.
      LinearLayout rootLand = (LinearLayout) rootView;

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // Reached only after every checked view was found, so all non-null parameters here hold real
      // views while the unchecked ones may still be null.
      return new ActivityMainBinding((LinearLayout) rootView, btnFullscreen, btnKeys, btnLang,
          btnLogout, channels, clock, epgHint, epgList, epgNext, epgNow, epgProgress, fsBar,
          fsClock, fsLogo, fsName, fsNow, fsNum, fsNumBox, fsNumDigits, fsNumName, fsProgress,
          groupHeader, groupNext, groupPrev, groupTitle, groups, infoBlock, leftCol, loadingLogo,
          midCol, nowName, planInfo, preview, previewBox, previewError, previewLoading, rightCol,
          rootLand, status);
    }
    // getResourceName turns the numeric id into its readable resource name, which makes the
    // message identify the missing view by name.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as a NullPointerException so that a layout missing a required view fails during
    // binding, before any field could be read as null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
