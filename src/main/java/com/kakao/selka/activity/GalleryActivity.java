/*
 * Lets the user pick a media item from device storage, browsed by album, and returns it to the
 * caller as a MediaInfo. Once storage permission is granted, a loader delivers the folder list,
 * which fills a dropdown album list whose first entry is a synthetic "all" album carrying the
 * summed count. Picking an album passes its bucket id to the attached fragment, relabels the
 * toolbar toggle and slides the list closed. The dropdown opens and closes by translating the
 * list, and the toolbar's scroll flags are switched so the app bar can scroll away only while the
 * list is hidden. onSelectedItem finishes with RESULT_OK, while a denied permission or the close
 * action ends without a picked item.
 */
package com.kakao.selka.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.kakao.selka.R;
import com.kakao.selka.common.CzAnalytics;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.databinding.ActivityGalleryBinding;
import com.kakao.selka.databinding.ViewGalleryFolderDropdownBinding;
import com.kakao.selka.gallery.GalleryAlbumInterface;
import com.kakao.selka.gallery.GalleryPhotoInterface;
import com.kakao.selka.gallery.MediaFolderData;
import com.kakao.selka.gallery.MediaFolderLoader;
import com.kakao.selka.gallery.MediaStoreData;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseAppcompatActivity implements
        LoaderManager.LoaderCallbacks<List<MediaFolderData>>,
        GalleryPhotoInterface,
        View.OnClickListener,
        AppBarLayout.OnOffsetChangedListener {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the reply to the storage
     * request.
     */
    public static final int PERMISSION_REQUEST_STORAGE = 1000;

    /**
     * Key of the result extra, kept private; callers read it through getResultMediaInfo.
     */
    private static final String RESULT_MEDIA_INFO = "result media info";

    private ActivityGalleryBinding mBinding;

    /**
     * Set in onAttachFragment only when an attached fragment implements GalleryAlbumInterface, and
     * otherwise null, so each use is null-checked.
     */
    private GalleryAlbumInterface mGalleryListFragment;

    private AlbumListRecyclerViewAdapter mAlbumListAdapter;

    /**
     * Added to the toolbar's minimum height to give the offset at which the hidden album list is
     * parked.
     */
    private int mAlbumLayoutHeight;

    /**
     * Elevation of the album layout while the list is open.
     */
    private int mAlbumListElevation;
    /**
     * Elevation used during the slide animation and kept while the list is hidden.
     */
    private int mAlbumListAnimationElevation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_gallery);

        setSupportActionBar(mBinding.toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        mAlbumLayoutHeight = getResources().getDimensionPixelSize(
                R.dimen.gallery_list_album_height);

        mAlbumListElevation = getResources().getDimensionPixelSize(
                R.dimen.gallery_list_elevation);
        mAlbumListAnimationElevation = getResources().getDimensionPixelSize(
                R.dimen.gallery_list_photo_spicing);

        // Lets onOffsetChanged close the album list once the app bar has scrolled fully away.
        mBinding.appbar.addOnOffsetChangedListener(this);

        mBinding.selectedAlbum.setOnClickListener(this);

        // The adapter's initializer has already added the "all" entry, so index 0 exists here
        // before any folder data loads.
        mBinding.albumList.setAdapter(mAlbumListAdapter = new AlbumListRecyclerViewAdapter());

        setAlbumName(mAlbumListAdapter.mItems.get(0).title);

        // All Permission Granted.
        if (checkPermission()) {
            // When the check fails, loading starts later from onRequestPermissionsResult instead.
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof GalleryAlbumInterface) {
            mGalleryListFragment = (GalleryAlbumInterface) fragment;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CzAnalytics.screen("Gallery");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loader id 0 is the only one this class uses for creating, restarting and destroying.
        getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open album list; only a press with the list closed leaves the
        // gallery.
        if (mBinding.selectedAlbum.isChecked()) {
            setAlbumListVisibility(false);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Finishing here sets no result, so the caller gets the default RESULT_CANCELED.
            case R.id.action_close: {
                finish();
                break;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    private boolean checkPermission() {
        // The lambda is the dialog handler passed to checkPermissions; it ends the gallery as
        // cancelled.
        return checkPermissions(new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                "Must need Read External Storage permission!",
                PERMISSION_REQUEST_STORAGE,
                (dialog, which) -> {
                    setResult(RESULT_CANCELED);
                    finish();
                }
        );
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_STORAGE: {
                // Only the first grant is checked, matching the single permission requested; an
                // empty result array counts as denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Re crawling
                    getSupportLoaderManager().restartLoader(0, null, this);

                    if (mGalleryListFragment != null) {
                        // The album fragment also reloads, since it may have queried before access
                        // was granted.
                        mGalleryListFragment.onRefreshData();
                    }
                }
                else {
                    // Permission denied, close the gallery
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    public Loader<List<MediaFolderData>> onCreateLoader(int id, Bundle args) {
        return new MediaFolderLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<MediaFolderData>> loader, List<MediaFolderData> data) {
        // Resetting to just the "all" entry keeps a repeated load result from appending the
        // folders twice.
        mAlbumListAdapter.initList();

        // Calculate all photo count
        int allCount = 0;
        // Sums every folder's count into the "all" entry, e.g. folders of 10 and 5 items give it
        // 15.
        for (int i = 0, dataCount = data.size(); i < dataCount; i++) {
            allCount += data.get(i).count;
        }
        mAlbumListAdapter.mItems.get(0).count = allCount;

        // Loaded folders follow the "all" entry, starting at index 1.
        mAlbumListAdapter.mItems.addAll(data);
        mAlbumListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<MediaFolderData>> loader) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selectedAlbum: {
                // The toggle's checked state doubles as the open flag, so the click flips the list
                // to the opposite state.
                setAlbumListVisibility(!mBinding.selectedAlbum.isChecked());
                break;
            }

        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset runs from 0 when expanded to minus the scroll range when collapsed; with
        // a range of 168, an offset of -168 closes the list. A range of 0 means the bar cannot
        // scroll and is ignored.
        final int scrollRage = appBarLayout.getTotalScrollRange();
        if (scrollRage > 0 && scrollRage == -verticalOffset) {
            setAlbumListVisibility(false);
        }
    }

    private void setAlbumName(@NonNull String text) {
        mBinding.selectedAlbum.setText(text);
    }

    private void setAlbumListVisibility(boolean isShow) {
        // The checked state is the open flag that onBackPressed and onClick read.
        mBinding.selectedAlbum.setChecked(isShow);

        if (isShow) {
            // Before opening, the list is moved one full measured height up so the animation
            // slides it down to 0.
            ViewCompat.setTranslationY(mBinding.albumList,
                    -mBinding.albumList.getMeasuredHeight());
        }
        else {
            // A list already parked at the hidden offset gets no second close animation.
            if (ViewCompat.getTranslationY(mBinding.albumList) ==
                    -(mAlbumLayoutHeight + mBinding.toolbar.getMinimumHeight())) {
                // If already animate to hide.
                return;
            }
        }

        // Slides to 0 when showing, or up by the list's measured height when hiding.
        ViewCompat.animate(mBinding.albumList)
                .translationY(isShow ? 0 : -mBinding.albumList.getMeasuredHeight())
                .withStartAction(() -> {
                    // The layout is raised to the animation elevation while the list moves.
                    ViewCompat.setElevation(mBinding.albumLayout, mAlbumListAnimationElevation);

                })
                .withEndAction(() -> {
                    if (!isShow) {
                        // Set Hidden
                        ViewCompat.setTranslationY(mBinding.albumList,
                                -(mAlbumLayoutHeight + mBinding.toolbar.getMinimumHeight()));
                    }

                    ViewCompat.setElevation(mBinding.albumLayout,
                            isShow ? mAlbumListElevation : mAlbumListAnimationElevation);

                    // An open list pins the toolbar with no scroll flags; a hidden one lets the
                    // app bar scroll the toolbar away with snapping.
                    AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) mBinding.toolbar.getLayoutParams();
                    if (isShow) {
                        lp.setScrollFlags(0);
                    }
                    else {
                        lp.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                                | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED
                                | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
                    }
                    // Reassigning the params makes the toolbar apply the changed scroll flags.
                    mBinding.toolbar.setLayoutParams(lp);
                })
                ;
    }

    @Override
    public void onSelectedItem(MediaStoreData data) {
        MediaInfo mediaInfo = null;
        // An item flagged isTalkProfile still returns RESULT_OK, but with a null MediaInfo, which
        // getResultMediaInfo then yields to the caller.
        if (!data.isTalkProfile) {
            mediaInfo = MediaInfo.create(data.type, data.path);
        }

        Intent intent = new Intent();
        intent.putExtra(RESULT_MEDIA_INFO, mediaInfo);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Reads the picked media; null when the extra is absent or a talk profile item was chosen.
     */
    public static MediaInfo getResultMediaInfo(Intent data) {
        return data.getParcelableExtra(RESULT_MEDIA_INFO);
    }

    /**
     * Backs the album dropdown; position 0 holds the "all" entry added by initList, with loaded
     * folders after it.
     */
    private class AlbumListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<MediaFolderData> mItems = new ArrayList<>();

        {
            // Runs before the constructor body, so the list holds the "all" entry as soon as the
            // adapter is built, as onCreate needs for get(0).
            initList();
        }

        public void initList() {
            mItems.clear();
            mItems.add(new MediaFolderData(getString(R.string.gallery_album_name_all), 0));
        }

        private AlbumListRecyclerViewAdapter() {
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AlbumItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_gallery_folder_dropdown, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((AlbumItemViewHolder) holder).onBind(position);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public long getItemId(int position) {
            return mItems.get(position).hashCode();
        }

        private class AlbumItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private MediaFolderData item;

            private ViewGalleryFolderDropdownBinding binding;

            public AlbumItemViewHolder(View itemView) {
                super(itemView);

                binding = DataBindingUtil.bind(itemView);
                binding.setListener(this);
            }

            public void onBind(int position) {

                // The bound folder is kept for the click handler, which needs its id and title.
                item = mItems.get(position);
                binding.setData(item);
            }

            @Override
            public void onClick(View v) {

                if (mGalleryListFragment != null) {
                    // The "all" entry at position 0 passes an empty bucket id; any other entry
                    // passes its folder id.
                    mGalleryListFragment.setBucketId(getAdapterPosition() == 0 ? "" : item.id);
                }

                // Relabels the toggle with the chosen album and slides the dropdown closed.
                setAlbumName(item.title);
                setAlbumListVisibility(false);
            }
        }
    }
}
