/*
 * Shows the device's images as a four-column grid of thumbnails and re-queries them through loader
 * 0 whenever the host changes the bucket or asks for a refresh. When the user is logged in and all
 * photos are shown (empty bucket id), a profile cell comes first. onStart fetches the talk profile
 * through UserManager and fills that cell's path and type; a failed fetch removes the cell for the
 * rest of the fragment's life. A tap on a loaded cell goes to the host activity if it implements
 * GalleryPhotoInterface, while a tap on an unfinished profile cell retries the fetch.
 */
package com.kakao.selka.gallery;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ViewStubCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.kakao.selka.R;
import com.kakao.selka.api.CzCallback;
import com.kakao.selka.api.model.TalkProfile;
import com.kakao.selka.camera.sticker.GridSpacingItemDecoration;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.manager.UserManager;
import com.kakao.selka.util.ActivityUtil;
import com.kakao.selka.util.GlideUtil;
import com.kakao.selka.util.KageImageUrl;
import com.kakao.selka.util.L;
import com.kakao.selka.util.ProfileImageDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * 갤러리 썸네일을 나열하는 Fragement
 */
public class GalleryListFragment extends Fragment implements GalleryAlbumInterface,
        LoaderManager.LoaderCallbacks<List<MediaStoreData>> {

    private static final int ITEM_POSITION_PROFILE = 0;
    private static final int SPAN_COUNT = 4;

    private GalleryListAdapter mGalleryListAdapter;
    private GalleryPhotoInterface mPhotoInterface;
    private UserManager mUserManager;
    /**
     * Shared entry shown at the profile position; it exists only while logged in, and the adapter
     * holds this same object so the fetch can fill it in place.
     */
    private MediaStoreData mProfileData;
    private ProfileImageDownloader imageDownloader;

    /**
     * An empty id means all buckets, which is also the only state in which the profile cell
     * appears.
     */
    private String mCurrentBucketId = "";

    private boolean isLogin;
    private boolean isDummyProfile;
    /**
     * True while a profile fetch is in flight, so repeated starts or taps don't send a second
     * request.
     */
    private boolean isRequesting;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
        mUserManager = new UserManager();

        // Login is read once here; only onFailed changes it afterward.
        isLogin = UserManager.isLoginned();
        if (isLogin) {
            mProfileData = new MediaStoreData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_gallery,
            container, false);
        RecyclerView recyclerView = (RecyclerView) result.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        int photoSpicing = getResources().getDimensionPixelSize(R.dimen.gallery_list_photo_spicing);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(
            SPAN_COUNT, 1, photoSpicing, photoSpicing, 0, 0));

        recyclerView.setAdapter(mGalleryListAdapter = new GalleryListAdapter());

        return result;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity instanceof GalleryPhotoInterface) {
            // A host that doesn't implement the interface gets no taps forwarded, since
            // mPhotoInterface stays null.
            mPhotoInterface = (GalleryPhotoInterface) activity;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isLogin) {
            requestUserTalk();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the profile fetch in onStart by cancelling UserManager's outstanding
        // requests.
        mUserManager.cancelAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public Loader<List<MediaStoreData>> onCreateLoader(int id, Bundle args) {
        // The bucket id is fixed into each new loader, which is why setBucketId restarts the
        // loader rather than only updating a field.
        return new MediaStoreDataLoader(getActivity(), mCurrentBucketId);
    }

    @Override
    public void onLoadFinished(Loader<List<MediaStoreData>> loader, List<MediaStoreData> data) {
        mGalleryListAdapter.updateData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<MediaStoreData>> loader) {
        ((MediaStoreDataLoader) loader).setBucketId(mCurrentBucketId);
    }

    @Override
    public void setBucketId(String bucketId) {
        // The same id is a no-op; a new id restarts loader 0 so onCreateLoader builds a loader
        // with the new filter, e.g. switching from "" to a folder id drops the profile cell on the
        // next result.
        if (!mCurrentBucketId.equals(bucketId)) {
            mCurrentBucketId = bucketId;
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onRefreshData() {
        // Restarts even when the bucket is unchanged, forcing a fresh MediaStore query.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Holds the profile entry, if any, at position 0 followed by the loader's images, and picks a
     * holder type per position.
     */
    class GalleryListAdapter extends RecyclerView.Adapter<GalleryListAdapter.PhotoViewHolder> {
        private final ArrayList<MediaStoreData> mData = new ArrayList<>();

        private GalleryListAdapter() {
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            // The class hash serves as the profile view type key, matching getItemViewType; both
            // kinds inflate the same item layout.
            if (type == ProfilePhotoViewHolder.class.hashCode()) {
                return new ProfilePhotoViewHolder(getLayoutInflater(null)
                    .inflate(R.layout.view_gallery_recycler_item, viewGroup, false));
            } else {
                return new PhotoViewHolder(getLayoutInflater(null)
                    .inflate(R.layout.view_gallery_recycler_item, viewGroup, false));
            }
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder viewHolder, int position) {
            viewHolder.onBind(mData.get(position));
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the profile cell only while the profile entry exists and all photos
            // are shown while logged in; every other position uses the superclass's default type.
            if (mProfileData != null
                && isAllPhotoWithLogin()
                && position == ITEM_POSITION_PROFILE) {
                return ProfilePhotoViewHolder.class.hashCode();
            }
            return super.getItemViewType(position);
        }

        public void updateData(List<MediaStoreData> data) {
            mData.clear();
            // The profile entry goes in before the images so it lands on ITEM_POSITION_PROFILE,
            // the index requestUserTalk refreshes and removes.
            if (mProfileData != null && isAllPhotoWithLogin()) {
                mData.add(mProfileData);
            }
            mData.addAll(data);
            notifyDataSetChanged();
        }

        public class PhotoViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, RequestListener<String, GlideDrawable> {

            protected ImageView photo;
            private MediaStoreData item;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(PhotoViewHolder.this);
                photo = (ImageView) itemView
                    .findViewById(R.id.gallery_recyclerView_item);
            }

            private void onBind(MediaStoreData item) {
                this.item = item;
                // Loads only when GlideUtil.check passes for this fragment; on a load failure the
                // error drawable is shown, and this holder is told of both outcomes.
                if (GlideUtil.check(GalleryListFragment.this)) {
                    Glide.with(GalleryListFragment.this)
                        .fromString()
                        .centerCrop()
                        .crossFade()
                        .error(R.drawable.vox_big_profile_green)
                        .load(item.path)
                        .listener(this)
                        .into(photo);
                }
            }

            @Override
            public void onClick(View view) {
                L.d("onClick %s %s", mPhotoInterface, item.path);
                // Items with an empty path, such as a profile entry not yet filled, are not
                // forwarded.
                if (mPhotoInterface != null && !TextUtils.isEmpty(item.path)) {
                    mPhotoInterface.onSelectedItem(item);
                }
            }

            @Override
            public boolean onException(Exception e, String model,
                                       Target<GlideDrawable> target, boolean isFirstResource) {
                // Returning false leaves Glide's normal handling in place, so the error drawable
                // or the loaded image still reaches the view.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model,
                                           Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                return false;
            }
        }


        /**
         * Profile cell with an overlay foreground and a progress bar inflated from the stub, which
         * spins until the profile image arrives or is known to be absent.
         */
        public class ProfilePhotoViewHolder extends PhotoViewHolder {
            private ContentLoadingProgressBar progressBar;

            public ProfilePhotoViewHolder(View itemView) {
                super(itemView);

                ((FrameLayout) itemView).setForeground(ContextCompat.getDrawable(itemView.getContext(),
                    R.drawable.img_profile));

                ViewStubCompat stub = ((ViewStubCompat) itemView.findViewById(R.id.stub));
                progressBar = (ContentLoadingProgressBar) stub.inflate();
            }

            @Override
            public void onClick(View view) {
                // A ready profile is forwarded like any photo; otherwise the tap retries the
                // profile fetch.
                if (isProfileCompleteState()) {
                    super.onClick(view);
                } else {
                    requestUserTalk();
                }
            }

            @Override
            public boolean onException(Exception e, String model,
                                       Target<GlideDrawable> target, boolean isFirstResource) {
                // The spinner stops on failure only when there is no profile image URL; a failed
                // load of a real URL keeps it showing.
                if (isDummyProfile) {
                    progressBar.hide();
                }
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model,
                                           Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                progressBar.hide();
                return false;
            }
        }
    }

    private void requestUserTalk() {
        if (!isRequesting) {
            isRequesting = true;
            mUserManager.getUsersTalk(new CzCallback<TalkProfile>() {
                @Override
                public void onSuccess(TalkProfile result) {
                    String profileUrl = result.getProfileImageUrl();
                    KageImageUrl url = KageImageUrl.create(profileUrl);
                    // An empty profile URL marks a dummy profile, which lets the profile cell hide
                    // its spinner when its load fails.
                    isDummyProfile = TextUtils.isEmpty(profileUrl);

                    // With an invalid URL the entry is left as it was and only the cell is
                    // redrawn; while it has no path, a tap on it fetches again.
                    if (!url.isValid()) {
                        mGalleryListAdapter.notifyItemChanged(ITEM_POSITION_PROFILE);
                        isRequesting = false;
                        return;
                    }

                    // A KageImageUrl of IMAGE type yields an image entry; any other type is
                    // treated as video.
                    mProfileData.type = (url.getType() == KageImageUrl.Type.IMAGE) ?
                        MediaInfo.Type.IMAGE : MediaInfo.Type.VIDEO;
                    mProfileData.path = url.getProfileThumbnailURL();
                    mProfileData.isTalkProfile = true;
                    mGalleryListAdapter.notifyItemChanged(ITEM_POSITION_PROFILE);

                    isRequesting = false;
                }

                @Override
                public void onFailed(Exception e) {
                    if (e != null) {
                        L.e(e.toString());
                    }

                    if (getActivity() != null) {
                        ActivityUtil.showErrorToast(getActivity().getApplicationContext(), e, true);
                    }

                    // The entry is kept for the identity check below; clearing isLogin and
                    // mProfileData stops later updates from adding the profile cell back.
                    MediaStoreData profile = mProfileData;
                    isLogin = false;
                    mProfileData = null;

                    // Removes position 0 only when it holds this exact profile object, so a list
                    // already rebuilt without it loses no photo.
                    if (!mGalleryListAdapter.mData.isEmpty()
                        && mGalleryListAdapter.mData.get(ITEM_POSITION_PROFILE) == profile) {
                        mGalleryListAdapter.mData.remove(ITEM_POSITION_PROFILE);
                        mGalleryListAdapter.notifyItemRemoved(ITEM_POSITION_PROFILE);
                    }
                }
            });
        }
    }

    private boolean isAllPhotoWithLogin() {
        return TextUtils.isEmpty(mCurrentBucketId) && isLogin;
    }

    private boolean isProfileCompleteState() {
        // Ready once the profile has a path and no image download is pending, meaning no
        // downloader or one whose task has finished.
        return mProfileData != null && !TextUtils.isEmpty(mProfileData.path)
            && (imageDownloader == null
            || imageDownloader.getStatus() == AsyncTask.Status.FINISHED);
    }
}
