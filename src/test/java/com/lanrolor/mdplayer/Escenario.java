package com.lanrolor.mdplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Lo que comparten las pruebas: la app que abre el reproductor por el plugin, un servidor
 *  local (ruta -> bytes; lo demás, 404), un WAV escrito aquí y el reloj avanzado con límite. */
@RunWith(RobolectricTestRunner.class)
public abstract class Escenario {
    static final byte[] BASURA = "no es un medio".getBytes();
    final Map<String, byte[]> archivos = new ConcurrentHashMap<>();
    final List<String> pedidos = new CopyOnWriteArrayList<>(); // "ruta User-Agent"
    final List<Long> tiempos = new CopyOnWriteArrayList<>(); // reloj de cada pedido
    final List<JSObject> cerrados = new ArrayList<>();
    final VpPlayerPlugin plugin = new VpPlayerPlugin();
    HttpServer server;
    Activity app;
    ActivityController<PlayerActivity> pantalla;
    long paso = 50; // ms de reloj por vuelta
    boolean conAudio;

    @Before
    public void montar() throws Exception {
        MediaCodecUtil.clearDecoderInfoCache(); // lo que otra prueba dejó registrado como decodificador
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String ruta = ex.getRequestURI().getPath();
            pedidos.add(ruta + " " + ex.getRequestHeaders().getFirst("User-Agent"));
            tiempos.add(SystemClock.uptimeMillis());
            byte[] b = archivos.get(ruta);
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        app = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.setActivity(app);
        plugin.load();
        plugin.addListener(new PluginCall(new JSObject().put("eventName", "closed"), cerrados::add));
    }

    @After
    public void desmontar() {
        if (!pantalla.get().isDestroyed()) pantalla.pause().stop().destroy();
        server.stop(0);
    }

    String url(String ruta) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + ruta;
    }

    static JSONArray lista(String... valores) {
        return new JSONArray(Arrays.asList(valores));
    }

    /** Como la app: play del plugin, y se arranca la pantalla que pidió. El AudioTrack de
     *  Robolectric da por sonado al instante lo que recibe, así que sin conAudio la salida de
     *  audio queda apagada desde el principio y la posición sigue al reloj. */
    PlayerActivity abrir(JSObject opciones) {
        plugin.play(new PluginCall(opciones, r -> { }));
        pantalla = Robolectric.buildActivity(PlayerActivity.class,
            shadowOf(app).getNextStartedActivity()).create();
        if (!conAudio) player().setTrackSelectionParameters(player().getTrackSelectionParameters()
            .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
        pantalla.start().postCreate(null).resume().visible();
        return pantalla.get();
    }

    /** close del plugin, y la pantalla termina como lo haría Android. */
    void cerrar() {
        plugin.close(new PluginCall(new JSObject(), r -> { }));
        pantalla.pause().stop().destroy();
    }

    PlayerView vista() {
        return pantalla.get().findViewById(R.id.player_view);
    }

    ExoPlayer player() {
        return (ExoPlayer) vista().getPlayer();
    }

    boolean tecla(int accion, int codigo) {
        return pantalla.get().dispatchKeyEvent(new KeyEvent(accion, codigo));
    }

    String texto(int id) {
        TextView v = pantalla.get().findViewById(id);
        return v.getVisibility() == View.VISIBLE && v.isShown() ? v.getText().toString() : null;
    }

    /** Avanza el reloj hasta que se cumpla la condición, como mucho maxMs del reloj. */
    boolean hasta(BooleanSupplier condicion, long maxMs) {
        long fin = SystemClock.uptimeMillis() + maxMs;
        while (!condicion.getAsBoolean()) {
            if (SystemClock.uptimeMillis() >= fin) return false;
            avanzar(paso);
        }
        return true;
    }

    void avanzar(long ms) {
        for (long t = 0; t < ms; t += paso) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(paso, ms - t)));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** MP3 (MPEG-1 capa III) que el equipo de Robolectric no sabe decodificar. */
    static byte[] mp3(int tramas) {
        ByteBuffer b = ByteBuffer.allocate(417 * tramas);
        for (int i = 0; i < tramas; i++) b.putInt(417 * i, 0xFFFB90C4);
        return b.array();
    }

    /** WAV PCM 16 bits, mono, 8 kHz, en silencio. */
    static byte[] wav(int segundos) {
        int datos = segundos * 16000;
        ByteBuffer b = ByteBuffer.allocate(44 + datos).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + datos).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(datos);
        return b.array();
    }
}
