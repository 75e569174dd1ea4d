package com.lanrolor.mdplayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity nativa de reproducción, basada en Media3 ExoPlayer.
 * Recibe la URL y opciones por Intent extras.
 */
public class PlayerActivity extends AppCompatActivity {

    private ExoPlayer player;
    private PlayerView playerView;

    private TextView channelName;
    // Intentos consecutivos de reconexión. Se reinicia cuando el canal vuelve a
    // reproducir.
    private int intentosReconexion = 0;
    // Esperas (ms) de los primeros intentos: 1s, 2s, 4s, 8s; después ESPERA_LARGA_MS.
    private static final long[] ESPERAS_MS = {1000L, 2000L, 4000L, 8000L};
    private static final int MAX_INTENTOS = 14;   // 4 cortos + 10 de espera larga
    private static final long ESPERA_LARGA_MS = 30000L; // cada 30 s tras los cortos
    private static final long SALTO_MS = 10000L; // ±10 s
    // Tecla cuyo KEY_DOWN ya consumió manejarMando; se traga también su KEY_UP.
    private int teclaTragada = -1;

    private final Handler reloj = new Handler(Looper.getMainLooper());
    private Runnable reconexionPendiente;
    // El cartel de reconexión se muestra una vez por caída (no parpadea entre
    // reintentos); se rearma al recuperar el canal.
    private boolean avisandoReconexion = false;

    private TextView errorTitle;
    private TextView errorHint;
    private View errorBox;
    // Textos inyectados desde la app por Intent (con valores por defecto).
    private String txtReconectando, txtPistaReconectando;
    private String txtCaido, txtPistaCaido;
    private String txtDecod, txtPistaDecod;
    private String txtAudio;
    private boolean isLive;

    // Extras de textos: la app define el idioma.
    public static final String EXTRA_TXT_RECONECTANDO = "txtReconectando";
    public static final String EXTRA_TXT_PISTA_RECONECTANDO = "txtPistaReconectando";
    public static final String EXTRA_TXT_CAIDO = "txtCaido";
    public static final String EXTRA_TXT_PISTA_CAIDO = "txtPistaCaido";
    public static final String EXTRA_TXT_DECOD = "txtDecod";
    public static final String EXTRA_TXT_PISTA_DECOD = "txtPistaDecod";
    // Cartel de audio no decodificable; {codec} se reemplaza por el nombre (DTS…).
    public static final String EXTRA_TXT_AUDIO = "txtAudio";
    // Indicación de cómo salir, mostrada en el cartel de error.
    public static final String EXTRA_TXT_ATRAS = "txtAtras";

    // Instancia viva, para poder cerrarla desde fuera.
    private static PlayerActivity current;

    /** Cierra el reproductor si está abierto. */
    static void finishIfRunning() {
        // Static handle set in onCreate and cleared in onDestroy only by the same instance. When
        // it is null no player screen is alive and the call does nothing.
        if (current != null) current.finish();
    }

    // Lista de reproducción: URLs, títulos e índice inicial.
    public static final String EXTRA_PL_URLS = "plUrls";
    public static final String EXTRA_PL_TITLES = "plTitles";
    public static final String EXTRA_PL_START = "plStart";
    private boolean esTv; // TV → sin orientación forzada; teléfono/tablet → vertical hasta el primer play
    private boolean giroSoltado; // la rotación ya se soltó

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_UA = "ua";
    public static final String EXTRA_START_MS = "startMs";
    public static final String EXTRA_PL_LIVE = "plLive";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwrites any older instance, so finishIfRunning targets the most recently created
        // screen.
        current = this;
        // TV: no se fuerza orientación. Teléfono/tablet: arranca en vertical y
        // suelta la rotación cuando empieza la reproducción (ver soltarGiro).
        esTv = esTelevisor();
        if (!esTv) {
            // The portrait lock holds until the first STATE_READY calls soltarGiro. On TV nothing
            // is locked.
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_player);

        playerView = findViewById(R.id.player_view);
        channelName = findViewById(R.id.channel_name);
        errorBox = findViewById(R.id.error_box);
        errorTitle = findViewById(R.id.error_title);
        errorHint = findViewById(R.id.error_hint);

