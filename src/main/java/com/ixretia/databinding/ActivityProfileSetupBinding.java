/*
 * Holds typed references to the views of one inflated profile setup screen: a ScrollView root with
 * a button, an edit text, an image view and six plain views. Both inflate overloads end in bind,
 * which finds each child by resource ID in a fixed order. bind calls the private constructor only
 * when all nine are found, so a built instance never holds a null field. Fields are final and set
 * once, and callers read them directly.
 */
package com.ixretia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixretia.R;

public final class ActivityProfileSetupBinding implements ViewBinding {
  /**
   * Private; it is exposed only through getRoot, whose covariant return type gives callers a
   * ScrollView without a cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnStart;

  @NonNull
  public final View color1;

  @NonNull
  public final View color2;

  @NonNull
  public final View color3;

  @NonNull
  public final View color4;

  @NonNull
  public final View color5;

  @NonNull
  public final View color6;

  @NonNull
  public final EditText etName;

  @NonNull
  public final ImageView ivAvatar;

  private ActivityProfileSetupBinding(@NonNull ScrollView rootView, @NonNull Button btnStart,
      @NonNull View color1, @NonNull View color2, @NonNull View color3, @NonNull View color4,
      @NonNull View color5, @NonNull View color6, @NonNull EditText etName,
      @NonNull ImageView ivAvatar) {
    this.rootView = rootView;
    this.btnStart = btnStart;
    this.color1 = color1;
    this.color2 = color2;
    this.color3 = color3;
    this.color4 = color4;
    this.color5 = color5;
    this.color6 = color6;
    this.etName = etName;
    this.ivAvatar = ivAvatar;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never delegated to the inflater, because with attachToRoot true it returns
    // parent, and bind would then search the wrong root.
    View root = inflater.inflate(R.layout.activity_profile_setup, parent, false);
    // Passing true with a null parent fails with a NullPointerException in addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileSetupBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each search, so a break leaves id naming the first missing view in lookup
    // order. For example, if btnStart is found but color1 is not, the error names color1 and later
    // views are never searched.
    missingId: {
      id = R.id.btnStart;
      Button btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.color1;
      View color1 = ViewBindings.findChildViewById(rootView, id);
      if (color1 == null) {
        break missingId;
      }

      id = R.id.color2;
      View color2 = ViewBindings.findChildViewById(rootView, id);
      if (color2 == null) {
        break missingId;
      }

      id = R.id.color3;
      View color3 = ViewBindings.findChildViewById(rootView, id);
      if (color3 == null) {
        break missingId;
      }

      id = R.id.color4;
      View color4 = ViewBindings.findChildViewById(rootView, id);
      if (color4 == null) {
        break missingId;
      }

      id = R.id.color5;
      View color5 = ViewBindings.findChildViewById(rootView, id);
      if (color5 == null) {
        break missingId;
      }

      id = R.id.color6;
      View color6 = ViewBindings.findChildViewById(rootView, id);
      if (color6 == null) {
        break missingId;
      }

      id = R.id.etName;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      // Any root other than a ScrollView throws ClassCastException here, even when all children
      // exist.
      return new ActivityProfileSetupBinding((ScrollView) rootView, btnStart, color1, color2,
          color3, color4, color5, color6, etName, ivAvatar);
    }
    // The numeric id is turned into its full resource name for the message, and this call throws
    // if the id has no resource entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
