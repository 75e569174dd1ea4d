/*
 * Checks how the play options shape the playlist and live mode. It covers empty URLs dropped with
 * their titles, a one-entry list giving way to url, live lists that loop with channel keys and a
 * timed channel-name banner, and texts from the app replacing the defaults. Each test opens the
 * activity through the plugin and inspects the ExoPlayer and the visible views.
 */
package com.lanrolor.mdplayer;

import static android.view.KeyEvent.ACTION_DOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.Player;

import com.getcapacitor.JSObject;

import org.junit.Test;

/** Jobs 2, 3 y 4: listas, modo en vivo y los textos de la app. */
public class ListasTest extends Escenario {

    @Test
    public void listaSinVaciasConSuTituloYInicioFueraDeRango() {
        // The empty second URL and its title X are dropped, leaving A, B and C. plStart 3 is out
        // of range for three items, so playback starts at index 0 with startMs 2000.
        abrir(new JSObject().put("plUrls", lista(url("/a.wav"), "", url("/b.wav"), url("/c.wav")))
            .put("plTitles", lista("A", "X", "B", "C")).put("plStart", 3).put("startMs", 2000L));
        assertEquals(3, player().getMediaItemCount());
        for (int i = 0; i < 3; i++)
            assertEquals("ABC".substring(i, i + 1), player().getMediaItemAt(i).mediaMetadata.title.toString());
        assertEquals(0, player().getCurrentMediaItemIndex());
        assertEquals(2000, player().getCurrentPosition());
        // Fuera de vivo: sin lista cíclica, ↑ no zapea, la barra de tiempo se ve.
        assertEquals(Player.REPEAT_MODE_OFF, player().getRepeatMode());
        tecla(ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, player().getCurrentMediaItemIndex());
        assertNotEquals(View.GONE, pantalla.get().findViewById(androidx.media3.ui.R.id.exo_progress).getVisibility());
    }

    @Test
    public void listaDeUnaSolaUrlUsaUrl() {
        // A list with a single URL gives way to url: the only item is a.wav, not b.wav.
        abrir(new JSObject().put("url", url("/a.wav")).put("plUrls", lista(url("/b.wav"))));
        assertEquals(1, player().getMediaItemCount());
        assertEquals(url("/a.wav"), player().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void enVivoZapeaEnCirculoYMuestraElCanal() {
        archivos.put("/a.wav", wav(60));
        archivos.put("/b.wav", wav(60));
        // The third channel serves junk, so switching to it shows the reconnect banner.
        archivos.put("/c.wav", BASURA);
        abrir(new JSObject().put("plLive", true).put("plUrls", lista(url("/a.wav"), url("/b.wav"), url("/c.wav")))
            .put("plTitles", lista("Uno", "Dos", "Tres")));
        assertEquals(Player.REPEAT_MODE_ALL, player().getRepeatMode());
        // The seek buttons, progress bar and time are all hidden in live mode.
        for (int id : new int[] {androidx.media3.ui.R.id.exo_rew_with_amount, androidx.media3.ui.R.id.exo_ffwd_with_amount,
                androidx.media3.ui.R.id.exo_progress, androidx.media3.ui.R.id.exo_time})
            assertEquals(View.GONE, pantalla.get().findViewById(id).getVisibility());
        // The name appears between 600 and 800 ms after opening and is hidden again by 4300 ms.
        avanzar(600);
        assertNull(texto(R.id.channel_name));
        avanzar(200);
        assertEquals("Uno", texto(R.id.channel_name));
        avanzar(3500);
        assertNull(texto(R.id.channel_name));
        // ↓ desde el primero da la vuelta al último, que no responde.
        assertTrue(tecla(ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // The name changes at once on the key press, before the stream loads.
        assertEquals("Tres", texto(R.id.channel_name));
        assertTrue(hasta(() -> "Reconectando…".equals(texto(R.id.error_title)), 3000));
        // Canal+ desde el último vuelve al primero, sin el cartel ni los reintentos del anterior.
        assertTrue(tecla(ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        assertEquals(0, player().getCurrentMediaItemIndex());
        assertNull(texto(R.id.error_title));
        avanzar(3600); // un reintento pendiente del anterior volvería este al borde (posición 0)
        assertNull(texto(R.id.channel_name));
        // A position past 3000 after 3.6 s shows that no leftover retry from Tres seeked this item
        // back to 0.
        assertTrue(player().getCurrentPosition() > 3000);
        assertTrue(tecla(ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("Dos", texto(R.id.channel_name));
        assertTrue(tecla(ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        assertEquals("Uno", texto(R.id.channel_name));
        // Zapping keeps playWhenReady true.
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void losTextosDeLaAppReemplazanLosPorDefecto() {
        archivos.put("/m.mp3", BASURA);
        // An empty txtPistaReconectando does not blank the hint; the default hint still shows.
        abrir(new JSObject().put("url", url("/m.mp3")).put("txtReconectando", "Reconnecting")
            .put("txtPistaReconectando", "").put("txtAtras", "Press Back").put("txtAudio", "No audio: {codec}"));
        assertTrue(hasta(() -> "Reconnecting".equals(texto(R.id.error_title)), 3000));
        assertEquals("Se perdió la señal un momento. Estamos volviendo a conectar.", texto(R.id.error_hint));
        assertEquals("Press Back", texto(R.id.error_exit));
        // An MP3 at the same path that cannot be decoded then brings the audio notice, with
        // {codec} replaced by the mime type.
        archivos.put("/m.mp3", mp3(200));
        assertTrue(hasta(() -> "No audio: audio/mpeg".equals(texto(R.id.channel_name)), 5000));
    }
}
