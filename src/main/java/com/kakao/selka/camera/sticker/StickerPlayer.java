/*
 * Plays a sticker's animated items frame by frame against the clock and the current face list.
 * tick is called each frame: it switches between mouth-open and mouth-closed item groups, starts
 * always-on items lazily and asks the shared StickerRenderer to draw each item's current frame.
 * Each PlayItem stores one drawing item's timing and playback state; startAction and stopAction
 * flip the two groups, and the private tick overload picks the frame and counts completed loops.
 */
package com.kakao.selka.camera.sticker;

import android.support.annotation.NonNull;

import com.kakao.facialfeaturedetection.FaceInfo;
import com.kakao.selka.camera.sticker.model.StickerActionType;

import java.util.ArrayList;
import java.util.List;

public class StickerPlayer {
    private final List<PlayItem> mPlayItemList;
    /**
     * True while mouth-open (M_OPEN) items play; while true, mouth-closed (M_CLOSE) items are
     * hidden.
     */
    private boolean mActionPlaying = false;
    private final StickerRenderer mRenderer;

    public StickerPlayer(StickerRenderer renderer) {
        mRenderer = renderer;
        mPlayItemList = new ArrayList<>();
    }

    public void setStickerDrawingItems(List<StickerDrawingItem> items) {
        mPlayItemList.clear();

        mActionPlaying = false;

        for (StickerDrawingItem item : items) {
            mPlayItemList.add(new PlayItem(item));
        }
    }

    public List<StickerDrawingItem> getStickerDrawingItems() {
        List<StickerDrawingItem> items = new ArrayList<>();

        for (PlayItem playItem : mPlayItemList) {
            items.add(playItem.drawingItem);
        }

        return items;
    }

    /**
     * Releases the drawing items it holds, unlike setStickerDrawingItems, which only drops the old
     * PlayItems.
     */
    public void clearStickerDrawingItems() {
        for (PlayItem item : mPlayItemList) {
            item.drawingItem.release();
        }
        mPlayItemList.clear();
        mActionPlaying = false;
    }

    /**
     * The action starts when any face has an open mouth. It stops when faces disappear, or once
     * every M_OPEN item has finished one loop.
     */
    public void tick(long ms, @NonNull List<FaceInfo> faces) {
        boolean hasFace = faces.size() > 0;
        boolean mouthOpen = hasFace && mouthOpened(faces);
        // stays positive once every mouth-open item has played at least once
        int actionPlayDoneCheck = 1;

        if (!mActionPlaying && mouthOpen) {
            startAction(ms);
        } else if (mActionPlaying && !hasFace) {
            stopAction(ms);
        }

        for (PlayItem item : mPlayItemList) {
            if (item.actionType == StickerActionType.NONE) {
                if (!item.isPlaying) {
                    item.start(ms);
                }
                // Face-anchored always-on items keep their start time but are not drawn while no
                // face is present.
                if (item.isFace && !hasFace) {
                    continue;
                }
                tick(item, ms, faces);
            } else if (item.actionType == StickerActionType.M_OPEN) {
                if (mActionPlaying) {
                    tick(item, ms, faces);
                    // Any M_OPEN item that has not finished a loop has playCount 0, which keeps
                    // the product at 0 and the action running.
                    actionPlayDoneCheck *= item.playCount;
                }
            } else if (item.actionType == StickerActionType.M_CLOSE) {
                if (!mActionPlaying) {
                    if (!item.isPlaying) {
                        item.start(ms);
                    }
                    tick(item, ms, faces);
                }
            }
        }

        if (mActionPlaying && actionPlayDoneCheck > 0) {
            stopAction(ms);
        }
    }

    private void startAction(long ms) {
        mActionPlaying = true;
        for (PlayItem item : mPlayItemList) {
            if (item.actionType == StickerActionType.M_OPEN) {
                item.start(ms);
            } else if (item.actionType == StickerActionType.M_CLOSE) {
                item.stop();
            }
        }
    }

    private void stopAction(long ms) {
        mActionPlaying = false;
        for (PlayItem item : mPlayItemList) {
            if (item.actionType == StickerActionType.M_OPEN) {
                item.stop();
            } else if (item.actionType == StickerActionType.M_CLOSE) {
                item.start(ms);
            }
        }
    }

    private boolean mouthOpened(List<FaceInfo> faces) {
        for (FaceInfo face : faces) {
            if (!face.mouth_closed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Frame and loop count come from the time since start. With totalDuration 1000 and diff 2500,
     * frameTime is 500 and playCount becomes 2. Single-frame or zero-duration items count one play
     * per tick.
     */
    private void tick(PlayItem item, long ms, List<FaceInfo> faces) {
        StickerDrawingItem drawingItem = item.drawingItem;
        long diff = ms - item.startTime;
        int index = 0;

        if (item.frameCount > 1 && item.totalDuration > 0) {
            int frameTime = (int) (diff % item.totalDuration);
            index = drawingItem.getFrameIndex(frameTime);
        }

        if (drawingItem.isFaceItem()) {
            // A face item is drawn once per face, with its matrix updated from that face before
            // each draw.
            for (FaceInfo face : faces) {
                ((StickerFaceDrawingItem) drawingItem).setFaceInfo(face);
                mRenderer.renderTexture(drawingItem.getFrame(index), 0, drawingItem.getMatrix());
            }
        } else {
            mRenderer.renderTexture(drawingItem.getFrame(index), 0, drawingItem.getMatrix());
        }

        if (item.frameCount == 1 || item.totalDuration == 0) {
            ++item.playCount;
        } else {
            item.playCount = (int) (diff / item.totalDuration);
        }
    }

    class PlayItem {
        StickerDrawingItem drawingItem;
        StickerActionType actionType;
        long totalDuration;
        int frameCount;
        boolean isFace;
        long startTime;
        boolean isPlaying;
        int playCount;

        public PlayItem(StickerDrawingItem item) {
            drawingItem = item;
            actionType = item.getActionType();
            totalDuration = item.getTotalDuration();
            frameCount = item.getFrameCount();
            isFace = item.isFaceItem();
            // Long.MAX_VALUE marks not started; start overwrites it with the current time.
            startTime = Long.MAX_VALUE;
            isPlaying = false;
            playCount = 0;
        }

        public void start(long ms) {
            startTime = ms;
            isPlaying = true;
            drawingItem.start();
        }

        /**
         * Resets playCount so the next action requires a fresh full loop before it can end.
         */
        public void stop() {
            startTime = Long.MAX_VALUE;
            isPlaying = false;
            playCount = 0;
            drawingItem.stop();
        }
    }
}