        // Textos: la app define el idioma por Intent. Si no vienen, quedan estos
        // por defecto en español.
        txtReconectando = valorODefecto(EXTRA_TXT_RECONECTANDO, "Reconectando…");
        txtPistaReconectando = valorODefecto(EXTRA_TXT_PISTA_RECONECTANDO,
            "Se perdió la señal un momento. Estamos volviendo a conectar.");
        txtCaido = valorODefecto(EXTRA_TXT_CAIDO, "Este canal no está disponible");
        txtPistaCaido = valorODefecto(EXTRA_TXT_PISTA_CAIDO,
            "El proveedor no está entregando la señal.\nComunícate con tu proveedor para que la revise.");
        txtDecod = valorODefecto(EXTRA_TXT_DECOD, "Tu equipo no puede reproducir este canal");
        txtPistaDecod = valorODefecto(EXTRA_TXT_PISTA_DECOD,
            "Tu equipo no puede con el formato de este canal.\nPrueba con otro canal de la misma categoría.");
        txtAudio = valorODefecto(EXTRA_TXT_AUDIO,
            "Este equipo no puede decodificar el audio ({codec})");
        TextView errorExit = findViewById(R.id.error_exit);
        if (errorExit != null) {
            errorExit.setText(valorODefecto(EXTRA_TXT_ATRAS, "Pulsa Atrás para volver"));
        }

        String url = getIntent().getStringExtra(EXTRA_URL);
        String ua = getIntent().getStringExtra(EXTRA_UA);
        isLive = getIntent().getBooleanExtra(EXTRA_PL_LIVE, false);

        // DataSource HTTP con User-Agent opcional; sigue redirecciones entre
        // http y https.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true);
        // A null or empty extra leaves the library's default User-Agent in place.
        if (ua != null && !ua.isEmpty()) http.setUserAgent(ua);

        // Buffer de 15–30 s; prioriza duración sobre tamaño.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(15000, 30000, 1500, 3000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .setTargetBufferBytes(16 * 1024 * 1024)
            .build();

