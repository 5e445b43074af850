package androidx.profileinstaller;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

public final class b implements Runnable {
    public final Context w;
    public final ProfileInstallerInitializer v;

    public b(ProfileInstallerInitializer profileInstallerInitializer, Context context) {
        this.v = profileInstallerInitializer;
        this.w = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.v.getClass();
        Handler handler = Build.VERSION.SDK_INT >= 28 ? ProfileInstallerInitializer.Handler28Impl.a(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
        // Math.max(1000, 1) is 1000, so nextInt gives 0 to 999 and the delay falls between 5000
        // and 5999 ms.
        int nextInt = new Random().nextInt(Math.max(1000, 1));
        handler.postDelayed(new c(this.w, 0), nextInt + 5000);
    }
}
