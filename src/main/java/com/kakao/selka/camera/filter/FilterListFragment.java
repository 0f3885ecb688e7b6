/*
 * Shows a scrolling list of filters with circular thumbnails, highlights the selected one and
 * shows a badge on filters whose ids are in a stored set of new filters. The host fills the list
 * with setFilterList, which pairs each filter by index with entries from the filter_names and
 * filter_thumbnails resource arrays. Tapping a row records its id as the selection and passes its
 * FilterInfo to the host activity, which must implement OnFilterListActionListener. setSelection
 * selects by position from outside, and also removes that filter from the new set and saves the
 * set back to preferences. The adapter and the new-filter set are created in onAttach, so
 * setFilterList needs the fragment attached, and setSelection also needs the view created.
 */
package com.kakao.selka.camera.filter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.kakao.fotolab.corinne.core.FilterInfo;
import com.kakao.selka.MainApplication;
import com.kakao.selka.R;
import com.kakao.selka.common.AppPreferences;
import com.kakao.selka.databinding.FragmentListFilterBinding;
import com.kakao.selka.databinding.ItemListFilterBinding;
import com.kakao.selka.util.L;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class FilterListFragment extends Fragment {

    private AppPreferences mAppPref;
    private FilterListAdapter mAdapter;
    private OnFilterListActionListener mListener;

    /**
     * Ids of filters still marked new, loaded from preferences on attach; setSelection removes ids
     * and saves the set, and onBind shows a badge for any row whose id is here.
     */
    private HashSet<String> mNewFilters;

    private FragmentListFilterBinding mBinding;

    public interface OnFilterListActionListener {
        void onFilterSelected(FilterInfo filterInfo);
    }

    public static FilterListFragment newInstance() {
        FilterListFragment fragment = new FilterListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FilterListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mAppPref = MainApplication.getInstance().getAppPreferences();
        // The adapter is built here because its Glide loader field uses this fragment and
        // getContext, which returns the context once the fragment is attached.
        mAdapter = new FilterListAdapter();
        mNewFilters = new HashSet<>(mAppPref.readNewFilters());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d("FilterListFragment:onCreateView");
        mBinding = FragmentListFilterBinding.inflate(inflater, container, false);
        mBinding.list.setHasFixedSize(true);
        mBinding.list.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Read once when the decoration is created and reused for every item.
            int padding = getResources().getDimensionPixelSize(R.dimen.filter_thumbnail_margin);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every item except the first gets the left gap, so gaps fall only between
                // thumbnails.
                if (parent.getChildViewHolder(view).getLayoutPosition() != 0) {
                    outRect.left = padding;
                }
            }
        });
        mBinding.list.setAdapter(mAdapter);
        // When the view is recreated, scrolls back to the row of the selected id; getItemPosition
        // gives 0 when nothing is selected.
        mBinding.list.scrollToPosition(mAdapter.getItemPosition(mAdapter.mSelectedFilter));
        return mBinding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The cast fails early, when the activity is created, if the host lacks the callback;
            // the rethrow puts the activity's name in the message.
            mListener = (OnFilterListActionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnFilterListActionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void setFilterList(List<FilterInfo> filterList, int defSelection) {
        mAdapter.setFilterList(filterList, defSelection);
    }

    public void setSelection(int selection) {
        // The position must lie within the adapter's list. The id is removed and preferences are
        // written only when it was still marked new, so selecting the same filter again writes
        // nothing.
        if (mNewFilters.remove(mAdapter.getItem(selection).getFilterId())) {
            mAppPref.putNewFilters(mNewFilters);
        }
        // Deactivates every attached row first, because the adapter's setSelection does this only
        // when the id changes; notifyItemChanged then rebinds the chosen row, which onBind
        // activates from mSelectedFilter.
        initSelections();
        mAdapter.setSelection(mAdapter.mFilterList.get(selection).getFilterInfo().getFilterId());
        mAdapter.notifyItemChanged(selection);
    }

    public String getFilterName(int position) {
        return mAdapter.getFilterName(position);
    }

    public void scrollToSelection(final int selection) {
        // Does nothing until the view exists; the scroll is posted to run on an animation frame
        // after 50 ms instead of running at once.
        if (mBinding != null)
            mBinding.list.postOnAnimationDelayed(() -> mBinding.list.smoothScrollToPosition(selection), 50);
    }

    /**
     * Only rows currently attached to the RecyclerView are touched; rows bound later take their
     * state from mSelectedFilter in onBind.
     */
    private void initSelections() {
        final RecyclerView list = mBinding.list;
        final int childCount = list.getChildCount();
        for (int i = 0; i < childCount; i++) {
            FilterListAdapter.ItemViewHolder holder = (FilterListAdapter.ItemViewHolder) list.getChildViewHolder(list.getChildAt(i));
            if (holder != null) {
                holder.itemBinding.thumbnailCover.setActivated(false);
            }
        }
    }

    class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.ItemViewHolder> {

        /**
         * Rows in display order; setFilterList clears and refills this same list object.
         */
        private List<FilterInfoViewModel> mFilterList = new ArrayList<>();

        /**
         * Id of the selected filter, or null; selection is kept by id, and each row compares its
         * own id against it when bound.
         */
        private String mSelectedFilter;

        /**
         * One shared Glide request: loads drawable resource ids, skips the fade animation and
         * crops each image to a circle.
         */
        private DrawableRequestBuilder<Integer> mLoader = Glide.with(FilterListFragment.this)
                .fromResource()
                .dontAnimate()
                .bitmapTransform(new CropCircleTransformation(getContext()));

        class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ItemListFilterBinding itemBinding;
            FilterInfoViewModel filter;

            ItemViewHolder(ItemListFilterBinding itemBinding) {
                super(itemBinding.getRoot());
                this.itemBinding = itemBinding;
                itemBinding.setListener(this);
            }

            private void onBind(FilterInfoViewModel filter) {
                this.filter = filter;
                // Activation is set on every bind, because a recycled holder keeps whatever state
                // its last row had.
                itemBinding.thumbnailCover.setActivated(TextUtils.equals(mSelectedFilter, filter.getFilterInfo().getFilterId()));
                itemBinding.label.setText(filter.getName());
                // The badge adds right padding and a left drawable; clearNewBadge resets both so a
                // recycled row does not keep a badge.
                if (mNewFilters.contains(filter.getFilterInfo().getFilterId())) {
                    itemBinding.label.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.badge_new_size_width_padding), 0);
                    itemBinding.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shape_new_point, 0, 0, 0);
                } else {
                    clearNewBadge();
                }
                mLoader.load(filter.getThumbnail()).into(itemBinding.thumbnail);
            }

            @Override
            public void onClick(View v) {
                // The row's position is read first, and the FilterInfo given to the listener is
                // looked up by it.
                final int position = getAdapterPosition();
                // Records the new id, which deactivates other visible rows if the id changed, then
                // activates this row directly without rebinding it. The badge is cleared on screen
                // only, since mNewFilters is not changed here.
                setSelection(filter.getFilterInfo().getFilterId());
                itemBinding.thumbnailCover.setActivated(true);
                clearNewBadge();
                if (mListener != null) {
                    mListener.onFilterSelected(mAdapter.getItem(position));
                }
            }

            private void clearNewBadge() {
                itemBinding.label.setPadding(0, 0, 0, 0);
                itemBinding.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        public FilterListAdapter() {
            super();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            return new ItemViewHolder(ItemListFilterBinding.inflate(LayoutInflater.from(viewGroup.getContext()), viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ItemViewHolder vh, int position) {
            vh.onBind(mFilterList.get(position));
        }

        @Override
        public int getItemCount() {
            return mFilterList.size();
        }

        FilterInfo getItem(int position) {
            return mFilterList.get(position).getFilterInfo();
        }

        void setFilterList(List<FilterInfo> filterList, int selection) {
            if (filterList != null) {
                // Names and thumbnails are matched to filters by index, and the row count is the
                // smallest of the three lengths; for example 10 names, 8 thumbnails and 12 filters
                // give 8 rows, so the last 4 filters are not shown.
                final String[] names = getResources().getStringArray(R.array.filter_names);
                final TypedArray thumbnails = getResources().obtainTypedArray(R.array.filter_thumbnails);
                int size = Math.min(Math.min(names.length, thumbnails.length()), filterList.size());
                ArrayList<FilterInfoViewModel> tmpList = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    tmpList.add(new FilterInfoViewModel(names[i], thumbnails.getResourceId(i, -1), filterList.get(i)));
                }
                // A TypedArray has to be recycled once its values are read.
                thumbnails.recycle();
                // Clearing and refilling keeps mFilterList as the same object, and the rows are
                // fully built before it is touched.
                mFilterList.clear();
                mFilterList.addAll(tmpList);
            } else {
                mFilterList.clear();
            }
            // an empty or shorter list leaves nothing selected
            if (selection >= 0 && selection < mFilterList.size()) {
                mSelectedFilter = mFilterList.get(selection).getFilterInfo().getFilterId();
            } else {
                mSelectedFilter = null;
            }
            // Rebinds every row, since both the rows and the selected id may have changed.
            notifyDataSetChanged();
        }

        private void setSelection(String filterId) {
            // Other visible rows are deactivated only when the id changes; the caller then
            // activates the new row itself.
            if (!TextUtils.equals(mSelectedFilter, filterId)) {
                initSelections();
                mSelectedFilter = filterId;
            }
        }

        /**
         * Linear search by id: a null or empty id gives 0, an id that is not present gives -1, and
         * for rows with ids a, b, c the id b gives 1.
         */
        int getItemPosition(String filterId) {
            if (!TextUtils.isEmpty(filterId)) {
                final int size = mFilterList.size();
                for (int i = 0; i < size; i++) {
                    if (TextUtils.equals(filterId, mFilterList.get(i).getFilterInfo().getFilterId())) {
                        return i;
                    }
                }
                return -1;
            }
            return 0;
        }

        String getFilterName(int position) {
            // The position must be within the list built by setFilterList.
            return mFilterList.get(position).getName();
        }

    }

}
