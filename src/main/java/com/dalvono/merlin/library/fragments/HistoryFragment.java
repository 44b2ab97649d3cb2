/*
 * Shows either a trend history panel or an expandable list of stored session summaries, swapped by
 * a menu item that appears only after a Bluetooth LE device has connected. onCreateView builds the
 * views, binds DalvonoService and registers with the lifecycle handler, database and current
 * session; onDestroyView undoes each of these and cancels pending tasks. Once bound, the service's
 * protocol feeds the history layout and reports new session summaries, which are saved to the
 * database and appended to the list. On resume and on device info, the list is reloaded for the
 * last connected serial and the device is asked for newer summary records. The adapter and
 * mNumRecords are shared between the main thread and a background loader, guarded by locking the
 * adapter.
 */
package com.dalvono.merlin.library.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvono.harrier.library.classes.ActivityLifeCycleHandler;
import com.dalvono.harrier.library.classes.BluetoothLEConnection;
import com.dalvono.harrier.library.classes.IProtocol;
import com.dalvono.harrier.library.classes.DalvonoService;
import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.activities.MerlinActivity;
import com.dalvono.merlin.library.database.DatabaseHelper;
import com.dalvono.merlin.library.trend.CurrentSession;
import com.dalvono.merlin.library.trend.ParameterSummary;
import com.dalvono.merlin.library.trend.SessionSummary;
import com.dalvono.merlin.library.trend.SummaryListAdapter;
import com.dalvono.merlin.library.trend.TrendProvider;
import com.dalvono.merlin.library.view.HistoryLayout;
import com.dalvono.merlin.library.view.LiveButton;
import com.dalvono.merlin.library.view.TrendTimeLine;
import com.dalvono.merlin.library.view.TrendView;

import java.util.ArrayList;
import java.util.List;

/**
 * Switches between the trend history and a list of stored session summaries for the last connected
 * device serial. It keeps both in step with the bound DalvonoService and its protocol.
 */
