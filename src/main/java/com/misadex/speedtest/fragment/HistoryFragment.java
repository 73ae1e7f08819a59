/*
 * Shows the stored speed test history in a list, with a banner ad, a swipe to reload, a tap to
 * delete one record and a button that clears them all. onCreateView loads every record through
 * HistoryDatabase, hands that same list to a HistoryAdapter and closes the database. A swipe
 * refresh repeats this with a new helper and a new adapter. The delete dialog maps the tapped
 * position into the records list, so that list has to stay the one the adapter is showing.
 */
package com.misadex.speedtest.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.misadex.speedtest.R;
import com.misadex.speedtest.SpeedTestResult;
import com.misadex.speedtest.adapter.HistoryAdapter;
import com.misadex.speedtest.database.HistoryDatabase;

import java.util.ArrayList;

public class HistoryFragment extends Fragment {

    ListView listView;
    private HistoryDatabase database;
    boolean metricUnits;
    SharedPreferences preferences;
    TextView downloadUnitView, uploadUnitView;
    FloatingActionButton deleteButton;
    SwipeRefreshLayout refreshLayout;
    private AdView bannerAd;
    /**
     * The same list object the current adapter displays; onRefresh replaces both together so that
     * positions keep matching.
     */
    private ArrayList<SpeedTestResult> records;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.fragment_history, container, false);

        preferences = getActivity().getSharedPreferences("PREF_MAIN", Context.MODE_PRIVATE);
        metricUnits = preferences.getBoolean("PREF_UNIT_VALUE", true);

        database = new HistoryDatabase(getActivity());
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        downloadUnitView = (TextView) view.findViewById(R.id.tv_history_download_unit);
        uploadUnitView = (TextView) view.findViewById(R.id.tv_history_upload_unit);

        // The banner is built on the application context with the placement id from the
        // history_banner string, and it is added to the activityLayout container before it loads.
        bannerAd = new AdView(getActivity().getApplicationContext(), getString(R.string.history_banner), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = (LinearLayout) view.findViewById(R.id.activityLayout);
        adContainer.addView(bannerAd);
        bannerAd.loadAd();

        listView = (ListView) view.findViewById(R.id.lv_history_list);
        deleteButton = (FloatingActionButton) view.findViewById(R.id.fab_delete);

        records = database.getAllRecords();
        HistoryAdapter adapter = new HistoryAdapter(getActivity(), records);
        listView.setAdapter(adapter);
        // Later deletes still work after this close, because the helper reopens the database when
        // deleteRecord or clearRecords asks for it.
        database.close();

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new helper replaces the field, so from now on the delete handlers use this
                // one.
                database = new HistoryDatabase(getActivity());
                records = database.getAllRecords();
                HistoryAdapter adapter = new HistoryAdapter(getActivity(), records);
                listView.setAdapter(adapter);
                database.close();
                // Stops the spinner the swipe started; without this call the refresh indicator
                // stays visible.
                refreshLayout.setRefreshing(false);
            }
        });

        /*
            Item Click of Listview
         */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDeleteDialog(position);
            }
        });

        /*
            Item Click of Clear All History Button
         */
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows are removed from the database only. The current list and adapter keep
                // showing them until a swipe refresh reloads.
                database.clearRecords();
                Toast.makeText(getActivity(), "All Records Deleted Sucessfully!", Toast.LENGTH_LONG).show();
            }
        });

        return view;
    }

    /*
    Custom dialog for History fragment
     */
    private void showDeleteDialog(final int position) {
        final Dialog customDialog = new Dialog(getActivity());
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setContentView(R.layout.custom_dialog_delete);
        customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button cancelBtn = (Button) customDialog.findViewById(R.id.btn_cancel);
        Button okBtn = (Button) customDialog.findViewById(R.id.btn_ok);

        Log.d("HistoryFragment", "Value of list item selected = "+ position);

        //Cancel button of Custom Dialog
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });

        //Ok Button of Custom Dialog
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position indexes the records list the adapter displays, so the id comes from
                // the row the user tapped. The list itself is not changed after the delete.
                database.deleteRecord(records.get(position).getId());
                Toast.makeText(getActivity(), "Record Deleted Successfully", Toast.LENGTH_SHORT).show();
                customDialog.dismiss();
            }
        });

        customDialog.show();
    }
}
