/*
 * Inflates or wraps an item_program row and resolves its three ID'd text views, pBadge, pTime and
 * pTitle, in that order. Both inflate overloads go through bind, which returns a binding only when
 * every view is present and otherwise throws, naming the missing ID.
 */
package store.televizia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import store.televizia.app.R;

/**
 * Typed references to the ID'd views of item_program, rooted in a LinearLayout. Every field is
 * non-null because only bind constructs it.
 */
public final class ItemProgramBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pBadge;

  @NonNull
  public final TextView pTime;

  @NonNull
  public final TextView pTitle;

  private ItemProgramBinding(@NonNull LinearLayout rootView, @NonNull TextView pBadge,
      @NonNull TextView pTime, @NonNull TextView pTitle) {
    this.rootView = rootView;
    this.pBadge = pBadge;
    this.pTime = pTime;
    this.pTitle = pTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProgramBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProgramBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is inflated unattached so that inflate returns the row itself rather than the
    // parent, and bind searches the row. The parent still supplies layout params.
    View root = inflater.inflate(R.layout.item_program, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProgramBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up; if pTime is absent, the later pTitle lookup never runs and id
    // stays at R.id.pTime.
    int id;
    missingId: {
      id = R.id.pBadge;
      TextView pBadge = ViewBindings.findChildViewById(rootView, id);
      if (pBadge == null) {
        break missingId;
      }

      id = R.id.pTime;
      TextView pTime = ViewBindings.findChildViewById(rootView, id);
      if (pTime == null) {
        break missingId;
      }

      id = R.id.pTitle;
      TextView pTitle = ViewBindings.findChildViewById(rootView, id);
      if (pTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after every child
      // lookup has passed.
      return new ItemProgramBinding((LinearLayout) rootView, pBadge, pTime, pTitle);
    }
    // This resolves to text such as store.televizia.app:id/pTime, so the exception names the
    // missing view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
