/*
 * Wraps the inflated main screen layout and exposes its buttons, chips, switches, text views,
 * folder list and progress bar as typed final fields, so callers need no repeated id lookups. Both
 * inflate methods build the view tree from the main layout and pass its root to bind, which is the
 * single place that resolves the child views. bind looks the views up one by one and either
 * returns a fully populated instance or throws, so a caller never receives a binding with an
 * absent view. Once built, the instance holds fixed references and does no further work.
 */
package com.jalnoto.smartstorage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.jalnoto.smartstorage.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The layout's top view stays private and is reached only through getRoot; bind casts the passed
   * root to this type, so a root of any other class fails with a ClassCastException before
   * construction.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public view field is assigned once in the constructor from a value that bind has already
   * null-checked, so it stays non-null for the life of the binding.
   */
  @NonNull
  public final MaterialButton btnAddOther;

  @NonNull
  public final MaterialButton btnAddWa;

  @NonNull
  public final MaterialButton btnFree;

  @NonNull
  public final MaterialButton btnScan;

  @NonNull
  public final MaterialButton btnSyncNow;

  @NonNull
  public final Chip d30;

  @NonNull
  public final Chip d7;

  @NonNull
  public final Chip d90;

  @NonNull
  public final TextView foldersEmpty;

  /**
   * Only the container itself is fetched here; whatever rows it shows are added by callers at run
   * time.
   */
  @NonNull
  public final LinearLayout foldersList;

  @NonNull
  public final TextView freeCalc;

  @NonNull
  public final ChipGroup freeDays;

  @NonNull
  public final TextView pcStatus;

  @NonNull
  public final MaterialSwitch swCharging;

  @NonNull
  public final MaterialSwitch swWifi;

  @NonNull
  public final TextView syncLast;

  @NonNull
  public final LinearProgressIndicator syncProgress;

  @NonNull
  public final TextView syncStats;

  /**
   * Private so that instances come only through bind, which ensures every argument was actually
   * found in the tree.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnAddOther,
      @NonNull MaterialButton btnAddWa, @NonNull MaterialButton btnFree,
      @NonNull MaterialButton btnScan, @NonNull MaterialButton btnSyncNow, @NonNull Chip d30,
      @NonNull Chip d7, @NonNull Chip d90, @NonNull TextView foldersEmpty,
      @NonNull LinearLayout foldersList, @NonNull TextView freeCalc, @NonNull ChipGroup freeDays,
      @NonNull TextView pcStatus, @NonNull MaterialSwitch swCharging, @NonNull MaterialSwitch swWifi,
      @NonNull TextView syncLast, @NonNull LinearProgressIndicator syncProgress,
      @NonNull TextView syncStats) {
    this.rootView = rootView;
    this.btnAddOther = btnAddOther;
    this.btnAddWa = btnAddWa;
    this.btnFree = btnFree;
    this.btnScan = btnScan;
    this.btnSyncNow = btnSyncNow;
    this.d30 = d30;
    this.d7 = d7;
    this.d90 = d90;
    this.foldersEmpty = foldersEmpty;
    this.foldersList = foldersList;
    this.freeCalc = freeCalc;
    this.freeDays = freeDays;
    this.pcStatus = pcStatus;
    this.swCharging = swCharging;
    this.swWifi = swWifi;
    this.syncLast = syncLast;
    this.syncProgress = syncProgress;
    this.syncStats = syncStats;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same view instance on each call; nothing is inflated again.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent container and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; the parent is passed only so it can supply layout
    // params for the root, and attachment is done explicitly below instead.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attachment, so the views are already inside the parent when the
    // fields are filled.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // The labeled block serves as a shared failure exit: a null lookup breaks out of it, skipping
    // the constructor call, and control falls through to the error code after the block while id
    // still holds the failing lookup.
    missingId: {
      id = R.id.btnAddOther;
      // Lookups run in a fixed order and stop at the first miss, so if both d7 and swWifi were
      // absent the exception would name only d7.
      MaterialButton btnAddOther = ViewBindings.findChildViewById(rootView, id);
      if (btnAddOther == null) {
        break missingId;
      }

      id = R.id.btnAddWa;
      MaterialButton btnAddWa = ViewBindings.findChildViewById(rootView, id);
      if (btnAddWa == null) {
        break missingId;
      }

      id = R.id.btnFree;
      MaterialButton btnFree = ViewBindings.findChildViewById(rootView, id);
      if (btnFree == null) {
        break missingId;
      }

      id = R.id.btnScan;
      MaterialButton btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.btnSyncNow;
      MaterialButton btnSyncNow = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncNow == null) {
        break missingId;
      }

      id = R.id.d30;
      Chip d30 = ViewBindings.findChildViewById(rootView, id);
      if (d30 == null) {
        break missingId;
      }

      id = R.id.d7;
      Chip d7 = ViewBindings.findChildViewById(rootView, id);
      if (d7 == null) {
        break missingId;
      }

      id = R.id.d90;
      Chip d90 = ViewBindings.findChildViewById(rootView, id);
      if (d90 == null) {
        break missingId;
      }

      id = R.id.foldersEmpty;
      TextView foldersEmpty = ViewBindings.findChildViewById(rootView, id);
      if (foldersEmpty == null) {
        break missingId;
      }

      id = R.id.foldersList;
      LinearLayout foldersList = ViewBindings.findChildViewById(rootView, id);
      if (foldersList == null) {
        break missingId;
      }

      id = R.id.freeCalc;
      TextView freeCalc = ViewBindings.findChildViewById(rootView, id);
      if (freeCalc == null) {
        break missingId;
      }

      id = R.id.freeDays;
      ChipGroup freeDays = ViewBindings.findChildViewById(rootView, id);
      if (freeDays == null) {
        break missingId;
      }

      id = R.id.pcStatus;
      TextView pcStatus = ViewBindings.findChildViewById(rootView, id);
      if (pcStatus == null) {
        break missingId;
      }

      id = R.id.swCharging;
      MaterialSwitch swCharging = ViewBindings.findChildViewById(rootView, id);
      if (swCharging == null) {
        break missingId;
      }

      id = R.id.swWifi;
      MaterialSwitch swWifi = ViewBindings.findChildViewById(rootView, id);
      if (swWifi == null) {
        break missingId;
      }

      id = R.id.syncLast;
      TextView syncLast = ViewBindings.findChildViewById(rootView, id);
      if (syncLast == null) {
        break missingId;
      }

      id = R.id.syncProgress;
      LinearProgressIndicator syncProgress = ViewBindings.findChildViewById(rootView, id);
      if (syncProgress == null) {
        break missingId;
      }

      id = R.id.syncStats;
      TextView syncStats = ViewBindings.findChildViewById(rootView, id);
      if (syncStats == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups above succeeded.
      return new ActivityMainBinding((ScrollView) rootView, btnAddOther, btnAddWa, btnFree,
          btnScan, btnSyncNow, d30, d7, d90, foldersEmpty, foldersList, freeCalc, freeDays,
          pcStatus, swCharging, swWifi, syncLast, syncProgress, syncStats);
    }
    // getResourceName turns the numeric id into its full package, type and entry name so the
    // message identifies the view in readable form.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind and of both inflate methods get
    // either a complete binding or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
