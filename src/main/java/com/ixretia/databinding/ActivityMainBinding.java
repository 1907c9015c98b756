/*
 * Maps the activity_main layout onto typed fields: a CoordinatorLayout holding an app bar, a
 * search view, the contact list, and labels for the user's own name, status and online count. An
 * inflate overload creates the tree and forwards its root to bind. bind resolves the ten required
 * children by id in turn and stops at the first one missing. Only a tree with all ten yields a
 * binding. Its fields then stay fixed for its lifetime, while the views they point to remain
 * mutable.
 */
package com.ixretia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.ixretia.R;

public final class ActivityMainBinding implements ViewBinding {
   public final AppBarLayout appBarLayout;
   public final ImageView ivMyAvatar;
   /**
    * Private, as in the other bindings. getRoot returns it typed as CoordinatorLayout.
    */
   private final CoordinatorLayout rootView;
   public final RecyclerView rvContacts;
   public final SearchView searchView;
   public final Toolbar toolbar;
   public final TextView tvAppTitle;
   /**
    * Typed as LinearLayout, so callers get a container here, not a TextView. The element with this
    * id in activity_main must be a LinearLayout or a subclass of it.
    */
   public final LinearLayout tvEmptyHint;
   public final TextView tvMyName;
   public final TextView tvMyStatus;
   public final TextView tvOnlineCount;

   private ActivityMainBinding(CoordinatorLayout rootView, AppBarLayout appBarLayout, ImageView ivMyAvatar, RecyclerView rvContacts, SearchView searchView, Toolbar toolbar, TextView tvAppTitle, LinearLayout tvEmptyHint, TextView tvMyName, TextView tvMyStatus, TextView tvOnlineCount) {
      this.rootView = rootView;
      this.appBarLayout = appBarLayout;
      this.ivMyAvatar = ivMyAvatar;
      this.rvContacts = rvContacts;
      this.searchView = searchView;
      this.toolbar = toolbar;
      this.tvAppTitle = tvAppTitle;
      this.tvEmptyHint = tvEmptyHint;
      this.tvMyName = tvMyName;
      this.tvMyStatus = tvMyStatus;
      this.tvOnlineCount = tvOnlineCount;
   }

   /**
    * Returns the same view that bind received, so setting it as the content view shows exactly the
    * tree the fields point into.
    */
   public CoordinatorLayout getRoot() {
      return this.rootView;
   }

   public static ActivityMainBinding inflate(LayoutInflater inflater) {
      // Uses no parent, so layout parameters declared on the root element are dropped until the
      // caller adds the view to a container.
      return inflate(inflater, null, false);
   }

   public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // Inflates unattached so that root is the CoordinatorLayout itself. Attaching here would
      // make inflate return the parent, which bind would then search and cast.
      View root = inflater.inflate(R.layout.activity_main, parent, false);
      if (attachToParent) {
         // parent must be non-null when attachToParent is true. The view is added as the parent's
         // last child before the lookups run.
         parent.addView(root);
      }

      return bind(root);
   }

   /**
    * Lookups run in the order of the fields, and id always holds the id being checked. After a
    * miss, id identifies the first view that is absent. Changing a view's type in the layout
    * without updating its variable here throws ClassCastException.
    */
   public static ActivityMainBinding bind(View rootView) {
      int id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout != null) {
         id = R.id.ivMyAvatar;
         ImageView ivMyAvatar = ViewBindings.findChildViewById(rootView, id);
         if (ivMyAvatar != null) {
            id = R.id.rvContacts;
            RecyclerView rvContacts = ViewBindings.findChildViewById(rootView, id);
            if (rvContacts != null) {
               id = R.id.searchView;
               SearchView searchView = ViewBindings.findChildViewById(rootView, id);
               if (searchView != null) {
                  id = R.id.toolbar;
                  Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                  if (toolbar != null) {
                     id = R.id.tvAppTitle;
                     TextView tvAppTitle = ViewBindings.findChildViewById(rootView, id);
                     if (tvAppTitle != null) {
                        id = R.id.tvEmptyHint;
                        LinearLayout tvEmptyHint = ViewBindings.findChildViewById(rootView, id);
                        if (tvEmptyHint != null) {
                           id = R.id.tvMyName;
                           TextView tvMyName = ViewBindings.findChildViewById(rootView, id);
                           if (tvMyName != null) {
                              id = R.id.tvMyStatus;
                              TextView tvMyStatus = ViewBindings.findChildViewById(rootView, id);
                              if (tvMyStatus != null) {
                                 id = R.id.tvOnlineCount;
                                 TextView tvOnlineCount = ViewBindings.findChildViewById(rootView, id);
                                 if (tvOnlineCount != null) {
                                    // The CoordinatorLayout cast happens only after all ten
                                    // children were found, so a wrong root type gives
                                    // ClassCastException rather than the missing-view error.
                                    return new ActivityMainBinding((CoordinatorLayout)rootView, appBarLayout, ivMyAvatar, rvContacts, searchView, toolbar, tvAppTitle, tvEmptyHint, tvMyName, tvMyStatus, tvOnlineCount);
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

      // Turns the integer id into a resource name, such as "com.ixretia:id/searchView", so the
      // exception shows which view the layout lacks.
      String missingId = rootView.getResources().getResourceName(id);
      // Reached only after a lookup returned null, so bind never returns a binding with a null
      // field.
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
