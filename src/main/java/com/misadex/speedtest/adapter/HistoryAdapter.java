/*
 * Turns stored speed test results into history rows for a ListView, building one freshly inflated
 * row per position. getView reads each record's type, time, download, upload and ping strings,
 * reformats the time and the download figure, and picks an icon from the type. The context is cast
 * to Activity to reach its layout inflater, so it must be an Activity.
 */
package com.misadex.speedtest.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.misadex.speedtest.R;
import com.misadex.speedtest.SpeedTestResult;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * @Purpose:
 * This is History Adapter Class
 */

public class HistoryAdapter extends BaseAdapter {
    Context context;
    /**
     * Held by reference from the caller; getCount and getView index straight into this list.
     */
    ArrayList<SpeedTestResult> records;
    boolean metricUnits;
    SharedPreferences preferences;

    public HistoryAdapter(Context context,ArrayList<SpeedTestResult> records) {
        this.context = context;
        this.records = records;

    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than a record, so callers look records up in their own list
        // by position, as the fragment does.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // A new row is inflated on every call; convertView is not used, and the holder only groups
        // the views found below for this call.
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.list_history, parent, false);
        ViewHolder viewHolder = new ViewHolder();

        preferences = context.getSharedPreferences("PREF_MAIN", Context.MODE_PRIVATE);
        metricUnits = preferences.getBoolean("PREF_UNIT_VALUE", true);

        viewHolder.typeView = (TextView) view.findViewById(R.id.tv_speedt_type);
        viewHolder.dateView = (TextView) view.findViewById(R.id.tv_speedt_time);
        viewHolder.extraTimeView = (TextView) view.findViewById(R.id.tv_speedt_time1);
        viewHolder.downloadView = (TextView) view.findViewById(R.id.tv_speedt_download);
        viewHolder.uploadView = (TextView) view.findViewById(R.id.tv_speedt_upload);
        viewHolder.pingView = (TextView) view.findViewById(R.id.tv_speedt_ping);
        viewHolder.iconView = (ImageView) view.findViewById(R.id.iv_speedt_type);
        viewHolder.timeView = (TextView) view.findViewById(R.id.tv_speedt_timehh);

        SpeedTestResult speedTestResult = records.get(position);

        Log.d("History_Adp","Speed in adp = "+speedTestResult.getDownloadSpeed());
        //to display speedtest type
        viewHolder.typeView.setText(speedTestResult.getType());

        //to display time
        String defDate = speedTestResult.getTime();

        Log.d("time","time--"+defDate);

        // hh is the 1-12 hour field and the pattern has no AM/PM marker, so a parsed time is read
        // as AM.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss");
        Date date = null;
        try {
            date = dateFormat.parse(defDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A time that does not parse leaves the date and time views with their layout text.
        if (date != null) {
            String datetime = new SimpleDateFormat("dd-MM-yyyy").format(date);
            String time = new SimpleDateFormat("hh:mm").format(date);
            viewHolder.dateView.setText(datetime);
            viewHolder.timeView.setText(time);
        }

        try{
            // "#.##" keeps at most two decimals and drops trailing zeros: 12.3456 shows as 12.35
            // and 5.0 as 5. A null or non-numeric speed throws inside this block, and the view
            // keeps its layout text.
            DecimalFormat df = new DecimalFormat("#.##");
            double startValue= Double.parseDouble(speedTestResult.getDownloadSpeed());
            String calValue = df.format(startValue);

            viewHolder.downloadView.setText(calValue);
        }catch (Exception e){
            e.printStackTrace();
        }

        //to display upload speed
        viewHolder.uploadView.setText(speedTestResult.getUploadSpeed());

        //to display ping
        viewHolder.pingView.setText(speedTestResult.getPing());

        try{
            // Only the exact lowercase string wifi selects the wifi icon, and any other type gets
            // the mobile network icon. A null type throws into the catch below, leaving the
            // layout's default image.
            if(speedTestResult.getType().equals("wifi"))
            {
                viewHolder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_ic));
            }
            else
            {
                viewHolder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.mobile_network));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return view;
    }

    static class ViewHolder {
        TextView typeView, downloadView, uploadView, pingView, dateView, extraTimeView,timeView;
        ImageView iconView;
    }
}
