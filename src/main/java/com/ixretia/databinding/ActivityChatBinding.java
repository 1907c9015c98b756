/*
 * Binds the views of the activity_chat layout to final fields for the chat screen's code: the
 * message list, the text input, the send controls and the toolbar. Inflation and lookup follow one
 * path. An inflate overload creates the view tree, bind finds each required child by id in a fixed
 * order, and the private constructor stores the results. A binding is built once per inflated tree
 * and holds references to those views, so it reflects whatever state they take on later.
 */
package com.ixretia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixretia.R;

public final class ActivityChatBinding implements ViewBinding {
   public final TextView btnCall;
   public final Button btnSend;
   public final TextView btnSendPhoto;
   public final LinearLayout emojiBar;
   public final EditText etMessage;
   public final ImageView ivChatAvatar;
   /**
    * Stored privately. getRoot returns it as a LinearLayout, the same object bind received.
    */
   private final LinearLayout rootView;
   public final RecyclerView rvMessages;
   public final Toolbar toolbar;
   public final TextView tvChatName;
   public final TextView tvChatStatus;

   /**
    * Receives views that bind has already checked: the root comes first, then the children in
    * field order.
    */
   private ActivityChatBinding(LinearLayout rootView, TextView btnCall, Button btnSend, TextView btnSendPhoto, LinearLayout emojiBar, EditText etMessage, ImageView ivChatAvatar, RecyclerView rvMessages, Toolbar toolbar, TextView tvChatName, TextView tvChatStatus) {
      this.rootView = rootView;
      this.btnCall = btnCall;
      this.btnSend = btnSend;
      this.btnSendPhoto = btnSendPhoto;
      this.emojiBar = emojiBar;
      this.etMessage = etMessage;
      this.ivChatAvatar = ivChatAvatar;
      this.rvMessages = rvMessages;
      this.toolbar = toolbar;
      this.tvChatName = tvChatName;
      this.tvChatStatus = tvChatStatus;
   }

   public LinearLayout getRoot() {
      return this.rootView;
   }

   public static ActivityChatBinding inflate(LayoutInflater inflater) {
      // Same as the three-argument overload with no parent, so the root's layout_ attributes are
      // not turned into layout parameters.
      return inflate(inflater, null, false);
   }

   public static ActivityChatBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // Always inflates unattached, so root is the layout's top view. With attachToRoot true,
      // inflate would return the parent, and bind would search and cast the parent instead.
      View root = inflater.inflate(R.layout.activity_chat, parent, false);
      if (attachToParent) {
         // Adds the root as the parent's last child. parent must be non-null whenever
         // attachToParent is true.
         parent.addView(root);
      }

      return bind(root);
   }

   /**
    * Each id is assigned before its lookup, so when the chain stops, id names the first absent
    * view. Every element in the layout must keep the type that its variable declares here.
    */
   public static ActivityChatBinding bind(View rootView) {
      int id = R.id.btnCall;
      TextView btnCall = ViewBindings.findChildViewById(rootView, id);
      if (btnCall != null) {
         id = R.id.btnSend;
         Button btnSend = ViewBindings.findChildViewById(rootView, id);
         if (btnSend != null) {
            id = R.id.btnSendPhoto;
            TextView btnSendPhoto = ViewBindings.findChildViewById(rootView, id);
            if (btnSendPhoto != null) {
               id = R.id.emojiBar;
               LinearLayout emojiBar = ViewBindings.findChildViewById(rootView, id);
               if (emojiBar != null) {
                  id = R.id.etMessage;
                  EditText etMessage = ViewBindings.findChildViewById(rootView, id);
                  if (etMessage != null) {
                     id = R.id.ivChatAvatar;
                     ImageView ivChatAvatar = ViewBindings.findChildViewById(rootView, id);
                     if (ivChatAvatar != null) {
                        id = R.id.rvMessages;
                        RecyclerView rvMessages = ViewBindings.findChildViewById(rootView, id);
                        if (rvMessages != null) {
                           id = R.id.toolbar;
                           Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                           if (toolbar != null) {
                              id = R.id.tvChatName;
                              TextView tvChatName = ViewBindings.findChildViewById(rootView, id);
                              if (tvChatName != null) {
                                 id = R.id.tvChatStatus;
                                 TextView tvChatStatus = ViewBindings.findChildViewById(rootView, id);
                                 if (tvChatStatus != null) {
                                    // The cast to LinearLayout comes after every child lookup has
                                    // succeeded, so a different top element in the layout shows up
                                    // as ClassCastException, not as the missing-view exception.
                                    return new ActivityChatBinding((LinearLayout)rootView, btnCall, btnSend, btnSendPhoto, emojiBar, etMessage, ivChatAvatar, rvMessages, toolbar, tvChatName, tvChatStatus);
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

      // Converts the failing id to its resource name, such as "com.ixretia:id/etMessage", for the
      // error message.
      String missingId = rootView.getResources().getResourceName(id);
      // Reached only when some lookup returned null, so bind never returns a partly filled
      // binding.
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
