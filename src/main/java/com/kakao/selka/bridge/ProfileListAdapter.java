/*
 * Recycler adapter for a thumbnail strip of ProfileList entries, followed by one extra plus cell
 * while the list is below MAX_PROFILE. Each holder binds one entry, loads its thumbnail with
 * Glide, applies the entry's crop and rotation, and shows whether its position is selected. Clicks
 * on a thumbnail, the plus cell or a delete button go from the holder to the OnItemClickListener,
 * and only while the adapter is enabled. The adapter reads ProfileList directly and does not
 * observe it, so callers must notify it after the list changes.
 */
package com.kakao.selka.bridge;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.kakao.selka.R;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.databinding.ViewBridgeProfileListItemBinding;
import com.kakao.selka.util.GlideUtil;

public class ProfileListAdapter extends RecyclerView.Adapter<ProfileListAdapter.ViewHolder> {
    /**
     * Matches no position, so no cell is highlighted.
     */
    private static final int NONE_SELECTION = -1;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onDeleteClick(View view, int position);
        void onPlusClick();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ViewBridgeProfileListItemBinding mBinding;

        public ViewHolder(ViewBridgeProfileListItemBinding binding) {
            super(binding.getRoot());
            mBinding = binding;
            // The holder acts as the click listener for the whole item layout; onClick tells the
            // views apart by id.
            mBinding.setListener(this);
        }

        /**
         * For the extra cell, the position equals the list size and get returns null, which sets
         * hasData to false and skips loading. A thumbnail is loaded only when GlideUtil.check
         * passes for the context.
         */
        private void setMediaInfo(final MediaInfo mediaInfo) {
            mBinding.setHasData(mediaInfo != null);
            if (mediaInfo != null && GlideUtil.check(mContext)) {
                Glide.with(mContext).load(mediaInfo.getPath()).asBitmap().placeholder(null).into(
                        new BitmapImageViewTarget(mBinding.thumbnail) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> anim) {
                                mBinding.thumbnail.setImageBitmap(resource);
                                mBinding.thumbnail.setEditInfo(mediaInfo.getBitmapCropRect(resource.getWidth(),
                                        resource.getHeight()), mediaInfo.getRotation());
                            }
                        }
                );
            }
        }

        /**
         * The selected cell is activated, and its delete button is visible only while it is
         * selected.
         */
        public void setSelection(boolean selected) {
            mBinding.thumbnailWrapper.setActivated(selected);
            mBinding.delete.setVisibility(selected ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (mIsEnabled) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while a layout is pending; it
                // is passed on unchanged.
                int position = getAdapterPosition();
                switch (v.getId()) {
                    case R.id.thumbnail:
                        mItemClickListener.onItemClick(v, position);
                        break;
                    case R.id.plus:
                        mItemClickListener.onPlusClick();
                        break;
                    case R.id.delete:
                        mItemClickListener.onDeleteClick(v, position);
                        break;
                }
            }
        }
    }

    private final Context mContext;
    private boolean mIsEnabled = true;
    private int mSelection;
    private final OnItemClickListener mItemClickListener;

    public ProfileListAdapter(@NonNull Context context, @NonNull OnItemClickListener listener) {
        mContext = context;
        mItemClickListener = listener;
        mSelection = NONE_SELECTION;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewBridgeProfileListItemBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                R.layout.view_bridge_profile_list_item, parent, false);
        return new ViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setSelection(position == mSelection);
        holder.setMediaInfo(ProfileList.getInstance().get(position));
    }

    @Override
    public int getItemCount() {
        final int size = ProfileList.getInstance().size();
        // Example: 3 entries give 4 cells, with the plus cell last; 5 entries give 5 cells and no
        // plus cell.
        return size + (ProfileList.getInstance().isFull() ? 0 : 1);
    }

    /**
     * Rebinds every cell so the highlight and delete button move; passing -1 clears the selection.
     */
    public void setSelection(int pos) {
        mSelection = pos;
        notifyDataSetChanged();
    }

    /**
     * Only gates clicks; no cell is redrawn.
     */
    public void setEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }
}
