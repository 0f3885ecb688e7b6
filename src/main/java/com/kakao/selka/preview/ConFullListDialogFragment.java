/*
 * Shows a full-screen dialog with a grid of profile cons grouped under category headers, fed by a
 * Realm result of categories. setCategoryList and dataChanged flatten the categories into a
 * position table that the adapter, the span lookup and the item decoration all use to map an
 * adapter position to a header or to a con within its category. Hosts push state in through
 * selectCon, scrollCategory and setConItemDownloading, each of which refreshes only the rows it
 * affects. Clicks go back through OnConFullListListener, which the hosting activity must
 * implement.
 */
package com.kakao.selka.preview;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.databinding.DataBindingUtil;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.kakao.selka.R;
import com.kakao.selka.common.CzAnalytics;
import com.kakao.selka.databinding.FragmentConListFullBinding;
import com.kakao.selka.databinding.ItemFulllistConBinding;
import com.kakao.selka.databinding.ItemFulllistConCategoryBinding;
import com.kakao.selka.preview.ProfileCon.ProfileCon;
import com.kakao.selka.preview.ProfileCon.ProfileConCategory;
import com.kakao.selka.util.EventHelper;
import com.kakao.selka.util.GlideUtil;
import com.kakao.selka.util.L;
import com.kakao.selka.util.Util;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class ConFullListDialogFragment extends DialogFragment implements View.OnClickListener {

    private FragmentConListFullBinding mBinding;
    private OnConFullListListener mListener;
    /**
     * Created in onCreate and used by each ItemViewHolder to build its image loader, so holders
     * must not be created before onCreate.
     */
    private RequestManager mGlide;

    private RealmResults<ProfileConCategory> mCategoryList;
    // Adapter position of each category header, followed by the total item count
    private ArrayList<Integer> mCategoryCount = new ArrayList<>();
    private GridLayoutManager mLayoutManager;
    private ListAdapter mListAdapter;
    /**
     * Kept so a scroll requested before the view exists can be replayed in onCreateView.
     */
    private String mSelectedCategory;
    /**
     * Code of the highlighted con; null means nothing is selected.
     */
    private String mSelectedCon;
    /**
     * Codes of cons currently downloading; setConItemDownloading keeps each code in it at most
     * once.
     */
    private List<String> mDownloadList = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        setCancelable(true);
        // Bound to the activity, which the item holders later load thumbnails with.
        mGlide = Glide.with(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // Dims the screen behind the dialog to 0.2 and applies the dialog's own background and
        // enter/exit animations.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.getAttributes().dimAmount = 0.2f;
        window.setBackgroundDrawableResource(R.drawable.preview_fulllist_dimmed);
        window.setWindowAnimations(R.style.DialogAnimation);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_con_list_full, container, false);
        mBinding.setListener(this);

        // The adapter must exist before the span lookup and item decoration below run, since both
        // call its getItemViewType.
        mListAdapter = new ListAdapter();
        final Resources resources = getResources();
        final int conItemSize = resources.getDimensionPixelSize(R.dimen.con_item_size);
        final int conItemMargin = resources.getDimensionPixelSize(R.dimen.con_item_margin);
        final int conItemBottomMargin = resources.getDimensionPixelSize(R.dimen.con_full_list_item_bottom_margin);
        final int gridHorizontalMargin = resources.getDimensionPixelSize(R.dimen.con_full_list_horizontal_margin);
        final int displayWidth = Util.getDisplayWidth(getContext());
        // Counts how many items plus margins fit in the width left after both side margins; one
        // extra margin is added because the last column needs none. E.g. width 1080, side margin
        // 30, item 180, item margin 20: (1080 - 60 + 20) / 200 = 5.2, floored to 5 columns.
        final int spanCount = (int) Math.floor((displayWidth - gridHorizontalMargin * 2 + conItemMargin) / (float) (conItemSize + conItemMargin));
        final int categoryTopMargin = resources.getDimensionPixelSize(R.dimen.con_full_list_category_top_margin);
        final int categoryBottomMargin = resources.getDimensionPixelSize(R.dimen.con_full_list_category_bottom_margin);

        mLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers span the whole row so each category starts on a new line.
                return mListAdapter.getItemViewType(position) == ListAdapter.VIEW_TYPE_CATEGORY ? spanCount : 1;
            }
        });
        mBinding.conListGrid.setLayoutManager(mLayoutManager);
        mBinding.conListGrid.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                final int i = parent.getChildAdapterPosition(view);
                final int viewType = mListAdapter.getItemViewType(i);
                if (viewType == ListAdapter.VIEW_TYPE_CATEGORY) {
                    outRect.top = categoryTopMargin;

                } else {
                    // Items get a small bottom gap, except those on the last row of their
                    // category, which get the larger gap before the next header.
                    final int categoryIndex = categoryIndex(i);
                    final int conIndex = conIndex(i, categoryIndex);
                    final int itemCount = conCount(categoryIndex);
                    // Index of the first con on the category's last row. With 7 cons and 3
                    // columns: 7 - 6 % 3 - 1 = 6, so only con 6 is on the last row; with 6 cons: 6
                    // - 5 % 3 - 1 = 3, so cons 3 to 5.
                    final int lastLineFirstPosition = itemCount - (itemCount - 1) % spanCount - 1;
                    if (conIndex >= lastLineFirstPosition) {
                        outRect.bottom = categoryBottomMargin;

                    } else {
                        outRect.bottom = conItemBottomMargin;
                    }
                }
            }
        });
        mBinding.conListGrid.setHasFixedSize(true);
        mBinding.conListGrid.setAdapter(mListAdapter);

        // Replays a scrollCategory call made while there was no view to scroll.
        if (!TextUtils.isEmpty(mSelectedCategory)) {
            scrollCategory(mSelectedCategory);
        }

        L.d("onCreateView");
        return mBinding.getRoot();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails here with a
        // RuntimeException.
        if (context instanceof OnConFullListListener) {
            mListener = (OnConFullListListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnItemClickListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // Makes the dialog window fill the screen each time the fragment resumes.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }


    public void setCategoryList(RealmResults<ProfileConCategory> categoryList) {
        L.d("setCategoryList %s", mListAdapter);
        mCategoryList = categoryList;
        dataChanged();
    }


    /**
     * Rebuilds the position table from mCategoryList. With categories of 3 and 2 cons it becomes
     * [0, 4, 7]: headers at 0 and 4, cons at 1 to 3 and 5 to 6, and 7 items in all. May run before
     * onCreateView; the adapter reads the table when it is created later.
     */
    public void dataChanged() {
        mCategoryCount.clear();
        // A null or no longer valid Realm result is treated as no data, which leaves the table
        // empty and the adapter count at 0. An adapter that already exists is notified.
        if (mCategoryList == null || !mCategoryList.isValid()) {
            mCategoryList = null;

        } else {
            int index = 0;
            for (ProfileConCategory category : mCategoryList) {
                mCategoryCount.add(index);
                index += category.getItems().size() + 1;
            }
            mCategoryCount.add(index);
        }
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the category that owns a position: the entry before the first table entry larger
     * than it. With [0, 4, 7], position 5 stops at 7 and returns 1. Returns -1 when the table is
     * empty or the position is at or past the total.
     */
    private int categoryIndex(int index) {
        for (int i = 0; i < mCategoryCount.size(); i++) {
            if (mCategoryCount.get(i) > index) {
                return i - 1;
            }
        }
        return -1;
    }

    /**
     * Null for index -1 or when there is no data.
     */
    private ProfileConCategory getConCategory(int categoryIndex) {
        return categoryIndex >= 0 && mCategoryList != null ?
                mCategoryList.get(categoryIndex) :
                null;
    }

    private ProfileCon getCon(int categoryIndex, int index) {
        if (categoryIndex == -1 || mCategoryList == null) {
            return null;
        }
        final ProfileConCategory category = mCategoryList.get(categoryIndex);
        // Returns null when the position falls outside the category's cons, so a header position
        // in a wrong category gives no con.
        final int conIndex = conIndex(index, categoryIndex);
        return conIndex >= 0 && conIndex < category.getItems().size() ?
                category.getItems().get(conIndex) :
                null;
    }

    /**
     * Offset of a position from its category header, minus the header itself. With [0, 4, 7],
     * position 5 in category 1 gives 5 - 4 - 1 = 0.
     */
    private int conIndex(int index, int categoryIndex) {
        return index - mCategoryCount.get(categoryIndex) - 1;
    }

    private int conCount(int categoryIndex) {
        return mCategoryList == null ? 0 : mCategoryList.get(categoryIndex).getItems().size();
    }

    /**
     * Refreshes both the old and the new con so the highlight moves; a repeat of the current code
     * does nothing.
     */
    public void selectCon(String code) {
        if (!TextUtils.equals(mSelectedCon, code)) {
            String prevCode = mSelectedCon;
            mSelectedCon = code;
            if (mListAdapter != null) {
                mListAdapter.notifyItemChanged(prevCode);
                mListAdapter.notifyItemChanged(mSelectedCon);
            }
        }
    }

    public void selectCon(ProfileCon profileCon) {
        selectCon(profileCon.getCode());
    }


    /**
     * An unknown category, or no data yet, falls back to index 0, the first header.
     */
    public void scrollCategory(String category) {
        mSelectedCategory = category;
        int index = 0;
        final int size = mCategoryList == null ? 0 : mCategoryList.size();
        for (int i = 0; i < size; i++) {
            if (TextUtils.equals(category, mCategoryList.get(i).getCategory())) {
                index = i;
                break;
            }
        }

        if (mCategoryCount.size() > index && mBinding != null && mBinding.conListGrid != null) {
            final int position = mCategoryCount.get(index);
            // Deferred to the next animation frame so the scroll runs after the grid has laid out;
            // offset 0 puts the header at the top.
            mBinding.conListGrid.postOnAnimation(() -> mLayoutManager.scrollToPositionWithOffset(position, 0));
        }
    }

    /**
     * Progress shows only while a code is listed here and its con is not downloaded yet; the row
     * is refreshed in both cases.
     */
    public void setConItemDownloading(String code, boolean isDownloading) {
        if (isDownloading && !isDownloadingItem(code)) {
            mDownloadList.add(code);

        } else if (!isDownloading) {
            mDownloadList.remove(code);
        }

    if(mListAdapter != null) {
            mListAdapter.notifyItemChanged(code);
        }
    }

    public boolean isDownloadingItem(String code) {
        return mDownloadList.contains(code);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.con_list_close:
                dismissAllowingStateLoss();
                break;
        }
    }

    private class ListAdapter extends RecyclerView.Adapter {
        public static final int VIEW_TYPE_CATEGORY = 0;
        public static final int VIEW_TYPE_ITEM = 1;

        @Override
        public int getItemViewType(int position) {
            // A position is a header exactly when it appears in the table. The final entry is the
            // total count, which is never a valid position.
            return mCategoryCount.contains(position) ? VIEW_TYPE_CATEGORY : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == VIEW_TYPE_CATEGORY ?
                    new HeadViewHolder(ItemFulllistConCategoryBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false)) :
                    new ItemViewHolder(ItemFulllistConBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holderItem, int position) {
            final int index = categoryIndex(position);
            if (holderItem instanceof HeadViewHolder) {
                HeadViewHolder headHolder = (HeadViewHolder) holderItem;
                headHolder.onBind(getConCategory(index));

            } else {
                ItemViewHolder itemHolder = (ItemViewHolder) holderItem;
                itemHolder.onBind(getConCategory(index), getCon(index, position));
            }
        }

        @Override
        public int getItemCount() {
            // The last table entry is the total count of headers and cons.
            return mCategoryList == null ? 0 : mCategoryCount.get(mCategoryCount.size() - 1);
        }

        /**
         * Walks positions the same way dataChanged builds them, counting one per header and one
         * per con, and refreshes every con whose code matches, so duplicate codes all update. A
         * null code matches only cons whose code is null.
         */
        public void notifyItemChanged(String code) {
            int index = 0;
            int size = mCategoryList == null ? 0 : mCategoryList.size();

            for (int i = 0; i < size; i++) {
                index++;
                for (ProfileCon con : mCategoryList.get(i).getItems()) {
                    if (TextUtils.equals(code, con.getCode())) {
                        notifyItemChanged(index);
                    }
                    index++;
                }
            }
        }

    }

    private class HeadViewHolder extends RecyclerView.ViewHolder {
        private final ItemFulllistConCategoryBinding mCategoryBinding;

        public HeadViewHolder(ItemFulllistConCategoryBinding binding) {
            super(binding.getRoot());
            mCategoryBinding = binding;
        }

        /**
         * Loads the category image into the header thumbnail.
         */
        public void onBind(ProfileConCategory category) {
            Glide.with(getActivity())
                    .load(category.getImage())
                    .into(mCategoryBinding.thumbnail);
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ItemFulllistConBinding mItemBinding;
        private DrawableRequestBuilder<String> mLoader;
        private ProfileCon mCon;
        private ProfileConCategory mCategory;

        public ItemViewHolder(ItemFulllistConBinding binding) {
            super(binding.getRoot());
            mItemBinding = binding;
            mItemBinding.setListener(this);
            // Built once per holder with the no-image fallback and reused for each bind.
            mLoader = mGlide.fromString().error(R.drawable.noimage);
        }

        /**
         * A null con gives an empty unselected cell. A "none" con can be highlighted but has no
         * badge, progress or image.
         */
        public void onBind(ProfileConCategory category, ProfileCon con) {
            mCon = con;
            mCategory = category;

            if (mCon == null) {
                setBinding(false, -1, false, null);

            } else if (mCon.isNone()) {
                setBinding(TextUtils.equals(mSelectedCon, mCon.getCode()), -1, false, null);

            } else {
                setBinding(
                        TextUtils.equals(mSelectedCon, mCon.getCode()),
                        EventHelper.getBadgeResIdByType(mCon),
                        isDownloadingItem(mCon.getCode()) && !mCon.isDownloaded(),
                        mCon.getImage()
                );
            }
        }

        private void setBinding(boolean selected, int badgeImageResId, boolean progress, String image) {
            mItemBinding.wrapper.setActivated(selected);

            // -1 means no badge.
            if (badgeImageResId == -1) {
                mItemBinding.badge.setVisibility(View.GONE);

            } else {
                mItemBinding.badge.setImageResource(badgeImageResId);
                mItemBinding.badge.setVisibility(View.VISIBLE);
            }

            mItemBinding.progress.setVisibility(progress ? View.VISIBLE : View.GONE);

            // An empty or null image shows the no-image drawable. When GlideUtil.check fails, the
            // thumbnail keeps whatever it showed before.
            if (TextUtils.isEmpty(image)) {
                mItemBinding.thumbnail.setImageResource(R.drawable.noimage);

            } else if (GlideUtil.check(getContext())) {
                mLoader.load(image)
                        .into(mItemBinding.thumbnail);
            }
        }

        @Override
        public void onClick(View v) {
            // Tapping the selected con reports ProfileCon.NONE, which turns it off. The highlight
            // itself changes only when selectCon is called.
            if (mCon != null && mCategory != null) {
                CzAnalytics.event("select_profilecon_list", "vertical");

                mListener.onConClick(
                        mCategory,
                        TextUtils.equals(mSelectedCon, mCon.getCode()) ?
                                ProfileCon.NONE :
                                mCon
                );
            }
        }
    }

    /**
     * Implemented by the hosting activity to receive the category and con of each tap.
     */
    public interface OnConFullListListener {
        void onConClick(ProfileConCategory category, ProfileCon con);
    }

}
