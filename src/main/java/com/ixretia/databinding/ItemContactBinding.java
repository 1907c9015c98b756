/*
 * Binds one contact row laid out in a LinearLayout, holding an avatar image, three text views and
 * a status dot view. inflate always inflates without attaching, attaches to parent only if asked,
 * then hands the layout root to bind. bind resolves every child by resource ID and fails fast on
 * the first absent one, so the private constructor only ever receives non-null views.
 */
package com.ixretia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixretia.R;

public final class ItemContactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final TextView tvContactIp;

  @NonNull
  public final TextView tvContactName;

  @NonNull
  public final TextView tvContactStatus;

  @NonNull
  public final View vStatusDot;

  private ItemContactBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivAvatar,
      @NonNull TextView tvContactIp, @NonNull TextView tvContactName,
      @NonNull TextView tvContactStatus, @NonNull View vStatusDot) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.tvContactIp = tvContactIp;
    this.tvContactName = tvContactName;
    this.tvContactStatus = tvContactStatus;
    this.vStatusDot = vStatusDot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here, so bind gets the row itself rather than the
    // container. If attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.item_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContactBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this labeled block skips the constructor call. The last value assigned to id
    // then identifies which view was missing; for example, a row lacking tvContactName reports
    // that ID, not vStatusDot.
    missingId: {
      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.tvContactIp;
      TextView tvContactIp = ViewBindings.findChildViewById(rootView, id);
      if (tvContactIp == null) {
        break missingId;
      }

      id = R.id.tvContactName;
      TextView tvContactName = ViewBindings.findChildViewById(rootView, id);
      if (tvContactName == null) {
        break missingId;
      }

      id = R.id.tvContactStatus;
      TextView tvContactStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvContactStatus == null) {
        break missingId;
      }

      id = R.id.vStatusDot;
      View vStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (vStatusDot == null) {
        break missingId;
      }

      // This requires the layout root to be a LinearLayout, otherwise ClassCastException is
      // thrown.
      return new ItemContactBinding((LinearLayout) rootView, ivAvatar, tvContactIp, tvContactName,
          tvContactStatus, vStatusDot);
    }
    // The failure surfaces as a NullPointerException carrying the resource name, not a null field
    // that fails later.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
