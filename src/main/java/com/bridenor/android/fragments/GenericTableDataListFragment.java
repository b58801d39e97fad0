/*
 * Shows a drag-sortable list of generic table rows for the object code in the "arg_obj_code"
 * argument, loaded through StreetInvoiceAPI. fetchData calls the API on the network executor and
 * posts the response to a LiveData observed on the main thread; a successful response is also
 * saved through PaymentDAO on the disk executor. Dragging a row rebuilds the JSONArray with
 * renumbered "sort" values and sends the new order to the server. Tapping a row opens
 * GenericTableAddEditActivity with that row and the fragment arguments. The current list is saved
 * as a JSON string across recreation so no refetch is needed.
 */
package com.bridenor.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.bridenor.android.R;
import com.bridenor.android.activities.GenericTableAddEditActivity;
import com.bridenor.android.dao.PaymentDAO;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericTableDataListFragment extends Fragment implements AdapterView.OnItemClickListener {

  public static final String TAG = "GenericTableDataListFragment";
  private ListAdapter adapter;
  private TextView emptyText;
  private ProgressBar progressBar;
  private DragSortListView listView;
  private DragSortController mController;
  /**
   * These public settings are read only when buildController runs in onActivityCreated, so they
   * must be changed before then.
   */
  public int dragStartMode = DragSortController.ON_DOWN;
  public boolean removeEnabled = false;
  public int removeMode = DragSortController.FLING_REMOVE;
  public boolean sortEnabled = true;


  private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
    @Override
    public void drop(int from, int to) {
      // Dropping a row in its own place changes nothing and sends no request.
      if (from == to){
        return;
      }
      try {
        JSONArray jsonArray = adapter.getList();
        JSONObject movedObj = jsonArray.getJSONObject(from);

        JSONArray mArray = new JSONArray();

        JSONArray reOrderArray = new JSONArray();

        // rebuild the list with the moved item at its new position, renumbering "sort"
        for (int i = 0; i < jsonArray.length(); i++) {
          // The moved row is skipped at its old index and inserted at index to, after the row
          // already there when moving down and before it when moving up. For example, A,B,C,D with
          // from=0,to=2 gives B,C,A,D, and from=3,to=1 gives A,D,B,C.
          if (from == i) continue;
          JSONObject obj = jsonArray.optJSONObject(i);

          if (from < to) {
            // "sort" is stored as a string equal to the row's new index in mArray, so the values
            // run 0..n-1.
            obj.put("sort", String.valueOf(mArray.length()));
            mArray.put(obj);
          }

          if (to == i) {
            movedObj.put("sort", String.valueOf(mArray.length()));
            mArray.put(movedObj);
          }

          if (from > to) {
            obj.put("sort", String.valueOf(mArray.length()));
            mArray.put(obj);
          }
        }
        // The JSONObjects are the same ones the old array held, so their "sort" values were
        // changed in place.
        adapter.setList(mArray);
        adapter.notifyDataSetChanged();
        String objCode = getArguments().getString("arg_obj_code");

        // The payload holds every row's new sort with its id and the object code, not just the
        // moved row.
        for (int i = 0; i < mArray.length(); i++) {
          JSONObject obj = mArray.optJSONObject(i);
          reOrderArray.put(new JSONObject().put("sort", obj.optString("sort"))
              .put("obj_id", obj.optString("id"))
              .put("obj_code", objCode));
        }


        // The request runs off the main thread and its result is ignored; the local order is
        // already updated.
        AppExecutors.getInstance().networkIO()
            .execute(() -> {
                  StreetInvoiceAPI.saveReorderedList(reOrderArray);
                });


      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * Removal does nothing here; removeEnabled defaults to false, so removing is off unless it is
   * changed.
   */
  private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
    @Override
    public void remove(int which) {
    }
  };

  public static GenericTableDataListFragment newInstance() {
    return new GenericTableDataListFragment();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    listView = getView().findViewById(R.id.list);
    emptyText = getView().findViewById(R.id.tv_empty);
    progressBar = getView().findViewById(R.id.pb_progress);

    mController = buildController(listView);

    listView.setFloatViewManager(mController);
    listView.setOnTouchListener(mController);
    listView.setDragEnabled(true);
    listView.setDropListener(onDrop);
    listView.setRemoveListener(onRemove);
    setRetainInstance(false);
    JSONArray list = null;
    // A list saved by onSaveInstanceState is reused; if it is absent or fails to parse, list stays
    // null and the data is fetched again.
    if (savedInstanceState != null) {
      try {
        list = new JSONArray(savedInstanceState.getString("saved"));
      } catch (Exception e) {

      }
    }
    if (list != null) {
      setList(list);
      setListShown(true);
    } else {
      fetchData();
    }

    listView.setOnItemClickListener(this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (adapter != null && adapter.list != null) {
      outState.putString("saved", adapter.list.toString());
    }
  }

  public DragSortController buildController(DragSortListView dslv) {
    DragSortController controller = new DragSortController(dslv);
    controller.setDragHandleId(R.id.drag_handle);
    controller.setClickRemoveId(R.id.click_remove);
    controller.setRemoveEnabled(removeEnabled);
    controller.setSortEnabled(sortEnabled);
    controller.setDragInitMode(dragStartMode);
    controller.setRemoveMode(removeMode);
    return controller;
  }

  public void setListShown(boolean shown) {
    if (shown) {
      progressBar.setVisibility(View.GONE);
      // The empty text shows when no adapter exists yet or it has zero rows.
      if (adapter == null || adapter.getCount() == 0) {
        emptyText.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
      } else {
        emptyText.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
      }
    } else {
      listView.setVisibility(View.GONE);
      emptyText.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_list_data_list, container, false);
  }

  public void fetchData() {
    setListShown(false);
    Bundle argument = getArguments();
    MutableLiveData<Response> liveData = new MutableLiveData<>();
    // With this fragment as owner, the response is delivered only while the fragment is at least
    // started, and the observer is removed when the fragment is destroyed.
    liveData.observe(this, response -> {
      if (response != null && response.getCode() == 200) {
        // A 200 response without "det" keeps the previous list; the no-data text becomes visible
        // only if the adapter is absent or empty.
        if (response.getData().has("det")) {
          setList(response.getData().optJSONArray("det"));
        } else {
          setEmptyText(getString(R.string.err_no_data_found));
        }
        setListShown(true);

      } else {
        CommonUtils.showServerError(getContext(), response);
        setListShown(true);
      }
    });

    AppExecutors.getInstance().networkIO()
        .execute(() -> {
          Response response = StreetInvoiceAPI.fetchGenericTableData(
              argument.getString("arg_obj_code"));
          // postValue hands the response to the main thread, and the disk save below is queued
          // separately, so the two may finish in either order.
          liveData.postValue(response);
          AppExecutors.getInstance().diskIO()
              .execute(() -> {
                if (response.getCode() == 200) {
                  PaymentDAO.savePayments(response.getData());
                }
              });
        });
  }

  private void setEmptyText(String emptyText) {
    this.emptyText.setText(emptyText);
  }

  public void setList(JSONArray jsonArray) {
    // The adapter is created and attached with the first data; later calls swap its array and
    // refresh.
    if (adapter == null) {
      adapter = new ListAdapter(getActivity());
      adapter.setList(jsonArray);
      listView.setAdapter(adapter);
    } else {
      adapter.setList(jsonArray);
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The clicked row's JSONObject and the original arguments go to the edit screen, with request
    // code 1.
    startActivityForResult(GenericTableAddEditActivity.getIntent(
        getActivity(),
        getArguments(),
        (JSONObject) adapter.getItem(position)),
        1);
  }

  private class ListAdapter extends BaseAdapter {

    private JSONArray list;
    private LayoutInflater inflater;

    public ListAdapter(Context context) {
      inflater = LayoutInflater.from(context);
    }

    public JSONArray getList() {
      return list;
    }

    public void setList(JSONArray list) {
      this.list = list;
    }

    @Override
    public int getCount() {
      // The list is always set before the adapter is attached, because setList assigns it before
      // setAdapter.
      return list.length();
    }

    @Override
    public Object getItem(int position) {
      try {
        return list.get(position);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return null;
    }

    @Override
    public long getItemId(int position) {
      try {
        // optLong gives 0 when "id" is missing or not numeric.
        return list.getJSONObject(position).optLong("id");
      } catch (Exception e) {
        e.printStackTrace();
      }
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder;
      // General ListView optimization code.
      JSONObject jsonObject = null;
      try {
        jsonObject = list.getJSONObject(position);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // Rows are inflated once and their TextView is cached in a ViewHolder tag for reuse.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.row_data_list, null);
        viewHolder = new ViewHolder();
        viewHolder.name = convertView.findViewById(R.id.title);
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }
      // If the position cannot be read as an object, a recycled row keeps its old text.
      if (jsonObject != null) {
        viewHolder.name.setText(jsonObject.optString("desc"));
      }

      return convertView;
    }

    class ViewHolder {

      TextView name;
    }
  }

}
