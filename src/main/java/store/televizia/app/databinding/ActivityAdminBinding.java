/*
 * Holds typed references to the views of the activity_admin layout so callers can reach them
 * without their own id lookups. A caller inflates the layout through one of the two inflate
 * methods, or hands an already inflated tree to bind. bind looks up 27 views by id, fails with an
 * exception on the first one absent, and passes them all to the private constructor. The result
 * cannot change: every view field is final and set once, and getRoot returns the layout's top
 * view, which must be a LinearLayout.
 */
package store.televizia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import store.televizia.app.R;

/**
 * Instances come only from bind, because the constructor is private, so every field of a built
 * binding points at a view that was actually found in the tree.
 */
public final class ActivityAdminBinding implements ViewBinding {
  /**
   * The top view of the inflated tree, kept private and exposed through getRoot. bind casts the
   * root to LinearLayout, so a layout with another kind of root fails there with a
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView adminBack;

  @NonNull
  public final TextView adminClose;

  @NonNull
  public final TextView adminHome;

  @NonNull
  public final TextView adminReload;

  @NonNull
  public final TextView adminTitle;

  @NonNull
  public final LinearLayout appForm;

  @NonNull
  public final LinearLayout appPane;

  @NonNull
  public final Button cfgKey;

  @NonNull
  public final Button cfgLoad;

  @NonNull
  public final Button cfgSave;

  @NonNull
  public final LinearLayout formPane;

  @NonNull
  public final TextView formStatus;

  @NonNull
  public final Button lockGo;

  @NonNull
  public final EditText lockKey;

  @NonNull
  public final LinearLayout lockPane;

  @NonNull
  public final TextView lockStatus;

  @NonNull
  public final TextView pinForgot;

  @NonNull
  public final Button pinGo;

  @NonNull
  public final EditText pinInput;

  @NonNull
  public final EditText pinInput2;

  @NonNull
  public final TextView pinStatus;

  @NonNull
  public final TextView pinTitle;

  @NonNull
  public final LinearLayout sitePane;

  @NonNull
  public final TextView tabApp;

  @NonNull
  public final TextView tabSite;

  @NonNull
  public final WebView web;

  @NonNull
  public final ProgressBar webProgress;

  /**
   * Stores each argument unchanged and does no checks of its own, relying on bind having already
   * rejected any lookup that returned null.
   */
  private ActivityAdminBinding(@NonNull LinearLayout rootView, @NonNull TextView adminBack,
      @NonNull TextView adminClose, @NonNull TextView adminHome, @NonNull TextView adminReload,
      @NonNull TextView adminTitle, @NonNull LinearLayout appForm, @NonNull LinearLayout appPane,
      @NonNull Button cfgKey, @NonNull Button cfgLoad, @NonNull Button cfgSave,
      @NonNull LinearLayout formPane, @NonNull TextView formStatus, @NonNull Button lockGo,
      @NonNull EditText lockKey, @NonNull LinearLayout lockPane, @NonNull TextView lockStatus,
      @NonNull TextView pinForgot, @NonNull Button pinGo, @NonNull EditText pinInput,
      @NonNull EditText pinInput2, @NonNull TextView pinStatus, @NonNull TextView pinTitle,
      @NonNull LinearLayout sitePane, @NonNull TextView tabApp, @NonNull TextView tabSite,
      @NonNull WebView web, @NonNull ProgressBar webProgress) {
    this.rootView = rootView;
    this.adminBack = adminBack;
    this.adminClose = adminClose;
    this.adminHome = adminHome;
    this.adminReload = adminReload;
    this.adminTitle = adminTitle;
    this.appForm = appForm;
    this.appPane = appPane;
    this.cfgKey = cfgKey;
    this.cfgLoad = cfgLoad;
    this.cfgSave = cfgSave;
    this.formPane = formPane;
    this.formStatus = formStatus;
    this.lockGo = lockGo;
    this.lockKey = lockKey;
    this.lockPane = lockPane;
    this.lockStatus = lockStatus;
    this.pinForgot = pinForgot;
    this.pinGo = pinGo;
    this.pinInput = pinInput;
    this.pinInput2 = pinInput2;
    this.pinStatus = pinStatus;
    this.pinTitle = pinTitle;
    this.sitePane = sitePane;
    this.tabApp = tabApp;
    this.tabSite = tabSite;
    this.web = web;
    this.webProgress = webProgress;
  }

