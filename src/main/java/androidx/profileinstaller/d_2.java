package androidx.profileinstaller;

import android.view.Choreographer;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.android.HandlerDispatcherKt;
import kotlinx.coroutines.internal.MainDispatcherLoader;
import kotlinx.coroutines.scheduling.DefaultScheduler;

/**
 * Callback run by Choreographer for a frame. The constructor chosen fixes v, so w must have the
 * type that mode casts it to.
 */
public final class d_2 implements Choreographer.FrameCallback {
    // 0 runs a Runnable, any other value resumes a continuation with the frame time
    public final int v;
    public final Object w;

    public d_2() {
        this.v = 1;
        this.w = null;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        Object obj = this.w;
        switch (this.v) {
            case 0:
                ((Runnable) obj).run();
                return;
            default:
                int handlerDispatcherValue = HandlerDispatcherKt.a;
                DefaultScheduler defaultScheduler = Dispatchers.a;
                MainCoroutineDispatcher mainDispatcher = MainDispatcherLoader.a;
                ((CancellableContinuation) obj).y(mainDispatcher, Long.valueOf(frameTimeNanos));
                return;
        }
    }

    /**
     * Pairs v 0 with a Runnable, so doFrame ignores the frame time and only runs it.
     */
    public d_2(Runnable runnable) {
        this.v = 0;
        this.w = runnable;
    }
}
