/*
 * Wraps every extractor that another factory creates, so that each audio track's format reaches
 * the player without the forced selection flag. Both createExtractors overloads pass the
 * delegate's array through envolver. envolver puts a forwarding extractor in each slot; on init,
 * that extractor gives the real output a forwarding layer whose track outputs send each format
 * through sinForzado before passing it on. Samples, seeks and all other extractor calls go to the
 * delegate unchanged.
 */
package com.lanrolor.mdplayer;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.ForwardingExtractor;
import androidx.media3.extractor.ForwardingExtractorOutput;
import androidx.media3.extractor.ForwardingExtractorsFactory;
import androidx.media3.extractor.ForwardingTrackOutput;
import androidx.media3.extractor.TrackOutput;

import java.util.List;
import java.util.Map;

/**
 * Extractores de otra fábrica, con las pistas de audio sin la marca "forzada"
 * (C.SELECTION_FLAG_FORCED): así el selector las trata como pistas normales.
 * Vídeo, texto, muestras y el resto de flags pasan sin cambios.
 */
public class AudioSinForzado extends ForwardingExtractorsFactory {

    public AudioSinForzado(ExtractorsFactory factory) {
        super(factory);
    }

    @Override
    public Extractor[] createExtractors() {
        // Both overloads wrap, so the flag is removed whichever one the caller uses.
        return envolver(super.createExtractors());
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map<String, List<String>> responseHeaders) {
        return envolver(super.createExtractors(uri, responseHeaders));
    }

    private static Extractor[] envolver(Extractor[] extractores) {
        // The delegate's array is changed in place and returned, so its length and order stay the
        // same.
        for (int i = 0; i < extractores.length; i++) {
            extractores[i] = new ForwardingExtractor(extractores[i]) {
                @Override public void init(ExtractorOutput output) {
                    super.init(new ForwardingExtractorOutput(output) {
                        @Override public TrackOutput track(int id, int type) {
                            // The track output itself still comes from the real output, so samples
                            // and metadata go straight to it; only format is intercepted.
                            return new ForwardingTrackOutput(super.track(id, type)) {
                                @Override public void format(Format format) {
                                    super.format(sinForzado(format));
                                }
                            };
                        }
                    });
                }
            };
        }
        return extractores;
    }

    /** El mismo formato; si es de audio, sin la marca de forzada. */
    private static Format sinForzado(Format f) {
        // Returns the same instance when nothing changes: non-audio formats, and audio formats
        // without the forced bit.
        if (!MimeTypes.isAudio(f.sampleMimeType)
            || (f.selectionFlags & C.SELECTION_FLAG_FORCED) == 0) return f;
        // Clears only the forced bit; for example, FORCED|DEFAULT becomes DEFAULT, and buildUpon
        // keeps every other field.
        return f.buildUpon().setSelectionFlags(f.selectionFlags & ~C.SELECTION_FLAG_FORCED).build();
    }
}
