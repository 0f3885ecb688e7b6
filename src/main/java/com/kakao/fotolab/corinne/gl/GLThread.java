/*
 * Runs a dedicated thread that makes the given GLContext current and then loops, running queued
 * Runnables first in FIFO order and otherwise a render Runnable once it is both set and requested.
 * Other threads reach it only through the queue and flags, which are guarded by the static sLock
 * and signalled with notifyAll. Work runs outside the lock, so callers can keep queueing while an
 * event or render runs. requestExitAndWait() stops the loop and blocks until the thread reports
 * that it has exited.
 */
package com.kakao.fotolab.corinne.gl;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.kakao.fotolab.corinne.utils.L;

import java.util.ArrayList;

public class GLThread extends Thread {
    public static final String GL_THREAD_NAME = "GLRenderThread";

    /**
     * Static, so every GLThread shares one monitor; notifyAll wakes waiters of all instances, and
     * each one rechecks its own state.
     */
    private static final Object sLock = new Object();

    private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
    private Runnable mRenderer;
    /**
     * Set by requests and cleared when a render starts, so several requests arriving before the
     * thread wakes lead to one render.
     */
    private boolean mRequestRender;
    private boolean mExited;

    /**
     * The context on which GL is executed by this thread.
     */
    @SuppressWarnings("WeakerAccess")
    private final GLContext mContext;

    private boolean mShouldExit;

    /**
     * Create an executor associated with & executed on GL thread attached to {@code c}.
     */
    public GLThread(GLContext c) {
        mContext = c;
        setName(GL_THREAD_NAME);
        // As a non-daemon thread it keeps the process's JVM alive until the loop exits.
        setDaemon(false);
        setPriority(Thread.NORM_PRIORITY);
    }

    public void setRenderer(Runnable renderer) {
        synchronized (sLock) {
            mRenderer = renderer;
            // Wakes the loop in case a render was already requested while no renderer was set.
            sLock.notifyAll();
        }
    }

    public void requestRender() {
        synchronized (sLock) {
            mRequestRender = true;
            sLock.notifyAll();
        }
    }

    /**
     * Events still queued are dropped, because the loop checks mShouldExit before it takes from
     * the queue.
     */
    public void requestExitAndWait() {
        synchronized (sLock) {
            mShouldExit = true;
            sLock.notifyAll();
            boolean interrupted = false;
            // The loop guards against spurious wakeups and against notifications meant for other
            // state changes.
            while (!mExited) {
                try {
                    sLock.wait();
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
            // An interrupt is only remembered while waiting, and is restored once the thread has
            // exited.
            if (interrupted) {
                /* Re-activate the flag for propagating interruption */
                currentThread().interrupt();
            }
        }
    }

    public void queueEvent(final Runnable r) {
        if (r == null) {
            throw new IllegalArgumentException("r must not be null");
        }
        synchronized (sLock) {
            mEventQueue.add(r);
            sLock.notifyAll();
        }
    }

    public void queueEvent(final Runnable r, final GLThreadExecutionCallback cb) {
        if (r == null) {
            throw new IllegalArgumentException("r must not be null");
        }
        synchronized (sLock) {
            // The callback is posted to the main looper only after r returns; if r throws, nothing
            // is posted.
            mEventQueue.add(new Runnable() {
                @Override
                public void run() {
                    r.run();
                    if (cb != null)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onExecuted();
                            }
                        });
                }
            });
            sLock.notifyAll();
        }
    }

    public void dequeueEvent(final Runnable r) {
        if (r == null) {
            throw new IllegalArgumentException("r must not be null");
        }
        synchronized (sLock) {
            // Removes the first equal entry; events queued with a callback are wrapped in a new
            // Runnable, so passing the original r does not remove them.
            mEventQueue.remove(r);
            sLock.notifyAll();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        try {
            // Exceptions other than InterruptedException also end the thread, and the finally
            // block still marks it exited so requestExitAndWait returns.
            guardedRun();
        } catch (InterruptedException e) {
            /* Interrupted while waiting, exit the thread */
        } finally {
            threadExiting();
        }
    }

    /**
     * The actual thread main logic.
     * @throws InterruptedException
     */
    private void guardedRun() throws InterruptedException {
        // The context must be current before any GL call, including the version queries in
        // logStatus().
        mContext.makeCurrent();

        logStatus();

        for (;;) {
            Runnable event = null;
            Runnable renderer = null;

            synchronized (sLock) {
                for (;;) {
                    if (mShouldExit) {
                        return;
                    }

                    // Queued events take priority, so a render runs only when the queue is empty.
                    if (!mEventQueue.isEmpty()) {
                        event = mEventQueue.remove(0);
                        break;
                    }

                    if (readyToDraw()) {
                        // consume the flag
                        mRequestRender = false;
                        // The renderer is read under the lock and run after it is released.
                        renderer = mRenderer;
                        sLock.notifyAll();
                        break;
                    } else {
                        // wait() releases sLock until a notifyAll from any setter wakes the loop
                        // to recheck.
                        sLock.wait();
                    }
                }
            }

            if (event != null) {
                event.run();
                event = null;
            } else if (renderer != null) {
                renderer.run();
            }
        }
    }

    private void logStatus() {
        String status;

        status = GLES20.glGetString(GLES20.GL_VERSION);
        L.d("GL VERSION: %s", status);

        status = GLES20.glGetString(GLES20.GL_RENDERER);
        L.d("GL RENDERER: %s", status);

        status = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        L.d("GL EXTENSIONS:");
        // The extension string is split on whitespace so each extension is logged on its own line.
        for (String token : status.split("\\s+")) {
            L.d("    %s", token);
        }
    }

    private void threadExiting() {
        synchronized (sLock) {
            L.d("GLThread exiting tid=%d", getId());
            mExited = true;
            sLock.notifyAll();
        }
    }

    private boolean readyToDraw() {
        // Rendering needs both a renderer and a pending request; either one alone keeps the loop
        // waiting.
        return mRenderer != null && mRequestRender;
    }
}
