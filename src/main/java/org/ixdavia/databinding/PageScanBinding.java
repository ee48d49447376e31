/*
 * Binds the scan page to sixteen typed view fields. These cover the intro text, the photo preview
 * and capture button, and the verdict box with its title, score and body. They also cover the
 * details block with variety picker, free-text variety, place and coordinate fields and coordinate
 * note, and the save and scan-again buttons with the save message. inflate builds the page from
 * its layout and hands the root to bind. bind looks the views up one at a time in a fixed order,
 * builds the holder only when every one is found, and otherwise throws naming the first missing
 * ID, so no partial binding is ever returned.
 */
package org.ixdavia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.ixdavia.R;

public final class PageScanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button again;

  @NonNull
  public final TextView coordNote;

  @NonNull
  public final EditText coords;

  @NonNull
  public final LinearLayout details;

  @NonNull
  public final EditText place;

  @NonNull
  public final Button save;

  @NonNull
  public final TextView saveMsg;

  @NonNull
  public final TextView scanIntro;

  @NonNull
  public final ImageView shot;

  @NonNull
  public final Button takePhoto;

  @NonNull
  public final Spinner variety;

  @NonNull
  public final EditText varietyOther;

  @NonNull
  public final LinearLayout verdict;

  @NonNull
  public final TextView verdictBody;

  @NonNull
  public final TextView verdictScore;

  @NonNull
  public final TextView verdictTitle;

  /**
   * Takes the root plus sixteen views; private so that only bind, after all sixteen lookups
   * succeed, can create a holder.
   */
  private PageScanBinding(@NonNull LinearLayout rootView, @NonNull Button again,
      @NonNull TextView coordNote, @NonNull EditText coords, @NonNull LinearLayout details,
      @NonNull EditText place, @NonNull Button save, @NonNull TextView saveMsg,
      @NonNull TextView scanIntro, @NonNull ImageView shot, @NonNull Button takePhoto,
      @NonNull Spinner variety, @NonNull EditText varietyOther, @NonNull LinearLayout verdict,
      @NonNull TextView verdictBody, @NonNull TextView verdictScore,
      @NonNull TextView verdictTitle) {
    this.rootView = rootView;
    this.again = again;
    this.coordNote = coordNote;
    this.coords = coords;
    this.details = details;
    this.place = place;
    this.save = save;
    this.saveMsg = saveMsg;
    this.scanIntro = scanIntro;
    this.shot = shot;
    this.takePhoto = takePhoto;
    this.variety = variety;
    this.varietyOther = varietyOther;
    this.verdict = verdict;
    this.verdictBody = verdictBody;
    this.verdictScore = verdictScore;
    this.verdictTitle = verdictTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageScanBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's own layout attributes have no container to resolve against;
    // prefer the parent overload when one exists.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call yields the page root itself, which bind needs; attaching
    // is done separately below, only on request.
    View root = inflater.inflate(R.layout.page_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageScanBinding bind(@NonNull View rootView) {
    // Leaves the block holding the ID of the first missing view.
    int id;
    // Each step stores the ID before looking it up, so the ID is current when a null triggers the
    // break; the order is again, coordNote, coords, details, place, save, saveMsg, scanIntro,
    // shot, takePhoto, variety, varietyOther, verdict, verdictBody, verdictScore, verdictTitle.
    missingId: {
      id = R.id.again;
      Button again = ViewBindings.findChildViewById(rootView, id);
      if (again == null) {
        break missingId;
      }

      id = R.id.coordNote;
      TextView coordNote = ViewBindings.findChildViewById(rootView, id);
      if (coordNote == null) {
        break missingId;
      }

      id = R.id.coords;
      EditText coords = ViewBindings.findChildViewById(rootView, id);
      if (coords == null) {
        break missingId;
      }

      id = R.id.details;
      LinearLayout details = ViewBindings.findChildViewById(rootView, id);
      if (details == null) {
        break missingId;
      }

      id = R.id.place;
      EditText place = ViewBindings.findChildViewById(rootView, id);
      if (place == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.saveMsg;
      TextView saveMsg = ViewBindings.findChildViewById(rootView, id);
      if (saveMsg == null) {
        break missingId;
      }

      id = R.id.scanIntro;
      TextView scanIntro = ViewBindings.findChildViewById(rootView, id);
      if (scanIntro == null) {
        break missingId;
      }

      id = R.id.shot;
      ImageView shot = ViewBindings.findChildViewById(rootView, id);
      if (shot == null) {
        break missingId;
      }

      id = R.id.takePhoto;
      Button takePhoto = ViewBindings.findChildViewById(rootView, id);
      if (takePhoto == null) {
        break missingId;
      }

      id = R.id.variety;
      Spinner variety = ViewBindings.findChildViewById(rootView, id);
      if (variety == null) {
        break missingId;
      }

      id = R.id.varietyOther;
      EditText varietyOther = ViewBindings.findChildViewById(rootView, id);
      if (varietyOther == null) {
        break missingId;
      }

      id = R.id.verdict;
      LinearLayout verdict = ViewBindings.findChildViewById(rootView, id);
      if (verdict == null) {
        break missingId;
      }

      id = R.id.verdictBody;
      TextView verdictBody = ViewBindings.findChildViewById(rootView, id);
      if (verdictBody == null) {
        break missingId;
      }

      id = R.id.verdictScore;
      TextView verdictScore = ViewBindings.findChildViewById(rootView, id);
      if (verdictScore == null) {
        break missingId;
      }

      id = R.id.verdictTitle;
      TextView verdictTitle = ViewBindings.findChildViewById(rootView, id);
      if (verdictTitle == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order; the root is cast and throws
      // ClassCastException if it is not a LinearLayout.
      return new PageScanBinding((LinearLayout) rootView, again, coordNote, coords, details, place,
          save, saveMsg, scanIntro, shot, takePhoto, variety, varietyOther, verdict, verdictBody,
          verdictScore, verdictTitle);
    }
    // Example: a layout with no verdictScore view gets past the first fourteen lookups, breaks at
    // the fifteenth, and the message ends in org.ixdavia:id/verdictScore.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