public class HistoryFragment extends Fragment implements
        DalvonoService.ProtocolListener, ActivityLifeCycleHandler.ActivityCallbackListener, IProtocol.TrendSessionSummaryListener, DalvonoService.DeviceListener, CurrentSession.CurrentSessionListener, DatabaseHelper.DatabaseListener {

    /**
     * Protocol taken from the bound service; null before binding, after the service disconnects
     * and after onProtocolRemoved, so each user checks it first.
     */
    private IProtocol mIProtocol;
    private TrendTimeLine mTimeLine;
    protected LiveButton mLiveButton;
    protected TrendView mPulseRate;
    protected TrendView mRespRate;
    protected TrendView mSpO2;

    private HistoryLayout mHistoryLayout;
    private LinearLayout mSessionSummaryLayout;

    private ExpandableListView mSessionSummaryList;
    private SummaryListAdapter mSessionSummaryAdapter;

    private MenuItem sessionSummaryMenuItem;
    /**
     * Fade duration in milliseconds for the cross-fade in toggleViews.
     */
    private static final int SHORT_ANIMATION_DURATION = 50;

    /**
     * Set only at the end of onServiceConnected, so onActivityStart and onActivityStop ignore
     * events until every registration is done.
     */
    private boolean mBound = false;
    private DalvonoService mService;
    private ProgressBar mProgressCircle;
    private ViewPager mPager;
    /**
     * Task references are kept so onDestroyView can cancel them.
     */
    private AsyncTask<Void, Void, Void> mFetchRecordsFromDB;
    private AsyncTask<Void, Void, Integer> mFetchRecordsFromRemoteMightySat;
    private TextView mNumRecordsView;
    private MerlinActivity mActivity;

    /**
     * Serial read from "pref_last_connected_mightysat"; 0 means none known yet. It keys database
     * loads and tags new summaries when there is no live connection.
     */
    private long mLastConnectedMightySat = 0;
    /**
     * Count shown under the list; changed on the main thread and in the background loader, in both
     * cases under the adapter lock.
     */
    private int mNumRecords = 0;

    /**
     * The presence of this key, not its value, decides whether the session summary menu item is
     * shown; onIsDeviceConnected writes it on the first LE connection.
     */
    private static final String KEY_SHOW_SESSION_SUMMARY = "pref_key_show_session_summary";

    @Override
    public void onAttach(Activity activity) {
        // The cast requires a MerlinActivity host; onCreateView uses it to find the pager.
        mActivity = (MerlinActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        mActivity = null;
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.history, menu);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        sessionSummaryMenuItem = menu.findItem(R.id.menu_session_summary);
        // Before any LE device has connected the item is hidden; otherwise its icon shows the view
        // that a tap would switch to.
        if (!sharedPref.contains(KEY_SHOW_SESSION_SUMMARY)) {
            sessionSummaryMenuItem.setVisible(false);
        }
        else {
            // setHasOptionsMenu is called only in onCreateView, so mHistoryLayout is already set
            // when the menu is built.
            if (mHistoryLayout.getVisibility()==View.VISIBLE)
                sessionSummaryMenuItem.setIcon(R.drawable.icon_session_summary);
            else
                sessionSummaryMenuItem.setIcon(R.drawable.icon_history_dark);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_session_summary) {
            toggleViews();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history, container, false);

        mHistoryLayout = (HistoryLayout) view.findViewById(R.id.history_layout);

        mSessionSummaryLayout = (LinearLayout) view.findViewById(R.id.session_summary);
        mProgressCircle = (ProgressBar) mSessionSummaryLayout.findViewById(R.id.progress_circle);
        mNumRecordsView = (TextView) mSessionSummaryLayout.findViewById(R.id.num_records);

        mSessionSummaryList = (ExpandableListView) mSessionSummaryLayout.findViewById(R.id.sessionSummaryList);
        mSessionSummaryAdapter = new SummaryListAdapter(getActivity());
        mSessionSummaryList.setAdapter(mSessionSummaryAdapter);

        // The fragment starts on the history view, with the summary panel and its spinner hidden.
        mSessionSummaryLayout.setVisibility(View.GONE);
        mProgressCircle.setVisibility(View.GONE);

        mSpO2 = (TrendView) mHistoryLayout.findViewById(R.id.history_trend_spo2);
        mPulseRate = (TrendView) mHistoryLayout.findViewById(R.id.history_trend_pr);
        mRespRate = (TrendView) mHistoryLayout.findViewById(R.id.history_trend_rrp);
        mLiveButton = (LiveButton) mHistoryLayout.findViewById(R.id.history_live_button);
        // The pager is found in the host's content view, not in this fragment's layout, and handed
        // to the history layout.
        mPager = (ViewPager) mActivity.findViewById(android.R.id.content).findViewById(R.id.pager);

        mTimeLine = (TrendTimeLine) mHistoryLayout.findViewById(R.id.history_time_line);
        // Touches on the history layout go to the timeline, which notifies the three trend views
        // and the live button; live button clicks go back to the timeline, keeping all of them on
        // the same time position.
        mHistoryLayout.setTrendTouchEventListener(mTimeLine);
        mTimeLine.addTimeLineListener(mSpO2);
        mTimeLine.addTimeLineListener(mPulseRate);
        mTimeLine.addTimeLineListener(mRespRate);
        mTimeLine.addTimeLineListener(mLiveButton);

        mLiveButton.setOnClickLiveButtonListener(mTimeLine);

        mHistoryLayout.setPager(mPager);

        setHasOptionsMenu(true);

        // The plural form is chosen by the count, and the count is also passed as the format
        // argument.
        mNumRecordsView.setText(getResources().getQuantityString(R.plurals.record, mNumRecords, mNumRecords));

        Intent intent = new Intent(getActivity(), DalvonoService.class);
        // Binding is asynchronous; service and protocol listeners are attached later in
        // onServiceConnected.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        ActivityLifeCycleHandler.addActivityCallbackListener(this);
        // Each registration here has a matching removal in onDestroyView.
        DatabaseHelper.getInstance(null).addDatabaseListener(this);
        TrendProvider.getInstance().getCurrentSession().addCurrentSessionListener(this);

        return view;
    }

    @Override
    public void onResume() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Runs on every resume; an absent key or a serial of 0 skips the reload and leaves the
        // list as it is.
        if(sharedPref.contains("pref_last_connected_mightysat")) {
            mLastConnectedMightySat = sharedPref.getLong("pref_last_connected_mightysat", 0);
            if (mLastConnectedMightySat > 0) {
                mFetchRecordsFromDB = new FetchAllMightySatRecordsFromDB().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed while mService and mIProtocol are still set, since both remove
        // methods do nothing when these are null.
        removeProtocolListeners();
        removeServiceListeners();
        getActivity().unbindService(mConnection);
        mService = null;
        TrendProvider.getInstance().getCurrentSession().removeCurrentSessionListener(this);
        DatabaseHelper.getInstance(null).removeDatabaseListener(this);
        ActivityLifeCycleHandler.removeActivityCallbackListener(this);

        mHistoryLayout.setPager(null);
        mLiveButton.setOnClickLiveButtonListener(null);
        mTimeLine.removeTimeLineListener(mLiveButton);
        mTimeLine.removeTimeLineListener(mRespRate);
        mTimeLine.removeTimeLineListener(mPulseRate);
        mTimeLine.removeTimeLineListener(mSpO2);
        mHistoryLayout.setTrendTouchEventListener(null);

        // AsyncTask runs onCancelled instead of onPostExecute for a cancelled task, so no result
        // reaches the views being torn down.
        if (mFetchRecordsFromDB != null) {
            mFetchRecordsFromDB.cancel(true);
            mFetchRecordsFromDB = null;
        }

        if (mFetchRecordsFromRemoteMightySat != null) {
            mFetchRecordsFromRemoteMightySat.cancel(true);
            mFetchRecordsFromRemoteMightySat = null;
        }

        mTimeLine = null;
        mLiveButton = null;
        mPulseRate = null;
        mSpO2 = null;
        mNumRecordsView = null;
        mHistoryLayout = null;
        mSessionSummaryLayout = null;
        mPager = null;

        super.onDestroyView();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only for a LocalBinder from a service in the same process.
            DalvonoService.LocalBinder binder = (DalvonoService.LocalBinder) service;
            mService = binder.getService();
            mIProtocol = mService.getProtocol();
            addServiceListeners();
            // Service listeners come first so later protocol created or removed events reach this
            // fragment; the layout is updated with the protocol before its listeners are attached.
            mHistoryLayout.updateLayout(mIProtocol);
            addProtocolListeners();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mIProtocol = null;
            mService = null;
            mBound = false;
        }
    };

    private void addServiceListeners() {
        if (mService != null) {
            mService.addProtocolListener(this);
            mService.addDeviceListener(this);
        }
    }

    private void removeServiceListeners() {
        if (mService != null) {
            mService.removeDeviceListener(this);
            mService.removeProtocolListener(this);
        }
    }

    /**
     * The null check lets lifecycle callbacks call this when no protocol exists.
     */
    private void addProtocolListeners() {
        if (mIProtocol != null) {
            mHistoryLayout.addListeners(mIProtocol);
            mIProtocol.setTrendSessionSummaryListener(this);
        }
    }

    private void removeProtocolListeners() {
        if (mIProtocol != null) {
            mHistoryLayout.removeListeners(mIProtocol);
            mIProtocol.setTrendSessionSummaryListener(null);
        }
    }

    @Override
    public void onProtocolCreated() {
        // Without a bound service there is nothing to fetch; onServiceConnected reads the protocol
        // itself once binding completes.
        if (mService != null) {
            mIProtocol = mService.getProtocol();
            mHistoryLayout.updateLayout(mIProtocol);
            addProtocolListeners();
        }
    }

    @Override
    public void onProtocolRemoved() {
        // Listeners are detached before the reference is dropped, because removeProtocolListeners
        // needs it.
        removeProtocolListeners();
        mIProtocol = null;
    }

    @Override
    public void onActivityStart(boolean firstActivity) {
        // Only the first activity starting reattaches listeners; onActivityStop detaches them and
        // resets the layout when the last one stops, so no layout is fed while no activity is
        // started.
        if (mBound && firstActivity) {
            addProtocolListeners();
        }
    }

    @Override
    public void onActivityStop(boolean lastActivity) {
        if (mBound && lastActivity) {
            removeProtocolListeners();
            mHistoryLayout.reset();
        }
    }

    @Override
    public void onIsDeviceConnected(boolean isDeviceConnected) {
        // Only a Bluetooth LE connection unlocks the session summary menu item.
        if (isDeviceConnected && mService != null && mService.getConnection() != null && mService.getConnection() instanceof  BluetoothLEConnection) {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Once stored, the flag is never removed here, so later connections skip this block;
            // commit writes synchronously.
            if(!sharedPref.contains(KEY_SHOW_SESSION_SUMMARY)) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(KEY_SHOW_SESSION_SUMMARY, true);
                editor.commit();

                if(sessionSummaryMenuItem != null)
                    sessionSummaryMenuItem.setVisible(true);
            }
        }
    }

    @Override
    public void onGetDeviceInfo(final int deviceOldestTrendId) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if(sharedPref.contains("pref_last_connected_mightysat")) {
            long lastConnectedMightySat = sharedPref.getLong("pref_last_connected_mightysat", 0);

            // With no serial known yet, the stored one is adopted, so the first device info counts
            // as the same device rather than a change.
            if (mLastConnectedMightySat == 0) {
                mLastConnectedMightySat = lastConnectedMightySat;
            }

            // Example: cached 100, stored 200 → cache becomes 200, the list is reloaded from the
            // database and the device is queried; stored 100 → only the device query; stored 0 →
            // nothing runs.
            if (lastConnectedMightySat > 0 && mLastConnectedMightySat != lastConnectedMightySat) {
                mLastConnectedMightySat = lastConnectedMightySat;
                // AsyncTask instances are created and executed on the main thread, so both tasks
                // are posted there.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Both use SERIAL_EXECUTOR, so the database reload's background work
                        // finishes before the remote fetch reads the newest stored id.
                        mFetchRecordsFromDB = new FetchAllMightySatRecordsFromDB().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        mFetchRecordsFromRemoteMightySat = new FetchRemainingMightySatRecords(deviceOldestTrendId).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                });
            }
            else if (lastConnectedMightySat > 0 && mLastConnectedMightySat == lastConnectedMightySat) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mFetchRecordsFromRemoteMightySat = new FetchRemainingMightySatRecords(deviceOldestTrendId).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                });
            }
        }
    }

    @Override
    public void newTrendSessionSummary(int sessionId, int duration, ArrayList<ParameterSummary> params) {

        // Falls back to the cached serial when there is no connection; otherwise the live
        // connection's serial tags the summary.
        long serialNumber = mLastConnectedMightySat;

        if (mService != null && mService.getConnection() != null) {
            serialNumber = mService.getConnection().getSerialNumber();
        }

        SessionSummary summary = new SessionSummary(serialNumber, sessionId, duration, params);
        // The summary is stored at once, while the list update is posted to run later on the main
        // thread.
        DatabaseHelper.getInstance(null).addSessionSummary(summary);
        updateSessionSummaryList(summary, params);
    }

    @Override
    public void onClearAll() {
        clearList();
    }

    @Override
    public void onClearAllTrend() {
        // Runs on the main thread; a previous toast still pending is cancelled so repeated clears
        // don't queue up several toasts.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                if(mToastHistoryDeleted != null)
                    mToastHistoryDeleted.cancel();

                mToastHistoryDeleted = Toast.makeText(getActivity().getApplicationContext(), R.string.mightysat_history_deleted, Toast.LENGTH_SHORT);

                // A text toast has no view when targeting API 30 or later, and the default toast
                // view may not contain android.R.id.message, hence the null checks.
                TextView v = mToastHistoryDeleted.getView() == null ? null
                        : (TextView) mToastHistoryDeleted.getView().findViewById(android.R.id.message);

                if( v != null) v.setGravity(Gravity.CENTER);

                mToastHistoryDeleted.show();
            }
        });
    }

    @Override
    public void onSavedCurrentSession() {
        // Requests device info again after the current session is saved; does nothing without a
        // protocol.
        if (mIProtocol != null)
            mIProtocol.getDeviceInfo();
    }

    /**
     * Static, so it is shared by all instances and outlives view recreation, letting a later clear
     * cancel an earlier toast.
     */
    static Toast mToastHistoryDeleted;

    /**
     * Required by CurrentSessionListener; this fragment ignores length changes, trims and updates.
     */
    @Override
    public void onLengthChanged(long sessionLength) {
    }

    @Override
    public void onTrimSession() {
    }

    @Override
    public void onUpdateSession() {
    }

    /**
     * Cross-fade: the incoming view is made visible at alpha 0 and faded in while the outgoing one
     * fades out and becomes GONE only at the end. Both views are visible for the brief overlap.
     */
    private void toggleViews() {
        final View hideView;
        final View showView;
        if (mHistoryLayout.getVisibility()==View.VISIBLE) {
            showView = mSessionSummaryLayout;
            hideView = mHistoryLayout;
        }
        else {
            showView = mHistoryLayout;
            hideView = mSessionSummaryLayout;
        }

        showView.setAlpha(0f);
        showView.setVisibility(View.VISIBLE);
        // animate() reuses the view's animator, so setListener(null) clears an end listener left
        // from an earlier toggle that would otherwise hide the view being shown.
        showView.animate()
                .alpha(1f)
                .setDuration(SHORT_ANIMATION_DURATION)
                .setListener(null);

        hideView.animate()
                .alpha(0f)
                .setDuration(SHORT_ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hideView.setVisibility(View.GONE);
                        // Example: with history showing, the summary panel fades in, history turns
                        // GONE, and the icon becomes the history icon for the way back.
                        if (mHistoryLayout.getVisibility()==View.VISIBLE) {
                            sessionSummaryMenuItem.setIcon(R.drawable.icon_session_summary);
                        } else {
                            sessionSummaryMenuItem.setIcon(R.drawable.icon_history_dark);
                        }
                    }
                });
    }

    /**
     * The method's lock only covers posting. The list update itself runs later on the main thread,
     * under the adapter's lock that a reload also takes, and is skipped if the fragment is no
     * longer added.
     */
    private synchronized void updateSessionSummaryList(final SessionSummary summary, final ArrayList<ParameterSummary> params) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (isAdded()) {
                    synchronized (mSessionSummaryAdapter) {
                        mSessionSummaryAdapter.addSessionSummaryGroup(summary, params);
                        mSessionSummaryAdapter.notifyDataSetChanged();

                        // Counts adds since the last clear; incremented inside the adapter lock
                        // like the loader's increments.
                        mNumRecords++;
                        mNumRecordsView.setText(getResources().getQuantityString(R.plurals.record, mNumRecords, mNumRecords));
                    }
                }
            }
        });
    }

    /**
     * Posted to the main thread so any thread may call it; the adapter lock keeps it from
     * interleaving with a background load.
     */
    private void clearList() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                synchronized (mSessionSummaryAdapter) {
                    mNumRecords = 0;
                    mSessionSummaryAdapter.clear();
                    mSessionSummaryAdapter.notifyDataSetChanged();
                    mNumRecordsView.setText(getResources().getQuantityString(R.plurals.record, mNumRecords, mNumRecords));
                }
            }
        });
    }

    class FetchAllMightySatRecordsFromDB extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The list is hidden and the spinner shown while loading; onPostExecute reverses both.
            mSessionSummaryList.setVisibility(View.GONE);
            clearList();
            mProgressCircle.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            DatabaseHelper db = DatabaseHelper.getInstance(null);
            // Runs off the main thread; the adapter is filled here, but notifyDataSetChanged waits
            // for onPostExecute on the main thread.
            List<SessionSummary> sessionSummaries = db.getAllSessionSummariesFor(mLastConnectedMightySat);
            // The main thread's adds and clears wait while this runs.
            synchronized (mSessionSummaryAdapter) {
                for (SessionSummary summary : sessionSummaries) {
                    mSessionSummaryAdapter.addSessionSummaryGroup(summary, summary.getParamSummaryList());
                    mNumRecords++;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // UI work is skipped if the fragment was detached during the load.
            if (isAdded()) {
                mProgressCircle.setVisibility(View.GONE);
                mSessionSummaryList.setVisibility(View.VISIBLE);
                mSessionSummaryAdapter.notifyDataSetChanged();
                mNumRecordsView.setText(getResources().getQuantityString(R.plurals.record, mNumRecords, mNumRecords));
            }
        }
    }

    // Requests from the device the session summaries newer than the latest one stored locally.
    class FetchRemainingMightySatRecords extends AsyncTask<Void, Void, Integer> {

        /**
         * Oldest trend id the device still holds, as passed to onGetDeviceInfo.
         */
        private int mDeviceOldestTrendId;

        public FetchRemainingMightySatRecords(int deviceOldestTrendId) {
            mDeviceOldestTrendId = deviceOldestTrendId;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            DatabaseHelper db = DatabaseHelper.getInstance(null);
            // The newest stored summary id for the cached serial.
            return db.getMostRecentSessionSummaryId(mLastConnectedMightySat);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (isAdded()) {
                if (mIProtocol != null) {
                    // If the newest stored id is below the device's oldest, the request starts at
                    // the device's oldest; otherwise it resumes one past the stored id. Example:
                    // oldest 50 and stored 30 → request 50; stored 70 → request 71.
                    if (result < mDeviceOldestTrendId) {
                        mIProtocol.getSessionSummaryRecord(mDeviceOldestTrendId);
                    } else if (result >= mDeviceOldestTrendId) {
                        mIProtocol.getSessionSummaryRecord(result+1);
                    }
                }
            }
        }
    }
}
