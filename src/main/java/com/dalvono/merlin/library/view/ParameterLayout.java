/*
 * Lays out five ParameterView children found by id after inflation, choosing which are visible and
 * sizing them by screen orientation. The visible set first comes from a JSON list in the default
 * SharedPreferences, and later from updateLayout, which rewrites that list from a protocol's
 * parameter ids. Both paths count the visible well parameters in mNumWellParam, which onMeasure
 * and onLayout read to pick an arrangement and to split the bottom row. onLayout places tiles
 * using the children's measured sizes, so it relies on onMeasure having run with the same flags.
 * Tapping a tile shows one information dialog at a time, and getListeners hands the same child
 * views to a protocol as per-parameter value listeners.
 */
package com.dalvono.merlin.library.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.dalvono.harrier.library.classes.IProtocol;
import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.constant.ParameterConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParameterLayout extends ViewGroup {

    public static final String TAG = "ParameterLayout";

    /**
     * Preference key for the last-used parameter list. The same string is also the key inside the
     * stored JSON object, whose value is the array of parameter ids.
     */
    public static final String KEY_LAST_USED_PARAMETERS = "pref_key_last_used_parameters";

    private ParameterView mRespirationRate;

    private ParameterView mPlethVariabilityIndex;

    private ParameterView mPerfusionIndex;

    private ParameterView mPulseRate;

    private ParameterView mSpO2;

    /**
     * Maps each child's mParamType to that child, so tiles can be looked up by parameter id for
     * visibility, listeners and reset. It is filled once in onFinishInflate.
     */
    private SparseArray<ParameterView> mParameterViews;

    /**
     * Number of visible well parameters.
     */
    private int mNumWellParam = 0;

    /**
     * Holds the dialog opened by the latest tile tap, or null. Keeping it lets the next tap, or
     * detaching, close it before another is shown.
     */
    private AlertDialog mParameterInfoDialog;

    public ParameterLayout(Context context) {
        this(context, null);
    }

    public ParameterLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ParameterLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Lets tiles draw outside their own bounds and into this layout's padding.
        setClipChildren(false);
        setClipToPadding(false);

        mParameterViews = new SparseArray<>();
    }

    /**
     * Called when ParameterLayout has been attached to window
     * */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Called when ParameterLayout has been detached from window
     * */
    @Override
    protected void onDetachedFromWindow() {
        // Closes any open information dialog before the base detach runs, so it does not stay on
        // screen after this layout leaves its window.
        dismissParameterInfoDialog();
        super.onDetachedFromWindow();
    }

    /**
     * Called when initialize ParameterLayout finish inflate xml
     * */
    @Override
    protected void onFinishInflate() {
        /* Add ParamView component */
        mSpO2 = findViewById(R.id.home_spo2);
        // findViewById searches this layout's descendants, so the inflated XML has to supply all
        // five ids, because measure and layout use these fields directly.
        mPulseRate = findViewById(R.id.home_pulse_rate);
        mPerfusionIndex = findViewById(R.id.home_perfusion_index);
        mPlethVariabilityIndex = findViewById(R.id.home_pleth_variability_index);
        mRespirationRate = findViewById(R.id.home_respiration_rate);

        /* Put ParamView component on SparseArray for each param type */
        mParameterViews.put(mSpO2.mParamType, mSpO2);
        // Each tile's own mParamType is its key, so two tiles with the same type would leave only
        // the later one in the array.
        mParameterViews.put(mPulseRate.mParamType, mPulseRate);
        mParameterViews.put(mPerfusionIndex.mParamType, mPerfusionIndex);
        mParameterViews.put(mPlethVariabilityIndex.mParamType, mPlethVariabilityIndex);
        mParameterViews.put(mRespirationRate.mParamType, mRespirationRate);

        // Every tile gets the same border drawable, whether or not it will be visible.
        for (int i = 0; i < mParameterViews.size(); i++) {
            int key = mParameterViews.keyAt(i);
            ParameterView paramView = mParameterViews.get(key);

            paramView.setBackgroundResource(R.drawable.parameter_border);
        }

        // res and sharedPref are captured by the click listeners below and read at tap time, so
        // the perfusion index text follows the sensor-mode preference as it is when tapped.
        Context context = getContext();
        final Resources res = context.getResources();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref.contains(KEY_LAST_USED_PARAMETERS)) {
            // getLastUsedParameters returns an empty list when nothing parses, which falls through
            // to the default set below.
            ArrayList<Integer> lastUsedParameters = getLastUsedParameters(context);
            if (lastUsedParameters != null && lastUsedParameters.size() != 0) {
                for (int i = 0; i < mParameterViews.size(); i++) {
                    int key = mParameterViews.keyAt(i);

                    // Tiles missing from the stored list are hidden, and each kept tile that
                    // PARAM_PROPERTIES marks as a well parameter adds one. For example, three
                    // stored ids of which two are well parameters give mNumWellParam = 2. Stored
                    // ids with no tile are ignored, because the loop runs over the tiles.
                    if (!lastUsedParameters.contains(key)) {
                        mParameterViews.get(key).setVisibility(View.GONE);
                    } else {
                        if (ParameterConst.PARAM_PROPERTIES.get(key).isWellParam()) {
                            mNumWellParam++;
                        }
                    }
                }
            } else {
                // Default set for an empty stored list: the PVI and RR tiles are hidden and
                // mNumWellParam is set to 1 without consulting PARAM_PROPERTIES.
                mNumWellParam = 1;
                mPlethVariabilityIndex.setVisibility(View.GONE);
                mRespirationRate.setVisibility(View.GONE);
            }
        } else {
                // Same default set when no list has been stored yet.
                mNumWellParam = 1;
                mPlethVariabilityIndex.setVisibility(View.GONE);
                mRespirationRate.setVisibility(View.GONE);
        }

        // Every tile listener follows the same steps: it closes any open dialog, builds one from
        // HTML title and description strings with a dismiss button that has no action, and keeps
        // it in mParameterInfoDialog.
        mSpO2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissParameterInfoDialog();

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setTitle(Html.fromHtml(res.getString(R.string.popup_spo2_title)))
                        .setMessage(Html.fromHtml(res.getString(R.string.popup_spo2_desc)));

                dialogBuilder.setNeutralButton(res.getString(R.string.dismiss), null);
                mParameterInfoDialog = dialogBuilder.create();
                mParameterInfoDialog.show();
            }
        });

        mPulseRate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissParameterInfoDialog();

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setTitle(Html.fromHtml(res.getString(R.string.popup_pr_title)))
                        .setMessage(Html.fromHtml(res.getString(R.string.popup_pr_desc)));

                dialogBuilder.setNeutralButton(res.getString(R.string.dismiss), null);
                mParameterInfoDialog = dialogBuilder.create();
                mParameterInfoDialog.show();
            }
        });

        mPerfusionIndex.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissParameterInfoDialog();

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                // AlertDialog.Builder setters return the builder itself, so builder and
                // dialogBuilder are the same object, and the message chosen below lands on the
                // dialog created further down.
                AlertDialog.Builder builder = dialogBuilder.setTitle(Html.fromHtml(res.getString(R.string.popup_pi_title)));
                // A missing pref_sensor_mode counts as wired, and any stored value other than
                // "wired" selects the wireless description.
                if (sharedPref.getString("pref_sensor_mode", "wired").equals("wired")) {
                    builder.setMessage(Html.fromHtml(res.getString(R.string.popup_pi_desc)));
                } else {
                    builder.setMessage(Html.fromHtml(res.getString(R.string.popup_pi_desc_wireless)));
                }

                dialogBuilder.setNeutralButton(res.getString(R.string.dismiss), null);
                mParameterInfoDialog = dialogBuilder.create();
                mParameterInfoDialog.show();
            }
        });

        mPlethVariabilityIndex.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissParameterInfoDialog();

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setTitle(Html.fromHtml(res.getString(R.string.popup_pvi_title)))
                        .setMessage(Html.fromHtml(res.getString(R.string.popup_pvi_desc)));

                dialogBuilder.setNeutralButton(res.getString(R.string.dismiss), null);
                mParameterInfoDialog = dialogBuilder.create();
                mParameterInfoDialog.show();
            }
        });

        mRespirationRate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissParameterInfoDialog();

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setTitle(Html.fromHtml(res.getString(R.string.popup_rrp_title)))
                        .setMessage(Html.fromHtml(res.getString(R.string.popup_rrp_desc)));

                dialogBuilder.setNeutralButton(res.getString(R.string.dismiss), null);
                mParameterInfoDialog = dialogBuilder.create();
                mParameterInfoDialog.show();
            }
        });

        super.onFinishInflate();
    }

    /**
     * Does nothing when no dialog is held. Clearing the field after dismiss turns a second call
     * into a no-op.
     */
    private void dismissParameterInfoDialog() {
        if (mParameterInfoDialog != null) {
            mParameterInfoDialog.dismiss();
            mParameterInfoDialog = null;
        }
    }

    /**
     * Handle {@link MeasureSpec} of {@link com.dalvono.merlin.library.view.ParameterView}
     * inside {@link ParameterLayout}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Orientation is taken from the resource configuration, not from the incoming width and
        // height.
        Configuration config = getResources().getConfiguration();
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // RR visibility picks between two sets of fractions in every branch. The PI and PVI tiles
        // are measured only when mNumWellParam is above zero.
        boolean showingRR = mRespirationRate.getVisibility() == View.VISIBLE;

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape with well parameters: SpO2 is a full-height left column, PR and RR share
            // the top 70% of the rest, and the well tiles share the bottom 30%. For a 1000x600
            // area with RR shown, SpO2 is 400x600, and PR and RR are each 300x420.
            if (mNumWellParam > 0) {
                float spO2Width = showingRR ? 0.4f : 0.55f;
                float tempWidth = showingRR ? 0.30f : 0.45f;
                float rrWidth = showingRR ? 0.60f : 0.45f;
                int width1 = MeasureSpec.makeMeasureSpec((int) (width * spO2Width), MeasureSpec.EXACTLY);
                int height1 = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                mSpO2.measure(width1, height1);

                width1 = MeasureSpec.makeMeasureSpec((int) (width * tempWidth), MeasureSpec.EXACTLY);
                height1 = MeasureSpec.makeMeasureSpec((int) (height * 0.7f), MeasureSpec.EXACTLY);
                mPulseRate.measure(width1, height1);
                if (showingRR) {
                    width1 = MeasureSpec.makeMeasureSpec((int) (width * 0.3f), MeasureSpec.EXACTLY);
                    height1 = MeasureSpec.makeMeasureSpec((int) (height * 0.7f),
                            MeasureSpec.EXACTLY);
                    mRespirationRate.measure(width1, height1);
                }

                // Integer division happens before the float multiply. With width 1000,
                // mNumWellParam 2 and rrWidth 0.6, this gives 500 × 0.6 = 300, so two tiles fill
                // the 600 px beside SpO2. Without RR it gives 500 × 0.45 = 225 each, filling 450
                // px. The enclosing check keeps the divisor above zero.
                width1 = MeasureSpec.makeMeasureSpec((int) (width / mNumWellParam * rrWidth),
                        MeasureSpec.EXACTLY);
                height1 =
                        MeasureSpec.makeMeasureSpec((int) (height * 0.3f), MeasureSpec.EXACTLY);
                mPerfusionIndex.measure(width1, height1);

                // PVI gets the same size as PI, so the two sit side by side in the bottom strip.
                width1 = MeasureSpec.makeMeasureSpec((int) (width / mNumWellParam * rrWidth),
                        MeasureSpec.EXACTLY);
                height1 =
                        MeasureSpec.makeMeasureSpec((int) (height * 0.3f), MeasureSpec.EXACTLY);
                mPlethVariabilityIndex.measure(width1, height1);
            } else {
                // Landscape without well parameters: SpO2 is on the left and PR on the right at
                // full height. When RR is shown, PR keeps the top 70% and RR, also 60% wide, takes
                // the bottom 30%.
                float spO2Width = showingRR ? 0.4f : 0.55f;
                float tempWidth = showingRR ? 0.6f : 0.45f;
                float rrHeight = showingRR ? 0.7f : 1.00f;
                int width1 = MeasureSpec.makeMeasureSpec((int) (width * spO2Width), MeasureSpec.EXACTLY);
                int height1 = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                mSpO2.measure(width1, height1);

                width1 = MeasureSpec.makeMeasureSpec((int) (width * tempWidth), MeasureSpec.EXACTLY);
                height1 = MeasureSpec.makeMeasureSpec((int) (height * rrHeight), MeasureSpec.EXACTLY);
                mPulseRate.measure(width1, height1);
                if (showingRR) {
                    width1 = MeasureSpec.makeMeasureSpec((int) (width * 0.6f), MeasureSpec.EXACTLY);
                    height1 =
                            MeasureSpec.makeMeasureSpec((int) (height * 0.3f), MeasureSpec.EXACTLY);
                    mRespirationRate.measure(width1, height1);
                }
            }
        } else /* ORIENTATION_PORTRAIT */{
            // Portrait stacks full-width rows. With RR shown and a height of 1000, the rows are
            // SpO2 350, PR 250, RR 250 and well tiles 150, totalling 1000. Without RR they are
            // 550, 300 and 150.
            if (mNumWellParam > 0) {
                float spO2Height = showingRR ? 0.35f : 0.55f;
                float prHeight = showingRR ? 0.25f : 0.30f;
                int width1 = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                int height1 = MeasureSpec.makeMeasureSpec((int) (height * spO2Height),
                        MeasureSpec.EXACTLY);
                mSpO2.measure(width1, height1);

                width1 = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                height1 = MeasureSpec.makeMeasureSpec((int) (height * prHeight),
                        MeasureSpec.EXACTLY);
                mPulseRate.measure(width1, height1);
                if (showingRR) {
                    width1 = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    height1 =
                            MeasureSpec.makeMeasureSpec((int) (height * 0.25f), MeasureSpec.EXACTLY);
                    mRespirationRate.measure(width1, height1);
                }

                // The bottom row is split evenly by integer division with no fraction applied. For
                // example, a width of 1080 with two well parameters gives 540 each.
                width1 = MeasureSpec.makeMeasureSpec(width / mNumWellParam,
                        MeasureSpec.EXACTLY);
                height1 = MeasureSpec.makeMeasureSpec((int) (height * 0.15f), MeasureSpec.EXACTLY);
                mPerfusionIndex.measure(width1, height1);

                width1 = MeasureSpec.makeMeasureSpec(width / mNumWellParam,
                        MeasureSpec.EXACTLY);
                height1 = MeasureSpec.makeMeasureSpec((int) (height * 0.15f), MeasureSpec.EXACTLY);
                mPlethVariabilityIndex.measure(width1, height1);
            } else {
                // With no well parameters, the portrait rows are 40/30/30 percent with RR or 55/45
                // without, so the stack always fills the height.
                float spO2Height = showingRR ? 0.4f : 0.55f;
                float prHeight = showingRR ? 0.3f : 0.45f;
                int width1 = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                int height1 = MeasureSpec.makeMeasureSpec((int) (height * spO2Height),
                        MeasureSpec.EXACTLY);
                mSpO2.measure(width1, height1);

                width1 = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                height1 = MeasureSpec.makeMeasureSpec((int) (height * prHeight),
                        MeasureSpec.EXACTLY);
                mPulseRate.measure(width1, height1);
                if (showingRR) {
                    width1 = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    height1 =
                            MeasureSpec.makeMeasureSpec((int) (height * 0.3f), MeasureSpec.EXACTLY);
                    mRespirationRate.measure(width1, height1);
                }
            }
        }
        // View's default onMeasure sets this layout's own size from the incoming specs but does
        // not measure children, which is why each tile is measured explicitly above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Handle layout of {@link com.dalvono.merlin.library.view.ParameterView} inside
     * {@link ParameterLayout}
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Configuration config = getResources().getConfiguration();
        // Child positions are relative to this layout, so only its width and height matter, not l
        // and t.
        int width = r - l;
        int height = b - t;
        int height1 = 0;
        // The branches here mirror those in onMeasure, using the same orientation, mNumWellParam
        // and RR tests. Changing one method without the other makes tiles overlap or leave gaps.
        boolean showingRR = mRespirationRate.getVisibility() == View.VISIBLE;

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mNumWellParam > 0) {
                // Continuing the 1000x600 landscape example with RR and two well tiles: SpO2 spans
                // x 0..400. PR spans 400..700 and RR spans 700..1000 along the top. PVI spans
                // 400..700 and PI spans 700..1000 in the bottom 180 px.
                mSpO2.layout(0, 0, mSpO2.getMeasuredWidth(), height);

                mPulseRate.layout(mSpO2.getMeasuredWidth(), 0,
                        mSpO2.getMeasuredWidth() + mPulseRate.getMeasuredWidth(),
                        mPulseRate.getMeasuredHeight());
                if (showingRR) {
                    mRespirationRate.layout(width - mRespirationRate.getMeasuredWidth(), 0, width,
                            mRespirationRate.getMeasuredHeight());
                }

                mPlethVariabilityIndex.layout(mSpO2.getMeasuredWidth(),
                        height - mPlethVariabilityIndex.getMeasuredHeight(),
                        mSpO2.getMeasuredWidth() + mPlethVariabilityIndex.getMeasuredWidth(),
                        height);
                mPerfusionIndex.layout(width - mPerfusionIndex.getMeasuredWidth(),
                        height - mPerfusionIndex.getMeasuredHeight(), width, height);
            } else {
                mSpO2.layout(0, 0, mSpO2.getMeasuredWidth(), height);

                // PR's right edge is the layout width rather than its measured width. The two
                // agree up to rounding, since the width fractions sum to one (0.4 + 0.6 and 0.55 +
                // 0.45).
                mPulseRate.layout(mSpO2.getMeasuredWidth(), 0, width,
                        mPulseRate.getMeasuredHeight());
                if (showingRR) {
                    mRespirationRate.layout(mSpO2.getMeasuredWidth(),
                            height - mRespirationRate.getMeasuredHeight(), width, height);
                }
            }
        } else /* ORIENTATION_PORTRAIT */{
            // height1 tracks the bottom of the last row placed. In the 1000 px portrait example it
            // is 350 + 250 = 600, then 850 with RR, and the well tiles fill 850..1000.
            height1 = mSpO2.getMeasuredHeight() + mPulseRate.getMeasuredHeight();
            mSpO2.layout(0, 0, width, mSpO2.getMeasuredHeight());

            mPulseRate.layout(0, mSpO2.getMeasuredHeight(), width, height1);
            if (showingRR) {
                height1 += mRespirationRate.getMeasuredHeight();
                mRespirationRate.layout(0, mSpO2.getMeasuredHeight() +
                        mPulseRate.getMeasuredHeight(), width, height1);
            }

            // The bottom row takes its bottom edge from the layout height, not from the tiles'
            // measured heights.
            mPlethVariabilityIndex.layout(0, height1, mPlethVariabilityIndex.getMeasuredWidth(),
                    height);
            mPerfusionIndex.layout(width - mPerfusionIndex.getMeasuredWidth(), height1,
                    width, height);
        }
    }

    /**
     * Add listener of {@link ParameterView} for the parameters of {@code protocol}
     */
    public void addListeners(IProtocol protocol) {
        // Registers the map built by getListeners, keyed by the protocol's parameter ids.
        protocol.addParameterListeners(getListeners(protocol));
    }

    /**
     * Remove listener of {@link ParameterView} for the parameters of {@code protocol}
     */
    public void removeListeners(IProtocol protocol) {
        // Passes a newly built map holding the same id-to-view pairs that addListeners registered.
        protocol.removeParameterListeners(getListeners(protocol));
    }

    /**
     * Get listener of {@link ParameterView} for the parameters of {@code protocol}
     */
    public Map<Integer, IProtocol.NewValueListener> getListeners(IProtocol protocol) {
        ArrayList<Integer> validParams = protocol.getParameterList();
        Map<Integer, IProtocol.NewValueListener> listener = new HashMap<>();
        for (int param : validParams) {
            // Each tile serves as the listener for its own parameter id. An id with no tile maps
            // to null, since SparseArray.get returns null for a missing key.
            listener.put(param, mParameterViews.get(param));
        }
        return listener;
    }

    /**
     * Update visible parameterView based on {@code protocol} parameter
     */
    public void updateLayout(IProtocol protocol) {
        // Counting restarts from zero, so repeated calls with different protocols do not
        // accumulate.
        mNumWellParam = 0;
        ArrayList<Integer> validParams = protocol.getParameterList();
        for (int param : validParams) {
            // Every listed id needs an entry in PARAM_PROPERTIES and a tile in mParameterViews,
            // because both lookups are dereferenced directly.
            if (ParameterConst.PARAM_PROPERTIES.get(param).isWellParam()) {
                mNumWellParam++;
            }

            if (mParameterViews.get(param).getVisibility() == View.GONE) {
                mParameterViews.get(param).setVisibility(View.VISIBLE);
            }
        }

        // This second pass hides unlisted tiles, so after both loops visibility matches the
        // protocol's list exactly.
        for (int i = 0; i < mParameterViews.size(); i++) {
            int key = mParameterViews.keyAt(i);

            if (!validParams.contains(key)) {
                mParameterViews.get(key).setVisibility(View.GONE);
            }
        }

        // Stores a JSON object string wrapping the id array under KEY_LAST_USED_PARAMETERS, for
        // example ids 1 and 3 as {"pref_key_last_used_parameters":[1,3]}. This is the format
        // onFinishInflate reads back on the next inflation.
        JSONArray json = new JSONArray(validParams);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(KEY_LAST_USED_PARAMETERS, json);

            SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = sharePref.edit();
            editor.putString(KEY_LAST_USED_PARAMETERS, jsonObject.toString());
            // commit writes synchronously on the calling thread. Its boolean result is not
            // checked.
            editor.commit();
        } catch (JSONException e) {
            // On a JSON failure nothing is saved and the previously stored list stays, though the
            // visibility changes above have already been applied.
            e.printStackTrace();
        }

    }

    /**
     * Reset parameterView with default value
     */
    public void reset() {
        // Resets every tile, including hidden ones.
        for (int i = 0; i < mParameterViews.size(); i++) {
            int key = mParameterViews.keyAt(i);
            mParameterViews.get(key).reset();
        }
    }

    /**
     * Reads back the list saved by updateLayout. The result is never null, and it is empty when
     * nothing is stored or the stored string does not parse.
     */
    public static ArrayList<Integer> getLastUsedParameters(Context context) {
        ArrayList<Integer> paramList = new ArrayList<>();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref.contains(KEY_LAST_USED_PARAMETERS)) {
            JSONObject json;
            try {
                // A stored string that is not a JSON object, or that lacks the array key, throws
                // JSONException and is handled below.
                json = new JSONObject(sharedPref.getString(KEY_LAST_USED_PARAMETERS, null));
                JSONArray array = json.getJSONArray(KEY_LAST_USED_PARAMETERS);
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // An element that cannot be read as an int throws, and ids added before it
                        // stay in the returned list.
                        paramList.add(array.getInt(i));
                    }
                }
            } catch (JSONException e) {
                // Parse errors are only printed, and the caller receives whatever was collected up
                // to that point.
                e.printStackTrace();
            }
        }

        return paramList;
    }
}
