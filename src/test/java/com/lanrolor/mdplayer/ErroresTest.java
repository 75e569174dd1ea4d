/*
 * Drives PlayerActivity against Escenario's local server to check error handling. It covers the
 * reconnect backoff and its give-up text, the count restarting once playback recovers, live
 * retries and the swapped extension, and a decoder failure that shows its own text without new
 * requests. Each test serves junk or valid bytes per path, advances the simulated clock, and then
 * reads the logged requests, their times and the visible error views.
 */
package com.lanrolor.mdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.widget.TextView;

import androidx.media3.common.Player;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

/** Jobs 5, 6 y 7: reconexión, alternativa en vivo y errores del equipo. */
public class ErroresTest extends Escenario {

    @Test
    public void esperasUnoDosCuatroOchoLuegoTreintaYCatorceIntentos() {
        // Junk bytes get a 200 response but fail to parse, so every try counts as a failure.
        archivos.put("/roto.m3u8", BASURA);
        abrir(new JSObject().put("url", url("/roto.m3u8")));
        assertTrue(hasta(() -> "Reconectando…".equals(texto(R.id.error_title)), 3000));
        // Four requests are the first try plus retries after 1, 2 and 4 s; the banner still says
        // reconnecting.
        assertTrue(hasta(() -> pedidos.size() == 4, 20000));
        avanzar(300);
        assertEquals("Reconectando…", texto(R.id.error_title));
        // The fifth request, after the 8 s wait, switches the banner to the unavailable text, yet
        // retries go on.
        assertTrue(hasta(() -> pedidos.size() == 5, 9000));
        avanzar(300);
        assertEquals("Este canal no está disponible", texto(R.id.error_title));
        // A larger step runs the 400 s of clock in fewer loops; the 1000 ms tolerance below
        // absorbs it.
        paso = 200;
        avanzar(400000);
        assertEquals(15, pedidos.size()); // el primero y 14 reintentos; fuera de vivo, sin .ts
        // The waits double from 1 s to 8 s, then stay at 30 s for ten more: 15 + 300 = 315 s,
        // inside the 400 s advanced.
        long[] esperas = {1000, 2000, 4000, 8000, 30000, 30000, 30000, 30000, 30000, 30000,
            30000, 30000, 30000, 30000};
        for (int i = 0; i < esperas.length; i++) {
            long espera = tiempos.get(i + 1) - tiempos.get(i);
            assertTrue("espera " + i + ": " + espera, espera >= esperas[i] && espera < esperas[i] + 1000);
        }
        assertEquals("Este canal no está disponible", texto(R.id.error_title));
    }

    @Test
    public void alVolverLaSenalSeOcultaElCartelYLaCuentaEmpiezaDeNuevo() {
        archivos.put("/v.wav", BASURA);
        abrir(new JSObject().put("url", url("/v.wav")));
        // Tres fallos: la próxima espera es de 4 s; entonces el canal vuelve.
        assertTrue(hasta(() -> pedidos.size() == 3 && player().getPlaybackState() == Player.STATE_IDLE, 5000));
        // A valid 60 s WAV at the same path lets the next retry reach READY.
        archivos.put("/v.wav", wav(60));
        assertTrue(hasta(() -> player().getPlaybackState() == Player.STATE_READY, 6000));
        assertNull(texto(R.id.error_title));
        // Se cae otra vez: cartel desde el principio y la primera espera, 1 s.
        archivos.put("/v.wav", BASURA);
        // stop then prepare forces a new load against the junk, which starts a fresh failure
        // sequence.
        player().stop();
        player().prepare();
        assertTrue(hasta(() -> "Reconectando…".equals(texto(R.id.error_title)), 3000));
        int n = pedidos.size();
        // 1.3 s covers the 1 s first wait plus a margin; exactly one new request shows the waits
        // restarted instead of carrying on from the earlier count.
        avanzar(1300);
        assertEquals(n + 1, pedidos.size());
    }

    @Test
    public void enVivoSinAlternativaReintentaDesdeElBorde() {
        archivos.put("/roto.wav", BASURA);
        // startMs places the first item at 5 s; the second URL is never requested.
        abrir(new JSObject().put("plLive", true).put("startMs", 5000L)
            .put("plUrls", lista(url("/roto.wav"), url("/b.wav"))));
        assertTrue(hasta(() -> "Reconectando…".equals(texto(R.id.error_title)), 3000));
        assertEquals(5000, player().getCurrentPosition());
        assertTrue(hasta(() -> pedidos.size() == 2, 1500));
        // After the retry the position is 0: the live retry goes to the edge, not to the saved 5
        // s.
        assertEquals(0, player().getCurrentPosition());
        // Every request stays on the broken item; no fallback to the next entry.
        assertTrue(pedidos.stream().allMatch(p -> p.startsWith("/roto.wav")));
    }

    @Test
    public void enVivoElPrimerErrorPruebaLaOtraExtension() {
        archivos.put("/canal.m3u8", BASURA);
        // The .m3u8 fails while the same name with .ts serves a WAV, so only the swapped extension
        // can play.
        archivos.put("/canal.ts", wav(60));
        abrir(new JSObject().put("plLive", true)
            .put("plUrls", lista(url("/canal.m3u8?k=1"), url("/dos.wav")))
            .put("plTitles", lista("Uno", "Dos")));
        assertTrue(hasta(() -> player().getPlaybackState() == Player.STATE_READY, 5000));
        // The query string survives the extension swap.
        assertEquals(url("/canal.ts?k=1"), player().getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(0, player().getCurrentMediaItemIndex());
        assertEquals("Uno", player().getCurrentMediaItem().mediaMetadata.title.toString());
        // The banner view still holds the reconnect text, but texto returns null because the view
        // is not shown.
        assertEquals("Reconectando…", ((TextView) pantalla.get().findViewById(R.id.error_title)).getText().toString());
        assertNull(texto(R.id.error_title));
    }

    @Test
    public void unDecodificadorQueFallaMuestraElCartelYNoReconecta() {
        // Registers an MP3 decoder that throws when configured, so the failure comes from the
        // codec, not the network.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("prueba.mp3")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 44100, 2)).build())
            .build());
        ShadowMediaCodec.addDecoder("prueba.mp3", new ShadowMediaCodec.CodecConfig(4096, 4096,
            new ShadowMediaCodec.CodecConfig.Codec() { // el decodificador no arranca
                @Override public void process(ByteBuffer in, ByteBuffer out) { }
                @Override public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                    throw new IllegalStateException("falla");
                }
            }));
        archivos.put("/m.mp3", mp3(200));
        // Keeps audio enabled; without it Escenario disables audio and this decoder would never
        // open.
        conAudio = true;
        abrir(new JSObject().put("url", url("/m.mp3")).put("txtDecod", "Sin formato"));
        assertTrue(hasta(() -> "Sin formato".equals(texto(R.id.error_title)), 5000));
        int n = pedidos.size();
        paso = 200;
        // 40 s is longer than the first backoff waits, so an unchanged request count shows a
        // decoder error brings no reconnection.
        avanzar(40000);
        assertEquals(n, pedidos.size());
    }
}
