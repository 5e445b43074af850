package androidx.navigation.common;

public final class R {

    public static final class attr {
    }

    public static final class styleable {
        public static final int[] a = {16842960, 2130969004, 2130969069, 2130969082, 2130969280, 2130969586, 2130969587, 2130969588, 2130969589, 2130969590, 2130969641};
        public static final int[] b = {16842755, 16843245, 2130968644, 2130969534};
        public static final int[] c = {16844014, 2130968578, 2130969461, 2130969982};
        public static final int[] d = {2130969744};
        public static final int[] e = {16842753, 16842960, 2130969648};
    }
}
