/*
 * Holds typed references to the ten views of the activity_keys layout, whose top view is a
 * ScrollView. Callers get it from inflate or bind. bind finds each view by id, throws on the first
 * one missing, and hands the set to the private constructor; getRoot then returns the ScrollView.
 */
package store.televizia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import store.televizia.app.R;

/**
 * Cannot change once built: all fields are final and are set only by the private constructor,
 * which only bind calls.
 */
public final class ActivityKeysBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts the root to that type; a layout whose top element is
   * another kind fails in bind with a ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView keysAssigned;

  @NonNull
  public final Button keysClose;

  @NonNull
  public final Button keysDefault;

  @NonNull
  public final TextView keysHint;

  @NonNull
  public final TextView keysLast;

  @NonNull
  public final Button keysNext;

  @NonNull
  public final TextView keysPrompt;

  @NonNull
  public final Button keysRestart;

  @NonNull
  public final TextView keysStep;

  @NonNull
  public final TextView keysSummary;

  private ActivityKeysBinding(@NonNull ScrollView rootView, @NonNull TextView keysAssigned,
      @NonNull Button keysClose, @NonNull Button keysDefault, @NonNull TextView keysHint,
      @NonNull TextView keysLast, @NonNull Button keysNext, @NonNull TextView keysPrompt,
      @NonNull Button keysRestart, @NonNull TextView keysStep, @NonNull TextView keysSummary) {
    this.rootView = rootView;
    this.keysAssigned = keysAssigned;
    this.keysClose = keysClose;
    this.keysDefault = keysDefault;
    this.keysHint = keysHint;
    this.keysLast = keysLast;
    this.keysNext = keysNext;
    this.keysPrompt = keysPrompt;
    this.keysRestart = keysRestart;
    this.keysStep = keysStep;
    this.keysSummary = keysSummary;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKeysBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Requires a non-null parent when attachToParent is true. The layout is inflated without
   * attachment and added afterwards, so bind receives the inflated ScrollView rather than the
   * parent, which an attaching inflate would return.
   */
  @NonNull
  public static ActivityKeysBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_keys, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKeysBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up so the failure path can name it. Lookups run in
    // alphabetical order, so with keysHint and keysStep both absent the error names keysHint.
    int id;
    missingId: {
      id = R.id.keysAssigned;
      // Returns null when no view below rootView carries the id, and that null triggers the break
      // out of the block.
      TextView keysAssigned = ViewBindings.findChildViewById(rootView, id);
      if (keysAssigned == null) {
        break missingId;
      }

      id = R.id.keysClose;
      Button keysClose = ViewBindings.findChildViewById(rootView, id);
      if (keysClose == null) {
        break missingId;
      }

      id = R.id.keysDefault;
      Button keysDefault = ViewBindings.findChildViewById(rootView, id);
      if (keysDefault == null) {
        break missingId;
      }

      id = R.id.keysHint;
      TextView keysHint = ViewBindings.findChildViewById(rootView, id);
      if (keysHint == null) {
        break missingId;
      }

      id = R.id.keysLast;
      TextView keysLast = ViewBindings.findChildViewById(rootView, id);
      if (keysLast == null) {
        break missingId;
      }

      id = R.id.keysNext;
      Button keysNext = ViewBindings.findChildViewById(rootView, id);
      if (keysNext == null) {
        break missingId;
      }

      id = R.id.keysPrompt;
      TextView keysPrompt = ViewBindings.findChildViewById(rootView, id);
      if (keysPrompt == null) {
        break missingId;
      }

      id = R.id.keysRestart;
      Button keysRestart = ViewBindings.findChildViewById(rootView, id);
      if (keysRestart == null) {
        break missingId;
      }

      id = R.id.keysStep;
      TextView keysStep = ViewBindings.findChildViewById(rootView, id);
      if (keysStep == null) {
        break missingId;
      }

      id = R.id.keysSummary;
      TextView keysSummary = ViewBindings.findChildViewById(rootView, id);
      if (keysSummary == null) {
        break missingId;
      }

      return new ActivityKeysBinding((ScrollView) rootView, keysAssigned, keysClose, keysDefault,
          keysHint, keysLast, keysNext, keysPrompt, keysRestart, keysStep, keysSummary);
    }
    // Converts the failing id to its resource name for the message and throws, so a missing view
    // stops binding here rather than surfacing later as a null field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
