/*
 * Opens media through the plugin with a JSObject of options, waits up to 10000 ms for the player
 * to reach STATE_READY, then checks the request, the on-screen notice, the "vp" resume preferences
 * and the close events that the Escenario base gathers.
 */
package com.lanrolor.mdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.common.Player;

import com.getcapacitor.JSObject;

import org.junit.Test;

/** Jobs 1, 14 y 15: abrir por el plugin, cerrar desde la app, punto de reanudación y aviso. */
public class VpPlayerPluginTest extends Escenario {

    @Test
    public void playAbreLaUrlConElUserAgent() {
        archivos.put("/a.wav", wav(3));
        abrir(new JSObject().put("url", url("/a.wav")).put("ua", "VpPrueba/1"));
        assertTrue(hasta(() -> player().getPlaybackState() == Player.STATE_READY, 10000));
        // The expected entry joins the requested path and the "ua" option with one space.
        assertTrue(pedidos.contains("/a.wav VpPrueba/1"));
        assertNull(texto(R.id.channel_name)); // pista de audio soportada: sin aviso
    }

    @Test
    public void cerrarGuardaLaPosicionYAvisa() {
        archivos.put("/b.wav", wav(20));
        abrir(new JSObject().put("url", url("/b.wav")).put("startMs", 12000L));
        assertTrue(hasta(() -> player().getPlaybackState() == Player.STATE_READY, 10000));
        cerrar();
        assertTrue(pantalla.get().isFinishing());
        SharedPreferences vp = app.getSharedPreferences("vp", Context.MODE_PRIVATE);
        assertEquals(url("/b.wav"), vp.getString("resume_url", null));
        long pos = vp.getLong("resume_pos", 0);
        // Playback began at 12000 ms and ran only briefly before closing, so the saved position
        // must fall between 12000 and 13999.
        assertTrue(pos >= 12000 && pos < 14000);
        // The clip from wav(20) is expected to last 20000 ms.
        assertEquals(20000, vp.getLong("resume_dur", 0));
        assertEquals(1, cerrados.size());
        assertEquals(pos, cerrados.get(0).optLong("posMs"));
        assertEquals(20000, cerrados.get(0).optLong("durMs"));
    }

    @Test
    public void menosDeCincoSegundosNoGuardaPeroAvisa() {
        archivos.put("/c.wav", wav(20));
        abrir(new JSObject().put("url", url("/c.wav")).put("startMs", 4000L));
        assertTrue(hasta(() -> player().getPlaybackState() == Player.STATE_READY, 10000));
        cerrar();
        // A start at 4000 ms stays under five seconds, so no resume entry is written, yet one
        // close event still arrives.
        assertFalse(app.getSharedPreferences("vp", Context.MODE_PRIVATE).contains("resume_url"));
        assertEquals(1, cerrados.size());
        assertEquals(20000, cerrados.get(0).optLong("durMs"));
    }
}
