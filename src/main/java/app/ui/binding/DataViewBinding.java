/*
 * Binds a data screen made of an error view, a loading view and a RecyclerView, all inflated
 * straight into a caller's parent. inflate attaches the layout to parent and binds parent, so the
 * binding root is the caller's ViewGroup rather than a new view. bind checks the three children in
 * the order error, loading, recycler and throws naming the first one absent; only when all are
 * found is the holder built.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvinia.beacon.internal.presentation.common.widget.BeaconLoadingView;
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView;
import com.melvinia.beacon.ui.R;

public final class DataViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ErrorView errorView;

  @NonNull
  public final BeaconLoadingView loadingView;

  @NonNull
  public final RecyclerView recyclerView;

  private DataViewBinding(@NonNull View rootView, @NonNull ErrorView errorView,
      @NonNull BeaconLoadingView loadingView, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.errorView = errorView;
    this.loadingView = loadingView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static DataViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Enforces the @NonNull contract explicitly, throwing with the message parent before any
    // inflation happens.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaches immediately to parent; the returned view is unused because bind reads from parent.
    inflater.inflate(R.layout.hs_beacon_view_data_view, parent);
    return bind(parent);
  }

  @NonNull
  public static DataViewBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID, reported if that view is missing.
    int id;
    // If both loadingView and recyclerView are absent, the break at loadingView fires first, so
    // only that ID is reported.
    missingId: {
      id = R.id.errorView;
      ErrorView errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.loadingView;
      BeaconLoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new DataViewBinding(rootView, errorView, loadingView, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
