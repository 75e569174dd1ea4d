package com.lanrolor.mdplayer;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.Test;

import java.util.Arrays;

/**
 * Puesta en marcha: hace la parte de la app (una actividad con VpPlayerPlugin cargado y un
 * oyente de "closed"), llama a play con las opciones -Dvp.&lt;opción&gt; y muestra lo que enseña
 * la pantalla durante -Dvp.seconds (5 por defecto); luego close, el evento y el punto de reanudación.
 * mvn -B test -Dtest=VpPlayerExample -Dvp.url=http://127.0.0.1:8000/video.mp4
 */
public class VpPlayerExample extends Escenario {
    private static final String[] ESTADOS = {"?", "IDLE", "BUFFERING", "READY", "ENDED"};

    @Test
    public void reproducir() {
        JSObject opciones = new JSObject();
        for (String k : System.getProperties().stringPropertyNames()) {
            if (!k.startsWith("vp.") || k.equals("vp.seconds")) continue;
            String n = k.substring(3), v = System.getProperty(k);
            switch (n) {
                case PlayerActivity.EXTRA_PL_URLS: case PlayerActivity.EXTRA_PL_TITLES:
                    opciones.put(n, new JSONArray(Arrays.asList(v.split(",", -1)))); break;
                case PlayerActivity.EXTRA_START_MS: opciones.put(n, Long.parseLong(v)); break;
                case PlayerActivity.EXTRA_PL_START: opciones.put(n, Integer.parseInt(v)); break;
                case PlayerActivity.EXTRA_PL_LIVE: opciones.put(n, Boolean.parseBoolean(v)); break;
                default: opciones.put(n, v);
            }
        }
        conAudio = true;
        System.out.println("play " + opciones);
        abrir(opciones);
        int estado = -1;
        String cartel = null, canal = null;
        for (int t = 0; t < Integer.getInteger("vp.seconds", 5) * 10; t++) {
            avanzar(100);
            if (player().getPlaybackState() != estado)
                System.out.println("estado: " + ESTADOS[estado = player().getPlaybackState()]);
            String c = texto(R.id.error_title) == null ? null : texto(R.id.error_title) + " | " + texto(R.id.error_hint);
            if (c != null && !c.equals(cartel)) System.out.println("cartel: " + c);
            String n = texto(R.id.channel_name);
            if (n != null && !n.equals(canal)) System.out.println("channel_name: " + n);
            cartel = c;
            canal = n;
        }
        cerrar();
        System.out.println("closed: " + cerrados);
        System.out.println("vp: " + app.getSharedPreferences("vp", 0).getAll());
    }
}
