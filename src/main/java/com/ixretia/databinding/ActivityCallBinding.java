/*
 * Connects the views of the activity_call layout to typed fields, so call-screen code can reach
 * its buttons and text views without repeated findViewById calls. Either inflate overload builds
 * the layout and passes its root to bind. bind looks up each required child by id and only then
 * calls the private constructor, so every public field of a finished object is non-null. A caller
 * inflates once, hands getRoot() to the activity or parent, and then reads the fields. The object
 * holds no other state and does no work after construction.
 */
package com.ixretia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixretia.R;

public final class ActivityCallBinding implements ViewBinding {
   public final ImageButton btnAccept;
   public final ImageButton btnHangup;
   public final ImageButton btnMute;
   public final ImageButton btnReject;
   public final ImageButton btnSpeaker;
   public final LinearLayout incomingCallControls;
   public final ImageView ivCallAvatar;
   public final LinearLayout peerInfo;
   /**
    * Kept private and exposed through getRoot, which narrows ViewBinding's View return type to
    * RelativeLayout so callers need no cast.
    */
   private final RelativeLayout rootView;
   public final TextView tvCallName;
   public final TextView tvCallStatus;

   /**
    * Only bind calls this constructor, after it has checked each argument for null, so the
    * constructor itself does no checks.
    */
   private ActivityCallBinding(RelativeLayout rootView, ImageButton btnAccept, ImageButton btnHangup, ImageButton btnMute, ImageButton btnReject, ImageButton btnSpeaker, LinearLayout incomingCallControls, ImageView ivCallAvatar, LinearLayout peerInfo, TextView tvCallName, TextView tvCallStatus) {
      this.rootView = rootView;
      this.btnAccept = btnAccept;
      this.btnHangup = btnHangup;
      this.btnMute = btnMute;
      this.btnReject = btnReject;
      this.btnSpeaker = btnSpeaker;
      this.incomingCallControls = incomingCallControls;
      this.ivCallAvatar = ivCallAvatar;
      this.peerInfo = peerInfo;
      this.tvCallName = tvCallName;
      this.tvCallStatus = tvCallStatus;
   }

   public RelativeLayout getRoot() {
      return this.rootView;
   }

   public static ActivityCallBinding inflate(LayoutInflater inflater) {
      // Calls the three-argument overload with a null parent, so the inflater ignores the root
      // element's layout_ attributes and the caller must supply layout parameters when adding the
      // view.
      return inflate(inflater, null, false);
   }

   public static ActivityCallBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // The parent is passed only so the inflater can build matching layout parameters.
      // attachToRoot stays false so the returned view is the layout's own root, which bind needs,
      // rather than the parent.
      View root = inflater.inflate(R.layout.activity_call, parent, false);
      if (attachToParent) {
         // With attachToParent true, parent must be non-null, or this throws NullPointerException
         // before any view lookup.
         parent.addView(root);
      }

      return bind(root);
   }

   /**
    * Views are looked up in field order, and id is set before each lookup. On failure, id still
    * holds the first view that was not found. Each variable's type ties an id to a view type, so
    * changing an element's type in the layout gives a ClassCastException here.
    */
   public static ActivityCallBinding bind(View rootView) {
      int id = R.id.btnAccept;
      ImageButton btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept != null) {
         id = R.id.btnHangup;
         ImageButton btnHangup = ViewBindings.findChildViewById(rootView, id);
         if (btnHangup != null) {
            id = R.id.btnMute;
            ImageButton btnMute = ViewBindings.findChildViewById(rootView, id);
            if (btnMute != null) {
               id = R.id.btnReject;
               ImageButton btnReject = ViewBindings.findChildViewById(rootView, id);
               if (btnReject != null) {
                  id = R.id.btnSpeaker;
                  ImageButton btnSpeaker = ViewBindings.findChildViewById(rootView, id);
                  if (btnSpeaker != null) {
                     id = R.id.incomingCallControls;
                     LinearLayout incomingCallControls = ViewBindings.findChildViewById(rootView, id);
                     if (incomingCallControls != null) {
                        id = R.id.ivCallAvatar;
                        ImageView ivCallAvatar = ViewBindings.findChildViewById(rootView, id);
                        if (ivCallAvatar != null) {
                           id = R.id.peerInfo;
                           LinearLayout peerInfo = ViewBindings.findChildViewById(rootView, id);
                           if (peerInfo != null) {
                              id = R.id.tvCallName;
                              TextView tvCallName = ViewBindings.findChildViewById(rootView, id);
                              if (tvCallName != null) {
                                 id = R.id.tvCallStatus;
                                 TextView tvCallStatus = ViewBindings.findChildViewById(rootView, id);
                                 if (tvCallStatus != null) {
                                    // The cast to RelativeLayout runs only after every child was
                                    // found, so a different root type in the layout surfaces as
                                    // ClassCastException rather than the missing-view exception.
                                    return new ActivityCallBinding((RelativeLayout)rootView, btnAccept, btnHangup, btnMute, btnReject, btnSpeaker, incomingCallControls, ivCallAvatar, peerInfo, tvCallName, tvCallStatus);
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // Names the missing view by its resource name, such as "com.ixretia:id/btnMute", rather
      // than by its raw integer id.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
