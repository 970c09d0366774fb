/*
 * Shows a bottom sheet where the user picks a video track for the player's DefaultTrackSelector.
 * When the view is created, it reads the selector's current mapped track info and parameters. It
 * then builds one TrackSelectionViewFragment page per video renderer that has track groups, and
 * shows the pages in a ViewPager with tabs. When a page reports a change, the sheet rebuilds
 * parameters from the starting ones using every page's stored disabled flag and first override,
 * applies them to the selector and dismisses itself. The selector and dismiss listener are set
 * through newInstance; without a selector the sheet dismisses itself when its view is requested.
 */
package com.fentenex.core.utility.exo;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.ui.TrackSelectionView;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.fentenex.core.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoTrackFragment extends BottomSheetDialogFragment {
    private static final String TAG = "VideoTrackFragment";

    /**
     * Called after the framework has dismissed the dialog; it is null for a sheet built by the
     * no-argument constructor.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;
    /**
     * Captured once in initUI, and every change is built on top of these values rather than the
     * selector's live parameters, so selector changes made elsewhere while the sheet is open are
     * overwritten on apply.
     */
    private DefaultTrackSelector.Parameters initialParameters;
    private DefaultTrackSelector mTrackSelector;
    /**
     * Keyed by renderer index and holding only renderers that got a tab. SparseArray keeps keys in
     * ascending order, so valueAt(position) gives the pages in renderer order.
     */
    private SparseArray<TrackSelectionViewFragment> tabFragments;
    /**
     * Appended in the same loop and order as tabFragments entries, so position n in both refers to
     * the same page.
     */
    private ArrayList<Integer> tabTrackTypes;

    private View rootView;

    /**
     * Used by the framework when it recreates the sheet. The player's track selector is not kept
     * across, so such a sheet closes again at once.
     */
    public VideoTrackFragment() {
    }

    /**
     * Creates a VideoTrackFragment with the given track selector and dismiss listener.
     */
    private VideoTrackFragment(DefaultTrackSelector trackSelector, DialogInterface.OnDismissListener onDismissListener) {
        // Only newInstance reaches this constructor; the public no-argument one leaves both fields
        // null.
        this.mTrackSelector = trackSelector;
        this.mOnDismissListener = onDismissListener;
    }

    public static VideoTrackFragment newInstance(DefaultTrackSelector trackSelector, DialogInterface.OnDismissListener onDismissListener) {
        return new VideoTrackFragment(trackSelector, onDismissListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int theme = BottomSheetDialogFragment.STYLE_NORMAL;
        int themeResId = R.style.BottomSheetDialogStyle;
        // The style must be set before the dialog is created, which is why this runs in onCreate
        // and not later.
        setStyle(theme , themeResId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mTrackSelector == null) {
            // The state-loss variant does not throw if the host has already saved its state;
            // returning null gives the dialog no content view.
            dismissAllowingStateLoss();
            return null;
        }
        this.rootView = inflater.inflate(R.layout.dialogfragment_bottom_trackselector, container, false);
        // initUI needs the inflated root because it looks up the pager and tab layout inside it.
        initUI(this.rootView);
        initButtons();
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    private void initUI(View rootView) {
        // checkNotNull throws if the selector has not mapped any tracks yet, so the sheet must be
        // opened only after the player has track info.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = Assertions.checkNotNull(mTrackSelector.getCurrentMappedTrackInfo());
        initialParameters = mTrackSelector.getParameters();
        tabFragments = new SparseArray<>();
        tabTrackTypes = new ArrayList<>();

        // A retained instance survives configuration changes, so the selector and listener fields
        // set by newInstance stay available.
        setRetainInstance(true);
        mappedTrackInfo.getRendererType(0);
        // Renderers that fail showTabForRenderer are skipped, leaving gaps in the tabFragments
        // keys.
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (showTabForRenderer(mappedTrackInfo, i)) {
                int rendererType = mappedTrackInfo.getRendererType(i);
                TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(i);
                TrackSelectionViewFragment renderView = new TrackSelectionViewFragment();
                // Each page starts from the renderer's disabled flag and selection override in
                // initialParameters, or no override if none is set.
                renderView.init(
                        mappedTrackInfo,
                        i,
                        initialParameters.getRendererDisabled(i),
                        initialParameters.getSelectionOverride(i, trackGroupArray),
                        true,
                        false,
                        new TrackSelectionView.TrackSelectionListener() {
                            @Override
                            public void onTrackSelectionChanged(boolean isDisabled, List<DefaultTrackSelector.SelectionOverride> overrides) {
                                // Example with renderer 0 as video (has a page) and renderer 1 as
                                // audio (no page): both get their overrides cleared; renderer 1
                                // gets disabled = false and no new override, because
                                // getIsDisabled(1) is false and getOverrides(1) is empty.
                                DefaultTrackSelector.ParametersBuilder builder = initialParameters.buildUpon();
                                for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                                    builder
                                            .clearSelectionOverrides(i)
                                            .setRendererDisabled(i, getIsDisabled(i));
                                    List<DefaultTrackSelector.SelectionOverride> override = getOverrides(i);
                                    // Only the first override of a page is applied, matching the
                                    // single-override setup of the view.
                                    if (!override.isEmpty()) {
                                        builder.setSelectionOverride(
                                                i, mappedTrackInfo.getTrackGroups(i), override.get(0));
                                    }
                                }
                                mTrackSelector.setParameters(builder);
                                // Applying and closing happen together, so one tap on a track both
                                // selects it and closes the sheet.
                                dismiss();
                            }
                        });
                tabFragments.put(i, renderView);
                tabTrackTypes.add(rendererType);
            }
        }

        ViewPager viewPager = rootView.findViewById(R.id.dialogfragment_trackselector_viewpager);
        TabLayout tabLayout = rootView.findViewById(R.id.dialogfragment_trackselector_tablayout);

        // The child fragment manager is used because the pages are nested inside this dialog
        // fragment.
        FragmentAdapter fragmentAdapter = new FragmentAdapter(getChildFragmentManager());
        viewPager.setAdapter(fragmentAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // With one page or none there is nothing to switch between, so the tab bar is hidden.
        tabLayout.setVisibility(tabFragments.size() <= 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns false for a renderer with no page, which leaves that renderer enabled when
     * parameters are rebuilt.
     */
    public boolean getIsDisabled(int rendererIndex) {
        TrackSelectionViewFragment rendererView = tabFragments.get(rendererIndex);
        return rendererView != null && rendererView.isDisabled;
    }

    public List<DefaultTrackSelector.SelectionOverride> getOverrides(int rendererIndex) {
        TrackSelectionViewFragment rendererView = tabFragments.get(rendererIndex);
        // Returns the page's stored list, which is empty, a single override from init, or whatever
        // the view last reported.
        return rendererView == null ? Collections.emptyList() : rendererView.overrides;
    }

    /**
     * A renderer gets a tab when it has at least one track group and its type passes
     * isSupportedTrackType.
     */
    private static boolean showTabForRenderer(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex) {
        TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
        if (trackGroupArray.length == 0) {
            return false;
        }
        int trackType = mappedTrackInfo.getRendererType(rendererIndex);
        return isSupportedTrackType(trackType);
    }

    private static boolean isSupportedTrackType(int trackType) {
        // Only the video type returns true; audio and every other type return false.
        switch (trackType) {
            case C.TRACK_TYPE_AUDIO:
                return false;
            case C.TRACK_TYPE_VIDEO:
                return true;
            default:
                return false;
        }
    }

    /**
     * Used for tab titles. Other types throw IllegalArgumentException, but tabTrackTypes only
     * receives types that passed isSupportedTrackType.
     */
    private static String getTrackTypeString(Resources resources, int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_AUDIO:
                return resources.getString(R.string.exo_track_selection_title_audio);
            case C.TRACK_TYPE_VIDEO:
                return resources.getString(R.string.exo_track_selection_title_video);
            case C.TRACK_TYPE_TEXT:
                return resources.getString(R.string.exo_track_selection_title_text);
            default:
                throw new IllegalArgumentException();
        }
    }

    private void initButtons() {

    }

    /**
     * Fragment to show a track selection in tab.
     */
    public static final class TrackSelectionViewFragment extends Fragment implements TrackSelectionView.TrackSelectionListener {
        private boolean allowAdaptiveSelections;
        private boolean allowMultipleOverrides;
        private int rendererIndex;
        private TrackSelectionView.TrackSelectionListener trackSelectionListener;
        private MappingTrackSelector.MappedTrackInfo mappedTrackInfo;
        /**
         * Read directly by the outer getIsDisabled and getOverrides. It starts from init and is
         * replaced on each change reported by the view.
         */
        boolean isDisabled;
        List<DefaultTrackSelector.SelectionOverride> overrides;

        public TrackSelectionViewFragment() {
            // Retaining keeps the values set by init across configuration changes, since nothing
            // else restores them.
            setRetainInstance(true);
        }

        /**
         * Must be called before the page's view is created; otherwise onCreateView returns null.
         */
        public void init(MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                         int rendererIndex,
                         boolean initialIsDisabled,
                         DefaultTrackSelector.SelectionOverride initialOverride,
                         boolean allowAdaptiveSelections,
                         boolean allowMultipleOverrides,
                         TrackSelectionView.TrackSelectionListener trackSelectionListener) {
            this.mappedTrackInfo = mappedTrackInfo;
            this.rendererIndex = rendererIndex;
            this.isDisabled = initialIsDisabled;
            // The list starts empty or with exactly one element, depending on whether the renderer
            // had an override.
            this.overrides = initialOverride == null ? Collections.emptyList() : Collections.singletonList(initialOverride);
            this.allowAdaptiveSelections = allowAdaptiveSelections;
            this.allowMultipleOverrides = allowMultipleOverrides;
            this.trackSelectionListener = trackSelectionListener;
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A page the framework recreated was never given its tracks; its sheet closes at once.
            if (mappedTrackInfo == null) return null;
            View rootView = inflater.inflate(R.layout.exo_track_selection_fragment, container, false);
            TrackSelectionView trackSelectionView = rootView.findViewById(R.id.exo_track_selection_view);

            TrackNameProvider trackNameProvider = new DefaultTrackNameProvider(getResources());
            // A format with a known height is named by that height, e.g. 720 gives "720 P"; a
            // height of -1 falls back to the default track name.
            trackSelectionView.setTrackNameProvider(format -> {
                int height = format.height;
                if (format.height != -1) {
                    return height + " P";
                } else {
                    return trackNameProvider.getTrackName(format);
                }
            });
            // The disable option, multiple overrides and adaptive selections are all turned off,
            // so each tap selects a single track.
            trackSelectionView.setShowDisableOption(false);
            trackSelectionView.setAllowMultipleOverrides(false);
            trackSelectionView.setAllowAdaptiveSelections(false);
            // Passing this as the listener routes every change through onTrackSelectionChanged
            // below; null leaves track order unsorted.
            trackSelectionView.init(mappedTrackInfo, rendererIndex, isDisabled, overrides, null, this);
            return rootView;
        }

        @Override
        public void onTrackSelectionChanged(
                boolean isDisabled, List<DefaultTrackSelector.SelectionOverride> overrides) {
            // The values are stored before forwarding because the outer listener rebuilds
            // parameters by reading every page's stored state, this page included.
            this.isDisabled = isDisabled;
            this.overrides = overrides;
            trackSelectionListener.onTrackSelectionChanged(isDisabled, overrides);
        }
    }

    /**
     * Non-static so that it can read the outer tabFragments and tabTrackTypes, which must be
     * filled before the adapter is set.
     */
    private final class FragmentAdapter extends FragmentPagerAdapter {
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return tabFragments.valueAt(position);
        }

        @Override
        public int getCount() {
            return tabFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same position as getItem, relying on tabTrackTypes being filled in the same
            // order as tabFragments.
            return getTrackTypeString(getResources(), tabTrackTypes.get(position));
        }
    }
}
