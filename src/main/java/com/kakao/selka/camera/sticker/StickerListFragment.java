/*
 * Shows sticker categories read from Realm as a horizontal icon strip above a ViewPager whose
 * pages are RecyclerViews of that category's stickers. Swiping the pager highlights the matching
 * icon, and tapping an icon moves the pager. Tapping a sticker loads it through StickerManager,
 * downloading a missing resource first, and reports the result to the host activity through
 * OnStickerListActionListener. The adapters share the fragment's Realm query, selected sticker,
 * download list and pending load code. onCreate must create the Realm, Glide manager and adapters
 * before onCreateView binds them, and onDestroy cancels loads before closing the Realm.
 */
package com.kakao.selka.camera.sticker;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.kakao.selka.R;
import com.kakao.selka.camera.sticker.model.Category;
import com.kakao.selka.camera.sticker.model.Sticker;
import com.kakao.selka.camera.sticker.model.StickerCategory;
import com.kakao.selka.camera.sticker.model.StickerListItem;
import com.kakao.selka.common.CzAnalytics;
import com.kakao.selka.common.ManagedToastInterface;
import com.kakao.selka.databinding.FragmentStickersBinding;
import com.kakao.selka.databinding.ItemCategoryBinding;
import com.kakao.selka.databinding.ItemListStickerBinding;
import com.kakao.selka.manager.StickerManager;
import com.kakao.selka.util.EventHelper;
import com.kakao.selka.util.L;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class StickerListFragment extends Fragment implements ViewPager.OnPageChangeListener {

    /**
     * Name of the last sticker passed to setSelection; sticker rows compare their code against it
     * to set their activated state, and tapping the matching row clears it with Sticker.NONE.
     */
    private String mSelectedItem;

    private Realm mRealm;
    private CategoryAdapter mCategoryAdapter;
    private CategoryPagerAdapter mCategoryPagerAdapter;
    private FragmentStickersBinding mBinding;
    /**
     * Codes of stickers whose resource download is running; created on the first missing-resource
     * error, so null means no download has started yet. A code is removed when its download
     * completes or fails.
     */
    private ArrayList<String> mDownloadList;

    /**
     * Async query sorted by "order"; until it loads it has no rows, so both adapters report a
     * count of zero and refresh later through the change listener added in onStart.
     */
    private RealmResults<StickerCategory> mCategoryList;

    /**
     * Code of the sticker tapped most recently for loading; a load result is applied only if its
     * name still equals this, so a newer tap makes older loads drop their result.
     */
    private String mWillLoadStickerCode;

    private RequestManager mGlide;
    /**
     * Event ids whose mission popup was shown since the fragment last became visible; cleared in
     * onHiddenChanged so each mission popup can appear once per showing.
     */
    private ArrayList<Integer> mShowedMissionPopup;

    /**
     * Holds the sticker load subscriptions so onDestroy can cancel any still running.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    public StickerListFragment() {
    }

    public static StickerListFragment newInstance() {
        return new StickerListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRealm = Realm.getDefaultInstance();

        // Both adapters build their image loaders from this manager, so it must be set before they
        // are constructed below.
        mGlide = Glide.with(this);

        mCategoryAdapter = new CategoryAdapter();
        mCategoryPagerAdapter = new CategoryPagerAdapter();
        mShowedMissionPopup = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mBinding = FragmentStickersBinding.inflate(inflater, container, false);

        mBinding.listCategory.setHasFixedSize(true);
        // Gives every category icon except the first a left gap, so spacing appears only between
        // icons.
        mBinding.listCategory.addItemDecoration(new RecyclerView.ItemDecoration() {
            int padding = getResources().getDimensionPixelSize(R.dimen.camera_sticker_category_list_item_margin);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if(parent.getChildViewHolder(view).getLayoutPosition() != 0){
                    outRect.left = padding;
                }
            }
        });
        mBinding.listCategory.setAdapter(mCategoryAdapter);

        // Puts a gap as wide as the container's measured width between pages (zero if the
        // container has not been measured yet).
        mBinding.pagerSticker.setPageMargin((int) (container.getMeasuredWidth() * 1.0f));

        // Pages leaving to the left move slower than the swipe, giving a parallax effect
        mBinding.pagerSticker.setPageTransformer(false, (page, position) -> {
            if (position > -1.0f && position < 0.0f) {
                // For example, at position -0.5 a page 1000 px wide is shifted 1000 * 0.45 * 0.5 =
                // 225 px to the right, so it trails the swipe.
                page.setTranslationX(page.getWidth() * 0.45f * -position);
            } else {
                page.setTranslationX(0);
            }
        });

        mBinding.pagerSticker.addOnPageChangeListener(this);
        mBinding.pagerSticker.setAdapter(mCategoryPagerAdapter);

        return mBinding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        try {
            // The host activity must implement the listener; a failed cast is rethrown with a
            // message naming the required interface.
            mListener = ((OnStickerListActionListener) activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnStickerListActionListener.class.getSimpleName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Queries only when there are no results or they were invalidated, so the change listener
        // is attached once per query.
        if (mCategoryList == null || !mCategoryList.isValid()) {
            mCategoryList = mRealm.where(StickerCategory.class).
                    findAllSortedAsync("order");
            // Refreshes right away so the pager and icon strip reflect the still-empty results
            // before the async load finishes.
            mCategoryPagerAdapter.notifyDataSetChanged();

            mCategoryList.addChangeListener(stickerCategories -> {
                // With zero or one category the icon strip is hidden, since there is nothing to
                // switch between.
                if (stickerCategories.size() <= 1) {
                    mBinding.listCategory.setVisibility(View.GONE);
                } else {
                    mBinding.listCategory.setVisibility(View.VISIBLE);
                }
                mCategoryPagerAdapter.notifyDataSetChanged();
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
        // Cancels pending sticker loads and downloads so their callbacks no longer arrive after
        // destruction.
        mDisposables.dispose();

        // Closing the Realm invalidates the query results and the RealmLists held by the sticker
        // adapters.
        if (mRealm != null) {
            mRealm.close();
        }
    }

    private OnStickerListActionListener mListener;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // Becoming visible again lets each mission popup show once more.
            mShowedMissionPopup.clear();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Logs the category name of the new page; mCategoryList must have a row at this position.
        CzAnalytics.event("select_category_st", mCategoryList.get(position).getCategory());

        // Moves the icon strip highlight to the new page and scrolls the strip so the icon is in
        // view.
        mCategoryAdapter.setSelection(position);
        mBinding.listCategory.smoothScrollToPosition(position);
    }

    /**
     * Set by a category icon tap that targets a page other than the current one; consumed by the
     * next settling state.
     */
    private boolean isBreakFlow;

    @Override
    public void onPageScrollStateChanged(int state) {
        ViewPager pager = mBinding.pagerSticker;
        int i, size;
        switch(state){
            case ViewPager.SCROLL_STATE_DRAGGING:
                // Pages to the left of the current one show their last items
                int left = pager.getScrollX();
                // The pager's scroll offset is the left edge of the current page, so a page whose
                // left edge is 0 while the pager is scrolled to 2160 lies before it.
                for (i = 0, size = pager.getChildCount(); i < size; i++) {
                    RecyclerView rv = (RecyclerView) pager.getChildAt(i);
                    if(rv.getLeft() < left){
                        RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
                        // Jumping to the last item means swiping back to the previous category
                        // shows the end of its list, continuing from where the current one starts.
                        layoutManager.scrollToPosition(layoutManager.getItemCount() - 1);
                    }
                }
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                // A category was picked directly, so every page starts from its first item
                if(isBreakFlow) {
                    isBreakFlow = false;
                    for (i = 0, size = pager.getChildCount(); i < size; i++) {
                        RecyclerView rv = (RecyclerView) pager.getChildAt(i);
                        RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
                        layoutManager.scrollToPosition(0);
                    }
                }
                break;

        }
    }

    public boolean isDownloadingItem(String code) {
        // False before any download has started, since the list is still null.
        return mDownloadList != null && mDownloadList.contains(code);
    }

    void setSelection(Sticker item) {
        // A repeated selection of the same name does nothing; otherwise every attached row is
        // deactivated, the choice is logged and the host is told.
        if (!TextUtils.equals(mSelectedItem, item.getName())) {
            mSelectedItem = item.getName();
            initSelections();
            CzAnalytics.event("select_sticker", item.getName());

            if (mListener != null) {
                mListener.onStickerSelected(item);
            }
        }
    }

    private void initSelections() {
        ViewGroup pager = mBinding.pagerSticker;
        ViewGroup recyclerView;
        // Walks each page currently attached to the pager and deactivates every row in it; rows
        // are activated again only when bound, by comparing their code with mSelectedItem.
        for (int i = 0, size = pager.getChildCount(); i < size; i++) {
            recyclerView = (ViewGroup) pager.getChildAt(i);
            for (int j = 0, itemCount = recyclerView.getChildCount(); j < itemCount; j++) {
                recyclerView.getChildAt(j).setActivated(false);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops the pooled page views; obtainView inflates new ones when needed.
        if (mCategoryPagerAdapter != null && mCategoryPagerAdapter.mViewPool != null) {
            mCategoryPagerAdapter.mViewPool.clear();
        }
    }

    /**
     * One adapter per category, backed by that category's RealmList of items and cached by
     * CategoryPagerAdapter under the category name.
     */
    class StickerListAdapter extends RecyclerView.Adapter<StickerListAdapter.StickerViewHolder> {
        private RealmList<StickerListItem> items;
        private DrawableRequestBuilder<Uri> mLoader;

        StickerListAdapter(RealmList<StickerListItem> stickers) {
            // Stable ids come from getItemId, the hash of each sticker code, so rows keep their
            // identity across notifyDataSetChanged.
            setHasStableIds(true);
            // Shared Glide builder for all rows of this category: each row loads a Uri into it,
            // falling back to noimage on error and scaling with fitCenter.
            mLoader = mGlide.fromUri()
                    .error(R.drawable.noimage)
                    .fitCenter();
            items = stickers;
        }

        @Override
        public int getItemCount() {
            // A null list yields an empty page.
            return items != null ? items.size() : 0;
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StickerViewHolder(ItemListStickerBinding.inflate(
                    LayoutInflater.from(getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(StickerViewHolder vh, int position) {
            vh.onBind(getItem(position));
        }

        @Override
        public long getItemId(int position) {
            // Two stickers whose codes have the same hash would share an id.
            return getItem(position).getCode().hashCode();
        }

        private StickerListItem getItem(int position) {
            return items.get(position);
        }

        class StickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ItemListStickerBinding mStickerBinding;
            private StickerListItem mSticker;

            StickerViewHolder(ItemListStickerBinding binding) {
                super(binding.getRoot());
                mStickerBinding = binding;
                // The row layout forwards its clicks to this holder.
                mStickerBinding.setListener(this);
            }

            private void onBind(StickerListItem item) {
                // The thumbnail is reloaded only when the holder gets a different item object;
                // rebinding the same item refreshes just the activated state, badge and progress.
                boolean invalidate = mSticker != item;

                mSticker = item;

                itemView.setActivated(TextUtils.equals(mSelectedItem, mSticker.getCode()));

                mStickerBinding.setBadgeResource(EventHelper.getBadgeResIdByType(mSticker));
                // The progress indicator shows while the code is in the download list and the
                // sticker is not marked downloaded.
                mStickerBinding.setInProgress(isDownloadingItem(mSticker.getCode()) && !mSticker.isDownloaded());

                if (invalidate) {
                    String thumbPath = mSticker.getThumbnailPath();
                    File thumbFile = new File(thumbPath);
                    String origin;
                    if (thumbFile.exists()) {
                        origin = "file://" + thumbPath;
                    } else {
                        origin = mSticker.getImage();
                    }
                    mLoader.load(Uri.parse(origin))
                            .into(mStickerBinding.thumbnail);
                }
            }

            @Override
            public void onClick(View v) {
                // Tapping the sticker that is already selected deselects it by selecting
                // Sticker.NONE.
                if(TextUtils.equals(mSelectedItem, mSticker.getCode())){
                    setSelection(Sticker.NONE);
                } else if (mDownloadList == null || !mDownloadList.contains(mSticker.getCode())) {
                    // Incomplete event stickers notify the host: mission stickers only once per
                    // event id while the fragment stays shown, other types on every tap. The
                    // sticker is loaded either way.
                    if (!mSticker.isCompleted()) {
                        if (mSticker.getType().equals("mission")) {
                            if (!mShowedMissionPopup.contains(mSticker.getEventId())) {
                                mShowedMissionPopup.add(mSticker.getEventId());
                                if (StickerListFragment.this.mListener != null) {
                                    StickerListFragment.this.mListener.onEventStickerSelected(mSticker);
                                }
                            }
                        } else {
                            if (StickerListFragment.this.mListener != null) {
                                StickerListFragment.this.mListener.onEventStickerSelected(mSticker);
                            }
                        }
                    }
                    // Only stickers with a resource are loaded; others can at most trigger the
                    // event callback above.
                    if (!TextUtils.isEmpty(mSticker.getResource())) {
                        // Recording the code before subscribing marks this as the load whose
                        // result will be applied.
                        mWillLoadStickerCode = mSticker.getCode();
                        mDisposables.add(StickerManager.loadSticker(mSticker)
                                // A missing resource is downloaded first, then the load is retried; any other
                                // error ends the load
                                .retryWhen(observable -> observable.flatMap(throwable -> {
                                    Observable result = Observable.error(throwable);
                                    // An item emitted by the download resubscribes to loadSticker;
                                    // an error from the download, or any other load error, ends
                                    // the load.
                                    if (throwable instanceof MissingResourceException) {
                                        if (mDownloadList == null) {
                                            mDownloadList = new ArrayList<>(1);
                                        }
                                        mDownloadList.add(mSticker.getCode());
                                        // Rebinding the same item object only refreshes the row's
                                        // state, here switching on the progress indicator.
                                        onBind(mSticker);

                                        result = StickerManager.downloadItem(mSticker.getCode())
                                                .doOnError(downloadThrowable -> {
                                                    L.e(downloadThrowable);

                                                    if (mDownloadList != null) {
                                                        mDownloadList.remove(mSticker.getCode());
                                                    }

                                                    // Redraws the row without its progress indicator,
                                                    // then shows the error through the activity cast to
                                                    // ManagedToastInterface.
                                                    notifyItemChanged(getLayoutPosition());

                                                    ManagedToastInterface activity = (ManagedToastInterface) getActivity();
                                                    if (activity != null) {
                                                        activity.showErrorToast((Exception) downloadThrowable, true);
                                                    }
                                                })
                                                .doOnComplete(() -> {
                                                    if (mDownloadList != null) {
                                                        mDownloadList.remove(mSticker.getCode());
                                                    }
                                                });
                                    }
                                    return result;
                                }))
                                .filter(sticker -> TextUtils.equals(sticker.getName(), mWillLoadStickerCode))
                                .subscribe(sticker -> {
                                            // Clears the pending code before selecting, so later
                                            // results for it are filtered out.
                                            mWillLoadStickerCode = null;
                                            setSelection(sticker);
                                        },
                                        throwable -> {
                                            mWillLoadStickerCode = null;
                                            L.e(throwable);
                                        },
                                        () -> notifyItemChanged(getLayoutPosition())));
                    }
                }
            }
        }

    }

    /**
     * Builds pages as RecyclerViews reused through a stack; each page is keyed by its category
     * name, which is stored as the view's tag and returned to the ViewPager as the page object.
     */
    private class CategoryPagerAdapter extends PagerAdapter {

        private ArrayMap<String, StickerListAdapter> mappedAdapter;
        private Stack<RecyclerView> mViewPool;

        CategoryPagerAdapter() {
            mappedAdapter = new ArrayMap<>();
        }

        /**
         * Reuses a pooled view when there is one, otherwise inflates a new page; pooled views keep
         * their decoration, so it is added only when inflating.
         */
        private RecyclerView obtainView(ViewGroup container) {
            RecyclerView rv;
            if (mViewPool == null || mViewPool.isEmpty()) {
                rv = (RecyclerView) LayoutInflater.from(getContext())
                        .inflate(R.layout.item_page_category, container, false);

                rv.setHasFixedSize(true);
                rv.addItemDecoration(new RecyclerView.ItemDecoration() {
                    final int PADDING = getResources().getDimensionPixelSize(R.dimen.camera_sticker_list_padding);

                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        if (parent.getChildViewHolder(view).getLayoutPosition() != 0) {
                            outRect.left = PADDING;
                        }
                    }
                });

            } else {
                rv = mViewPool.pop();
            }
            return rv;
        }

        private StickerListAdapter obtainAdapter(StickerCategory stickerCategory) {
            String category = stickerCategory.getCategory();
            StickerListAdapter adapter = mappedAdapter.get(category);
            // A new adapter is built when none is cached for the name or its RealmList is no
            // longer valid, and it replaces the cached one.
            if (adapter == null || !adapter.items.isValid()) {
                adapter = new StickerListAdapter((RealmList<StickerListItem>) stickerCategory.getItems());
                mappedAdapter.put(category, adapter);
            }
            return adapter;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            StickerCategory c = getItem(position);
            RecyclerView rv = obtainView(container);
            rv.setTag(c.getCategory());
            // A view with no adapter gets one directly; otherwise swapAdapter replaces it, with
            // true removing and recycling the old views.
            if (rv.getAdapter() == null) {
                rv.setAdapter(obtainAdapter(c));
            } else {
                rv.swapAdapter(obtainAdapter(c), true);
            }
            container.addView(rv);
            // Returning the tag makes the category name the page key used by isViewFromObject,
            // destroyItem and getItemPosition.
            return rv.getTag();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Finds the page by its category tag, detaches its adapter, removes it without
            // requesting a layout and pushes it onto the pool.
            RecyclerView rv = (RecyclerView) container.findViewWithTag(object);
            rv.setAdapter(null);
            container.removeViewInLayout(rv);

            if (mViewPool == null) {
                mViewPool = new Stack<>();
            }
            mViewPool.push(rv);
        }

        private StickerCategory getItem(int position) {
            return mCategoryList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // A key whose category is gone returns POSITION_NONE so the pager removes that page;
            // otherwise its order value is returned as the new position, which matches its index
            // when orders run 0, 1, 2 in the sorted results.
            StickerCategory category = mCategoryList.where().equalTo("category", (String) object).findFirst();
            if (category == null) {
                return POSITION_NONE;
            }
            return category.getOrder();
        }

        @Override
        public int getCount() {
            // Zero while there are no results or they are invalid.
            return mCategoryList != null && mCategoryList.isValid() ? mCategoryList.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return TextUtils.equals((CharSequence) view.getTag(), (CharSequence) object);
        }

        /**
         * Also refreshes the icon strip and every cached sticker adapter, dropping adapters whose
         * lists are invalid, before the pager itself recounts.
         */
        @Override
        public void notifyDataSetChanged() {
            mCategoryAdapter.notifyDataSetChanged();

            for (Iterator it = mappedAdapter.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, StickerListAdapter> entry = (Map.Entry<String, StickerListAdapter>) it.next();
                StickerListAdapter adapter = entry.getValue();
                if (adapter == null || !adapter.items.isValid()) {
                    it.remove();
                } else {
                    adapter.notifyDataSetChanged();
                }
            }

            super.notifyDataSetChanged();
        }
    }

    /**
     * Icon strip adapter: currentSelection holds the highlighted index, starting at 0, and the
     * highlighted icon shows the category's image while the others show its off image.
     */
    class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private int currentSelection;
        private DrawableRequestBuilder<String> mLoader;

        CategoryAdapter() {
            setHasStableIds(true);
            mLoader = mGlide.fromString()
                    .dontAnimate()
                    .fitCenter();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CategoryViewHolder(ItemCategoryBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CategoryViewHolder) {
                ((CategoryViewHolder) holder).onBind(getItem(position));
            }
        }

        private StickerCategory getItem(int position) {
            return mCategoryList.get(position);
        }

        @Override
        public int getItemCount() {
            return mCategoryList != null && mCategoryList.isValid() ? mCategoryList.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // Ids come from each category object's hashCode.
            return getItem(position).hashCode();
        }

        void setSelection(int position) {
            // Only attached holders are toggled here; icons scrolled out of view pick up the
            // highlight when bound.
            if (mCategoryList.isValid() && currentSelection != position) {
                currentSelection = position;

                RecyclerView list = mBinding.listCategory;
                for (int i = 0, N = list.getChildCount(); i < N; i++) {
                    ((CategoryViewHolder) list.getChildViewHolder(list.getChildAt(i))).toggleSelection();
                }
            }
        }

        private class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ItemCategoryBinding categoryBinding;
            Category category;
            String lastUrl;

            CategoryViewHolder(ItemCategoryBinding binding) {
                super(binding.getRoot());
                categoryBinding = binding;
                categoryBinding.setListener(this);
            }

            void onBind(Category category) {
                this.category = category;

                // A holder is highlighted when its layout position equals currentSelection.
                setSelection(getLayoutPosition() == currentSelection);
            }

            void setSelection(boolean isSelected) {
                if (RealmObject.isValid(category)) {
                    String url;
                    if (isSelected) {
                        url = category.getImage();
                    } else {
                        url = category.getImageOff();
                    }
                    // Remembering the last address avoids reloading the same image on every
                    // toggle.
                    if (!TextUtils.equals(url, lastUrl)) {
                        mLoader.load(url).into(categoryBinding.icon);
                        lastUrl = url;
                    }
                }

            }

            void toggleSelection() {
                setSelection(currentSelection == getLayoutPosition());
            }

            @Override
            public void onClick(View v) {
                // Set only when tapping a category other than the current page, so the settle
                // after the jump resets every page to its first item.
                isBreakFlow = mBinding.pagerSticker.getCurrentItem() != getLayoutPosition();
                mBinding.pagerSticker.setCurrentItem(getLayoutPosition());
            }
        }
    }

    /**
     * Callbacks the host activity must implement; onActivityCreated casts the activity to this
     * interface.
     */
    public interface OnStickerListActionListener {
        void onStickerSelected(Sticker sticker);
        void onStickerSynced(boolean checked);

        void onEventStickerSelected(StickerListItem sticker);
    }
}
