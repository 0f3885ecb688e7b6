/*
 * Runs filter chains over bitmaps on a single GL thread that owns a shared GLContext, and lends
 * that thread to video flows and arbitrary GL tasks. A synchronous filter queues a FutureTask on
 * the GL thread and blocks for its bitmap; an asynchronous one submits a task to a five-thread
 * pool whose worker makes that same blocking call, then delivers on the main thread. Async
 * requests tied to an ImageView are tracked by the view's hash code, so a newer request cancels
 * the older one and stale results are dropped. The engine is a lazily created singleton; destroy
 * releases the GL context and stops the GL thread and pool.
 */
package com.kakao.fotolab.corinne;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.ImageView;

import com.kakao.fotolab.corinne.annotation.GLRenderThread;
import com.kakao.fotolab.corinne.core.Adjustment;
import com.kakao.fotolab.corinne.core.FilterChain;
import com.kakao.fotolab.corinne.core.FilterFactory;
import com.kakao.fotolab.corinne.core.FilterInfo;
import com.kakao.fotolab.corinne.core.FilterInfoNode;
import com.kakao.fotolab.corinne.core.VideoFlow;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLTexture;
import com.kakao.fotolab.corinne.gl.GLThread;
import com.kakao.fotolab.corinne.gl.GLThreadExecutionCallback;
import com.kakao.fotolab.corinne.io.BitmapInput;
import com.kakao.fotolab.corinne.io.BitmapOutput;
import com.kakao.fotolab.corinne.io.FilterInput;
import com.kakao.fotolab.corinne.utils.L;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class FilterEngine {

    /**
     * Each pool worker blocks on the GL thread, so this bounds how many async requests are queued
     * there at once, not how many render in parallel.
     */
    public static final int ASYNC_FILTERING_THREAD_COUNT = 5;
    private static FilterEngine sInstance = null;

    public static synchronized FilterEngine instance() {
        if (sInstance == null) {
            sInstance = new FilterEngine();
        }
        return sInstance;
    }

    /**
     * Clears the singleton after shutdown, so the next instance() builds a fresh engine with a new
     * GL context and thread.
     */
    public static synchronized void destroy() {
        if (null != sInstance) {
            sInstance.shutdown();
            sInstance = null;
        }
    }

    private FilterCallback mDefaultCallback = new FilterCallback() {
        @Override
        public void onFiltered(Bitmap bitmap) {
        }

        @Override
        public void onError(FilterException ex) {
        }
    };

    private final GLContext mContext;
    private final FilterFactory mFactory;

    /**
     * Latest async task per ImageView, keyed by imageView.hashCode(); updated on the submitting
     * thread and on the main thread when results arrive.
     */
    private final SparseArray<AsyncFilteringFutureTask> mSubmittedViewTasks;

    private final ExecutorService mAsyncFilteringExecutor;
    private final GLThread mGLThread;

    private FilterEngine() {
        mContext = new GLContext();
        mFactory = new FilterFactory(mContext);
        mSubmittedViewTasks = new SparseArray<AsyncFilteringFutureTask>();
        mAsyncFilteringExecutor = Executors.newFixedThreadPool(ASYNC_FILTERING_THREAD_COUNT);
        mGLThread = new GLThread(mContext);
        mGLThread.start();
    }

    public Bitmap filterSyncWithImage(final FilterInfo filter, final Bitmap bitmap,
                                      final Map<String, Object> params) {
        return filterSyncWithImage(filter, bitmap, params, 1, null);
    }

    public Bitmap filterSyncWithImage(final FilterInfo filter, final Bitmap bitmap,
                                      final Map<String, Object> params, final double outputScale,
                                      final Adjustment<GLTexture> postProcessor) {
        FutureTask<Bitmap> task = new FutureTask<Bitmap>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return getFilteredBitmap(filter, bitmap, params, outputScale, postProcessor);
            }
        });
        mGLThread.queueEvent(task);
        Bitmap b = null;
        try {
            b = task.get();
        } catch (ExecutionException e) {
            L.e(e);
        } catch (InterruptedException e) {
            // An interrupt, e.g. cancel(true) on an async task whose worker waits here, removes
            // the still-queued event from the GL thread and also returns null.
            mGLThread.dequeueEvent(task);
            L.i("Filtering cancelled");
        }
        return b;
    }

    public Future<Bitmap> filterAsyncWithImage(final FilterInfo filter, final Bitmap bitmap,
                                               final FilterCallback callback) {
        return filterAsyncWithImage(filter, bitmap, null, 1, null, null, callback);
    }

    public Future<Bitmap> filterAsyncWithImage(final FilterInfo filter, final Bitmap bitmap,
                                               final Map<String, Object> params,
                                               final FilterCallback callback) {
        return filterAsyncWithImage(filter, bitmap, params, 1, null, null, callback);
    }

    public Future<Bitmap> filterAsyncWithImage(final FilterInfo filter, final Bitmap bitmap,
                                               final Map<String, Object> params, final ImageView imageView) {
        // No callback in this variant; the result only goes to the view.
        return filterAsyncWithImage(filter, bitmap, params, 1, imageView, null, null);
    }

    public Future<Bitmap> filterAsyncWithImage(final FilterInfo filter, final Bitmap bitmap,
                                               final Map<String, Object> params,
                                               final double outputScale, final ImageView imageView,
                                               final Adjustment<GLTexture> postProcessor,
                                               final FilterCallback callback) {
        AsyncFilteringFutureTask task;
        if (null != imageView) {
            // Any earlier request for the same view is cancelled and forgotten first, so only the
            // newest result is shown.
            int key = imageView.hashCode();
            task = mSubmittedViewTasks.get(key, null);
            if (null != task) {
                mSubmittedViewTasks.remove(key);
                task.cancel(true);
            }
        }
        // The worker calls the blocking sync path, so the GL work itself still runs in queue order
        // on the GL thread.
        task = new AsyncFilteringFutureTask(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return filterSyncWithImage(filter, bitmap, params, outputScale, postProcessor);
            }
        }, callback, imageView);
        mAsyncFilteringExecutor.submit(task);
        if (null != imageView) {
            // Registered after submit; done() compares against this entry to detect superseded
            // tasks.
            mSubmittedViewTasks.put(imageView.hashCode(), task);
        }
        return task;
    }

    @GLRenderThread
    private Bitmap getFilteredBitmap(FilterInfo info, Bitmap b, Map<String, Object> params,
                                     double outputScale, Adjustment<GLTexture> postProcessor) {
        // Every resource made here is released in the finally block, whether the run succeeds or
        // throws.
        FilterChain filter = new FilterChain(mContext, info, mFactory);
        List<GLTexture> data = new ArrayList<GLTexture>();
        FilterInput input = new BitmapInput(b);
        input.initialize(mContext);
        BitmapOutput output = null;
        try {
            for (FilterInfoNode node : info.getInputNodes()) {
                // Source nodes take the caller's bitmap; any other input node is loaded by name
                // from FilterAssetManager's asset directory, which must therefore be initialized.
                if (node.isSourceInputNode()) {
                    filter.setInput(node.id, input);
                } else {
                    Bitmap bitmap = FilterAssetManager.getInstance().getAssetImage(node.name);
                    if (null == bitmap) {
                        // Thrown out of the FutureTask, this reaches filterSyncWithImage as an
                        // ExecutionException and ends as a null result.
                        throw new RuntimeException("no input bitmap!");
                    }
                    GLTexture texture = GLTexture.create(bitmap);
                    data.add(texture);
                    filter.setData(node.id, texture);
                    // The pixels are already in the texture, so the decoded bitmap is freed at
                    // once; the texture stays in data for deletion.
                    bitmap.recycle();
                }
            }
            if (null != params) {
                for (String key : params.keySet()) {
                    filter.setParam(key, params.get(key));
                }
            }

            output = new BitmapOutput();
            output.initialize(mContext);
            // The shorter overloads pass a scale of 1.
            output.setScale(outputScale);
            filter.setOutputs(Collections.singletonList(output));
            filter.setPostProcessor(postProcessor);

            filter.run();
            Bitmap output_bitmap = output.capture();

            return output_bitmap;
        } finally {
            for (GLTexture texture : data) {
                texture.delete();
            }
            input.release();
            if (null != output) {
                output.release();
            }
            filter.release();
        }
    }

    public VideoFlow createVideoFlow() {
        return createVideoFlow(true);
    }

    public VideoFlow createVideoFlow(boolean removeDuplicateFrame) {
        // Shares this engine's GL context, thread and filter factory; the no-argument form passes
        // true.
        return new VideoFlow(mContext, mGLThread, mFactory, removeDuplicateFrame);
    }

    public void execute(final GLTask task) {
        mGLThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Runs later on the GL thread with the shared context; execute does not wait for
                // it.
                task.execute(mContext);
            }
        });
    }

    public void executeAsync(final GLTask task, GLThreadExecutionCallback cb) {
        mGLThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                task.execute(mContext);
            }
        }, cb);
    }

    private void shutdown() {
        // The release is queued ahead of the exit request so the GL thread receives it before
        // requestExitAndWait blocks until that thread stops.
        mGLThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                mContext.release();
            }
        });
        mGLThread.requestExitAndWait();
        // New submissions are refused; tasks already running are not interrupted.
        mAsyncFilteringExecutor.shutdown();
        mSubmittedViewTasks.clear();
    }

    public static interface GLTask {
        public void execute(GLContext context);
    }

    /**
     * FutureTask that, once finished or cancelled, hands its bitmap to the callback and ImageView
     * on the main thread.
     */
    class AsyncFilteringFutureTask extends FutureTask<Bitmap> {
        private WeakReference<ImageView> mViewRef;
        private FilterCallback mCallback;

        public AsyncFilteringFutureTask(Callable<Bitmap> callable, FilterCallback cb, ImageView view) {
            super(callable);
            // Weak so a pending task does not keep the view alive; with no view this holds null
            // and the view checks are skipped.
            mViewRef = new WeakReference<>(view);
            mCallback = cb;
        }

        @Override
        public void done() {
            Bitmap result = null;
            boolean error = false;
            // A cancelled task skips get, which would throw CancellationException.
            if (!isCancelled()) {
                try {
                    // A filter failure normally arrives as a null bitmap, since
                    // filterSyncWithImage catches it, so error is set only if that call itself
                    // throws.
                    result = get();
                } catch (Exception ex) {
                    L.e(ex);
                    error = true;
                }
            }
            final Bitmap bitmap = result;
            final boolean hasError = error;
            // done() runs on whichever thread finished or cancelled the task, so delivery moves to
            // the main looper, where the view and mSubmittedViewTasks are touched.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final ImageView view = mViewRef.get();
                    if (null != view) {
                        int key = view.hashCode();
                        // Only the task still registered for this view may deliver; a newer
                        // request has replaced or removed the entry.
                        if (mSubmittedViewTasks.get(key) != AsyncFilteringFutureTask.this) {
                            // old task
                            return;
                        }
                        mSubmittedViewTasks.remove(key);
                    }
                    // A cancelled task delivers nothing, neither callback nor image.
                    if (!isCancelled()) {
                        FilterCallback cb = mCallback;
                        // On success the bitmap, possibly null, goes to onFiltered and to the
                        // view.
                        if (!hasError) {
                            if (null != cb) {
                                cb.onFiltered(bitmap);
                            }
                            if (null != view) {
                                view.setImageBitmap(bitmap);
                            }
                        } else {
                            if (null != cb) {
                                cb.onError(new FilterException());
                            }
                        }
                    }
                }
            });
        }
    }
}
