package androidx.media3.extractor.text;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ParsableByteArray;

import com.google.common.collect.ImmutableList;

public final class b implements Consumer {
    public final SubtitleTranscodingTrackOutput c;
    public final int e;
    public final long d;

    public b(SubtitleTranscodingTrackOutput subtitleTranscodingTrackOutput, long timeUs, int sampleFlags) {
        this.c = subtitleTranscodingTrackOutput;
        this.d = timeUs;
        this.e = sampleFlags;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        CuesWithTiming cuesWithTiming = (CuesWithTiming) obj;
        SubtitleTranscodingTrackOutput subtitleTranscodingTrackOutput = this.c;
        Assertions.h(subtitleTranscodingTrackOutput.i);
        ImmutableList immutableList = cuesWithTiming.a;
        subtitleTranscodingTrackOutput.c_2.getClass();
        byte[] encodedCues = CueEncoder.a(immutableList, cuesWithTiming.c);
        ParsableByteArray parsableByteArray = subtitleTranscodingTrackOutput.d;
        parsableByteArray.getClass();
        parsableByteArray.E(encodedCues, encodedCues.length);
        subtitleTranscodingTrackOutput.a.e(encodedCues.length, parsableByteArray);
        long timeUs = this.d;
        long cueTimeUs = cuesWithTiming.b;
        // A cue without its own time keeps the sample time d, and is accepted only while i.s is
        // Long.MAX_VALUE.
        if (cueTimeUs == -9223372036854775807L) {
            Assertions.f(subtitleTranscodingTrackOutput.i.s == Long.MAX_VALUE);
        } else {
            // Long.MAX_VALUE in i.s makes cue times relative to d, e.g. 1000000 + 250000 =
            // 1250000. Any other value replaces d as the base.
            long offsetUs = subtitleTranscodingTrackOutput.i.s;
            timeUs = offsetUs == Long.MAX_VALUE ? timeUs + cueTimeUs : cueTimeUs + offsetUs;
        }
        subtitleTranscodingTrackOutput.a.f(timeUs, this.e, encodedCues.length, 0, null);
    }
}
