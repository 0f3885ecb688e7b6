/*
 * Runs every submitted task on a single dedicated thread with the given GL context current. This
 * lets callers hand GL work to an ExecutorService from any thread. The lifecycle methods and
 * execute pass straight through to a one-thread pool with an unbounded queue, and
 * AbstractExecutorService builds submit and invoke on top of execute. The thread factory wraps the
 * worker so the new thread makes the context current and logs the GL version, renderer and
 * extensions before it starts taking tasks. Core threads do not time out by default, so one thread
 * usually serves all tasks. A replacement thread made after a task failure repeats the same setup.
 */
package com.kakao.fotolab.corinne.gl;

import android.opengl.GLES10;
import android.opengl.GLES20;
import android.support.annotation.NonNull;

import com.kakao.fotolab.corinne.utils.L;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class GLExecutor extends AbstractExecutorService {

    private ThreadPoolExecutor mExecutor;

    public GLExecutor(GLContext context) {
        // One core and one maximum thread with an unbounded queue, so tasks run one at a time in
        // submission order.
        mExecutor = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new GLThreadFactory(context));
    }

    @Override
    public void shutdown() {
        mExecutor.shutdown();
    }

    @NonNull
    @Override
    public List<Runnable> shutdownNow() {
        return mExecutor.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return mExecutor.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return mExecutor.isTerminated();
    }

    @Override
    public boolean awaitTermination(long l, @NonNull TimeUnit timeUnit) throws InterruptedException {
        return mExecutor.awaitTermination(l, timeUnit);
    }

    @Override
    public void execute(@NonNull Runnable command) {
        mExecutor.execute(command);
    }

    static class GLThreadFactory implements ThreadFactory {
        /**
         * Numbers the threads, giving names GLTHREAD-1, GLTHREAD-2 and so on if the pool has to
         * replace its thread.
         */
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final String namePrefix;
        private final GLContext context;

        GLThreadFactory(GLContext context) {
            SecurityManager s = System.getSecurityManager();
            // Threads join the security manager's group when one is installed; otherwise they join
            // the creating thread's group.
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = "GLTHREAD-";
            this.context = context;
        }

        public Thread newThread(Runnable r) {
            Runnable _r = new Runnable() {
                @Override
                public void run() {
                    // The context must be current on this thread before any GLES call below or in
                    // the tasks, which all run inside r.run() on this same thread.
                    context.makeCurrent();
                    // get opengl version
                    String version = GLES20.glGetString(GLES20.GL_VERSION);
                    L.d("GL VERSION: %s", version);

                    // get opengl renderer
                    String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                    L.d("GL RENDERER: %s", renderer);

                    // get opengl supported extentions
                    String extensions = GLES10.glGetString(GLES10.GL_EXTENSIONS);
                    L.d("GL EXTENSIONS:");
                    for (String ext : extensions.split("\\s+")) {
                        L.d("    %s", ext);
                    }

                    r.run();
                }
            };
            // A stack size of 0 leaves the JVM's default stack size in place.
            Thread t = new Thread(group, _r,
                    namePrefix + threadNumber.getAndIncrement(),
                    0);
            // Threads are forced to be non-daemon and to priority 1 + (10 - 1) / 2 = 5, the normal
            // priority, whatever the creating thread had.
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.MIN_PRIORITY + ((Thread.MAX_PRIORITY - Thread.MIN_PRIORITY) / 2))
                t.setPriority(Thread.MIN_PRIORITY + ((Thread.MAX_PRIORITY - Thread.MIN_PRIORITY) / 2));
            return t;
        }
    }

}
