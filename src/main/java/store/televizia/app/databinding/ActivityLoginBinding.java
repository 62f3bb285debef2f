/*
 * Holds typed references to the 17 views of the activity_login layout, which sit under a
 * ScrollView root. inflate builds the view tree and passes it to bind, or a caller passes an
 * existing tree to bind directly. bind finds each view by id in alphabetical order and stops at
 * the first absent one with a NullPointerException that names it. Otherwise it builds the binding,
 * whose getRoot returns the ScrollView.
 */
package store.televizia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import store.televizia.app.R;

/**
 * Only bind creates instances, since the constructor is private, so every field of a built binding
 * refers to a view that was found.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to ScrollView without a check; a root of another type fails with
   * ClassCastException before construction.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAdmin;

  @NonNull
  public final Button btnGoogle;

  @NonNull
  public final Button btnLang;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final Button btnScan;

  @NonNull
  public final Button btnTelegram;

  @NonNull
  public final Button btnTv;

  @NonNull
  public final Button btnYandex;

  @NonNull
  public final EditText email;

  @NonNull
  public final TextView notice;

  @NonNull
  public final EditText password;

  @NonNull
  public final ImageView qrImage;

  @NonNull
  public final LinearLayout socialBox;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView tvCode;

  @NonNull
  public final LinearLayout tvPanel;

  @NonNull
  public final TextView tvStatus;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull Button btnAdmin,
      @NonNull Button btnGoogle, @NonNull Button btnLang, @NonNull Button btnLogin,
      @NonNull Button btnScan, @NonNull Button btnTelegram, @NonNull Button btnTv,
      @NonNull Button btnYandex, @NonNull EditText email, @NonNull TextView notice,
      @NonNull EditText password, @NonNull ImageView qrImage, @NonNull LinearLayout socialBox,
      @NonNull TextView status, @NonNull TextView tvCode, @NonNull LinearLayout tvPanel,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnAdmin = btnAdmin;
    this.btnGoogle = btnGoogle;
    this.btnLang = btnLang;
    this.btnLogin = btnLogin;
    this.btnScan = btnScan;
    this.btnTelegram = btnTelegram;
    this.btnTv = btnTv;
    this.btnYandex = btnYandex;
    this.email = email;
    this.notice = notice;
    this.password = password;
    this.qrImage = qrImage;
    this.socialBox = socialBox;
    this.status = status;
    this.tvCode = tvCode;
    this.tvPanel = tvPanel;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating with no parent. The returned root has no layout parameters from a
   * parent and is not attached to anything.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left off here and done below, because an attaching inflate returns the parent,
    // not the inflated ScrollView that bind must receive. If attachToParent is true and parent is
    // null, addView below throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The id last assigned is the one the error path reports. For example, if email and status are
    // both missing, the break happens at email before status is tried, and only email is named.
    int id;
    missingId: {
      id = R.id.btnAdmin;
      // Each lookup's result is assigned to its declared widget class, so a view with a matching
      // id but another class throws ClassCastException here rather than breaking out.
      Button btnAdmin = ViewBindings.findChildViewById(rootView, id);
      if (btnAdmin == null) {
        break missingId;
      }

      id = R.id.btnGoogle;
      Button btnGoogle = ViewBindings.findChildViewById(rootView, id);
      if (btnGoogle == null) {
        break missingId;
      }

      id = R.id.btnLang;
      Button btnLang = ViewBindings.findChildViewById(rootView, id);
      if (btnLang == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnScan;
      Button btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.btnTelegram;
      Button btnTelegram = ViewBindings.findChildViewById(rootView, id);
      if (btnTelegram == null) {
        break missingId;
      }

      id = R.id.btnTv;
      Button btnTv = ViewBindings.findChildViewById(rootView, id);
      if (btnTv == null) {
        break missingId;
      }

      id = R.id.btnYandex;
      Button btnYandex = ViewBindings.findChildViewById(rootView, id);
      if (btnYandex == null) {
        break missingId;
      }

      id = R.id.email;
      EditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.notice;
      TextView notice = ViewBindings.findChildViewById(rootView, id);
      if (notice == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.qrImage;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      id = R.id.socialBox;
      LinearLayout socialBox = ViewBindings.findChildViewById(rootView, id);
      if (socialBox == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.tvCode;
      TextView tvCode = ViewBindings.findChildViewById(rootView, id);
      if (tvCode == null) {
        break missingId;
      }

      id = R.id.tvPanel;
      LinearLayout tvPanel = ViewBindings.findChildViewById(rootView, id);
      if (tvPanel == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      return new ActivityLoginBinding((ScrollView) rootView, btnAdmin, btnGoogle, btnLang, btnLogin,
          btnScan, btnTelegram, btnTv, btnYandex, email, notice, password, qrImage, socialBox,
          status, tvCode, tvPanel, tvStatus);
    }
    // getResourceName yields the id's full resource name for the message, and it throws
    // Resources.NotFoundException for an id the resources do not contain.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