  /**
   * Returns the root stored at construction, the same object on every call, as the ViewBinding
   * interface requires.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root gets no layout parameters from a parent
   * and the caller must place the returned root itself.
   */
  @NonNull
  public static ActivityAdminBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null whenever attachToParent is true, because the addView call below is
   * made on it.
   */
  @NonNull
  public static ActivityAdminBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when attachToParent is true, because an
    // attaching inflate returns the parent rather than the inflated layout, and bind needs the
    // layout's own root. Passing parent still lets the inflater build layout parameters suited to
    // it.
    View root = inflater.inflate(R.layout.activity_admin, parent, false);
    if (attachToParent) {
      // Adds the layout as the parent's last child after inflation. The binding still wraps the
      // inflated root, not the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves every required child view by id, in alphabetical order of field name, and builds the
   * binding only if all 27 are present. The labelled block lets a failed lookup jump straight past
   * the constructor call to the error path.
   */
  @NonNull
  public static ActivityAdminBinding bind(@NonNull View rootView) {
    // Declared outside the block and updated before each lookup, so after a break it still holds
    // the id that failed. For example, if cfgKey and web are both absent, the break comes at
    // cfgKey and only cfgKey is named.
    int id;
    missingId: {
      id = R.id.adminBack;
      // findChildViewById searches below rootView and returns null when no view has the id. Its
      // result is assigned to the declared widget type, so a view with this id but a different
      // class throws ClassCastException here instead of reaching the null check.
      TextView adminBack = ViewBindings.findChildViewById(rootView, id);
      if (adminBack == null) {
        break missingId;
      }

      id = R.id.adminClose;
      TextView adminClose = ViewBindings.findChildViewById(rootView, id);
      if (adminClose == null) {
        break missingId;
      }

      id = R.id.adminHome;
      TextView adminHome = ViewBindings.findChildViewById(rootView, id);
      if (adminHome == null) {
        break missingId;
      }

      id = R.id.adminReload;
      TextView adminReload = ViewBindings.findChildViewById(rootView, id);
      if (adminReload == null) {
        break missingId;
      }

      id = R.id.adminTitle;
      TextView adminTitle = ViewBindings.findChildViewById(rootView, id);
      if (adminTitle == null) {
        break missingId;
      }

      id = R.id.appForm;
      LinearLayout appForm = ViewBindings.findChildViewById(rootView, id);
      if (appForm == null) {
        break missingId;
      }

      id = R.id.appPane;
      LinearLayout appPane = ViewBindings.findChildViewById(rootView, id);
      if (appPane == null) {
        break missingId;
      }

      id = R.id.cfgKey;
      Button cfgKey = ViewBindings.findChildViewById(rootView, id);
      if (cfgKey == null) {
        break missingId;
      }

      id = R.id.cfgLoad;
      Button cfgLoad = ViewBindings.findChildViewById(rootView, id);
      if (cfgLoad == null) {
        break missingId;
      }

      id = R.id.cfgSave;
      Button cfgSave = ViewBindings.findChildViewById(rootView, id);
      if (cfgSave == null) {
        break missingId;
      }

      id = R.id.formPane;
      LinearLayout formPane = ViewBindings.findChildViewById(rootView, id);
      if (formPane == null) {
        break missingId;
      }

      id = R.id.formStatus;
      TextView formStatus = ViewBindings.findChildViewById(rootView, id);
      if (formStatus == null) {
        break missingId;
      }

      id = R.id.lockGo;
      Button lockGo = ViewBindings.findChildViewById(rootView, id);
      if (lockGo == null) {
        break missingId;
      }

      id = R.id.lockKey;
      EditText lockKey = ViewBindings.findChildViewById(rootView, id);
      if (lockKey == null) {
        break missingId;
      }

      id = R.id.lockPane;
      LinearLayout lockPane = ViewBindings.findChildViewById(rootView, id);
      if (lockPane == null) {
        break missingId;
      }

      id = R.id.lockStatus;
      TextView lockStatus = ViewBindings.findChildViewById(rootView, id);
      if (lockStatus == null) {
        break missingId;
      }

      id = R.id.pinForgot;
      TextView pinForgot = ViewBindings.findChildViewById(rootView, id);
      if (pinForgot == null) {
        break missingId;
      }

      id = R.id.pinGo;
      Button pinGo = ViewBindings.findChildViewById(rootView, id);
      if (pinGo == null) {
        break missingId;
      }

      id = R.id.pinInput;
      EditText pinInput = ViewBindings.findChildViewById(rootView, id);
      if (pinInput == null) {
        break missingId;
      }

      id = R.id.pinInput2;
      EditText pinInput2 = ViewBindings.findChildViewById(rootView, id);
      if (pinInput2 == null) {
        break missingId;
      }

      id = R.id.pinStatus;
      TextView pinStatus = ViewBindings.findChildViewById(rootView, id);
      if (pinStatus == null) {
        break missingId;
      }

      id = R.id.pinTitle;
      TextView pinTitle = ViewBindings.findChildViewById(rootView, id);
      if (pinTitle == null) {
        break missingId;
      }

      id = R.id.sitePane;
      LinearLayout sitePane = ViewBindings.findChildViewById(rootView, id);
      if (sitePane == null) {
        break missingId;
      }

      id = R.id.tabApp;
      TextView tabApp = ViewBindings.findChildViewById(rootView, id);
      if (tabApp == null) {
        break missingId;
      }

      id = R.id.tabSite;
      TextView tabSite = ViewBindings.findChildViewById(rootView, id);
      if (tabSite == null) {
        break missingId;
      }

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      id = R.id.webProgress;
      ProgressBar webProgress = ViewBindings.findChildViewById(rootView, id);
      if (webProgress == null) {
        break missingId;
      }

      return new ActivityAdminBinding((LinearLayout) rootView, adminBack, adminClose, adminHome,
          adminReload, adminTitle, appForm, appPane, cfgKey, cfgLoad, cfgSave, formPane, formStatus,
          lockGo, lockKey, lockPane, lockStatus, pinForgot, pinGo, pinInput, pinInput2, pinStatus,
          pinTitle, sitePane, tabApp, tabSite, web, webProgress);
    }
    // getResourceName turns the numeric id into its full resource name for the message. It throws
    // Resources.NotFoundException if the id is not in the app's resources.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that lacks any required id fails here at bind time, instead of leaving a null field
    // for later code to trip over.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
