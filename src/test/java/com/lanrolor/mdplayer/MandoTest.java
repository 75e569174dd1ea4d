/*
 * Checks the remote and display behaviour of PlayerActivity. It covers a notice and log line when
 * no audio track decodes, Enter and arrow keys with the controls hidden and shown, controls
 * staying while paused, a chosen audio track setting the preferred language, and the requested
 * orientation on phones versus TV. abrirWav is the common start: a silent 60 s WAV played until
 * READY.
 */
package com.lanrolor.mdplayer;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER;
import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/** Jobs 8, 10, 11, 12 y 13: audio no decodificable, mando, controles, idioma, orientación. */
public class MandoTest extends Escenario {

    void abrirWav() {
        archivos.put("/a.wav", wav(60));
        abrir(new JSObject().put("url", url("/a.wav")));
        assertTrue(hasta(() -> player().getPlaybackState() == Player.STATE_READY, 5000));
    }

    @Test
    public void audioQueNingunaPistaDecodificaAvisaConElCodec() {
        // Robolectric has no MP3 decoder registered here, so the audio cannot be decoded and the
        // notice names its mime type.
        archivos.put("/m.mp3", mp3(200));
        abrir(new JSObject().put("url", url("/m.mp3")).put("title", "Radio"));
        assertTrue(hasta(() -> texto(R.id.channel_name) != null, 5000));
        assertEquals("Este equipo no puede decodificar el audio (audio/mpeg)", texto(R.id.channel_name));
        // The notice is still shown 6.8 s after it first appeared and is gone 0.4 s later.
        avanzar(6800);
        assertNotNull(texto(R.id.channel_name));
        avanzar(400);
        assertNull(texto(R.id.channel_name));
        // The MDPLAYER log line carries the title given and lists each audio track with its forced
        // flag.
        assertTrue(ShadowLog.getLogsForTag("MDPLAYER").stream().anyMatch(l ->
            l.msg.startsWith("audio de «Radio»: [null audio/mpeg") && l.msg.contains("forzada=false")));
    }

    @Test
    public void mandoConLosControlesOcultos() {
        abrirWav();
        // Enter pausa (sólo la primera pulsación de una tecla mantenida) y muestra los controles.
        assertTrue(tecla(ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The down press alone pauses.
        assertFalse(player().getPlayWhenReady());
        avanzar(500);
        assertTrue(vista().isControllerFullyVisible());
        // Enter's up event is consumed too, while an unrelated key's up event is not.
        assertTrue(tecla(ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertFalse(tecla(ACTION_UP, KeyEvent.KEYCODE_A));
        // Con los controles a la vista, Enter es de ellos.
        tecla(ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        // With the controls shown, the press goes to the controls and the activity does not toggle
        // playback.
        assertFalse(player().getPlayWhenReady());
        vista().hideController();
        avanzar(500);
        assertTrue(tecla(ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // A repeat count of 1 marks a held key; it is consumed but does not toggle again, so the
        // two events end up playing.
        assertTrue(pantalla.get().dispatchKeyEvent(new KeyEvent(0, 0, ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1)));
        assertTrue(player().getPlayWhenReady());
        // Al final, Enter vuelve a empezar.
        player().seekTo(59800);
        assertTrue(hasta(() -> player().getPlaybackState() == Player.STATE_ENDED, 3000));
        vista().hideController();
        avanzar(500);
        assertTrue(tecla(ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_ENTER));
        // Enter at ENDED restarts near 0 and plays.
        assertTrue(player().getCurrentPosition() < 1000);
        assertTrue(player().getPlayWhenReady());
        // → lleva la barra 10 s adelante con la misma pulsación.
        assertTrue(hasta(() -> player().getPlaybackState() == Player.STATE_READY, 3000));
        vista().hideController();
        avanzar(500);
        // A single right press shows the controls and seeks 10 s; the 14000 bound allows for the
        // playback time that follows.
        assertTrue(tecla(ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(tecla(ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        avanzar(1500);
        assertTrue(vista().isControllerFullyVisible());
        assertTrue(player().getCurrentPosition() >= 10000 && player().getCurrentPosition() < 14000);
    }

    @Test
    public void enPausaLosControlesQuedanYAlSeguirSeOcultan() {
        abrirWav();
        player().pause();
        // After 5 s paused the controls are still shown; 4.5 s after resuming they are hidden.
        avanzar(5000);
        assertTrue(vista().isControllerFullyVisible());
        player().play();
        avanzar(4500);
        assertFalse(vista().isControllerFullyVisible());
    }

    @Test
    public void laPistaElegidaFijaElIdiomaPreferido() {
        abrirWav();
        // A Spanish override stores "es"; an override without a language leaves it, and clearing
        // the audio overrides empties the list.
        elegir(new TrackGroup(new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage("es").build()));
        assertEquals(Collections.singletonList("es"), player().getTrackSelectionParameters().preferredAudioLanguages);
        elegir(new TrackGroup(new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).build()));
        assertEquals(Collections.singletonList("es"), player().getTrackSelectionParameters().preferredAudioLanguages);
        player().setTrackSelectionParameters(player().getTrackSelectionParameters().buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO).build());
        avanzar(200);
        assertTrue(player().getTrackSelectionParameters().preferredAudioLanguages.isEmpty());
    }

    /**
     * Overrides with the group's first track, then lets 200 ms pass for the activity to react.
     */
    private void elegir(TrackGroup grupo) {
        player().setTrackSelectionParameters(player().getTrackSelectionParameters().buildUpon()
            .setOverrideForType(new TrackSelectionOverride(grupo, 0)).build());
        avanzar(200);
    }

    @Test
    public void telefonoEnVerticalHastaQueEmpieza() {
        archivos.put("/a.wav", BASURA); // sin READY hasta el primer reintento
        abrir(new JSObject().put("url", url("/a.wav")));
        avanzar(500);
        // Portrait is requested before playback; USER once READY is reached.
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, pantalla.get().getRequestedOrientation());
        archivos.put("/a.wav", wav(60));
        assertTrue(hasta(() -> player().getPlaybackState() == Player.STATE_READY, 5000));
        assertEquals(SCREEN_ORIENTATION_USER, pantalla.get().getRequestedOrientation());
    }

    @Test
    public void enTvNoSeFuerzaLaOrientacion() {
        // Two TV signals are tried one at a time, the leanback feature and then the television UI
        // mode; each leaves the orientation unspecified.
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.leanback", true);
        abrirWav();
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, pantalla.get().getRequestedOrientation());
        // Closed before changing the device features, so the next abrir builds a new activity.
        cerrar();
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.leanback", false);
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        abrir(new JSObject().put("url", url("/a.wav")));
        // Checked right after opening, without waiting for READY.
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, pantalla.get().getRequestedOrientation());
    }
}
