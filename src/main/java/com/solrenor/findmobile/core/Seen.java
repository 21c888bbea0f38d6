package com.solrenor.findmobile.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comandos ja cumpridos, para não acionar o mesmo comando duas vezes.
 *
 * Ids que sao prefixo um do outro contam como o mesmo comando.
 */
public final class Seen {

    /** 48 h: quanto tempo um id cumprido e lembrado. */
    public static final long KEEP_MS = 48L * 60 * 60 * 1000;
    /** Teto de guarda para a lista não crescer sem fim. */
    private static final int MOST = 400;

    /** id -> quando foi cumprido. Ordem de insercao para descartar o mais velho. */
    private final LinkedHashMap<String, Long> ids = new LinkedHashMap<>();

    /** Marca o id como cumprido se ainda não constava. Devolve true se foi o primeiro. */
    public synchronized boolean first(String id, long now) {
        if (id == null || id.length() < 8) return false;
        purge(now);
        String twin = null;
        for (String have : ids.keySet()) {
            // A prefix counts as a match: "abcd1234" and "abcd1234-x" are the same command.
            if (have.startsWith(id) || id.startsWith(have)) { twin = have; break; }
        }
        if (twin == null) { ids.put(id, now); return true; }
        if (id.length() > twin.length()) {
            // Guarda a forma mais longa do id, mantendo a hora em que foi visto primeiro.
            final Long sawAt = ids.remove(twin);
            ids.put(id, sawAt != null ? sawAt : now);
        }
        return false;
    }

    /** True se este comando ja foi cumprido. */
    public synchronized boolean has(String id) {
        // There is no purge here, so an expired id still counts until the next call to first().
        if (id == null || id.length() < 8) return false;
        for (String have : ids.keySet()) {
            if (have.startsWith(id) || id.startsWith(have)) return true;
        }
        return false;
    }

    private void purge(long now) {
        final Iterator<Map.Entry<String, Long>> it = ids.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<String, Long> e = it.next();
            // Entries are visited from oldest to newest. Expired ids are dropped, and the oldest
            // go while more than MOST remain; first() then adds one.
            if (now - e.getValue() > KEEP_MS || ids.size() > MOST) it.remove();
        }
    }

    public synchronized JSONObject toJson() {
        final JSONObject o = new JSONObject();
        try { for (Map.Entry<String, Long> e : ids.entrySet()) o.put(e.getKey(), e.getValue()); }
        catch (JSONException ex) { throw new IllegalStateException(ex); }
        return o;
    }

    public static Seen fromJson(JSONObject o) {
        final Seen seen = new Seen();
        if (o == null) return seen;
        final Iterator<String> it = o.keys();
        while (it.hasNext()) {
            final String id = it.next();
            // A value that is not a number reads as 0.
            seen.ids.put(id, o.optLong(id));
        }
        return seen;
    }
}
