/*
 * Binds the views of the player screen layout to typed fields, built either by inflating the
 * layout or by wrapping an existing view tree through bind. Unlike the main screen binding, every
 * field here is non-null: bind checks each lookup and stops at the first absent id. The failed id
 * is kept in a local variable so the exception names the view that was missing. The root must be a
 * FrameLayout, since bind casts it to one before constructing the binding.
 */
package store.televizia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import store.televizia.app.R;

/**
 * All fields are final and assigned only in the private constructor, so a binding cannot be
 * repointed at other views after creation.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * The layout root, exposed through getRoot; bind casts the passed view to FrameLayout, so any
   * other root class raises a ClassCastException at that point.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnChannels;

  @NonNull
  public final TextView btnExit;

  @NonNull
  public final TextView btnFwd;

  @NonNull
  public final TextView btnGuide;

  @NonNull
  public final TextView btnLive;

  @NonNull
  public final TextView btnPlay;

  @NonNull
  public final ImageView chLogo;

  @NonNull
  public final TextView chName;

  @NonNull
  public final TextView chNow;

  @NonNull
  public final TextView chNum;

  @NonNull
  public final LinearLayout channelsWrap;

  @NonNull
  public final TextView clock;

  @NonNull
  public final LinearLayout controls;

  @NonNull
  public final RecyclerView drawer;

  @NonNull
  public final LinearLayout infoBar;

  @NonNull
  public final TextView liveTxt;

  @NonNull
  public final ImageView loadingLogo;

  @NonNull
  public final LinearLayout numBox;

  @NonNull
  public final TextView numDigits;

  @NonNull
  public final TextView numName;

  @NonNull
  public final FrameLayout overlays;

  @NonNull
  public final TextView playerError;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final RecyclerView programList;

  @NonNull
  public final TextView programsEmpty;

  @NonNull
  public final TextView programsTitle;

  @NonNull
  public final LinearLayout programsWrap;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final SeekBar seek;

  /**
   * Only bind calls this, and only after confirming every argument is non-null, which is what
   * makes every field's non-null annotation hold.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull TextView btnBack,
      @NonNull TextView btnChannels, @NonNull TextView btnExit, @NonNull TextView btnFwd,
      @NonNull TextView btnGuide, @NonNull TextView btnLive, @NonNull TextView btnPlay,
      @NonNull ImageView chLogo, @NonNull TextView chName, @NonNull TextView chNow,
      @NonNull TextView chNum, @NonNull LinearLayout channelsWrap, @NonNull TextView clock,
      @NonNull LinearLayout controls, @NonNull RecyclerView drawer, @NonNull LinearLayout infoBar,
      @NonNull TextView liveTxt, @NonNull ImageView loadingLogo, @NonNull LinearLayout numBox,
      @NonNull TextView numDigits, @NonNull TextView numName, @NonNull FrameLayout overlays,
      @NonNull TextView playerError, @NonNull PlayerView playerView,
      @NonNull RecyclerView programList, @NonNull TextView programsEmpty,
      @NonNull TextView programsTitle, @NonNull LinearLayout programsWrap,
      @NonNull ProgressBar progress, @NonNull SeekBar seek) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnChannels = btnChannels;
    this.btnExit = btnExit;
    this.btnFwd = btnFwd;
    this.btnGuide = btnGuide;
    this.btnLive = btnLive;
    this.btnPlay = btnPlay;
    this.chLogo = chLogo;
    this.chName = chName;
    this.chNow = chNow;
    this.chNum = chNum;
    this.channelsWrap = channelsWrap;
    this.clock = clock;
    this.controls = controls;
    this.drawer = drawer;
    this.infoBar = infoBar;
    this.liveTxt = liveTxt;
    this.loadingLogo = loadingLogo;
    this.numBox = numBox;
    this.numDigits = numDigits;
    this.numName = numName;
    this.overlays = overlays;
    this.playerError = playerError;
    this.playerView = playerView;
    this.programList = programList;
    this.programsEmpty = programsEmpty;
    this.programsTitle = programsTitle;
    this.programsWrap = programsWrap;
    this.progress = progress;
    this.seek = seek;
  }

  /**
   * Returns the FrameLayout root, the view to install as content or add to a container.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent and leaves attachment to the caller; the resulting root carries no
   * layout parameters from any container.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing attachToParent true with a null parent throws a NullPointerException from addView;
   * passing a parent with false still lets that parent provide layout parameters.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation is always done unattached so the value returned is the layout root, which bind
    // then searches and casts, rather than the parent.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    // Adding after inflation has the same visible effect as inflating attached, but keeps the root
    // available to pass to bind.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing view in the inflated layout makes bind throw here, so inflate never returns an
    // incomplete binding.
    return bind(root);
  }

  /**
   * Every lookup assigns to a variable of a specific view class, so an id that resolves to a
   * different class fails with a ClassCastException rather than being bound.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Looks up every child view; a missing one leaves the block and throws below.
    int id;
    // Breaking out of this labelled block skips the constructor call and falls through to the
    // exception code, so only a fully found set of views reaches the return.
    missingId: {
      // Assigning id before each lookup keeps it pointing at the view that failed; for example, if
      // btnBack and btnChannels are found but btnExit is not, the break leaves id equal to
      // R.id.btnExit.
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnChannels;
      TextView btnChannels = ViewBindings.findChildViewById(rootView, id);
      if (btnChannels == null) {
        break missingId;
      }

      id = R.id.btnExit;
      TextView btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btnFwd;
      TextView btnFwd = ViewBindings.findChildViewById(rootView, id);
      if (btnFwd == null) {
        break missingId;
      }

      id = R.id.btnGuide;
      TextView btnGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnGuide == null) {
        break missingId;
      }

      id = R.id.btnLive;
      TextView btnLive = ViewBindings.findChildViewById(rootView, id);
      if (btnLive == null) {
        break missingId;
      }

      id = R.id.btnPlay;
      TextView btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.chLogo;
      ImageView chLogo = ViewBindings.findChildViewById(rootView, id);
      if (chLogo == null) {
        break missingId;
      }

      id = R.id.chName;
      TextView chName = ViewBindings.findChildViewById(rootView, id);
      if (chName == null) {
        break missingId;
      }

      id = R.id.chNow;
      TextView chNow = ViewBindings.findChildViewById(rootView, id);
      if (chNow == null) {
        break missingId;
      }

      id = R.id.chNum;
      TextView chNum = ViewBindings.findChildViewById(rootView, id);
      if (chNum == null) {
        break missingId;
      }

      id = R.id.channelsWrap;
      LinearLayout channelsWrap = ViewBindings.findChildViewById(rootView, id);
      if (channelsWrap == null) {
        break missingId;
      }

      id = R.id.clock;
      TextView clock = ViewBindings.findChildViewById(rootView, id);
      if (clock == null) {
        break missingId;
      }

      id = R.id.controls;
      LinearLayout controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.drawer;
      RecyclerView drawer = ViewBindings.findChildViewById(rootView, id);
      if (drawer == null) {
        break missingId;
      }

      id = R.id.infoBar;
      LinearLayout infoBar = ViewBindings.findChildViewById(rootView, id);
      if (infoBar == null) {
        break missingId;
      }

      id = R.id.liveTxt;
      TextView liveTxt = ViewBindings.findChildViewById(rootView, id);
      if (liveTxt == null) {
        break missingId;
      }

      id = R.id.loadingLogo;
      ImageView loadingLogo = ViewBindings.findChildViewById(rootView, id);
      if (loadingLogo == null) {
        break missingId;
      }

      id = R.id.numBox;
      LinearLayout numBox = ViewBindings.findChildViewById(rootView, id);
      if (numBox == null) {
        break missingId;
      }

      id = R.id.numDigits;
      TextView numDigits = ViewBindings.findChildViewById(rootView, id);
      if (numDigits == null) {
        break missingId;
      }

      id = R.id.numName;
      TextView numName = ViewBindings.findChildViewById(rootView, id);
      if (numName == null) {
        break missingId;
      }

      id = R.id.overlays;
      FrameLayout overlays = ViewBindings.findChildViewById(rootView, id);
      if (overlays == null) {
        break missingId;
      }

      id = R.id.playerError;
      TextView playerError = ViewBindings.findChildViewById(rootView, id);
      if (playerError == null) {
        break missingId;
      }

      // The player surface is checked like every other view here, so a layout without it cannot
      // produce a binding.
      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.programList;
      RecyclerView programList = ViewBindings.findChildViewById(rootView, id);
      if (programList == null) {
        break missingId;
      }

      id = R.id.programsEmpty;
      TextView programsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (programsEmpty == null) {
        break missingId;
      }

      id = R.id.programsTitle;
      TextView programsTitle = ViewBindings.findChildViewById(rootView, id);
      if (programsTitle == null) {
        break missingId;
      }

      id = R.id.programsWrap;
      LinearLayout programsWrap = ViewBindings.findChildViewById(rootView, id);
      if (programsWrap == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.seek;
      SeekBar seek = ViewBindings.findChildViewById(rootView, id);
      if (seek == null) {
        break missingId;
      }

      // All thirty lookups have succeeded by this point, and the root is cast to FrameLayout as it
      // is stored.
      return new ActivityPlayerBinding((FrameLayout) rootView, btnBack, btnChannels, btnExit, btnFwd,
          btnGuide, btnLive, btnPlay, chLogo, chName, chNow, chNum, channelsWrap, clock, controls,
          drawer, infoBar, liveTxt, loadingLogo, numBox, numDigits, numName, overlays, playerError,
          playerView, programList, programsEmpty, programsTitle, programsWrap, progress, seek);
    }
    // Converts the stored id into its resource name so the message states which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, so a layout that lacks any one of the bound views fails at
    // binding time rather than when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
