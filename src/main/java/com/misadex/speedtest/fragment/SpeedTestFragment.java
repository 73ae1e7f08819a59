/*
 * Runs a timed download speed test from the begin button and feeds each speed sample into a gauge,
 * a reverse progress bar and a running average, then saves that average as a history record and
 * resets the screen. The first click waits three seconds and then runs SpeedTestTask, which puts a
 * TransferListener on the engine built in onCreateView, starts one download and schedules a stop
 * on the shared Timer after 15 seconds. Every later click goes through startDownloadTest instead,
 * which builds a new engine and passes a ProgressListener to its repeat download. Both paths share
 * the tier flags, totalMbps, sampleCount and averageSpeed fields and change the views only through
 * runOnUiThread.
 */
package com.misadex.speedtest.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.misadex.speedtest.R;
import com.misadex.speedtest.SpeedometerView.GaugeView;
import com.misadex.speedtest.database.HistoryDatabase;
import com.misadex.speedtest.engine.ErrorType;
import com.misadex.speedtest.engine.ProgressListener;
import com.misadex.speedtest.engine.SpeedTestEngine;
import com.misadex.speedtest.engine.TransferListener;
import com.misadex.speedtest.engine.TransferStats;
import com.misadex.speedtest.roundcorner.RoundCornerProgressBar;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that runs the download speed test, shows the speed on a gauge
 * and stores the result in the history database.
 */
public class SpeedTestFragment extends Fragment implements InterstitialAdListener {


    private final Random random = new Random();
    private RoundCornerProgressBar progressBar;
    ImageView pingImage, downloadImage, uploadImage;
    Button beginTestButton;
    TextView pingText, downloadText, uploadText, alertText;
    LinearLayout progressLayout;
    SpeedTestEngine engine;
    Timer timer;
    String networkType, startTime;
    /**
     * Each flag stays true until the gauge range has been widened past its threshold; in this
     * class they are only ever set to false, never back to true.
     */
    boolean tier5Shown = true, tier10Shown = true, tier15Shown = true, tier20Shown = true;
    /**
     * totalMbps is the sum of the Mbps samples so far, and averageSpeed is that sum divided by
     * sampleCount; averageSpeed is the value written to history.
     */
    double totalMbps = 0, averageSpeed;
    int sampleCount = 0;
    /**
     * Set to false by the first click and never set back, so every click after the first one takes
     * the startDownloadTest path.
     */
    boolean readyToStart = true;
    String lastAverage;
    Animation blinkAnimation;
    private GaugeView gaugeView;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;

    /**
     * Creates a new interstitial on each call, with the placement id from the test_done string,
     * and makes this fragment its listener so onAdLoaded can show it; only onDownloadError's UI
     * runnable calls this.
     */
    private void showInterstitialAd() {
        interstitialAd = new InterstitialAd(getActivity(), getString(R.string.test_done));
        interstitialAd.setAdListener(this);
        interstitialAd.loadAd();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Shows the ad as soon as it has loaded; the field points to the ad created by the latest
        // showInterstitialAd call.
        interstitialAd.show();
    }

    /**
     * A failed ad load is ignored, so no ad appears and the test flow is not affected.
     */
    @Override
    public void onError(Ad ad, AdError error) {
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Binds the views, hides the result texts and the progress area, loads the banner, records the
     * connected network type, builds the engine and wires the begin button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_speed_test, container, false);
        gaugeView = (GaugeView) view.findViewById(R.id.gauge_view);
        gaugeView.setTargetValue(0.0f);
        gaugeView.getDefaultFaceColor();
        gaugeView.getDefaultFaceBorderPaint();

        progressBar = (RoundCornerProgressBar) view.findViewById(R.id.rounded_progressbar);

