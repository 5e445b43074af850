package androidx.profileinstaller;

import android.content.Context;

import br.tv.cdn.nvr.MainActivity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class c implements Runnable {
    // 0 moves the work to a background thread, 1 writes the profile, any other value calls MainActivity.updateData
    public final int v;
    public final Context w;

    public c(Context context, int i) {
        this.v = i;
        this.w = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.v) {
            case 0:
                // Core size 0 with an unbounded queue means at most one thread, created on demand
                // and ended once idle, so case 1 runs off the calling thread.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new c(this.w, 1));
                return;
            case 1:
                a_2 callback = new a_2();
                ProfileInstaller.DiagnosticsCallback diagnosticsCallback = ProfileInstaller.a;
                ProfileInstaller.b(this.w, callback, diagnosticsCallback, false);
                return;
            default:
                new MainActivity().updateData(this.w);
                return;
        }
    }
}
