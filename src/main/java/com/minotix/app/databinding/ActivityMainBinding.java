/*
 * Gives typed access to the views of the activity_main layout, whose root is a ScrollView holding
 * text inputs, date and time rows, a switch, a card and a create button. The inflate overloads
 * build the view tree from the layout resource and pass its root to bind. bind looks up eighteen
 * child views by id and only then calls the private constructor. A binding therefore exists only
 * when every listed view was found; otherwise bind throws before any object is made.
 */
package com.minotix.app.databinding;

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
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.minotix.app.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and returned through getRoot, which narrows the ViewBinding return type to
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public view field is set once in the constructor from a lookup result that bind has
   * checked for null, so callers can use the fields without null checks.
   */
  @NonNull
  public final LinearLayout brandSection;

  @NonNull
  public final MaterialButton btnCreate;

  @NonNull
  public final LinearLayout dateRow;

  @NonNull
  public final TextInputLayout descriptionLayout;

  @NonNull
  public final View dividerTop;

  @NonNull
  public final MaterialCardView ebbCard;

  @NonNull
  public final LinearLayout endTimeRow;

  @NonNull
  public final TextInputEditText etDescription;

  @NonNull
  public final TextInputEditText etTitle;

  @NonNull
  public final SwitchMaterial switchEbbinghaus;

  @NonNull
  public final LinearLayout timeRow;

  @NonNull
  public final TextInputLayout titleLayout;

  @NonNull
  public final TextView tvAppTitle;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvEndTime;

  @NonNull
  public final TextView tvFooter;

  @NonNull
  public final TextView tvResult;

  @NonNull
  public final TextView tvTime;

  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull LinearLayout brandSection,
      @NonNull MaterialButton btnCreate, @NonNull LinearLayout dateRow,
      @NonNull TextInputLayout descriptionLayout, @NonNull View dividerTop,
      @NonNull MaterialCardView ebbCard, @NonNull LinearLayout endTimeRow,
      @NonNull TextInputEditText etDescription, @NonNull TextInputEditText etTitle,
      @NonNull SwitchMaterial switchEbbinghaus, @NonNull LinearLayout timeRow,
      @NonNull TextInputLayout titleLayout, @NonNull TextView tvAppTitle, @NonNull TextView tvDate,
      @NonNull TextView tvEndTime, @NonNull TextView tvFooter, @NonNull TextView tvResult,
      @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.brandSection = brandSection;
    this.btnCreate = btnCreate;
    this.dateRow = dateRow;
    this.descriptionLayout = descriptionLayout;
    this.dividerTop = dividerTop;
    this.ebbCard = ebbCard;
    this.endTimeRow = endTimeRow;
    this.etDescription = etDescription;
    this.etTitle = etTitle;
    this.switchEbbinghaus = switchEbbinghaus;
    this.timeRow = timeRow;
    this.titleLayout = titleLayout;
    this.tvAppTitle = tvAppTitle;
    this.tvDate = tvDate;
    this.tvEndTime = tvEndTime;
    this.tvFooter = tvFooter;
    this.tvResult = tvResult;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Calls the three-argument overload with no parent and no attaching, so the root gets no layout
   * parameters from a parent and the caller must attach it, for example with
   * setContentView(binding.getRoot()).
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater: the parent only supplies layout parameters
    // for the root, and attaching is done by addView below. When attachToParent is true, parent
    // must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after attaching, so with attachToParent true the root is already in the
    // parent even if bind then throws.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Control reaches the return at the end of this block only when all eighteen lookups succeed;
    // any break skips it and falls through to the exception.
    missingId: {
      // id is assigned before each lookup so that, after a break, it still holds the id of the
      // view that was not found.
      id = R.id.brandSection;
      LinearLayout brandSection = ViewBindings.findChildViewById(rootView, id);
      if (brandSection == null) {
        break missingId;
      }

      id = R.id.btnCreate;
      MaterialButton btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      // Lookups run in a fixed order, so when several views are missing the message names the
      // first; with both dateRow and tvTime absent it reports dateRow.
      id = R.id.dateRow;
      LinearLayout dateRow = ViewBindings.findChildViewById(rootView, id);
      if (dateRow == null) {
        break missingId;
      }

      id = R.id.descriptionLayout;
      TextInputLayout descriptionLayout = ViewBindings.findChildViewById(rootView, id);
      if (descriptionLayout == null) {
        break missingId;
      }

      id = R.id.dividerTop;
      View dividerTop = ViewBindings.findChildViewById(rootView, id);
      if (dividerTop == null) {
        break missingId;
      }

      id = R.id.ebbCard;
      MaterialCardView ebbCard = ViewBindings.findChildViewById(rootView, id);
      if (ebbCard == null) {
        break missingId;
      }

      id = R.id.endTimeRow;
      LinearLayout endTimeRow = ViewBindings.findChildViewById(rootView, id);
      if (endTimeRow == null) {
        break missingId;
      }

      id = R.id.etDescription;
      TextInputEditText etDescription = ViewBindings.findChildViewById(rootView, id);
      if (etDescription == null) {
        break missingId;
      }

      id = R.id.etTitle;
      TextInputEditText etTitle = ViewBindings.findChildViewById(rootView, id);
      if (etTitle == null) {
        break missingId;
      }

      id = R.id.switchEbbinghaus;
      SwitchMaterial switchEbbinghaus = ViewBindings.findChildViewById(rootView, id);
      if (switchEbbinghaus == null) {
        break missingId;
      }

      id = R.id.timeRow;
      LinearLayout timeRow = ViewBindings.findChildViewById(rootView, id);
      if (timeRow == null) {
        break missingId;
      }

      id = R.id.titleLayout;
      TextInputLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.tvAppTitle;
      TextView tvAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAppTitle == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvEndTime;
      TextView tvEndTime = ViewBindings.findChildViewById(rootView, id);
      if (tvEndTime == null) {
        break missingId;
      }

      id = R.id.tvFooter;
      TextView tvFooter = ViewBindings.findChildViewById(rootView, id);
      if (tvFooter == null) {
        break missingId;
      }

      id = R.id.tvResult;
      TextView tvResult = ViewBindings.findChildViewById(rootView, id);
      if (tvResult == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // The cast assumes the root passed in is a ScrollView; a root of another type throws
      // ClassCastException here even when all children were found.
      return new ActivityMainBinding((ScrollView) rootView, brandSection, btnCreate, dateRow,
          descriptionLayout, dividerTop, ebbCard, endTimeRow, etDescription, etTitle,
          switchEbbinghaus, timeRow, titleLayout, tvAppTitle, tvDate, tvEndTime, tvFooter, tvResult,
          tvTime);
    }
    // getResourceName turns the numeric id into its full name in package:type/entry form, so the
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // The caller gets an exception and no partially filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
