/*
 * Binds the sign-in screen's layout to typed view fields. inflate builds the view tree from the
 * layout resource and hands its root to bind, which looks up each required child by ID. bind
 * either wraps them all in one immutable holder or throws, naming the first ID it could not find.
 * Callers then reach the message text, the credential and server fields and the sign-in button
 * through the public fields, and use getRoot as the view to display.
 */
package org.ixdavia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.ixdavia.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView msg;

  @NonNull
  public final EditText pass;

  @NonNull
  public final EditText server;

  @NonNull
  public final Button signIn;

  @NonNull
  public final EditText user;

  /**
   * Private, so every instance comes from bind, which has already checked that none of these views
   * is null.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull TextView msg,
      @NonNull EditText pass, @NonNull EditText server, @NonNull Button signIn,
      @NonNull EditText user) {
    this.rootView = rootView;
    this.msg = msg;
    this.pass = pass;
    this.server = server;
    this.signIn = signIn;
    this.user = user;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflated root's layout attributes have no container to resolve
    // against; use the three-argument form when a parent is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root rather than the parent,
    // while a non-null parent still supplies layout params; the add below attaches it only when
    // asked.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Leaves the block holding the ID of the first missing view.
    int id;
    missingId: {
      id = R.id.msg;
      TextView msg = ViewBindings.findChildViewById(rootView, id);
      if (msg == null) {
        break missingId;
      }

      id = R.id.pass;
      EditText pass = ViewBindings.findChildViewById(rootView, id);
      if (pass == null) {
        break missingId;
      }

      id = R.id.server;
      EditText server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      id = R.id.signIn;
      Button signIn = ViewBindings.findChildViewById(rootView, id);
      if (signIn == null) {
        break missingId;
      }

      id = R.id.user;
      EditText user = ViewBindings.findChildViewById(rootView, id);
      if (user == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ScrollView.
      return new ActivityLoginBinding((ScrollView) rootView, msg, pass, server, signIn, user);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
