/*
 * Feeds an expandable list with one group row per session summary and one child row per parameter
 * summary under it. Callers add groups through addSessionSummaryGroup, which puts the newest group
 * at the top and stores its child list in a map keyed by that same summary object. Every count and
 * lookup goes from a group list position to that map. Group and child views are recycled through
 * view holders kept in the view tags, and each bind rewrites every field, so no text from an
 * earlier row survives.
 */
package com.dalvono.merlin.library.trend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dalvono.merlin.library.MerlinApplication;
import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.constant.ParameterConst;

import java.util.ArrayList;
import java.util.HashMap;

public class SummaryListAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    /**
     * Groups in display order, where index 0 is the top row.
     */
    private ArrayList<SessionSummary> mSessionSummaryGroupList;
    /**
     * Child lists are keyed by the group summary itself, so lookups rely on SessionSummary
     * equality and hashing agreeing with the list's contains check.
     */
    private HashMap<SessionSummary, ArrayList<ParameterSummary>> mSessionSummaryGroupChildren;

    /**
     * Durations are in seconds, so these are the seconds per hour and per minute used to split the
     * total in getGroupView.
     */
    private static final int HOUR = 3600;
    private static final int MIN = 60;

    public SummaryListAdapter(Context context) {
        mContext = context;
        mSessionSummaryGroupList = new ArrayList<SessionSummary>();
        mSessionSummaryGroupChildren = new HashMap<SessionSummary, ArrayList<ParameterSummary>>();
    }

    /**
     * A summary already present (by equals) is ignored, so repeated calls neither duplicate the
     * group nor replace its children. Otherwise the group goes to position 0 and every earlier
     * group shifts down by one.
     */
    public void addSessionSummaryGroup(SessionSummary sessionSummary, ArrayList<ParameterSummary> sessionParams){
        if (!mSessionSummaryGroupList.contains(sessionSummary)){
            mSessionSummaryGroupList.add(0, sessionSummary);

            if (!mSessionSummaryGroupChildren.containsKey(sessionSummary)){
                mSessionSummaryGroupChildren.put(sessionSummary, sessionParams);
            }
        }
    }

    @Override
    public int getGroupCount() {
        return mSessionSummaryGroupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Resolves the group object at this position first, then counts the children stored for
        // it.
        return mSessionSummaryGroupChildren.get(mSessionSummaryGroupList.get(groupPosition)).size();
    }

    @Override
    public SessionSummary getGroup(int groupPosition) {
        return mSessionSummaryGroupList.get(groupPosition);
    }

    @Override
    public ParameterSummary getChild(int groupPosition, int childPosition) {
        return mSessionSummaryGroupChildren.get(mSessionSummaryGroupList.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids come from the session id, so they follow the session rather than its row
        // position, which changes whenever a new group is inserted at the top.
        return getGroup(groupPosition).getSessionId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows only display figures, and returning false keeps them from being selected.
        return false;
    }

    /**
     * Empties both collections together so the group list and the map stay in step; no change
     * notification is sent from here.
     */
    public void clear() {
        mSessionSummaryGroupChildren.clear();
        mSessionSummaryGroupList.clear();
    }

    static class GroupViewHolder {
        TextView paramOneAvg;
        TextView paramTwoAvg;
        TextView duration;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        // A null convertView means there is no recycled row. The group layout is inflated and its
        // three text views are cached in a holder on the view's tag, so later binds skip
        // findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.summary_group, parent, false);

            groupViewHolder = new GroupViewHolder();
            groupViewHolder.paramOneAvg = (TextView) convertView.findViewById(R.id.param_one_Avg);
            groupViewHolder.paramTwoAvg = (TextView) convertView.findViewById(R.id.param_two_Avg);
            groupViewHolder.duration = (TextView) convertView.findViewById(R.id.duration);

            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        SessionSummary sessionSummary = getGroup(groupPosition);

        // The typeface is read from a field of the application object, so the context's
        // application context must be a MerlinApplication or this cast throws ClassCastException.
        MerlinApplication app = (MerlinApplication) mContext.getApplicationContext();
        groupViewHolder.paramOneAvg.setTypeface(app.FRUTIGER_OTS);
        groupViewHolder.paramTwoAvg.setTypeface(app.FRUTIGER_OTS);

        groupViewHolder.paramOneAvg.setText(sessionSummary.getSpO2Avg());
        groupViewHolder.paramTwoAvg.setText(sessionSummary.getPulseRateAvg());

        StringBuilder time = new StringBuilder();
        // Splits the seconds total. For 3725 s, hr = 1, min = 3725 % 3600 / 60 = 2 and s = 3725 %
        // 60 = 5. Because % and / bind left to right, the remainder after whole hours is what gets
        // divided by 60.
        int hr = sessionSummary.getDuration() / HOUR;
        int min = sessionSummary.getDuration() % HOUR / MIN;
        int s = sessionSummary.getDuration() % MIN;

        // Only the two largest units are shown, starting at the first non-zero one. For example,
        // 3725 s becomes 1 h 02 m with its 5 s dropped, and anything under a minute shows seconds
        // alone.
        if (hr != 0){
            time.append(String.format("%d h %02d m",hr, min)); // 4 h 05 m
        }else if (min != 0){
            time.append(String.format("%d m %02d s",min, s)); // 9 m 15 s
        }else{
            time.append(String.format("%d s", s)); // 10 s
        }
        groupViewHolder.duration.setText(time.toString());

        return convertView;
    }

    static class GroupChildViewHolder {
        TextView paramLabel;
        TextView min;
        TextView avg;
        TextView max;
        TextView last;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        GroupChildViewHolder groupChildViewHolder;
        // Uses the same recycling as the group rows, with five text views held: the label and the
        // four figures.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.summary_group_child, parent, false);

            groupChildViewHolder = new GroupChildViewHolder();
            groupChildViewHolder.paramLabel = (TextView) convertView.findViewById(R.id.paramLabel);
            groupChildViewHolder.min = (TextView) convertView.findViewById(R.id.min);
            groupChildViewHolder.avg = (TextView) convertView.findViewById(R.id.avg);
            groupChildViewHolder.max = (TextView) convertView.findViewById(R.id.max);
            groupChildViewHolder.last = (TextView) convertView.findViewById(R.id.last);
            convertView.setTag(groupChildViewHolder);
        } else {
            groupChildViewHolder = (GroupChildViewHolder) convertView.getTag();
        }

        ParameterSummary parameterSummary = getChild(groupPosition, childPosition);
        // Every row, header included, takes its label from the parameter property table, looked up
        // by the row's type.
        groupChildViewHolder.paramLabel.setText(ParameterConst.PARAM_PROPERTIES.get(parameterSummary.getParamType()).getLabel());

        // param type 0 is the header row, which shows the column titles
        if(parameterSummary.getParamType() == ParameterConst.PARAM_UNKNOWN) {
            groupChildViewHolder.min.setText(mContext.getResources().getString(R.string.min));
            groupChildViewHolder.avg.setText(mContext.getResources().getString(R.string.avg));
            groupChildViewHolder.max.setText(mContext.getResources().getString(R.string.max));
            groupChildViewHolder.last.setText(mContext.getResources().getString(R.string.last));
        }else{
            // Ordinary parameter rows fill the four columns from the summary's values in min, avg,
            // max, last order, matching the header titles set above.
            groupChildViewHolder.min.setText(parameterSummary.getMin());
            groupChildViewHolder.avg.setText(parameterSummary.getAvg());
            groupChildViewHolder.max.setText(parameterSummary.getMax());
            groupChildViewHolder.last.setText(parameterSummary.getLast());
        }

        return convertView;
    }
}
