/*
 * Binds an incoming message row: a LinearLayout root holding an image view and two text views.
 * inflate inflates detached, optionally adds the row to parent, then passes it to bind. bind
 * searches for each child by ID and builds the object only when all three exist.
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

public final class ItemMessageIncomingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivMessageImage;

  @NonNull
  public final TextView tvMessageText;

  @NonNull
  public final TextView tvMessageTime;

  private ItemMessageIncomingBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivMessageImage, @NonNull TextView tvMessageText,
      @NonNull TextView tvMessageTime) {
    this.rootView = rootView;
    this.ivMessageImage = ivMessageImage;
    this.tvMessageText = tvMessageText;
    this.tvMessageTime = tvMessageTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the row itself, not parent, reaches bind. A true
    // attachToParent with a null parent throws in addView.
    View root = inflater.inflate(R.layout.item_message_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageIncomingBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID last searched, so after a break it names the missing view. For
    // example, a row without tvMessageTime is reported by that name.
    missingId: {
      id = R.id.ivMessageImage;
      ImageView ivMessageImage = ViewBindings.findChildViewById(rootView, id);
      if (ivMessageImage == null) {
        break missingId;
      }

      id = R.id.tvMessageText;
      TextView tvMessageText = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageText == null) {
        break missingId;
      }

      id = R.id.tvMessageTime;
      TextView tvMessageTime = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageTime == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new ItemMessageIncomingBinding((LinearLayout) rootView, ivMessageImage, tvMessageText,
          tvMessageTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
