/*
 * Wraps the main screen's layout in one holder. inflate builds the view tree and passes its root
 * to bind. bind checks, in a fixed order, that the content host, the bottom navigation, the three
 * page containers, the sign-out button and the user label are all present, then stores them in
 * final fields. A missing view stops binding with an exception naming its ID. So a layout change
 * that drops or renames one of these IDs fails as soon as the binding is created, not later at
 * first use of the view.
 */
package org.ixdavia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.ixdavia.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout host;

  @NonNull
  public final BottomNavigationView nav;

  @NonNull
  public final LinearLayout pageAssist;

  @NonNull
  public final ScrollView pageHistory;

  @NonNull
  public final ScrollView pageScan;

  @NonNull
  public final Button signOut;

  @NonNull
  public final TextView who;

  /**
   * Private; instances come only from bind, so each field is non-null.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout host,
      @NonNull BottomNavigationView nav, @NonNull LinearLayout pageAssist,
      @NonNull ScrollView pageHistory, @NonNull ScrollView pageScan, @NonNull Button signOut,
      @NonNull TextView who) {
    this.rootView = rootView;
    this.host = host;
    this.nav = nav;
    this.pageAssist = pageAssist;
    this.pageHistory = pageHistory;
    this.pageScan = pageScan;
    this.signOut = signOut;
    this.who = who;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns this layout's root, which bind needs, while the
    // parent, if given, still shapes its layout params; attaching happens separately only on
    // request.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block holding the ID of the first missing view.
    int id;
    // Lookups run host, nav, pageAssist, pageHistory, pageScan, signOut, who; if several views are
    // missing, only the first in this order is reported.
    missingId: {
      id = R.id.host;
      FrameLayout host = ViewBindings.findChildViewById(rootView, id);
      if (host == null) {
        break missingId;
      }

      id = R.id.nav;
      BottomNavigationView nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) {
        break missingId;
      }

      id = R.id.pageAssist;
      LinearLayout pageAssist = ViewBindings.findChildViewById(rootView, id);
      if (pageAssist == null) {
        break missingId;
      }

      id = R.id.pageHistory;
      ScrollView pageHistory = ViewBindings.findChildViewById(rootView, id);
      if (pageHistory == null) {
        break missingId;
      }

      id = R.id.pageScan;
      ScrollView pageScan = ViewBindings.findChildViewById(rootView, id);
      if (pageScan == null) {
        break missingId;
      }

      id = R.id.signOut;
      Button signOut = ViewBindings.findChildViewById(rootView, id);
      if (signOut == null) {
        break missingId;
      }

      id = R.id.who;
      TextView who = ViewBindings.findChildViewById(rootView, id);
      if (who == null) {
        break missingId;
      }

      // Casting the root assumes the layout's top element is a LinearLayout; otherwise this throws
      // ClassCastException and no holder is created.
      return new ActivityMainBinding((LinearLayout) rootView, host, nav, pageAssist, pageHistory,
          pageScan, signOut, who);
    }
    // getResourceName turns the numeric ID into its package:type/entry name for the message, for
    // example org.ixdavia:id/nav when the navigation view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
