package androidx.recyclerview;

public final class R {

    public static final class attr {
    }

    public static final class dimen {
    }

    public static final class id {
    }

    public static final class styleable {
        public static final int[] a = {16842948, 16842987, 16842993, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969284, 2130969642, 2130969727, 2130969742};
    }
}
