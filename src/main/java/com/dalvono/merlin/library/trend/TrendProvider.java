/*
 * Keeps one shared source of trend data: a cache of file sessions read from the database on
 * demand, plus a current session it owns. Listeners are told about loads and about the total
 * length. The singleton registers itself with the database helper and the current session when
 * built, so database clears, trims and length changes arrive as callbacks. loadMoreFileSessions
 * fills the cache from a range query and notifies file-session listeners only when some load
 * reported true. Length callbacks recompute the total from both sources and push it to every trend
 * listener.
 */
package com.dalvono.merlin.library.trend;

import android.content.Context;
import android.database.Cursor;

import com.dalvono.merlin.library.database.DatabaseHelper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class TrendProvider implements DatabaseHelper.DatabaseListener, CurrentSession.CurrentSessionListener {
    public static final String TAG = "TrendProvider";
    public static final boolean PROFILE = true;

    public static interface FileSessionListener {
        // filesessions is a ConcurrentHashMap for thread-safe reads. `mFileSessionCache` is the only write reference.
        void onFileSessionLoaded(ConcurrentHashMap<Long, FileSession> filesessions);
    }
    /**
     * Copy-on-write sets let the notify loops iterate while listeners are added or removed from
     * another thread, without a ConcurrentModificationException.
     */
    protected CopyOnWriteArraySet<FileSessionListener> mFileSessionListeners;

    public static interface TrendProviderListener {
        // total length of stored and current session data.
        void onTotalLengthChanged(long length);
    }
    protected CopyOnWriteArraySet<TrendProviderListener> mTrendProviderListeners;
    
    protected Context mContext;

    // Cache for waveform/recorded sessions. This is for file sessions only!!
    protected ConcurrentHashMap<Long, FileSession> mFileSessionCache;

    /**
     * The live session is created with the provider and observed by it, and its length is added to
     * the database length to form the total.
     */
    protected CurrentSession mCurrentSession;

    protected static TrendProvider sInstance;

    private TrendProvider() {
        mFileSessionCache = new ConcurrentHashMap<>();
        mFileSessionListeners = new CopyOnWriteArraySet<FileSessionListener>();
        mTrendProviderListeners = new CopyOnWriteArraySet<TrendProviderListener>();

        // need access to clear db
        DatabaseHelper db = DatabaseHelper.getInstance(null);
        // This registration is what routes onClearAll, onTrimSession and the length callbacks to
        // this provider.
        db.addDatabaseListener(this);
        mCurrentSession = new CurrentSession();
        mCurrentSession.addCurrentSessionListener(this);
    }
    /**
     * A new listener is called back at once with the current cache, so it need not wait for the
     * next load. Adding the same listener a second time is ignored and does not repeat the
     * callback.
     */
    public void addFileSessionListener(FileSessionListener fsl) {
        if (fsl != null && !mFileSessionListeners.contains(fsl)) {
            mFileSessionListeners.add(fsl);
            fsl.onFileSessionLoaded(mFileSessionCache);
        }
    }
    public void removeFileSessionListener(FileSessionListener fsl) {
        if (mFileSessionListeners.contains(fsl)) {
            mFileSessionListeners.remove(fsl);
        }
    }
    /**
     * A new listener immediately receives a freshly computed total; duplicates and null are
     * ignored.
     */
    public void addTrendProviderListener(TrendProviderListener tpl) {
        if (tpl != null && !mTrendProviderListeners.contains(tpl)) {
            mTrendProviderListeners.add(tpl);
            tpl.onTotalLengthChanged(getTotalLength());
        }
    }
    public void removeTrendProviderListener(TrendProviderListener tpl) {
        if (mTrendProviderListeners.contains(tpl)) {
            mTrendProviderListeners.remove(tpl);
        }
    }
    /**
     * Builds the single instance lazily; synchronized so that concurrent first calls cannot create
     * two providers.
     */
    public static synchronized TrendProvider getInstance() {
        if (sInstance == null) {
            sInstance = new TrendProvider();
        }
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
        mCurrentSession.setContext(context);
    }

    /* length stuff */
    public long getTotalLength() {
        // The total is the stored length reported by the database plus the in-memory current
        // session's length.
        return DatabaseHelper.getInstance(null).getLength() + mCurrentSession.getLength();
    }

    // load a few more... only call this when running OUTSIDE UI thread
    public ConcurrentHashMap<Long, FileSession> loadMoreFileSessions(long fromE, long toE, float pixelsPerSec) {
        // open subset of filesessions
        boolean load = false;
        DatabaseHelper db = DatabaseHelper.getInstance(null);
        // Rows cover the requested range. A session is known by its start time; its end time and
        // parameter mask follow.
        Cursor c = db.getTrendBetween(fromE, toE);
        // Walks every row of the range cursor. An empty result ends the loop at once, and nothing
        // is notified.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            long sessionId = c.getLong(DatabaseHelper.INDEX_TS_BEGIN);
            long tsEnd = c.getLong(DatabaseHelper.INDEX_TS_END);
            int paramTypeMask = c.getInt(DatabaseHelper.INDEX_PARAM_TYPE_MASK);

            // for this session, see if we have cache..
            FileSession fs = mFileSessionCache.get(sessionId);
            // A cached session is loaded again only when it has not yet loaded this row's
            // parameter mask; otherwise the row is skipped.
            if (fs != null) {
                if (!fs.hasLoaded(paramTypeMask)) {
                    if(fs.load(sessionId, tsEnd, fromE, toE, pixelsPerSec, paramTypeMask)) {
                        load = true;
                    }
                }
            } else {
                // An unseen session is cached even when its load returns false, so later calls
                // take the cached path above.
                fs = new FileSession();
                if(fs.load(sessionId, tsEnd, fromE, toE, pixelsPerSec, paramTypeMask)) {
                    load = true;
                }
                mFileSessionCache.put(sessionId, fs);
            }
            c.moveToNext();
        }
        c.close();
        // Listeners hear about the cache only when at least one load returned true, and they
        // receive the same live map that this method returns.
        if (load) {
            for(FileSessionListener listener : mFileSessionListeners) {
                listener.onFileSessionLoaded(mFileSessionCache);
            }
        }
        return mFileSessionCache;
    }

    public CurrentSession getCurrentSession() {
        return mCurrentSession;
    }

    private void postTotalLength() {
        long total = getTotalLength();
        for (TrendProviderListener tpl : mTrendProviderListeners) {
            tpl.onTotalLengthChanged(total);
        }
    }

    /* DatabaseListener Interface. */
    @Override
    public void onClearAll() {
        // Drops the cached file sessions and the current session, then posts the new total so
        // listeners do not keep a stale length.
        mFileSessionCache.clear();
        mCurrentSession.clear();
        postTotalLength();
    }

    @Override
    public void onSavedCurrentSession() {

    }

    @Override
    public void onLengthChanged(long length) {
        // The passed length is not used; the total is recomputed so that it includes the current
        // session.
        postTotalLength();
    }

    @Override
    public void onUpdateSession() {
        postTotalLength();
    }

    @Override
    public void onTrimSession() {
        // Only the cache is dropped here, and no length is posted. Later loadMoreFileSessions
        // calls rebuild the entries from the database.
        mFileSessionCache.clear();
    }
}
