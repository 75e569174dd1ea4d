/*
 * Checks with a stub extractor that AudioSinForzado strips the forced flag from an audio format
 * and leaves a video format as it is. The stub declares two tracks from init. The test builds the
 * factory from a lambda that returns that stub, then inits the wrapped extractor against an output
 * that records each format it receives, in call order.
 */
package com.lanrolor.mdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.extractor.DiscardingTrackOutput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ForwardingExtractor;
import androidx.media3.extractor.ForwardingExtractorOutput;
import androidx.media3.extractor.ForwardingTrackOutput;
import androidx.media3.extractor.NoOpExtractorOutput;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.wav.WavExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job 9: el audio llega al reproductor sin la marca de forzada; lo demás, igual. */
@RunWith(RobolectricTestRunner.class)
public class AudioSinForzadoTest {

    @Test
    public void quitaForzadaSoloAlAudio() {
        // Audio carries FORCED and DEFAULT, so only DEFAULT should survive.
        Format audio = new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AC3)
            .setSelectionFlags(C.SELECTION_FLAG_FORCED | C.SELECTION_FLAG_DEFAULT).build();
        // Video also carries FORCED, to show that non-audio formats keep it.
        Format video = new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264)
            .setSelectionFlags(C.SELECTION_FLAG_FORCED).build();
        // Un extractor que declara una pista de audio y una de vídeo con esos formatos.
        Extractor interno = new ForwardingExtractor(new WavExtractor()) {
            // WavExtractor only serves the other delegated methods; init is overridden, so no real
            // input is read.
            @Override public void init(ExtractorOutput output) {
                output.track(0, C.TRACK_TYPE_AUDIO).format(audio);
                output.track(1, C.TRACK_TYPE_VIDEO).format(video);
            }
        };
        List<Format> recibidos = new ArrayList<>();
        // The lambda supplies createExtractors(); the test calls the Uri overload.
        Extractor e = new AudioSinForzado(() -> new Extractor[] {interno})
            .createExtractors(android.net.Uri.EMPTY, Collections.emptyMap())[0];
        e.init(new ForwardingExtractorOutput(new NoOpExtractorOutput()) {
            @Override public TrackOutput track(int id, int type) {
                return new ForwardingTrackOutput(new DiscardingTrackOutput()) {
                    @Override public void format(Format f) { recibidos.add(f); }
                };
            }
        });
        // Formats arrive in init's order: index 0 is audio, index 1 is video.
        assertEquals(C.SELECTION_FLAG_DEFAULT, recibidos.get(0).selectionFlags);
        assertEquals(MimeTypes.AUDIO_AC3, recibidos.get(0).sampleMimeType);
        // assertSame shows that video came back as the very same instance, not a rebuilt copy.
        assertSame(video, recibidos.get(1));
    }
}
