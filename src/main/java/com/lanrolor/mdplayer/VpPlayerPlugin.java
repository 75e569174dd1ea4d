package com.lanrolor.mdplayer;

import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin de Capacitor: abre y cierra PlayerActivity desde la web, y avisa
 * (evento "closed") con la posición y duración finales.
 * Las opciones de play se llaman como los EXTRA_* de PlayerActivity.
 */
@CapacitorPlugin(name = "VpPlayer")
public class VpPlayerPlugin extends Plugin {

    // Opciones de texto que pasan tal cual al Intent.
    private static final String[] TEXTOS = {
        PlayerActivity.EXTRA_URL, PlayerActivity.EXTRA_TITLE, PlayerActivity.EXTRA_UA,
        PlayerActivity.EXTRA_TXT_RECONECTANDO, PlayerActivity.EXTRA_TXT_PISTA_RECONECTANDO,
        PlayerActivity.EXTRA_TXT_CAIDO, PlayerActivity.EXTRA_TXT_PISTA_CAIDO,
        PlayerActivity.EXTRA_TXT_DECOD, PlayerActivity.EXTRA_TXT_PISTA_DECOD,
        PlayerActivity.EXTRA_TXT_AUDIO, PlayerActivity.EXTRA_TXT_ATRAS,
    };
    private static final String[] LISTAS = {PlayerActivity.EXTRA_PL_URLS, PlayerActivity.EXTRA_PL_TITLES};

    // Plugin cargado, al que PlayerActivity avisa al cerrarse.
    private static VpPlayerPlugin cargado;

    @Override
    public void load() {
        cargado = this;
    }

    @PluginMethod
    public void play(PluginCall call) {
        Intent i = new Intent(getActivity(), PlayerActivity.class);
        for (String k : TEXTOS) if (call.hasOption(k)) i.putExtra(k, call.getString(k));
        for (String k : LISTAS) {
            JSArray a = call.getArray(k);
            if (a == null) continue;
            String[] v = new String[a.length()];
            for (int j = 0; j < v.length; j++) v[j] = a.isNull(j) ? null : a.optString(j);
            i.putExtra(k, v);
        }
        if (call.hasOption(PlayerActivity.EXTRA_START_MS))
            i.putExtra(PlayerActivity.EXTRA_START_MS, (long) call.getLong(PlayerActivity.EXTRA_START_MS));
        if (call.hasOption(PlayerActivity.EXTRA_PL_START))
            i.putExtra(PlayerActivity.EXTRA_PL_START, (int) call.getInt(PlayerActivity.EXTRA_PL_START));
        if (call.hasOption(PlayerActivity.EXTRA_PL_LIVE))
            i.putExtra(PlayerActivity.EXTRA_PL_LIVE, (boolean) call.getBoolean(PlayerActivity.EXTRA_PL_LIVE));
        getActivity().startActivity(i);
        call.resolve();
    }

    @PluginMethod
    public void close(PluginCall call) {
        PlayerActivity.finishIfRunning();
        call.resolve();
    }

    /** Lo llama PlayerActivity al destruirse. */
    static void notifyClosed(long posMs, long durMs) {
        if (cargado == null) return;
        cargado.notifyListeners("closed", new JSObject().put("posMs", posMs).put("durMs", durMs));
    }
}
