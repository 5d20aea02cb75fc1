/*
 * Binds the no_connection layout to typed fields for its RelativeLayout root, an ImageView, a
 * retry Button and a title TextView. Both inflate overloads inflate detached, optionally add the
 * view to the parent, and then delegate to bind. bind looks up each child in turn and throws
 * NullPointerException naming the first id it cannot find.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentezo.faresabbad.quranmp3offlinecomplete.R;

public final class NoConnectionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Refers to the same object as rootView, so the root is exposed under this name as well.
   */
  @NonNull
  public final RelativeLayout emptyView;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final TextView title;

  private NoConnectionBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout emptyView, @NonNull ImageView imageView2,
      @NonNull Button retryButton, @NonNull TextView title) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.imageView2 = imageView2;
    this.retryButton = retryButton;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NoConnectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NoConnectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached returns the layout root itself; adding it afterward requires a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.no_connection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NoConnectionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // emptyView needs no lookup because the root is cast directly, so a root that is not a
      // RelativeLayout throws ClassCastException before any id check.
      RelativeLayout emptyView = (RelativeLayout) rootView;
      // id is reassigned before each lookup, so after a break it holds the missing view's id. For
      // example, if retry_button is absent, id equals R.id.retry_button and the message names it.
      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.retry_button;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new NoConnectionBinding((RelativeLayout) rootView, emptyView, imageView2, retryButton,
          title);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
