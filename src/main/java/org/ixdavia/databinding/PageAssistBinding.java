/*
 * Holds the views of the assistant page. bind fetches the ask button, the chat column, its scroll
 * container and the question field by ID and keeps them in final fields, throwing if any is
 * absent. inflate creates the page from its layout and then binds it.
 */
package org.ixdavia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.ixdavia.R;

public final class PageAssistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button ask;

  @NonNull
  public final LinearLayout chat;

  @NonNull
  public final ScrollView chatScroll;

  @NonNull
  public final EditText question;

  /**
   * Reached only through bind, after all four lookups have succeeded.
   */
  private PageAssistBinding(@NonNull LinearLayout rootView, @NonNull Button ask,
      @NonNull LinearLayout chat, @NonNull ScrollView chatScroll, @NonNull EditText question) {
    this.rootView = rootView;
    this.ask = ask;
    this.chat = chat;
    this.chatScroll = chatScroll;
    this.question = question;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageAssistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageAssistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the parent shape the root's layout params
    // while the call still returns the page root that bind expects.
    View root = inflater.inflate(R.layout.page_assist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageAssistBinding bind(@NonNull View rootView) {
    // Leaves the block holding the ID of the first missing view.
    int id;
    // Order of lookups: ask, chat, chatScroll, question; the first one that comes back null
    // decides the ID in the error.
    missingId: {
      id = R.id.ask;
      Button ask = ViewBindings.findChildViewById(rootView, id);
      if (ask == null) {
        break missingId;
      }

      id = R.id.chat;
      LinearLayout chat = ViewBindings.findChildViewById(rootView, id);
      if (chat == null) {
        break missingId;
      }

      id = R.id.chatScroll;
      ScrollView chatScroll = ViewBindings.findChildViewById(rootView, id);
      if (chatScroll == null) {
        break missingId;
      }

      id = R.id.question;
      EditText question = ViewBindings.findChildViewById(rootView, id);
      if (question == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException.
      return new PageAssistBinding((LinearLayout) rootView, ask, chat, chatScroll, question);
    }
    // A missing view is reported as a NullPointerException whose message ends in the resource
    // name, for example org.ixdavia:id/question.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
