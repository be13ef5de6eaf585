/*
 * Holds typed references to the stats_widget_item layout, whose root FrameLayout contains an
 * ImageView with ID background. inflate builds the layout and passes its root to bind. bind finds
 * the background view, or throws a NullPointerException naming that ID if it is absent.
 */
package me.pellania.latexcards.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.pellania.latexcards.R;

public final class StatsWidgetItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView background;

  @NonNull
  public final FrameLayout item;

  private StatsWidgetItemBinding(@NonNull FrameLayout rootView, @NonNull ImageView background,
      @NonNull FrameLayout item) {
    this.rootView = rootView;
    this.background = background;
    this.item = item;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StatsWidgetItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StatsWidgetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.stats_widget_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StatsWidgetItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The assignment inside the call records the ID, so the error path below can name it.
      ImageView background = ViewBindings.findChildViewById(rootView, id = R.id.background);
      if (background == null) {
        break missingId;
      }

      // item is the root itself, not a child looked up by ID, so item and getRoot() return the
      // same object.
      FrameLayout item = (FrameLayout) rootView;

      return new StatsWidgetItemBinding((FrameLayout) rootView, background, item);
    }
    // getResourceName turns the numeric ID back into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