        pingImage = (ImageView) view.findViewById(R.id.iv_ping_img);
        downloadImage = (ImageView) view.findViewById(R.id.iv_download_img);
        uploadImage = (ImageView) view.findViewById(R.id.iv_upload_img);
        beginTestButton = (Button) view.findViewById(R.id.btn_speedtest_begin_test);
        beginTestButton.setVisibility(View.VISIBLE);
        pingText = (TextView) view.findViewById(R.id.tv_ping_txt);
        downloadText = (TextView) view.findViewById(R.id.tv_download_txt);
        uploadText = (TextView) view.findViewById(R.id.tv_upload_txt);
        // All three result texts start hidden; a click reveals only downloadText, because only the
        // download is measured.
        pingText.setVisibility(View.GONE);
        downloadText.setVisibility(View.GONE);
        uploadText.setVisibility(View.GONE);
        progressLayout = (LinearLayout) view.findViewById(R.id.ll_progress_bottom);
        alertText = (TextView) view.findViewById(R.id.tv_speedtst_alert_txt);
        progressLayout.setVisibility(View.GONE);
        alertText.setVisibility(View.GONE);


        // The banner uses the application context and the main_banner placement id, and it is
        // added to the activityLayout container and loaded right away.
        bannerAd = new AdView(getActivity().getApplicationContext(), getString(R.string.main_banner), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = (LinearLayout) view.findViewById(R.id.activityLayout);
        adContainer.addView(bannerAd);
        bannerAd.loadAd();

        try {
            // If the animation fails to load, the error is only printed and alertText is shown
            // without blinking.
            blinkAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink_anim);
            alertText.setAnimation(blinkAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Get all network information
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network entry is checked, so when several are connected the last WIFI or MOBILE
        // one in array order wins; if none is connected, networkType stays null and is passed to
        // insertRecord as null.
        NetworkInfo[] netInfoArray = connectivityManager.getAllNetworkInfo();
        for (NetworkInfo netInfo : netInfoArray) {
            // Type names are compared ignoring case, so "wifi" and "WiFi" both match.
            if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
                if (netInfo.isConnected()) {
                    networkType = "wifi";
                    Log.d("SpeedTestFragment", "Network type  = " + networkType);
                }
            if (netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                if (netInfo.isConnected()) {
                    networkType = "mobile";
                    Log.d("SpeedTestFragment", "Network type  = " + networkType);
                }
        }

        // A failure in the constructor is only printed and leaves engine null.
        try {
            engine = new SpeedTestEngine();
        } catch (Exception e) {
            e.printStackTrace();
        }

        beginTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (readyToStart) {
                    // This timeout is set only on the first engine; startDownloadTest replaces the
                    // engine and does not set it again.
                    engine.setTimeout(5000);
                    readyToStart = false;
                    beginTestButton.setVisibility(View.GONE);
                    alertText.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.VISIBLE);
                    downloadImage.setVisibility(View.GONE);
                    downloadText.setVisibility(View.VISIBLE);
                    // The Handler is created on the UI thread, so the runnable runs there three
                    // seconds later, while the alert text and progress layout are already showing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Calendar cal = Calendar.getInstance();
                            // This is a 12-hour clock with an AM/PM marker. Later runs set
                            // startTime again in startDownloadTest.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa");
                            startTime = sdf.format(cal.getTime());

                            // The timer has to exist before SpeedTestTask starts, because runTest
                            // schedules its 15-second stop task on this same timer.
                            timer = new Timer();


                            TimerTask t = new TimerTask() {
                                @Override
                                public void run() {

                                }

                            };

                            // Starts the timer's thread at once; the task repeats every 1000 ms,
                            // and the same thread later runs the stop task.
                            timer.scheduleAtFixedRate(t, 0, 1000);

                            // execute runs doInBackground, and so runTest, on an AsyncTask
                            // background thread.
                            new SpeedTestTask().execute();
                        }
                    }, 3000);

                } else {
                    // Repeat clicks get no three-second delay and do not use the Timer; the test
                    // starts immediately.
                    beginTestButton.setVisibility(View.GONE);
                    alertText.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.VISIBLE);
                    downloadImage.setVisibility(View.GONE);
                    downloadText.setVisibility(View.VISIBLE);
                    startDownloadTest();
                }

            }
        });

        pingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs a repeated download on a new engine. The totals and start time are reset first so the
     * record covers only this run.
     */
    private void startDownloadTest() {

        // The sums and the start time are cleared so the average and the stored record cover only
        // this run.
        totalMbps = 0;
        sampleCount = 0;
        startTime = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa").format(Calendar.getInstance().getTime());

        // A new engine is used here, so the TransferListener that SpeedTestTask put on the earlier
        // engine does not receive this run's reports.
        engine = new SpeedTestEngine();

        // onReport updates the gauge, the average and the progress bar for each report, and
        // onFinish saves the average and restores the idle screen.
        engine.startDownloadRepeat("2.testdebit.info", 80, "/fichiers/10Mo.dat", 15000, 1000, new ProgressListener() {

            @Override
            public void onFinish(TransferStats stats) {

                // Both the UI post and the database write sit in this try, so an exception from
                // either, including getActivity() returning null after the fragment is detached,
                // is printed instead of thrown.
                try {

                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The pattern keeps at most two decimals and drops trailing zeros, so
                            // 3.14159 shows as "3.14" and 5.0 shows as "5".
                            String yourFormattedString = new DecimalFormat("#.##").format(averageSpeed);
                            downloadText.setText(yourFormattedString);
                        }
                    });

                    HistoryDatabase dbo = new HistoryDatabase(getActivity());
                    // The average is stored as its String form, so 4.5 becomes "4.5"; startTime is
                    // the time stamp set when this run began.
                    dbo.insertRecord(networkType, "0", startTime, String.valueOf(averageSpeed), "0.0");
                    dbo.close();
                    Log.d("SpeedTestFragment", "Speed test data inserted from repeat download....");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Only the value and the progress are reset; the gauge range stays as wide
                        // as this run made it.
                        gaugeView.setTargetValue(0.00f);
                        progressBar.setProgress(0f);
                        beginTestButton.setVisibility(View.VISIBLE);
                        alertText.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                    }
                });


            }

            @Override
            public void onReport(final TransferStats stats) {

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Bits per second are divided by 1024 twice, so 5,242,880 bit/s gives 5.0
                        // Mbps.
                        double mbpsValue = stats.getBitRate() / 1024.0 / 1024.0;


                        // widen the gauge scale once the speed passes each threshold
                        if (tier5Shown && mbpsValue > 5) {
                            // Because of the else-if chain, at most one widening happens per
                            // report: a first sample of 12 Mbps only sets 0–10, and the next
                            // sample above 10 sets 0–15.
                            gaugeView.setRange(0f, 10.0f);
                            tier5Shown = false;

                        } else if (tier10Shown && mbpsValue > 10) {
                            gaugeView.setRange(0f, 15.0f);
                            tier10Shown = false;

                        } else if (tier15Shown && mbpsValue > 15) {
                            gaugeView.setRange(0f, 20.0f);
                            tier15Shown = false;

                        } else if (tier20Shown && mbpsValue > 20) {
                            gaugeView.setRange(0f, 100.0f);
                            tier20Shown = false;
                        }

                        totalMbps = totalMbps + mbpsValue;


                        sampleCount = sampleCount + 1;

                        Log.d("SpeedTestFragment", "Total value = " + mbpsValue + "\n\n  counter value  = => " + sampleCount);

                        // The sum goes through String and Float, so it is rounded to float
                        // precision before the division; sampleCount is at least 1 here, and
                        // samples 4, 6 and 8 give 18 / 3 = 6.0.
                        averageSpeed = Float.valueOf(String.valueOf(totalMbps)) / sampleCount;
                        Log.d("SpeedTestFragment", "Average speed of download  ==>>> " + averageSpeed);

                        lastAverage = String.valueOf(averageSpeed);


                        // The gauge takes a float, so the double sample is converted through its
                        // String form.
                        gaugeView.setTargetValue(Float.valueOf(String.valueOf(mbpsValue)));
                        String yourFormattedString = new DecimalFormat("#.##").format(mbpsValue);
                        downloadText.setText(yourFormattedString);

                        TransferStats currentTransferStats = engine.getCurrentStats();

                        // elapsed time in seconds
                        long elapsed = ((currentTransferStats.getReportTime() - currentTransferStats.getStartTime())) / 1000;


                        progressBar.setReverse(true);
                        // A maximum of 15 makes one unit equal one second, so the bar fills over a
                        // 15-second run.
                        progressBar.setMax(15);
                        progressBar.setProgress(elapsed);

                    }
                });
            }
        });
    }


    /**
     * runTest does its setup on a background thread and returns at once: it registers the
     * listener, starts the download and schedules the stop, and the listener callbacks then drive
     * the UI.
     */
    class SpeedTestTask extends AsyncTask<Void, Void, String> {

        protected String runTest(Void... params) {


            engine.setTransferListener(new TransferListener() {

                @Override
                public void onDownloadProgress(float percent, TransferStats stats) {

                    System.out.println("onDownloadProgress percentage = " + percent);

                    // Kbps is bits per second divided by 1024 once, so 5,242,880 bit/s gives 5120
                    // kbps and 5.0 Mbps.
                    double kbpsValue = stats.getBitRate() / 1024.0;
                    double mbpsValue = stats.getBitRate() / 1024.0 / 1024.0;

                    Log.d("SpeedTestFragment", "Download progress data =>> kbps value =>  " + kbpsValue + "\n mbps value  =>  " + mbpsValue);
                    System.out.println("onDownloadProgress Download BIT RATE = " + stats.getBitRate());
                    System.out.println("onDownloadProgress Download OCTET RATE = " + stats.getOctetRate());

                    // The sample is captured by the runnable, and all changes to the gauge, the
                    // sums and the text happen on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // widen the gauge scale once the speed passes each threshold
                            if (tier5Shown && mbpsValue > 5) {
                                gaugeView.setRange(0f, 10.0f);
                                tier5Shown = false;

                            } else if (tier10Shown && mbpsValue > 10) {
                                gaugeView.setRange(0f, 15.0f);
                                tier10Shown = false;

                            } else if (tier15Shown && mbpsValue > 15) {
                                gaugeView.setRange(0f, 20.0f);
                                tier15Shown = false;

                            } else if (tier20Shown && mbpsValue > 20) {
                                gaugeView.setRange(0f, 100.0f);
                                tier20Shown = false;
                            }

                            totalMbps = totalMbps + mbpsValue;

                            sampleCount = sampleCount + 1;

                            Log.d("SpeedTestFragment", "Total value = " + mbpsValue + "\n\n  counter value  = => " + sampleCount);

                            // The same float-precision average as in onReport; both paths write to
                            // the shared fields.
                            averageSpeed = Float.valueOf(String.valueOf(totalMbps)) / sampleCount;
                            Log.d("SpeedTestFragment", "Average speed of download  ==>>> " + averageSpeed);

                            lastAverage = String.valueOf(mbpsValue);

                            gaugeView.setTargetValue(Float.valueOf(String.valueOf(mbpsValue)));
                            String yourFormattedString = new DecimalFormat("#.##").format(mbpsValue);
                            downloadText.setText(yourFormattedString);


                            TransferStats currentTransferStats = engine.getCurrentStats();

                            // elapsed time in seconds
                            long elapsed = ((currentTransferStats.getReportTime() - currentTransferStats.getStartTime())) / 1000;
                            progressBar.setReverse(true);
                            progressBar.setMax(15);
                            progressBar.setProgress(elapsed);
                        }
                    });
                }

                @Override
                public void onDownloadComplete(long bytes, final float bitRate, float bytesRate) {

                    final double kbpsValue = bitRate / 1024.0;
                    final double mbpsValue = bitRate / 1024.0 / 1024.0;

                    Log.e("SpeedTestFragment", "Download Speed in kbps = " + kbpsValue + "\n Mbps =  " + mbpsValue);

                    System.out.println("download transfer rate  : " + bitRate + " bps");
                    System.out.println("download transfer rate  : " + bytesRate + "Bps");

                    Log.d("SpeedTestFragment", "value = " + String.valueOf(kbpsValue));

                    String yourFormattedString = new DecimalFormat("#.##").format(mbpsValue);

                    // All four flags are cleared, so no later run in this fragment widens the
                    // gauge range again.
                    tier5Shown = false;
                    tier10Shown = false;
                    tier15Shown = false;
                    tier20Shown = false;
                    Log.d("SpeedTestFragment", "Boolen values  = " + tier5Shown + " " + tier10Shown + " " + tier15Shown + " " + tier20Shown);

                    // The database is written on the thread that delivered this callback, not
                    // through runOnUiThread.
                    HistoryDatabase dbo = new HistoryDatabase(getActivity());
                    dbo.insertRecord(networkType, "0", startTime, String.valueOf(averageSpeed), "0.0");
                    dbo.close();
                    Log.d("SpeedTestFragment", "Speed test data inserted");


                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Log.d("SpeedTestFragment", "Download received runnable thread called....");
                            downloadText.setText(yourFormattedString);
                            gaugeView.setTargetValue(0.00f);
                            progressBar.setProgress(0f);
                            beginTestButton.setVisibility(View.VISIBLE);
                            alertText.setVisibility(View.GONE);
                            progressLayout.setVisibility(View.GONE);
                        }
                    });


                }

                @Override
                public void onDownloadError(ErrorType type, String errorMessage) {

                    System.out.println("Download error " + type + " occured with message : " + errorMessage);

                    // For every error type except FORCE_CLOSE_SOCKET the timer is cancelled, which
                    // also drops the pending stop task.
                    if (type != ErrorType.FORCE_CLOSE_SOCKET) {

                        if (timer != null) {

                            timer.purge();
                            timer.cancel();

                        }
                    }

                    try {

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Shows the average reached before the error; on a first run with
                                // no samples that is 0.0, which formats as "0".
                                String yourFormattedString = new DecimalFormat("#.##").format(averageSpeed);
                                downloadText.setText(yourFormattedString);
                                // The interstitial is requested only from this error path.
                                showInterstitialAd();
                            }
                        });
                        // A record is saved even after an error, holding whatever average had been
                        // reached.
                        HistoryDatabase dbo = new HistoryDatabase(getActivity());
                        dbo.insertRecord(networkType, "0", startTime, String.valueOf(averageSpeed), "0.0");
                        dbo.close();
                        Log.d("SpeedTestFragment", "Speed test data inserted");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            gaugeView.setTargetValue(0.00f);
                            progressBar.setProgress(0f);
                            beginTestButton.setVisibility(View.VISIBLE);
                            alertText.setVisibility(View.GONE);
                            progressLayout.setVisibility(View.GONE);
                        }
                    });


                }

                @Override
                public void onUploadComplete(long bytes, float bitRate, float bytesRate) {
                    final double kbpsValue = bitRate / 1024.0;
                    final double mbpsValue = bitRate / 1024.0 / 1024.0;

                    Log.e("SpeedTestFragment", "Upload Speed in kbps = " + kbpsValue + "\n Mbps =  " + mbpsValue);

                    System.out.println("upload transfer rate  : " + bitRate + " bps");
                    System.out.println("upload transfer rate  : " + bytesRate + "Bps");
                }

                @Override
                public void onUploadError(ErrorType type, String errorMessage) {
                    System.out.println("Upload error " + type + " occured with message : " + errorMessage);
                    if (type != ErrorType.FORCE_CLOSE_SOCKET) {

                        if (timer != null) {

                            timer.purge();
                            timer.cancel();
                        }
                    }
                }
            });

            try {

                // Connection failures thrown here are only printed; the stop task below is still
                // scheduled.
                engine.downloadFile("2.testdebit.info", 80, "/fichiers/10Mo.dat");

            } catch (Exception ex) {
                ex.printStackTrace();
            }


            // Stops the engine and the timer when the test time is over.
            TimerTask stopTask = new TimerTask() {
                public void run() {

                    engine.stop();

                    if (timer != null) {
                        try {
                            timer.cancel();
                            timer.purge();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                }
            };

            // This needs the timer created in the click handler and not yet cancelled;
            // java.util.Timer.schedule throws IllegalStateException on a cancelled timer.
            timer.schedule(stopTask, 15 * 1000);  // stop the test after 15 seconds

            Log.d("SpeedTestFragment", "Speed test duration  = " + (15) * 1000);


            return null;
        }

        /**
         * result is always null, because runTest returns null.
         */
        protected void showResult(String result) {
            Log.d("SpeedTestFragment", "test finished = " + (15) * 1000);
            super.onPostExecute(result);
        }


        /**
         * Hands the whole setup to runTest, which returns right after scheduling the stop rather
         * than when the test ends.
         */
        @Override
        protected String doInBackground(Void... voids) {

            return runTest();
        }

        /**
         * Runs on the UI thread as soon as runTest returns, which is long before the 15-second
         * test finishes.
         */
        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }
    }

}
