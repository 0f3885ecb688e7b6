/*
 * Shows a strip of category icons above a ViewPager whose pages are horizontal item lists, one
 * page per category, all read from the RealmResults passed to setCategoryList. Selection is kept
 * as string keys (mSelectedCategory, mSelectedCon) rather than positions, so dataChanged can
 * refresh both adapters and re-apply the selected category after the data reloads. Clicks on icons
 * and items are only forwarded to the host through OnConListListener; selection changes when
 * selectCategory or selectCon is called. Page swipes go through onPageSelected into
 * selectedCategory, which restyles and scrolls the strip. Download state is a list of codes that
 * each cached per-category adapter reads when it redraws a matching item.
 */
package com.kakao.selka.preview;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.kakao.selka.R;
import com.kakao.selka.common.CzAnalytics;
import com.kakao.selka.databinding.FragmentConListBinding;
import com.kakao.selka.databinding.ItemListConBinding;
import com.kakao.selka.databinding.ItemListConCategoryBinding;
import com.kakao.selka.preview.ProfileCon.ProfileCon;
import com.kakao.selka.preview.ProfileCon.ProfileConCategory;
import com.kakao.selka.util.EventHelper;
import com.kakao.selka.util.GlideUtil;
import com.kakao.selka.util.L;

import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ConListFragment extends Fragment implements ViewPager.OnPageChangeListener {
    private OnConListListener mListener;
    private RealmResults<ProfileConCategory> mCategoryList = null; // 카테고리 리스트

    private FragmentConListBinding mBinding;
    private CategoryAdapter mCategoryAdapter; // 카테고리 어댑터
    private CategoryPagerAdapter mCategoryPagerAdapter; // 카테고리별 콘 어댑터

    private RequestManager mGlide;

    private List<String> mDownloadList; // 다운로드 중인 콘 아이템

    /**
     * Set true when a category icon is clicked; the next SETTLING pager state consumes it and
     * rewinds every attached page to its first item. selectCategory clears it when no page change
     * will follow, so a leftover flag cannot rewind pages on a later ordinary swipe.
     */
    private boolean isBreakFlow; // category scroll break flow.
    private String mSelectedCon; // 현재 선택된 콘 key
    private String mSelectedCategory; // 현재 선택된 카테고리 key
    /**
     * Filled lazily by getCenterOffset; 0 means not computed yet, so it keeps being recomputed
     * until the pager has a measured width.
     */
    private int mCenterOffset;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 카테고리 리스트 어댑터
        mCategoryAdapter = new CategoryAdapter();

        // 콘 리스트 어댑터
        mCategoryPagerAdapter = new CategoryPagerAdapter();

        // 다운로드중인 아이템 리스트 생성
        mDownloadList = new ArrayList<>();

        // View holders build their image loaders from mGlide, so it must exist before any holder
        // is created; onCreate runs before onCreateView, which keeps that order.
        mGlide = Glide.with(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_con_list, container, false);

        final int itemMargin = getResources().getDimensionPixelSize(R.dimen.con_category_item_margin);

        // 카테고리 리스트 데코레이션, 어댑터 등록.
        mBinding.listCategory.setHasFixedSize(true);
        mBinding.listCategory.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every icon except the first gets a left margin, so spacing appears only between
                // icons and not before the first one.
                if (parent.getChildViewHolder(view).getLayoutPosition() != 0) {
                    outRect.left = itemMargin;
                }
            }
        });
        mBinding.listCategory.setAdapter(mCategoryAdapter);

        // 카테고리 아이템 별 콘 리스트 뷰 어댑터 설정.
        mBinding.pagerCon.setAdapter(mCategoryPagerAdapter);
        mBinding.pagerCon.addOnPageChangeListener(this);

        // 뷰 페이지 사이즈 조정
        mBinding.pagerCon.post(new Runnable() {
            @Override
            public void run() {
                // The margin between pages equals the full pager width, and the transformer shifts
                // only the outgoing page (position between -1 and 0) to the right by 45% of its
                // width times the distance travelled. Example: width 1000 and position -0.5 give a
                // translation of 225 pixels, so that page lags behind the swipe; every other page
                // is reset to 0.
                mBinding.pagerCon.setPageMargin((int) (mBinding.pagerCon.getMeasuredWidth() * 1.0f));
                mBinding.pagerCon.setPageTransformer(true, new ViewPager.PageTransformer() {
                    @Override public void transformPage(View page, float position) {
                        if (position > -1.0f && position < 0) {
                            float val = page.getWidth() * 0.45f * -position;
                            page.setTranslationX(val);
                        } else {
                            page.setTranslationX(0.0f);
                        }
                    }
                });
            }
        });
        return mBinding.getRoot();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnConListListener, because item and icon clicks call
        // mListener directly; any other host fails here with a RuntimeException.
        if (context instanceof OnConListListener) {
            mListener = (OnConListListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnItemClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The list may be null; dataChanged then shows zero categories and zero pages.
     */
    public void setCategoryList(RealmResults<ProfileConCategory> categoryList) {
        L.d("conListFragment setCategoryList %s", categoryList);
        mCategoryList = categoryList;
        dataChanged();
    }

    private boolean hasItemCategoryList() {
        return mCategoryList != null && mCategoryList.size() > 0;
    }

    public void dataChanged() {
        L.d("conListFragment dataChanged");
        // A RealmResults becomes invalid once its Realm is closed; dropping it to null makes both
        // adapters report zero items instead of reading it.
        if (mCategoryList != null && !mCategoryList.isValid()) {
            mCategoryList = null;
        }
        mCategoryAdapter.notifyDataSetChanged();
        mCategoryPagerAdapter.notifyDataSetChanged();

        // The earlier selection is re-applied by key; only when nothing was selected yet does the
        // first category get selected. If the saved key is gone, the search yields null and the
        // current page is kept.
        if (mSelectedCategory != null) {
            selectCategory(mSelectedCategory);
        } else {
            if (hasItemCategoryList()) {
                selectCategory(mCategoryList.get(0));
            }
        }
    }

    /**
     * 선택된 카테고리 변경.
     * @param category 변경된 카테고리 코드
     */
    public void selectCategory(String category) {
        // Linear search by key; when no category matches, null is passed on and the other overload
        // falls back to the current page. With a null list nothing happens at all.
        ProfileConCategory selectCategory = null;
        if (mCategoryList != null) {
            for (ProfileConCategory profileConCategory : mCategoryList) {
                if (TextUtils.equals(category, profileConCategory.getCategory())) {
                    selectCategory = profileConCategory;
                    break;
                }
            }
            selectCategory(selectCategory);
        }
    }

    public void selectCategory(ProfileConCategory category) {
        if (mCategoryList != null) {
            int index = mCategoryList.indexOf(category);
            // A category that is not in the list maps to the current page, so its styling is still
            // refreshed.
            if (index == -1) {
                index = mBinding.pagerCon.getCurrentItem();
            }

            // Asking the pager for the page it already shows reports no page change, so
            // selectedCategory is called directly and isBreakFlow is cleared because no settle
            // will consume it. Otherwise the animated page change reaches selectedCategory through
            // onPageSelected.
            if (mBinding.pagerCon.getCurrentItem() == index) {
                isBreakFlow = false;
                selectedCategory(index);
            } else {
                mBinding.pagerCon.setCurrentItem(index, true);
            }
        }
    }

    private void selectedCategory(int position) {
        // The bounds check keeps a stale position from a shrunken list from reaching get.
        if (mCategoryList != null && position >= 0 && position < mCategoryList.size()) {
            final ProfileConCategory category = mCategoryList.get(position);
            final String prevSelectedCategory = mSelectedCategory;
            mSelectedCategory = category.getCategory();
            // Only a real key change redraws: the old icon is found by key because its position
            // may differ after a reload, then the new icon is redrawn and the strip scrolled to
            // it.
            if (!TextUtils.equals(prevSelectedCategory, mSelectedCategory)) {
                mCategoryAdapter.notifyItemChanged(prevSelectedCategory);
                mCategoryAdapter.notifyItemChanged(position);

                mBinding.listCategory.scrollToPosition(position);
            }
        }
    }

    /**
     * 콘 선택
     * @param con 콘
     */
    public void selectCon(ProfileCon con, boolean scrollToCenter) {
        // A null item or one with an empty code is ignored, and selecting the code that is already
        // selected does nothing, so it is not scrolled again.
        if (con != null && !TextUtils.isEmpty(con.getCode())) {
            if (!TextUtils.equals(mSelectedCon, con.getCode())) {
                final String prevSelectedCon = mSelectedCon;
                mSelectedCon = con.getCode();

                // 이전에 선택되어있던 콘 선택해제
                if (!TextUtils.isEmpty(prevSelectedCon)) {
                    // The old item is redrawn without scrolling, so only the new selection can
                    // move its list.
                    mCategoryPagerAdapter.notifyItemChanged(prevSelectedCon, false);
                }

                // 콘 선택
                mCategoryPagerAdapter.notifyItemChanged(mSelectedCon, scrollToCenter);
            }
        }
    }

    public String getSelectedCon() {
        return mSelectedCon;
    }

    public String getSelectedCategory() {
        return mSelectedCategory;
    }

    /**
     * 콘 아이템 다운로드 상태로 변경.
     * @param code 콘 코드
     * @param isDownloading true: 다운로드, false: idle
     */
    public void setConItemDownloading(String code, boolean isDownloading) {
        // Adding is skipped when the code is already present, so the list holds no duplicates; a
        // false value removes the code. The redraw passes no scroll so only the progress indicator
        // changes.
        if (!TextUtils.isEmpty(code)) {
            if (isDownloading && !isDownloadingItem(code)) {
                mDownloadList.add(code);
            } else if (!isDownloading) {
                mDownloadList.remove(code);
            }
            mCategoryPagerAdapter.notifyItemChanged(code, false);
        }
    }

    public boolean isDownloadingItem(String code) {
        return mDownloadList.contains(code);
    }

    /**
     * Returns the left offset that centers one item in the pager. Example: pager width 1080 and
     * item size 200 give (1080 - 200) / 2 = 440. An unmeasured pager gives 0, which is not treated
     * as cached, so the next call tries again.
     */
    private int getCenterOffset() {
        if (mCenterOffset == 0) {
            int parentWidth = mBinding.pagerCon.getMeasuredWidth();
            int itemSize = getResources().getDimensionPixelSize(R.dimen.con_item_size);
            mCenterOffset = parentWidth == 0 ? 0 : (parentWidth - itemSize) / 2;
        }
        return mCenterOffset;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only the pool of detached page views is dropped; obtainView inflates fresh ones when the
        // pool is empty.
        if (mCategoryPagerAdapter != null && mCategoryPagerAdapter.mViewPool != null) {
            mCategoryPagerAdapter.mViewPool.clear();
        }
    }

    /**
     * 카테고리 리스트 아이템
     */
    private class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CategoryViewHolder(DataBindingUtil.<ItemListConCategoryBinding>inflate(LayoutInflater.from(parent.getContext()), R.layout.item_list_con_category, parent, false));
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            holder.onBind(getItem(position));
        }

        @Override
        public int getItemCount() {
            return mCategoryList == null ? 0 : mCategoryList.size();
        }

        private ProfileConCategory getItem(int position) {
            return mCategoryList.get(position);
        }

        /**
         * Maps a category key to its position; a key that is not found gives -1 and nothing is
         * redrawn.
         */
        public void notifyItemChanged(String category) {
            int index = getCategoryIndex(category);
            if (index >= 0) {
                L.d("conListFragemtn categoryViewHolder notifyItemChanged %s", index);
                notifyItemChanged(index);
            }
        }

        private int getCategoryIndex(String category) {
            int index = -1;
            for (int i = 0, len = getItemCount(); i < len; i++) {
                ProfileConCategory profileConCategory = getItem(i);
                if (TextUtils.equals(profileConCategory.getCategory(), category)) {
                    index = i;
                    break;
                }
            }
            return index;
        }
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ColorMatrixColorFilter mUnselectColorFilter;
        private ProfileConCategory mCategory;
        private final DrawableRequestBuilder<String> mLoader;
        private final ItemListConCategoryBinding mCategoryBinding;

        public CategoryViewHolder(ItemListConCategoryBinding categoryBinding) {
            super(categoryBinding.getRoot());
            mCategoryBinding = categoryBinding;
            mCategoryBinding.setListener(this);
            mLoader = mGlide.fromString().fitCenter().crossFade();
            // The unselected look is one matrix combining saturation 0 (grayscale) with alpha
            // scaled to 0.6; a selected icon has the filter removed.
            ColorMatrix grayscale, alpha;
            alpha = new ColorMatrix();
            alpha.setScale(1.0f, 1.0f, 1.0f, 0.6f);
            grayscale = new ColorMatrix();
            grayscale.setSaturation(0);
            grayscale.preConcat(alpha);
            mUnselectColorFilter = new ColorMatrixColorFilter(grayscale);
        }

        void onBind(ProfileConCategory category) {
            // Compared by reference: the image is reloaded only when the holder gets a different
            // object, while the color filter is set on every bind, so a selection change restyles
            // without reloading.
            boolean isChanged = mCategory != category;
            final boolean isSelected = TextUtils.equals(mSelectedCategory, category.getCategory());
            mCategory = category;
            if (isSelected) {
                mCategoryBinding.icon.clearColorFilter();
            } else {
                mCategoryBinding.icon.setColorFilter(mUnselectColorFilter);
            }
            if (isChanged && GlideUtil.check(getContext())) {
                mLoader.load(category.getImage()).into(mCategoryBinding.icon);
            }
        }

        @Override
        public void onClick(View v) {
            L.d("conListFragment categoryViewHolder onClick %s", mCategory);
            // The click only marks the next pager settle as a rewind and forwards the category;
            // selection itself is left to the listener.
            isBreakFlow = true;
            mListener.onCategoryClick(mCategory);
        }
    }

    /**
     * 콘 카테고리 별 리스트 어댑터
     */
    private class CategoryPagerAdapter extends PagerAdapter {
        /**
         * mViewPool holds page RecyclerViews removed by destroyItem for reuse and is created on
         * the first destroy. mappedAdapter keeps one ConListAdapter per category key, so item and
         * download updates reach every category that has had a page built.
         */
        private Stack<RecyclerView> mViewPool;
        private ArrayMap<String, ConListAdapter> mappedAdapter;

        CategoryPagerAdapter() {
            mappedAdapter = new ArrayMap<>();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            L.d("conList instantiateItem %s", position);
            ProfileConCategory c = getItem(position);
            ConListAdapter adapter = obtainAdapter(c);
            RecyclerView rv = obtainView(container);

            rv.setTag(c.getCategory());
            // Pooled views have their adapter cleared in destroyItem; if one still has an adapter,
            // swapAdapter removes and recycles its existing item views.
            if (rv.getAdapter() == null) {
                rv.setAdapter(adapter);
            } else {
                rv.swapAdapter(adapter, true);
            }

            // Each page gets a new layout manager, so a reused view does not keep another
            // category's scroll position; the adapter keeps it for centering selected items.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            rv.setLayoutManager(layoutManager);
            adapter.setLayoutManager(layoutManager);
            container.addView(rv);
            return rv.getTag();
        }

        private ConListAdapter obtainAdapter(ProfileConCategory category) {
            String key = category.getCategory();
            ConListAdapter adapter = mappedAdapter.get(key);
            L.d("conList conPagerAdapter obtainAdapter %s %s", category.getCategory(), adapter == null ? "null" : adapter);
            // The cached adapter is rebuilt when missing or when its RealmList is no longer valid.
            if (adapter == null || !adapter.isValid()) {
                adapter = new ConListAdapter(category.getItems());
                mappedAdapter.put(key, adapter);
            }
            return adapter;
        }

        private RecyclerView obtainView(ViewGroup container) {
            RecyclerView rv;
            if (mViewPool != null && !mViewPool.isEmpty()) {
                rv = mViewPool.pop();
            } else {
                rv = (RecyclerView) LayoutInflater.from(getContext()).inflate(R.layout.item_page_con_category, container, false);
                rv.setHasFixedSize(true);
                // The decoration is added only at inflation, so pooled views never collect
                // duplicates; every item gets a right margin and the first also a left one, giving
                // equal spacing at both ends.
                rv.addItemDecoration(new RecyclerView.ItemDecoration() {
                    final int PADDING = getResources().getDimensionPixelSize(R.dimen.con_item_margin);
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);

                        outRect.right = PADDING;
                        if (parent.getChildViewHolder(view).getLayoutPosition() == 0) {
                            outRect.left = PADDING;
                        }
                    }
                });
            }
            return rv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page is found by its key tag; its adapter is detached before pooling so the
            // pooled view holds no items of the old category.
            RecyclerView rv = (RecyclerView) container.findViewWithTag(object);
            rv.setAdapter(null);
            container.removeViewInLayout(rv);

            if (mViewPool == null) {
                mViewPool = new Stack<>();
            }
            mViewPool.push(rv);
        }

        private ProfileConCategory getItem(int position) {
            return mCategoryList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            int index = POSITION_NONE;
            if (mCategoryList != null) {
                ProfileConCategory category = mCategoryList.where().equalTo("category", (String) object).findFirst();
                if (category != null) {
                    index = category.realmGet$order();
                }
            }
            return index;
        }

        @Override
        public int getCount() {
            return mCategoryList == null ? 0 : mCategoryList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return TextUtils.equals((CharSequence) view.getTag(), (CharSequence) object);
        }

        @Override
        public void notifyDataSetChanged() {
            // Each cached adapter is refreshed first; null ones and ones whose items became
            // invalid are removed so a later page rebuilds them, then the pager re-checks its
            // pages.
            Iterator<Map.Entry<String, ConListAdapter>> iterator = mappedAdapter.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<String, ConListAdapter> entry = iterator.next();
                final ConListAdapter adapter = entry.getValue();
                if (adapter == null) {
                    iterator.remove();
                    continue;
                }
                adapter.callNotifyDataSetChanged();
                if (!adapter.isValid()) {
                    iterator.remove();
                }
            }
            super.notifyDataSetChanged();
        }

        public void notifyItemChanged(String con, boolean scrollToCenter) {
            L.d("conList notifyItemChanged %s %s", con, mappedAdapter);
            // Codes are not indexed by category, so every cached adapter is asked; a code found in
            // several categories is updated in each.
            for (final ConListAdapter adapter : mappedAdapter.values()) {
                adapter.notifyItemChanged(con, scrollToCenter);
            }
        }
    }

    /**
     * 콘 카테고리 아이템 리스트.
     */
    private class ConListAdapter extends RecyclerView.Adapter<ConViewHolder> {
        private LinearLayoutManager mLayoutManager;
        private RealmList<ProfileCon> mItems;

        public void setLayoutManager(LinearLayoutManager layoutManager) {
            mLayoutManager = layoutManager;
        }

        ConListAdapter(RealmList<ProfileCon> items) {
            // Item ids come from the code's hashCode, letting RecyclerView keep the same views
            // across notifyDataSetChanged.
            setHasStableIds(true);
            mItems = items;
        }

        @Override
        public ConViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ConViewHolder(ItemListConBinding.inflate(LayoutInflater.from(getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(ConViewHolder holder, int position) {
            holder.onBind(getItem(position));
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getCode().hashCode();
        }

        private ProfileCon getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public int getItemCount() {
            return mItems == null ? 0 : mItems.size();
        }

        public boolean isValid() {
            return mItems != null && mItems.isValid();
        }

        public void callNotifyDataSetChanged() {
            L.d("conList conListAdapter callNotifyDataSetChanged %s", mItems);
            // An invalid list is dropped first so getItemCount is 0 when the redraw happens.
            if (!isValid()) {
                mItems = null;
            }
            notifyDataSetChanged();
        }

        public void notifyItemChanged(String con, boolean scrollToCenter) {
            L.d("conList listadapter notifyItemChanged %s %s", con, mItems);

            // Every position with a matching code is redrawn; when centering, the layout manager
            // set in instantiateItem scrolls that item to the offset from getCenterOffset, for
            // example 440 pixels from the left edge.
            for (int i = 0, len = getItemCount(); i < len; i++) {
                if (TextUtils.equals(con, getItem(i).getCode())) {
                    notifyItemChanged(i);
                    if (scrollToCenter) {
                        mLayoutManager.scrollToPositionWithOffset(i, getCenterOffset());
                    }
                }
            }
        }
    }

    /**
     * 콘 아이템 리스트 뷰
     */
    private class ConViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ProfileCon mCon;
        private final ItemListConBinding mItemBinding;
        /**
         * Each holder has its own loader with a fallback image for failed loads.
         */
        private DrawableRequestBuilder<String> mLoader = mGlide.fromString()
                .error(R.drawable.noimage).fitCenter();

        ConViewHolder(ItemListConBinding inflate) {
            super(inflate.getRoot());
            mItemBinding = inflate;
            mItemBinding.setListener(this);
        }

        public void onBind(ProfileCon item) {
            boolean isChanged = mCon != item;
            mCon = item;

            // The activated state is set only for the item whose code equals the selected key.
            itemView.setActivated(TextUtils.equals(mSelectedCon, mCon.getCode()));
            int badgeResId = EventHelper.getBadgeResIdByType(mCon);
            // A badge resource of -1 means no badge, and the badge view is then hidden.
            if (badgeResId != -1) {
                mItemBinding.badge.setImageResource(badgeResId);
            }
            mItemBinding.badge.setVisibility(badgeResId == -1 ? View.GONE : View.VISIBLE);
            // Progress is visible only while the code is in the download list and the item is not
            // yet downloaded; a downloaded item hides it even if its code is still listed.
            mItemBinding.progress.setVisibility(!isDownloadingItem(mCon.getCode()) || mCon.isDownloaded() ? View.GONE : View.VISIBLE);

            if (isChanged && GlideUtil.check(getContext())) {
                mLoader.load(mCon.getImage()).into(mItemBinding.thumbnail);
            }
        }

        @Override
        public void onClick(View v) {
            CzAnalytics.event("select_profilecon_list", "horizontal");
            // Tapping the item that is already selected sends ProfileCon.NONE instead of the item,
            // asking the host to clear the selection.
            mListener.onConClick(TextUtils.equals(mSelectedCon, mCon.getCode()) ? ProfileCon.NONE : mCon);
        }
    }

    public interface OnConListListener {
        void onConClick(ProfileCon item);
        void onCategoryClick(ProfileConCategory item);
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override public void onPageSelected(int position) {
        L.d("ConListFragment onPageSelected %s", position);
        // Assumes the category list is set whenever the pager has pages, since it is read without
        // a null check.
        CzAnalytics.event("select_category_pc", mCategoryList.get(position).getCategory());
        selectedCategory(position);
    }

    @Override public void onPageScrollStateChanged(int state) {
        switch (state) {
            // When a drag starts, every attached page lying left of the current scroll position is
            // moved to its last item, so a page pulled in from the left shows the end of its list.
            case ViewPager.SCROLL_STATE_DRAGGING: {
                ViewPager pager = mBinding.pagerCon;
                final int scrollX = pager.getScrollX();
                for (int i = 0, childCount = pager.getChildCount(); i < childCount; i++) {
                    final RecyclerView rv = (RecyclerView) pager.getChildAt(i);
                    if (rv.getLeft() < scrollX) {
                        RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
                        layoutManager.scrollToPosition(layoutManager.getItemCount() - 1);
                    }
                }
                break;
            }
            case ViewPager.SCROLL_STATE_SETTLING: {
                // Only after a category click are all attached pages rewound to their first item;
                // the flag is cleared so ordinary swipes keep their scroll positions.
                if (isBreakFlow) {
                    isBreakFlow = false;
                    ViewPager pager = mBinding.pagerCon;
                    for (int i = 0, childCount = pager.getChildCount(); i < childCount; i++) {
                        final RecyclerView rv = (RecyclerView) pager.getChildAt(i);
                        RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
                        layoutManager.scrollToPosition(0);
                    }
                }

                break;
            }
            case ViewPager.SCROLL_STATE_IDLE: {
                break;
            }
        }
    }
}
