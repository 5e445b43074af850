package androidx.media3.extractor.text;

import androidx.media3.common.util.Consumer;

import com.google.common.collect.ImmutableList;

/**
 * Casts d by mode: a SubtitleExtractor when c is 0, an ImmutableList.Builder otherwise. A
 * mismatched pair throws ClassCastException on the first accept.
 */
public final class a_2 implements Consumer {
    // 0 encodes the cues into a sample of the extractor, any other value adds them to a list builder
    public final int c;
    public final Object d;

    public a_2(Object obj, int i) {
        this.c = i;
        this.d = obj;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        switch (this.c) {
            case 0:
                CuesWithTiming cuesWithTiming = (CuesWithTiming) obj;
                SubtitleExtractor subtitleExtractor = (SubtitleExtractor) this.d;
                subtitleExtractor.getClass();
                long timeUs = cuesWithTiming.b;
                subtitleExtractor.b.getClass();
                byte[] encodedCues = CueEncoder.a(cuesWithTiming.a, cuesWithTiming.c);
                SubtitleExtractor.Sample sample = new SubtitleExtractor.Sample(timeUs, encodedCues);
                subtitleExtractor.d.add(sample);
                long thresholdTimeUs = subtitleExtractor.k;
                // A threshold of -9223372036854775807 lets every sample through. Otherwise only
                // samples at or after k go to a, though all are kept in d.
                if (thresholdTimeUs == -9223372036854775807L || cuesWithTiming.b >= thresholdTimeUs) {
                    subtitleExtractor.a(sample);
                    return;
                }
                return;
            default:
                ((ImmutableList.Builder) this.d).h((CuesWithTiming) obj);
                return;
        }
    }
}
