/*
 * Binds the history page. bind finds the list container, the pending-uploads note and the sync
 * button by ID and stores them, and inflate builds the page from its layout before binding it. A
 * missing view aborts with an exception naming its ID, so callers get either all three views or
 * none.
 */
package org.ixdavia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.ixdavia.R;

public final class PageHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout historyList;

  @NonNull
  public final TextView pendingNote;

  @NonNull
  public final Button syncNow;

  /**
   * Only bind calls this, so the three view fields are never null.
   */
  private PageHistoryBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout historyList,
      @NonNull TextView pendingNote, @NonNull Button syncNow) {
    this.rootView = rootView;
    this.historyList = historyList;
    this.pendingNote = pendingNote;
    this.syncNow = syncNow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the page root, not the parent, comes back for bind; the parent
    // still supplies layout params.
    View root = inflater.inflate(R.layout.page_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageHistoryBinding bind(@NonNull View rootView) {
    // Leaves the block holding the ID of the first missing view.
    int id;
    // Checked in the order historyList, pendingNote, syncNow.
    missingId: {
      id = R.id.historyList;
      LinearLayout historyList = ViewBindings.findChildViewById(rootView, id);
      if (historyList == null) {
        break missingId;
      }

      id = R.id.pendingNote;
      TextView pendingNote = ViewBindings.findChildViewById(rootView, id);
      if (pendingNote == null) {
        break missingId;
      }

      id = R.id.syncNow;
      Button syncNow = ViewBindings.findChildViewById(rootView, id);
      if (syncNow == null) {
        break missingId;
      }

      // Throws ClassCastException if the page root is not a LinearLayout.
      return new PageHistoryBinding((LinearLayout) rootView, historyList, pendingNote, syncNow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
