/*
 * Inflates or wraps an item_channel row and resolves its eight ID'd child views once, so callers
 * read fields instead of repeating lookups. Both inflate overloads end in bind, which looks the
 * views up in a fixed order and either builds the binding from all of them or throws, naming the
 * first ID it could not find.
 */
package store.televizia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import store.televizia.app.R;

/**
 * Typed references to the ID'd views of item_channel, rooted in a LinearLayout. Every field is
 * non-null because only bind constructs it.
 */
public final class ItemChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView epgArrow;

  @NonNull
  public final TextView epgBadge;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView next;

  @NonNull
  public final TextView now;

  @NonNull
  public final TextView num;

  @NonNull
  public final ProgressBar prog;

  private ItemChannelBinding(@NonNull LinearLayout rootView, @NonNull TextView epgArrow,
      @NonNull TextView epgBadge, @NonNull ImageView logo, @NonNull TextView name,
      @NonNull TextView next, @NonNull TextView now, @NonNull TextView num,
      @NonNull ProgressBar prog) {
    this.rootView = rootView;
    this.epgArrow = epgArrow;
    this.epgBadge = epgBadge;
    this.logo = logo;
    this.name = name;
    this.next = next;
    this.now = now;
    this.num = num;
    this.prog = prog;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflated row gets no layout params from a container, and it stays
    // detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // This always inflates with attach off, even when attaching is requested, so the parent only
    // supplies layout params. Attaching here would make inflate return the parent instead of the
    // row, and bind would then search the wrong view.
    View root = inflater.inflate(R.layout.item_channel, parent, false);
    // The parent must be non-null whenever attachToParent is true, since it is used directly here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelBinding bind(@NonNull View rootView) {
    // Holds the ID of the latest lookup, so after a break it still names the view that was absent.
    int id;
    // Any absent view breaks out past the return to the throw below. For example, if epgArrow
    // through name are found but next is not, id is left at R.id.next and the lookups for now, num
    // and prog never run.
    missingId: {
      id = R.id.epgArrow;
      TextView epgArrow = ViewBindings.findChildViewById(rootView, id);
      if (epgArrow == null) {
        break missingId;
      }

      id = R.id.epgBadge;
      TextView epgBadge = ViewBindings.findChildViewById(rootView, id);
      if (epgBadge == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.next;
      TextView next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.now;
      TextView now = ViewBindings.findChildViewById(rootView, id);
      if (now == null) {
        break missingId;
      }

      id = R.id.num;
      TextView num = ViewBindings.findChildViewById(rootView, id);
      if (num == null) {
        break missingId;
      }

      id = R.id.prog;
      ProgressBar prog = ViewBindings.findChildViewById(rootView, id);
      if (prog == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after every child
      // lookup has passed.
      return new ItemChannelBinding((LinearLayout) rootView, epgArrow, epgBadge, logo, name, next,
          now, num, prog);
    }
    // getResourceName turns the numeric ID into package:type/entry text, such as
    // store.televizia.app:id/next in the example above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