        // Decodificadores de extensión preferidos sobre los del sistema.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        // Extractores envueltos en AudioSinForzado; hasta 6 reintentos por error de carga.
        DefaultMediaSourceFactory mediaSources = new DefaultMediaSourceFactory(
                http,
                new AudioSinForzado(new DefaultExtractorsFactory()))
            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(6));
        // The seek buttons jump SALTO_MS, 10 s each way, the same step set on the time bar below.
        player = new ExoPlayer.Builder(this, renderers)
            .setMediaSourceFactory(mediaSources)
            .setLoadControl(loadControl)
            .setSeekBackIncrementMs(SALTO_MS)
            .setSeekForwardIncrementMs(SALTO_MS)
            .build();
        playerView.setPlayer(player);

        // Controles ocultos al inicio; se auto-ocultan a los 3,5 s.
        playerView.setControllerAutoShow(false);
        playerView.setControllerShowTimeoutMs(3500);
        // With auto-show off the panel starts closed. manejarMando acts only while it is not fully
        // visible.
        playerView.hideController();

        // Las flechas mueven la barra de progreso de a 10 s. En vivo se ocultan
        // barra, tiempo y botones de rebobinar/adelantar (se busca por ID de la
        // librería).
        View timeBar = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
        // The instanceof check also covers a layout without that ID, where findViewById returns
        // null.
        if (timeBar instanceof DefaultTimeBar)
            ((DefaultTimeBar) timeBar).setKeyTimeIncrement(SALTO_MS);
        if (isLive) {
            playerView.setShowRewindButton(false);
            playerView.setShowFastForwardButton(false);
            esconder(androidx.media3.ui.R.id.exo_progress);
            esconder(androidx.media3.ui.R.id.exo_time);
        }

        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                // Errores del equipo (decodificador o salida de audio): reconectar
                // no los resuelve, así que se muestra un cartel propio.
                int code = error.errorCode;
                // These codes come from the device, not the stream, so retrying the same source
                // would fail again. Reconnection is cancelled and the decode banner replaces it.
                boolean decodificacion =
                    code == PlaybackException.ERROR_CODE_DECODING_FAILED
                    || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
                    || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                    || code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                    || code == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
                    || code == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED
                    || code == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED;
                if (decodificacion) {
                    cancelarReconexion(); // reconectar no cura el formato
                    mostrarError(txtDecod, txtPistaDecod);
                    return;
                }
                // This runs only in live mode and only once per item. probadoAlternativo is
                // cleared on a SEEK or AUTO transition and when zapping, never on recovery, so a
                // channel that plays through its alternative does not swap back.
                if (isLive && !probadoAlternativo) {
                    // For example "x/canal.m3u8?k=1" becomes "x/canal.ts?k=1". A URL with neither
                    // ending gives null and falls through to programarReconexion.
                    String alt = otraExtension(urlActual());
                    if (alt != null) {
                        probadoAlternativo = true;
                        // Mantener el cartel de reconectando.
                        if (!avisandoReconexion) {
                            avisandoReconexion = true;
                            mostrarError(txtReconectando, txtPistaReconectando);
                        }
                        // Cambiar a la variante .m3u8/.ts conservando los metadatos.
                        int idx = player.getCurrentMediaItemIndex();
                        MediaItem.Builder reemplazo = new MediaItem.Builder().setUri(alt);
                        MediaItem actual = player.getCurrentMediaItem();
                        if (actual != null && actual.mediaMetadata != null)
                            reemplazo.setMediaMetadata(actual.mediaMetadata);
                        // Replacing at the same index keeps the playlist position, and the copied
                        // metadata keeps the title for showChannelName. After an error the player
                        // is idle, so prepare is needed to load the new URI.
                        player.replaceMediaItem(idx, reemplazo.build());
                        player.prepare();
                        return;
                    }
                }
                programarReconexion();
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    // Reproduciendo: se reinicia la reconexión, se oculta el cartel
                    // y se suelta la rotación.
                    cancelarReconexion();
                    intentosReconexion = 0; // recuperado: siguiente corte vuelve a ser "primero"
                    avisandoReconexion = false;
                    ocultarError(); // desaparece el letrero
                    soltarGiro();
                }
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                // Only SEEK and AUTO transitions count as a new item. Any other reason, such as a
                // playlist change, keeps the retry flags as they are.
                if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_SEEK
                    && reason != Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) return;
                // Otro ítem: se rearman alternativa y reconexión.
                probadoAlternativo = false;
                intentosReconexion = 0;
                avisandoReconexion = false;
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                registrarPistas(tracks);
                revisarAudio(tracks);
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // Live leaves the controller timing alone. Otherwise a timeout of 0 keeps the
                // controller visible while paused, and playing restores the 3.5 s auto-hide.
                if (isLive) return;
                // En pausa los controles quedan visibles.
                playerView.setControllerShowTimeoutMs(playWhenReady ? 3500 : 0);
                if (!playWhenReady) playerView.showController();
            }

            @Override
            public void onTrackSelectionParametersChanged(TrackSelectionParameters params) {
                if (isLive) return;
                // El idioma de la pista de audio elegida a mano pasa a ser el
                // preferido; sin elección manual se quita la preferencia.
                String elegido = null;
                boolean hayOverride = false;
                // An override with no track indices disables audio. It counts as a manual choice
                // but gives no language.
                for (TrackSelectionOverride o : params.overrides.values()) {
                    if (o.getType() != C.TRACK_TYPE_AUDIO) continue;
                    if (!o.trackIndices.isEmpty())
                        elegido = o.mediaTrackGroup.getFormat(o.trackIndices.get(0)).language;
                    hayOverride = true;
                }
                // Only the first preferred language is compared.
                String preferido = params.preferredAudioLanguages.isEmpty()
                    ? null : params.preferredAudioLanguages.get(0);
                // Setting parameters here fires this callback again. The second pass finds the
                // language already preferred, or neither an override nor a preference, and changes
                // nothing, so the loop stops after one round. A chosen track with no language
                // leaves the preference untouched.
                if (elegido != null && !elegido.equals(preferido)) {
                    player.setTrackSelectionParameters(
                        params.buildUpon().setPreferredAudioLanguage(elegido).build());
                    return;
                }
                if (!hayOverride && preferido != null) {
                    player.setTrackSelectionParameters(
                        params.buildUpon().setPreferredAudioLanguage(null).build());
                }
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                                                Player.PositionInfo newPosition, int reason) {
            }
        });

        long startMs = getIntent().getLongExtra(EXTRA_START_MS, 0);
        int plStart = getIntent().getIntExtra(EXTRA_PL_START, 0);
        String[] plUrls = getIntent().getStringArrayExtra(EXTRA_PL_URLS);
        String[] plTitles = getIntent().getStringArrayExtra(EXTRA_PL_TITLES);
        // A list is used only with two or more URLs; a one-element array falls through to
        // EXTRA_URL. Null or empty entries are skipped, but titles are read with the same index i,
        // so each title stays with its URL.
        if (plUrls != null && plUrls.length > 1) {
            List<MediaItem> items = new ArrayList<>();
            for (int i = 0; i < plUrls.length; i++) {
                if (plUrls[i] == null || plUrls[i].isEmpty()) continue;
                MediaItem.Builder eb = new MediaItem.Builder().setUri(plUrls[i]);
                if (plTitles != null && i < plTitles.length && plTitles[i] != null)
                    eb.setMediaMetadata(new MediaMetadata.Builder().setTitle(plTitles[i]).build());
                items.add(eb.build());
            }
            // With REPEAT_MODE_ALL, zapping past the last channel wraps to the first, and back
            // from the first wraps to the last.
            if (isLive) player.setRepeatMode(Player.REPEAT_MODE_ALL); // lista cíclica en vivo
            player.setMediaItems(items);
            player.prepare();
            // Índice inicial acotado al rango de la lista. startMs = tiempo dentro
            // del ítem (reanudar), no índice.
            int idx = (plStart >= 0 && plStart < items.size()) ? plStart : 0;
            // plStart indexes the filtered items, not plUrls. For example, 7 with 5 items starts
            // at 0, as does any negative value. C.TIME_UNSET starts at the item's default
            // position, which for a live stream is the live edge.
            player.seekTo(idx, startMs > 0 ? startMs : C.TIME_UNSET);
            player.setPlayWhenReady(true);
            if (isLive) {
                // Nombre del canal al entrar: sale y se esconde solo.
                ui.postDelayed(this::showChannelName, 700);
            }
        } else if (url != null && !url.isEmpty()) {
            player.setMediaItem(MediaItem.fromUri(url));
            player.prepare();
            // Without a list, startMs is a position in the single item. A value of 0 or less
            // starts from the default position.
            if (startMs > 0) player.seekTo(startMs);
            player.setPlayWhenReady(true);
        }
    }

    /** Suelta la rotación forzada (una sola vez): la orientación pasa a seguir
     *  la preferencia de rotación del usuario. */
    private void soltarGiro() {
        // This runs on every STATE_READY but acts only once. After that, orientation follows the
        // user's rotation setting.
        if (esTv || giroSoltado) return;
        giroSoltado = true;
        setRequestedOrientation(
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /** Toma el texto de un extra; si no vino, devuelve el de respaldo. */
    private String valorODefecto(String clave, String porDefecto) {
        String v = getIntent().getStringExtra(clave);
        // An empty string counts as missing, so sending "" cannot blank a text.
        return (v == null || v.isEmpty()) ? porDefecto : v;
    }

    /** TV = modo televisión o equipo con leanback; lo demás, teléfono/tablet. */
    private boolean esTelevisor() {
        android.app.UiModeManager um =
            (android.app.UiModeManager) getSystemService(android.content.Context.UI_MODE_SERVICE);
        if (um != null && um.getCurrentModeType() ==
            android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) return true;
        // Either check is enough. A null UiModeManager falls back to the leanback feature check.
        return getPackageManager().hasSystemFeature("android.software.leanback");
    }

    /** Código MIME de audio → nombre corto del códec (para el aviso). */
    private static String nombreDeCodec(String mime) {
        if (mime == null) return "formato desconocido";
        switch (mime) {
            case "audio/vnd.dts": return "DTS";
            case "audio/vnd.dts.uhd":
            case "audio/vnd.dts.hd": return "DTS-HD";
            case "audio/true-hd": return "Dolby TrueHD";
            case "audio/ac3": return "Dolby Digital";
            case "audio/eac3": case "audio/eac3-joc": return "Dolby Digital Plus";
            case "audio/ac4": return "Dolby AC-4";
            case "audio/mpeg-L2": return "MP2";
            case "audio/vorbis": return "Vorbis";
            case "audio/opus": return "Opus";
            case "audio/flac": return "FLAC";
            // Unlisted types are shown as the raw MIME string.
            default: return mime;
        }
    }

    private void mostrarAviso(String texto) {
        if (channelName == null) return;
        channelName.setText(texto);
        channelName.setVisibility(View.VISIBLE);
        // This shares the TextView and hide runnable with showChannelName. Whichever runs last
        // decides when the text disappears: 7 s here, 3.5 s there.
        ui.removeCallbacks(hideChannelName);
        ui.postDelayed(hideChannelName, 7000);
    }

    /** Pinta el cartel de error con título y pista. */
    private void mostrarError(String titulo, String pista) {
        if (errorBox == null) return;
        // A null or empty text leaves the previous title or hint on screen.
        if (errorTitle != null && titulo != null && !titulo.isEmpty())
            errorTitle.setText(titulo);
        if (errorHint != null && pista != null && !pista.isEmpty())
            errorHint.setText(pista);
        errorBox.setVisibility(View.VISIBLE);
    }

    /** URL que el player está intentando AHORA (el Intent no se actualiza al zapear). */
    private String urlActual() {
        if (player != null) {
            MediaItem cur = player.getCurrentMediaItem();
            if (cur != null && cur.localConfiguration != null)
                return cur.localConfiguration.uri.toString();
        }
        // Falls back to the launch URL when the player has no current item with a URI.
        return getIntent().getStringExtra(EXTRA_URL);
    }

    /** Variante de extensión del mismo canal (.m3u8 ↔ .ts), conservando query. */
    private static String otraExtension(String uri) {
        if (uri == null) return null;
        int q = uri.indexOf('?');
        String path = q >= 0 ? uri.substring(0, q) : uri;
        String query = q >= 0 ? uri.substring(q) : "";
        // 5 and 3 are the lengths of ".m3u8" and ".ts". Only the path is matched, and the query
        // from '?' onward is carried over unchanged.
        if (path.endsWith(".m3u8")) return path.substring(0, path.length() - 5) + ".ts" + query;
        if (path.endsWith(".ts")) return path.substring(0, path.length() - 3) + ".m3u8" + query;
        return null;
    }

    /** Reintento con espera creciente (1, 2, 4, 8 s y luego cada 30 s), hasta
     *  MAX_INTENTOS. */
    private void programarReconexion() {
        // Keeps at most one pending retry. Each new error replaces the previous timer instead of
        // stacking another.
        cancelarReconexion();
        // After 14 attempts nothing more is scheduled and the last banner stays. Only STATE_READY,
        // a SEEK or AUTO transition, or zapping resets the counter.
        if (intentosReconexion >= MAX_INTENTOS) return; // se rinde: queda el cartel
        // The wait is picked before incrementing. Attempts 1 to 4 wait 1, 2, 4 and 8 s, and
        // attempts 5 to 14 wait 30 s each: 15 s + 10 × 30 s = 5 min 15 s in total.
        long espera = intentosReconexion < ESPERAS_MS.length
            ? ESPERAS_MS[intentosReconexion] : ESPERA_LARGA_MS;
        intentosReconexion++;
        // The first failure of an outage shows the reconnecting text. When the counter reaches 5,
        // the first long wait, it switches to the channel-down text. If the alternative URL
        // already raised the banner, the first call shows nothing new.
        if (!avisandoReconexion) {
            avisandoReconexion = true;
            mostrarError(txtReconectando, txtPistaReconectando);
        } else if (intentosReconexion == ESPERAS_MS.length + 1) {
            // Pasaron los intentos rápidos: se avisa que el canal está caído.
            mostrarError(txtCaido, txtPistaCaido);
        }
        reconexionPendiente = new Runnable() {
            @Override public void run() {
                // Cleared first so a later cancelarReconexion does not try to remove a run that
                // already happened.
                reconexionPendiente = null;
                // The screen may have been finished or destroyed during the wait. A live retry
                // seeks to the default position so it restarts at the live edge rather than a
                // stale position.
                if (player == null || isFinishing()) return;
                // En vivo se vuelve a la posición por defecto (el borde vivo).
                if (isLive) player.seekToDefaultPosition();
                player.prepare(); // onPlaybackStateChanged resetea el contador al recuperar
            }
        };
        reloj.postDelayed(reconexionPendiente, espera);
    }

    private void cancelarReconexion() {
        if (reconexionPendiente != null) {
            reloj.removeCallbacks(reconexionPendiente);
            reconexionPendiente = null;
        }
    }

    private void ocultarError() {
        if (errorBox != null) errorBox.setVisibility(View.GONE);
    }

    private void esconder(int vistaId) {
        View v = playerView.findViewById(vistaId);
        if (v != null) v.setVisibility(View.GONE);
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable hideChannelName = () -> {
        if (channelName != null) channelName.setVisibility(View.GONE);
    };

    // En vivo: ↑ / canal+ pasa al siguiente canal y ↓ / canal- al anterior.
    // Fuera de vivo el mando lo resuelve manejarMando.
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // Only ACTION_DOWN is handled here, and the matching up events go to super. In live mode,
        // up and down never reach the controller.
        if (isLive && player != null && event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            int k = event.getKeyCode();
            if (k == android.view.KeyEvent.KEYCODE_DPAD_UP
                || k == android.view.KeyEvent.KEYCODE_CHANNEL_UP) {
                // The order matters: the seek comes first so showChannelName reads the new item's
                // title, and arrancarTrasZapear clears the previous channel's retry state.
                ocultarError(); player.seekToNextMediaItem(); arrancarTrasZapear(); showChannelName(); return true;
            }
            if (k == android.view.KeyEvent.KEYCODE_DPAD_DOWN
                || k == android.view.KeyEvent.KEYCODE_CHANNEL_DOWN) {
                ocultarError(); player.seekToPreviousMediaItem(); arrancarTrasZapear(); showChannelName(); return true;
            }
        }
        if (!isLive && player != null && playerView != null && manejarMando(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    /** Mando fuera de vivo con los controles ocultos: Enter/centro = play/pausa
        (o volver a empezar al final); ←/→ pasan a la barra de progreso.
        true=consumido. */
    private boolean manejarMando(android.view.KeyEvent event) {
        int k = event.getKeyCode();
        // The release of a key whose press was consumed here is consumed too, so other views never
        // receive a lone KEY_UP.
        if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
            // Solo el KEY_UP de lo que ya consumimos: el resto sube normal.
            if (k == teclaTragada) { teclaTragada = -1; return true; }
            return false;
        }
        // ACTION_MULTIPLE events are left to the default handling.
        if (event.getAction() != android.view.KeyEvent.ACTION_DOWN) return false;

        // Controles visibles: las teclas las maneja el foco del panel.
        if (playerView.isControllerFullyVisible()) return false;

        boolean esPlay = k == android.view.KeyEvent.KEYCODE_ENTER
            || k == android.view.KeyEvent.KEYCODE_DPAD_CENTER
            || k == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER;
        if (esPlay) {
            // Holding Enter toggles only on the first press. Repeats are still consumed and keep
            // the controller shown.
            if (event.getRepeatCount() == 0) {
                if (player.getPlaybackState() == Player.STATE_ENDED) {
                    // Restarts the current item from position 0.
                    player.seekTo(0);                       // Enter al final = volver a ver
                    player.setPlayWhenReady(true);
                } else {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
            }
            playerView.showController();
            teclaTragada = k;
            return true;
        }
        if (k == android.view.KeyEvent.KEYCODE_DPAD_LEFT
            || k == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
            View bar = playerView.findViewById(
                androidx.media3.ui.R.id.exo_progress);
            // Without the time bar, the key goes to the default handling.
            if (bar == null) return false;
            playerView.showController();
            // The same press is forwarded to the bar, so the first arrow already moves it by
            // SALTO_MS instead of only giving it focus.
            bar.requestFocus();
            // La barra enfocada recibe el evento y resuelve el salto ella misma.
            bar.dispatchKeyEvent(event);
            teclaTragada = k;
            return true;
        }
        return false;
    }

    private void arrancarTrasZapear() {
        cancelarReconexion();
        intentosReconexion = 0;
        avisandoReconexion = false;   // el aviso era del canal anterior
        probadoAlternativo = false;
        // After a playback error the player sits in STATE_IDLE and would not load the new item
        // without prepare.
        if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare(); // reactivar si quedó detenido
        player.setPlayWhenReady(true);
    }

    private void showChannelName() {
        if (channelName == null || player == null) return;
        MediaItem cur = player.getCurrentMediaItem();
        CharSequence name = (cur != null && cur.mediaMetadata != null) ? cur.mediaMetadata.title : null;
        // Items without a title show nothing and leave any running hide timer as it was.
        if (name == null || name.length() == 0) return;
        channelName.setText(name);
        channelName.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideChannelName);
        ui.postDelayed(hideChannelName, 3500);
    }

    /** Traza las pistas de audio (idioma/códec/soporte/flags), marcando la
        seleccionada. */
    private void registrarPistas(Tracks tracks) {
        MediaItem cur = player.getCurrentMediaItem();
        CharSequence titulo = (cur != null && cur.mediaMetadata != null
            && cur.mediaMetadata.title != null)
            ? cur.mediaMetadata.title : getIntent().getStringExtra(EXTRA_TITLE);
        StringBuilder sb = new StringBuilder("audio de «").append(titulo).append("»:");
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < g.length; i++) {
                Format f = g.getTrackFormat(i);
                sb.append(g.isTrackSelected(i) ? " [*" : " [")
                    .append(f.language).append(' ').append(f.sampleMimeType)
                    .append(" ch=").append(f.channelCount)
                    .append(" br=").append(f.bitrate)
                    .append(" soporte=").append(Util.getFormatSupportString(g.getTrackSupport(i)))
                    .append(" flags=").append(f.selectionFlags)
                    .append(" forzada=").append((f.selectionFlags & C.SELECTION_FLAG_FORCED) != 0)
                    .append(" etiqueta=").append(f.label)
                    .append(']');
            }
        }
        android.util.Log.d("MDPLAYER", sb.toString());
    }

    /** Si hay audio pero ninguna pista es decodificable por el equipo, avisa con
        el nombre del códec de la primera no soportada. */
    private void revisarAudio(Tracks tracks) {
        boolean hayAudio = false, alguno = false;
        String sinDecoder = null;
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() != C.TRACK_TYPE_AUDIO) continue;
            hayAudio = true;
            for (int i = 0; i < g.length; i++) {
                if (g.isTrackSupported(i)) alguno = true;
                else if (sinDecoder == null)
                    sinDecoder = g.getTrackFormat(i).sampleMimeType;
            }
        }
        // Warns only when audio groups exist and none is playable. For example, a single
        // "audio/vnd.dts" track turns "({codec})" into "(DTS)". With no audio at all, nothing is
        // shown.
        if (!hayAudio || alguno) return;
        android.util.Log.w("MDPLAYER", "audio no decodificable por este equipo: " + sinDecoder);
        mostrarAviso(txtAudio.replace("{codec}", nombreDeCodec(sinDecoder)));
    }

    private boolean probadoAlternativo = false;

    @Override
    protected void onStop() {
        super.onStop();
        // Al ir a segundo plano se cierra; onDestroy guarda la posición.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled before release so a pending retry cannot call prepare on a released player.
        cancelarReconexion(); // no despertar un player ya destruido
        ui.removeCallbacks(hideChannelName);
        long posMs = 0, durMs = 0;
        if (player != null) {
            // Position and duration must be read before release.
            posMs = player.getCurrentPosition();
            durMs = player.getDuration();
            // An unknown duration (C.TIME_UNSET, which is negative) becomes 0, so such streams
            // never save a resume point.
            if (durMs < 0) durMs = 0;
            // Reanudar solo si se vio más de 5 s y hay duración. Se toma la URL del
            // ítem reproducido (en una lista el Intent no se actualiza).
            if (posMs > 5000 && durMs > 0) {
                // For example, 4 s watched saves nothing, while 12 s into a 60 s item stores
                // position 12000 and duration 60000.
                String urlRes = getIntent().getStringExtra(EXTRA_URL);
                try {
                    MediaItem cur = player.getCurrentMediaItem();
                    if (cur != null && cur.localConfiguration != null)
                        urlRes = cur.localConfiguration.uri.toString();
                } catch (Exception ignored) { }
                if (urlRes != null && !urlRes.isEmpty())
                    getSharedPreferences("vp", android.content.Context.MODE_PRIVATE)
                        .edit()
                        .putString("resume_url", urlRes)
                        .putLong("resume_pos", posMs)
                        .putLong("resume_dur", durMs)
                        .apply();
            }
            player.release();
            player = null;
        }
        // A newer screen may already have replaced current, so only this instance's own reference
        // is cleared.
        if (current == this) current = null;
        // Siempre se avisa al plugin con la posición y duración finales.
        VpPlayerPlugin.notifyClosed(posMs, durMs);
    }
}
