package com.solrenor.findmobile.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Um release publicado, lido do feed (version.json) ou do JSON salvo por toJson().
 *
 * Sem dependencia de Android: recebe objetos ja lidos do JSON e não os abre da rede.
 */
public final class Release {

    /** Tamanho maximo aceito para o APK (200 MiB). */
    public static final long MAX_BYTES = 200L * 1024 * 1024;

    /** Caminho fixo dos downloads, relativo ao site. Qualquer outro e rejeitado. */
    private static final String DOWNLOADS = "/apps/findmobile/download/FindMobile-";

    /** Onde fica o JSON que diz qual e a versao atual. */
    public static final String FEED = "/apps/findmobile/version.json";

    /** Limites das notas guardadas. */
    private static final int MAX_NOTES = 8;
    private static final int MAX_NOTE = 240;

    private static final Pattern VERSION = Pattern.compile("\\d{1,4}(\\.\\d{1,4}){1,3}");
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    public final String version;
    public final int code;
    /** Caminho como vem do feed ("/apps/..."), ja validado. */
    public final String apk;
    public final long size;
    public final String sha256;
    public final List<String> notes;

    private Release(String version, int code, String apk, long size, String sha256, List<String> notes) {
        this.version = version;
        this.code = code;
        this.apk = apk;
        this.size = size;
        this.sha256 = sha256;
        this.notes = Collections.unmodifiableList(notes);
    }

    /**
     * kind "completo" usa o subobjeto "completo" do feed para apk, size e sha256; qualquer outro usa
     * os da raiz. Versao, code e notas vem sempre da raiz.
     */
    public static Release fromFeed(JSONObject feed, String kind) {
        if (feed == null) return null;
        final boolean complete = "completo".equals(kind);
        final JSONObject block = complete ? feed.optJSONObject("completo") : feed;
        if (block == null) return null;
        return make(J.str(feed, "version"), feed.optInt("code", 0), J.str(block, "apk"),
                block.optLong("size", 0), J.str(block, "sha256"), feed.optJSONArray("notes"), complete);
    }

    /** Release salvo por toJson(); o pacote completo e reconhecido pelo nome do APK. */
    public static Release fromJson(JSONObject o) {
        if (o == null) return null;
        // The kind comes from the file name, and make() still checks the path, so saved data must
        // pass the same rules as the feed.
        return make(J.str(o, "version"), o.optInt("code", 0), J.str(o, "apk"),
                o.optLong("size", 0), J.str(o, "sha256"), o.optJSONArray("notes"),
                J.str(o, "apk").endsWith("-completo.apk"));
    }

    private static Release make(String version, int code, String apk, long size, String sha256,
            JSONArray notes, boolean complete) {
        // This is checked before the path test, so the version placed in the path holds only
        // digits and dots, in two to four parts.
        if (!VERSION.matcher(version).matches()) return null;
        // Aceita so o formato .../apps/findmobile/download/FindMobile-<versao><sufixo>.apk
        // Impede que um feed adulterado mande o usuario para um endereco arbitrario.
        if (!apk.equals(DOWNLOADS + version + (complete ? "-completo" : "") + ".apk")) return null;
        if (size <= 0 || size > MAX_BYTES) return null;
        // Upper-case hex is accepted and stored in lower case.
        final String sum = sha256.toLowerCase(Locale.ROOT);
        if (!SHA256.matcher(sum).matches()) return null;
        final List<String> clean = new ArrayList<>();
        // At most MAX_NOTES notes are kept. Null or blank entries are skipped and do not count
        // toward that limit.
        for (int i = 0; notes != null && i < notes.length() && clean.size() < MAX_NOTES; i++) {
            final String n = notes.isNull(i) ? "" : notes.optString(i, "").trim();
            if (n.isEmpty()) continue;
            clean.add(n.length() > MAX_NOTE ? n.substring(0, MAX_NOTE) : n);
        }
        return new Release(version, Math.max(0, code), apk, size, sum, clean);
    }

    public JSONObject toJson() {
        final JSONArray notes = new JSONArray();
        for (String n : this.notes) notes.put(n);
        return J.obj("version", version, "code", code, "apk", apk, "size", size,
                "sha256", sha256, "notes", notes);
    }

    public boolean newerThan(String installed) { return compare(version, installed) > 0; }

    /** Compara "1.2.10" com "1.2.9" certo (numerico). Componente ausente vale 0; lixo tambem. */
    public static int compare(String a, String b) {
        final String[] x = (a != null ? a.trim() : "").split("\\.");
        final String[] y = (b != null ? b.trim() : "").split("\\.");
        // "1.2" equals "1.2.0", and "1.2.10" beats "1.2.9" because 10 > 9.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            final long na = part(x, i), nb = part(y, i);
            if (na != nb) return na < nb ? -1 : 1;
        }
        return 0;
    }

    private static long part(String[] v, int i) {
        // Parts that are not digits, or longer than nine digits, count as 0, so parseLong cannot
        // overflow.
        if (i >= v.length || !v[i].matches("\\d{1,9}")) return 0;
        return Long.parseLong(v[i]);
    }

    /** Site + caminho validado pelo feed, sem barras dobradas. */
    public static String url(String site, String path) {
        String base = site != null ? site.trim() : "";
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + path;
    }
}
