package com.solrenor.findmobile;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solrenor.findmobile.core.Api;
import com.solrenor.findmobile.core.Crypto;
import com.solrenor.findmobile.core.J;
import com.solrenor.findmobile.core.Seen;
import com.solrenor.findmobile.core.Store;
import com.solrenor.findmobile.core.Wire;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * O núcleo do app: guarda o estado do dispositivo (círculo, membros,
 * comandos, comandos recebidos), faz as chamadas ao servidor, trata os
 * comandos e avisa a tela. É um objeto único por processo.
 */
public final class Core {

    /** Mapa-base padrão (OpenStreetMap). */
    public static final String DEFAULT_TILES = "https://tile.openstreetmap.org/{z}/{x}/{y}.png";

    static final String TAG = "FindMobile";

    /** Quantos comandos recentes guardar e mostrar. */
    private static final int MAX_COMMANDS = 20;
    /** Quantos comandos recebidos guardar no log. */
    private static final int MAX_LOG = 50;
    /** Quantas respostas pendentes guardar enquanto o servidor não as aceita. */
    private static final int MAX_PENDING_ACKS = 30;
    /** Quanto tempo esperar uma resposta antes de recorrer ao SMS. */
    private static final int SMS_AFTER_SECONDS = 12;

    /** Campos do perfil copiados para cada membro no cache. */
    private static final String[] PROFILE_FIELDS = {
            "name", "phone", "model", "mfr", "app", "pub", "sms", "smsToken"
    };

    private static Core instance;

    /** A mesma instância para qualquer parte do app; cria na primeira chamada. */
    public static synchronized Core get(Context c) {
        // The application context is used so the single instance does not keep an activity alive.
        if (instance == null) instance = new Core(c.getApplicationContext() != null
                ? c.getApplicationContext() : c);
        return instance;
    }

    public final Context ctx;
    public final Store store;

    // Quem lê ou escreve o estado compartilhado abaixo segura `lock`.
    private final Object lock = new Object();
    private final ExecutorService work = Executors.newFixedThreadPool(3, r -> new Thread(r, "fm-work"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
            r -> new Thread(r, "fm-timer"));
    private final Handler main = new Handler(Looper.getMainLooper());

    private Wire.Keys keys;                // o segredo do círculo
    private Seen seen;                     // comandos já vistos (anti-repetição)
    private JSONObject cache;              // círculo, membros e posições conhecidas
    private JSONArray commands;            // atividade recente
    private JSONArray log;                 // comandos recebidos

    /** Último sinal bluetooth de cada membro: id → {rssi, at}. */
    private final Map<String, JSONObject> near = new HashMap<>();
    /** Último avistamento enviado de cada etiqueta: id → {lat, lon, at}. */
    private final Map<String, double[]> sightings = new HashMap<>();
    /** Quando cada etiqueta foi tratada pela última vez: id → tempo. */
    private final Map<String, Long> sightAsked = new HashMap<>();

    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    private volatile long refreshWanted;
    private volatile long connSince;       // desde quando a conexão está no estado atual
    private volatile long lastBeat;        // último sinal de vida recebido
    /** Estado da conexão. */
    private volatile String conn = "off";

    private final Runnable notifyListeners = () -> {
        for (Runnable r : listeners) r.run();
    };

    private Core(Context c) {
        ctx = c;
        store = new Store(c);
        keys = Wire.Keys.fromJson(J.parse(store.get("keys", "")));
        seen = Seen.fromJson(J.parse(store.get("seen", "")));
        cache = J.parse(store.get("cache", ""));
        if (cache == null) cache = new JSONObject();
        commands = J.array(store.get("commands", ""));
        log = J.array(store.get("log", ""));
        // Este aparelho ainda não tem identidade: cria um id, um token e o
        // par de chaves.
        if (me().isEmpty()) {
            KeyPair pair = Crypto.newKeyPair();
            store.put("token", Crypto.b64(Crypto.random(32)));
            store.put("priv", Crypto.b64(pair.getPrivate().getEncoded()));
            store.put("pub", Crypto.b64(pair.getPublic().getEncoded()));
            store.put("device", Crypto.hex(Crypto.random(16)));
        }
    }

    // -------------------------------------------------------------- estado e UI

    /**
     * Pede para a tela redesenhar, com um pequeno atraso juntando vários
     * avisos seguidos num só.
     */
    public void changed() {
        // Removing first and posting again pushes the run out each time. Five `changed` calls
        // within 100 ms give a single notification, 120 ms after the last one.
        main.removeCallbacks(notifyListeners);
        main.postDelayed(notifyListeners, 120);
    }

    public void listen(Runnable r) { listeners.addIfAbsent(r); }

    public void unlisten(Runnable r) { listeners.remove(r); }

    public String me() { return store.get("device", ""); }

    public String server() {
        return store.get("server", Wire.PUBLIC_SERVER);
    }

    public Api api() {
        return new Api(server(), me(), store.get("token", ""));
    }

    public boolean hasCircle() {
        Wire.Keys k = keys;
        // Keys with epoch 0 count as no circle.
        return k != null && k.epoch() > 0;
    }

    public Wire.Keys keys() { return keys; }

    public boolean paused() { return store.getBool("paused", false); }

    public String circleName() { return store.get("circleName", ""); }

    // -------------------------------------------------------------- chamadas

    public interface Task { JSONObject run() throws Exception; }

    public interface Done {
        void ok(JSONObject data);

        void fail(String error);
    }

    /**
     * Executa `task` numa thread de trabalho, para a rede não travar a tela,
     * e entrega o resultado ou o código de erro a `done`.
     */
    public void run(Task task, Done done) {
        work.execute(() -> {
            try {
                JSONObject r = task.run();
                done.ok(r == null ? new JSONObject() : r);
            } catch (Api.Failure f) {
                // The refusal mark is updated before the caller sees the error.
                if ("unauthorized".equals(f.code)) onUnauthorized();
                done.fail(Api.bridgeCode(f.code));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                done.fail("invalid");
            } catch (Exception e) {
                Log.w(TAG, "task failed", e);
                done.fail("server");
            }
        });
    }

    /** Executa sem esperar retorno; erros só vão para o log. */
    public void background(Runnable r) {
        work.execute(() -> {
            try { r.run(); } catch (RuntimeException e) { Log.w(TAG, "background task failed", e); }
        });
    }

    // -------------------------------------------------------------- conexão

    /** Muda o estado da conexão e avisa a tela só quando ele muda de fato. */
    void setConn(String next) {
        // `connSince` resets only on a real change.
        if (next.equals(conn)) return;
        conn = next;
        connSince = System.currentTimeMillis();
        changed();
    }

    public String connState() { return conn; }

    public long connSince() { return connSince; }

    public long lastBeat() { return lastBeat; }

    // -------------------------------------------------------------- obter estado

    /**
     * Tudo o que a tela precisa para se desenhar, montado a partir do que
     * foi lido do servidor e guardado no cache.
     */
    public JSONObject state() {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            JSONObject out = new JSONObject();
            J.put(out, "device", J.obj(
                    "id", me(),
                    "name", store.get("name", ""),
                    "phone", store.get("phone", ""),
                    "manufacturer", Build.MANUFACTURER,
                    "brand", Build.BRAND,
                    "model", Build.MODEL,
                    "sdk", Build.VERSION.SDK_INT,
                    "release", Build.VERSION.RELEASE,
                    "appVersion", BuildConfig.VERSION_NAME,
                    "flavor", BuildConfig.FLAVOR));

            JSONObject rawCircle = cache.optJSONObject("circle");
            J.put(out, "circle", !hasCircle() ? null : J.obj(
                    "id", keys.circle,
                    "name", circleName(),
                    "epoch", keys.epoch(),
                    "role", store.get("role", "member"),
                    "retentionDays", rawCircle != null ? rawCircle.optInt("retentionDays", 7) : 7,
                    "createdAt", rawCircle == null ? 0L : rawCircle.optLong("createdAt")));

            JSONArray members = new JSONArray();
            JSONArray raw = hasCircle() ? cache.optJSONArray("members") : null;
            boolean foundMe = false;
            for (int i = 0; raw != null && i < raw.length(); i++) {
                JSONObject s = raw.optJSONObject(i);
                String memberId = s.optString("id");
                // For this device, name, phone, online and paused come from local state rather
                // than the server's copy.
                boolean self = memberId.equals(me());
                foundMe |= self;
                members.put(J.obj(
                        "id", memberId,
                        "name", self ? store.get("name", "") : nameOf(s),
                        "me", self,
                        "role", s.optString("role", "member"),
                        "phone", self ? store.get("phone", "") : J.str(s, "phone"),
                        "model", J.str(s, "model"),
                        "appVersion", J.str(s, "app"),
                        "online", self ? "online".equals(conn) : s.optBoolean("online"),
                        "seenAt", s.optLong("seenAt"),
                        "joinedAt", s.optLong("joinedAt"),
                        "paused", self ? paused() : s.optBoolean("paused"),
                        "sms", reachableBySms(s),
                        // Última posição conhecida deste membro.
                        "loc", s.optJSONObject("loc"),
                        // Último sinal bluetooth deste membro ouvido aqui.
                        "near", near.get(memberId)));
            }
            // When the server list lacks this device, an entry is built from local data with the
            // current time as seen and joined time.
            if (hasCircle() && !foundMe) members.put(J.obj(
                    "id", me(), "name", store.get("name", ""), "me", true,
                    "role", store.get("role", "member"), "phone", store.get("phone", ""),
                    "model", Build.MODEL, "appVersion", BuildConfig.VERSION_NAME,
                    "online", "online".equals(conn), "seenAt", now, "joinedAt", now,
                    "paused", paused(), "sms", false, "loc", null, "near", null));
            J.put(out, "members", members);

            // O nome de quem avistou a etiqueta é resolvido na hora, pela
            // lista de membros.
            JSONArray tagOut = new JSONArray();
            JSONArray rawTags = hasCircle() ? cache.optJSONArray("tags") : null;
            for (int i = 0; rawTags != null && i < rawTags.length(); i++) {
                JSONObject t = J.copy(rawTags.optJSONObject(i));
                JSONObject sight = t.optJSONObject("sight");
                if (sight != null) J.put(sight, "byName",
                        nameOf(J.find(raw, "id", sight.optString("by"))));
                tagOut.put(t);
            }
            J.put(out, "tags", tagOut);

            J.put(out, "sharing", J.obj("paused", paused()));

            J.put(out, "conn", J.obj(
                    "state", conn, "since", connSince, "lastBeat", lastBeat,
                    "server", server()));

            JSONArray cs = new JSONArray();
            for (int i = 0; i < commands.length(); i++) {
                JSONObject c = J.copy(commands.optJSONObject(i));
                // The expired stage is added only to the copy sent to the screen. The stored
                // command is never changed here.
                boolean answered = c.optJSONArray("stages").length() > 1;
                long ttl = Wire.ttlMs(c.optString("kind"), false);
                // Comando sem resposta que passou do prazo aparece como expirado.
                if (!answered && now > c.optLong("at") + ttl) {
                    c.optJSONArray("stages").put(J.obj("stage", "expired",
                            "at", c.optLong("at") + ttl, "via", "", "info", null));
                }
                cs.put(c);
            }
            J.put(out, "commands", cs);
            J.put(out, "log", log);

            Siren siren = Siren.peek();
            J.put(out, "siren", J.obj(
                    "active", siren != null && siren.active(),
                    "since", siren == null ? 0L : siren.since(),
                    "fromName", siren == null ? "" : siren.fromName(),
                    "level", siren == null ? Wire.LEVEL_FULL : siren.level()));

            J.put(out, "settings", J.obj(
                    "server", server(),
                    "sirenLimitMin", store.getInt("sirenLimitMin", 0),
                    "autoSms", store.getBool("autoSms", true),
                    "tileUrl", store.get("tileUrl", DEFAULT_TILES)));
            J.put(out, "update", Updater.get(ctx).info());
            return out;
        }
    }

    private String nameOf(JSONObject s) {
        String n = J.str(s, "name");
        return n.isEmpty() ? ctx.getString(R.string.someone) : n;
    }

    /** Alcançável por SMS: tem número e recebe por receptor ou por token. */
    private static boolean reachableBySms(JSONObject s) {
        String route = J.str(s, "sms");
        return !J.str(s, "phone").isEmpty() && (
                "receiver".equals(route)
                        || ("token".equals(route) && !J.str(s, "smsToken").isEmpty()));
    }

    private JSONObject member(String id) {
        return J.find(cache.optJSONArray("members"), "id", id);
    }

    /** Acha o membro cujo id curto bate com os bytes que chegaram. */
    private JSONObject memberByShort(byte[] bytes) {
        JSONArray raw = cache.optJSONArray("members");
        for (int i = 0; raw != null && i < raw.length(); i++) {
            JSONObject s = raw.optJSONObject(i);
            if (Arrays.equals(Wire.shortId(s.optString("id")), bytes)) return s;
        }
        return null;
    }

    // -------------------------------------------------------------- perfil e círculo

    /** O que este aparelho declara sobre si no perfil cifrado do círculo. */
    private JSONObject profile() {
        String sms = Sms.receiveMode(ctx);
        return J.obj(
                "name", store.get("name", ""),
                "phone", store.get("phone", ""),
                "model", Build.MODEL,
                "mfr", Build.MANUFACTURER,
                "app", BuildConfig.VERSION_NAME,
                "pub", store.get("pub", ""),
                "sms", sms,
                "smsToken", "token".equals(sms) ? store.get("smsToken", "") : "",
                "paused", paused());
    }

    private String profileDigest(JSONObject profile, Wire.Keys k) {
        // The epoch is part of the digest, so an unchanged profile under a new key gives a
        // different digest and is published again.
        return Crypto.hex(Crypto.sha256(Crypto.utf8(profile.toString() + "|" + k.epoch())));
    }

    /** Publica o perfil deste aparelho, cifrado com a chave do círculo. */
    public void publishProfile() throws Api.Failure {
        Wire.Keys k = keys;
        if (k == null) return;
        JSONObject profile = profile();
        String digest = profileDigest(profile, k);
        api().post("profile", J.obj("blob", Wire.seal(
                k, "profile", J.put(J.copy(profile), "at", System.currentTimeMillis()))));
        // Só lembra do perfil que o servidor de fato aceitou.
        store.put("profileDigest", digest);
    }

    public JSONObject setProfile(String name, String phone) throws Api.Failure {
        store.put("name", name == null ? "" : name.trim());
        // O número fica só com dígitos e o sinal de +.
        store.put("phone", phone == null ? "" : phone.replaceAll("[^0-9+]", ""));
        if (hasCircle()) publishProfile();
        changed();
        return null;
    }

    /**
     * Funda um círculo novo: gera o id e o primeiro segredo e o registra no
     * servidor com a chave de criação.
     */
    public JSONObject createCircle(String name, String createKey) throws Api.Failure {
        if (hasCircle()) throw new Api.Failure("invalid", 0);
        String circleId = Crypto.hex(Crypto.random(16));
        Wire.Keys k = new Wire.Keys(circleId).put(1, Crypto.random(32));
        api().post("circle", J.obj(
                "createKey", createKey == null ? "" : createKey.trim(),
                "circle", circleId, "device", me(), "token", store.get("token", ""),
                "profile", Wire.seal(k, "profile", J.put(profile(), "at", System.currentTimeMillis()))));
        adopt(k, name == null || name.trim().isEmpty() ? ctx.getString(R.string.default_circle) : name.trim(), "admin");
        return null;
    }

    /**
     * Gera um convite com o segredo atual do círculo, cifrado com o código
     * do convite.
     */
    public JSONObject createInvite() throws Api.Failure {
        Wire.Keys k = keys;
        if (k == null) throw new Api.Failure("invalid", 0);
        String code = Wire.newCode();
        JSONObject resp = api().post("invite", J.obj(
                "invite", Wire.inviteId(code),
                "blob", Wire.sealInvite(code, J.obj(
                        "circle", k.circle,
                        "secret", Crypto.b64(k.secret(k.epoch())),
                        "epoch", k.epoch(),
                        "name", circleName()))));
        String part = Wire.groupCode(code);
        return J.obj("code", part,
                "link", Wire.inviteLink(part, server()),
                "expiresAt", resp.optLong("expiresAt"));
    }

    /**
     * Entra no círculo de um convite. Se o convite não abrir, sai do círculo
     * no servidor e falha.
     */
    public JSONObject joinCircle(String typed) throws Api.Failure, GeneralSecurityException {
        if (hasCircle()) throw new Api.Failure("invalid", 0);
        String code = Wire.findCode(typed);
        if (code == null) throw new Api.Failure("invalid", 0);
        JSONObject resp = api().post("join", J.obj(
                "invite", Wire.inviteId(code),
                "device", me(), "token", store.get("token", "")));
        try {
            JSONObject invite = Wire.openInvite(code, resp.optString("blob"));
            byte[] secret = Crypto.unb64(invite.optString("secret"));
            // The secret must be exactly 32 bytes, and the circle id inside the invite must match
            // the one the server returned.
            if (secret.length != 32
                    || !invite.optString("circle").equals(resp.optString("circle")))
                throw new GeneralSecurityException("invite");
            adopt(new Wire.Keys(invite.optString("circle"))
                            .put(Math.max(1, invite.optInt("epoch", 1)), secret),
                    invite.optString("name"), "member");
            return null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Leaving undoes the server-side join. A failure to leave is ignored, and the caller
            // always gets the same "invite" error.
            try { api().post("leave", null); } catch (Api.Failure ignored) { }
            throw new GeneralSecurityException("invite");
        }
    }

    /** Adota um círculo novo neste aparelho. */
    private void adopt(Wire.Keys k, String name, String role) {
        synchronized (lock) {
            keys = k;
            cache = new JSONObject();
            commands = new JSONArray();
            log = new JSONArray();
            store.put("keys", k.toJson().toString());
            store.put("circleName", name);
            store.put("role", role);
            // Every piece of per-circle state from a previous circle is dropped, so the seq,
            // answers and roster start fresh.
            store.remove("seq", "cache", "commands", "log", "profileDigest", "pendingAcks",
                    "pendingLoc", "revokedAt", "tagMacs", "pushToken", "roster", "rosterEpoch");
        }
        CoreService.start(ctx, "circle");
        try {
            // The circle is already stored locally before this refresh, so a network failure here
            // does not undo the adoption.
            refresh();
        } catch (Api.Failure f) {
            // Falha na primeira carga não derruba a adoção do círculo.
            Log.w(TAG, "first refresh failed: " + f.code);
        }
        changed();
    }

    /** Sai do círculo por vontade deste aparelho. */
    public JSONObject leaveCircle() throws Api.Failure {
        if (!hasCircle()) return null;
        api().post("leave", null);
        forget();
        return null;
    }

    /** Esquece tudo do círculo: chaves, lista, posições e comandos. */
    void forget() {
        synchronized (lock) {
            keys = null;
            cache = new JSONObject();
            commands = new JSONArray();
            log = new JSONArray();
            near.clear();
            sightings.clear();
            sightAsked.clear();
            store.remove("keys", "cache", "commands", "log", "seq", "circleName", "role",
                    "profileDigest", "pendingAcks", "pendingLoc", "revokedAt", "tagMacs", "smsToken", "smsTokenAt",
                    "paused", "pushToken", "roster", "rosterEpoch");
        }
        CoreService.stop(ctx);
        Ble.unregister(ctx);
        changed();
    }

    /**
     * O servidor recusou este aparelho. Só esquece o círculo se a recusa
     * persistir por 30 segundos; um refresh bem-sucedido limpa a marca.
     */
    void onUnauthorized() {
        if (!hasCircle()) return;
        long now = System.currentTimeMillis();
        // The first refusal only records its time. The circle is forgotten only when a later
        // refusal comes 30 s or more after that first one, and `refresh` clears the mark on
        // success. Refusals at 0 s and 10 s keep the circle; one at 31 s forgets it.
        long first = store.getLong("revokedAt", 0);
        if (first == 0) { store.putLong("revokedAt", now); return; }
        if (now - first < 30_000) return;
        String circle = circleName();
        forget();
        Notes.event(ctx, ctx.getString(R.string.removed_title),
                ctx.getString(R.string.removed_text, circle));
    }

    // -------------------------------------------------------------- membros

    /** Tira um membro do círculo e troca a chave para quem fica. */
    public JSONObject removeMember(String member) throws Api.Failure, GeneralSecurityException {
        Wire.Keys k = keys;
        if (k == null || member == null || member.equals(me()))
            throw new Api.Failure("invalid", 0);
        // The new epoch is always the current one plus one.
        int epoch = k.epoch() + 1;
        byte[] secret = Crypto.random(32);
        api().post("remove", J.obj(
                "member", member, "epoch", epoch,
                "keys", sealForThoseWhoStay(k, member, epoch, secret)));
        adoptOwnSecret(k, epoch, secret);
        return null;
    }

    /** Troca a chave do círculo; uma recusa só vai para o log. */
    private void rotate() {
        Wire.Keys k = keys;
        if (k == null) return;
        int epoch = k.epoch() + 1;
        byte[] secret = Crypto.random(32);
        try {
            api().post("rekey", J.obj(
                    "epoch", epoch,
                    "keys", sealForThoseWhoStay(k, null, epoch, secret)));
            adoptOwnSecret(k, epoch, secret);
        } catch (Api.Failure | GeneralSecurityException | IllegalArgumentException e) {
            Log.i(TAG, "the circle key was not changed this time");
        }
    }

    /** O novo segredo cifrado para cada membro que fica ("x" para quem não tem chave pública). */
    private JSONObject sealForThoseWhoStay(Wire.Keys k, String leaving, int epoch, byte[] secret)
            throws GeneralSecurityException {
        byte[] priv = Crypto.unb64(store.get("priv", ""));
        JSONObject keys = new JSONObject();
        synchronized (lock) {
            JSONArray raw = cache.optJSONArray("members");
            for (int i = 0; raw != null && i < raw.length(); i++) {
                JSONObject s = raw.optJSONObject(i);
                String id = s.optString("id");
                String pub = J.str(s, "pub");
                // This device and the one leaving never receive the new secret.
                if (id.equals(me()) || id.equals(leaving)) continue;
                // A member without a public key gets the placeholder "x", so the map still lists
                // every member who stays.
                J.put(keys, id, pub.isEmpty() ? "x"
                        : Wire.sealRekey(k.circle, priv, Crypto.unb64(pub), epoch, secret));
            }
        }
        return keys;
    }

    /** O servidor aceitou a nova etapa; fixa a nova chave neste aparelho. */
    private void adoptOwnSecret(Wire.Keys k, int epoch, byte[] secret) {
        synchronized (lock) {
            k.put(epoch, secret);
            store.put("keys", k.toJson().toString());
            // A etapa mudou: o perfil precisa ser publicado de novo.
            store.remove("profileDigest");
        }
        // The server already holds the new key, so a failed refresh does not undo the adoption.
        try { refresh(); } catch (Api.Failure f) { Log.w(TAG, "refresh after the key change failed: " + f.code); }
        // Regrava a posição cifrada com a chave nova.
        Locator.get(ctx).republish();
    }

    /** Ajusta a retenção em dias. */
    public JSONObject setRetention(int days) throws Api.Failure {
        api().post("retention", J.obj("days", days));
        refresh();
        return null;
    }

    /** Adota uma chave nova entregue cifrada por outro membro. */
    private void adoptRekey(JSONObject rekey) {
        JSONObject author = member(rekey.optString("from"));
        String pub = J.str(author, "pub");
        if (pub.isEmpty()) return;
        try {
            Wire.Rekey got = Wire.openRekey(keys.circle,
                    Crypto.unb64(store.get("priv", "")), Crypto.unb64(pub),
                    rekey.optString("blob"));
            // The sealed epoch must equal the one the server stated and be newer than the current
            // one. Replayed or older key changes are ignored.
            if (got.epoch == rekey.optInt("epoch") && got.epoch > keys.epoch()) {
                keys.put(got.epoch, got.secret);
                store.put("keys", keys.toJson().toString());
                // A etapa mudou: o perfil precisa ser publicado de novo.
                store.remove("profileDigest");
                // Regrava a posição cifrada com a chave nova.
                background(() -> Locator.get(ctx).republish());
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "the new circle key could not be opened");
        }
    }

    /** Abre um campo cifrado, ou devolve null se ele faltar ou não abrir. */
    private JSONObject openField(JSONObject item, String key, String label) {
        String blob = J.str(item, key);
        if (blob.isEmpty()) return null;
        try { return Wire.open(keys, label, blob); } catch (GeneralSecurityException e) { return null; }
    }

    // -------------------------------------------------------------- estado do círculo

    /**
     * Lê o círculo do servidor: membros, posições, etiquetas e chave nova.
     * Campo cifrado que não abre cai no último valor conhecido. Depois, se
     * preciso, registra as etiquetas, publica o perfil e troca a chave.
     */
    public void refresh() throws Api.Failure {
        if (!hasCircle()) return;
        // A rede fica fora do lock.
        JSONObject state = api().get("state");
        boolean profileCurrent;
        boolean sameMacs;
        boolean rotate;
        synchronized (lock) {
            // The circle is checked again after the request, because it may have been forgotten
            // while the network call was in flight.
            if (!hasCircle()) return;
            // Uma resposta do servidor limpa a marca de recusa.
            store.remove("revokedAt");

            // Chave nova entregue por outro membro.
            JSONObject rekey = state.optJSONObject("rekey");
            // This runs under `lock` and writes `keys` and the store from inside it. An epoch
            // already held is never adopted twice.
            if (rekey != null && !keys.has(rekey.optInt("epoch"))) adoptRekey(rekey);

            JSONObject me = state.optJSONObject("me");
            if (me != null) store.put("role", me.optString("role", "member"));

            JSONArray oldMembers = cache.optJSONArray("members");
            JSONArray members = new JSONArray();
            JSONArray raw = state.optJSONArray("members");
            JSONObject meWire = null;
            for (int i = 0; raw != null && i < raw.length(); i++) {
                JSONObject s = raw.optJSONObject(i);
                String id = s.optString("id");
                if (id.equals(me())) meWire = s;
                JSONObject previous = J.find(oldMembers, "id", id);
                JSONObject entry = J.obj(
                        "id", id,
                        "role", s.optString("role", "member"),
                        "joinedAt", s.optLong("joinedAt"),
                        "seenAt", s.optLong("seenAt"),
                        "online", s.optBoolean("online"));
                // Perfil que não abre cai no que o cache já tinha.
                JSONObject profile = openField(s, "profile", "profile");
                // When the profile does not open, the previous cache entry is used. It already
                // holds the PROFILE_FIELDS copied earlier, so the last known values survive.
                if (profile == null) profile = previous;
                for (String field : PROFILE_FIELDS) J.put(entry, field, J.str(profile, field));
                // Without any profile, the member counts as not paused.
                J.put(entry, "paused", profile != null && profile.optBoolean("paused"));
                // Uma posição mais antiga não substitui a mais nova do cache.
                JSONObject freshLoc = openField(s, "loc", "loc");
                JSONObject oldLoc = previous == null ? null : previous.optJSONObject("loc");
                // On equal timestamps the fresh position is used. Only a strictly newer cached one
                // is kept.
                if (freshLoc == null || (oldLoc != null && oldLoc.optLong("at") > freshLoc.optLong("at")))
                    freshLoc = oldLoc;
                J.put(entry, "loc", freshLoc);
                members.put(entry);
            }

            // Etiquetas que não abrem ficam de fora.
            JSONArray tags = new JSONArray();
            StringBuilder macs = new StringBuilder();
            JSONArray rawTags = state.optJSONArray("tags");
            for (int i = 0; rawTags != null && i < rawTags.length(); i++) {
                JSONObject t = rawTags.optJSONObject(i);
                JSONObject info = openField(t, "blob", "tag");
                if (info == null) continue;
                String mac = J.str(info, "mac").toUpperCase(Locale.ROOT);
                JSONObject sight = openField(t, "sight", "sight");
                if (sight != null) J.put(sight, "by", J.str(t, "sightBy"));
                tags.put(J.obj("id", t.optString("id"), "name", J.str(info, "name"), "mac", mac,
                        "by", J.str(t, "by"), "at", t.optLong("at"), "sight", sight));
                macs.append(mac).append(',');
            }

            JSONObject circle = state.optJSONObject("circle");
            cache = J.obj(
                    "circle", J.obj("epoch", circle == null ? 0 : circle.optInt("epoch"),
                            "retentionDays", circle == null ? 7 : circle.optInt("retentionDays", 7),
                            "createdAt", circle == null ? 0L : circle.optLong("createdAt")),
                    "members", members, "tags", tags);
            store.put("cache", cache.toString());
            // Só registra as etiquetas de novo quando a lista de MACs mudou.
            sameMacs = macs.toString().equals(store.get("tagMacs", ""));
            store.put("tagMacs", macs.toString());

            // Membro que sumiu da lista na mesma etapa: o admin troca a chave.
            StringBuilder roster = new StringBuilder();
            for (int i = 0; i < members.length(); i++)
                roster.append(members.optJSONObject(i).optString("id")).append(',');
            boolean shrink = false;
            String previousRoster = store.get("roster", "");
            // The baseline roster is reset whenever it is empty or the key epoch has changed. A
            // missing member is only detected against a roster taken in the same epoch.
            if (previousRoster.isEmpty() || store.getInt("rosterEpoch", 0) != keys.epoch()) {
                store.put("roster", roster.toString());
                store.putInt("rosterEpoch", keys.epoch());
            } else {
                for (String known : previousRoster.split(",")) {
                    if (!known.isEmpty() && roster.indexOf(known) < 0) shrink = true;
                }
                // While a member stays missing, the old roster is not overwritten. Every refresh
                // in this epoch therefore sees the shrink again and the admin keeps trying
                // `rotate` until a new epoch resets the baseline.
                if (!shrink) {
                    store.put("roster", roster.toString());
                }
            }
            // Only an admin rotates the key. Other members only notice the shrink.
            rotate = shrink && "admin".equals(store.get("role", "member"));

            // O perfil no servidor está em dia se veio, abre com a etapa
            // atual e tem a mesma digest do que foi publicado.
            profileCurrent = meWire != null && !J.str(meWire, "profile").isEmpty()
                    && Wire.epochOf(J.str(meWire, "profile")) == keys.epoch()
                    && profileDigest(profile(), keys).equals(store.get("profileDigest", ""));
        }
        if (!sameMacs) Ble.register(ctx);
        if (!profileCurrent) publishProfile();
        if (rotate) rotate();   // fora do lock: a rede não o segura

        changed();
    }

    /**
     * Agenda um refresh para daqui a 1,5 s; um pedido novo no meio descarta
     * o anterior, e pedidos seguidos viram uma só leitura.
     */
    void refreshSoon() {
        long mine = refreshWanted = System.currentTimeMillis();
        timer.schedule(() -> {
            if (refreshWanted != mine) return;
            background(() -> {
                try { refresh(); } catch (Api.Failure f) {
                    if ("unauthorized".equals(f.code)) onUnauthorized();
                }
            });
        }, 1500, TimeUnit.MILLISECONDS);
    }

    /**
     * A conexão voltou: envia as respostas presas e a posição pendente, lê
     * o círculo e rearma SMS e push.
     */
    void onConnected() {
        background(() -> {
            flushAcks();
            // Posição que não foi aceita da última vez.
            JSONObject held = J.parse(store.get("pendingLoc", ""));
            if (held != null) publishLocation(held, true, false);
            try {
                refresh();
            } catch (Api.Failure f) {
                if ("unauthorized".equals(f.code)) onUnauthorized();
            }
            Sms.arm(ctx);
            Push.sync(ctx);
        });
    }

    // -------------------------------------------------------------- localização

    /**
     * Guarda e envia a posição, cifrada com a chave do círculo. Em pausa, só
     * envia quando `service` é true.
     */
    public void publishLocation(JSONObject loc, boolean required, boolean service) {
        Wire.Keys k = keys;
        // `&&` binds tighter than `||`, so sending stops only when paused and not called by the
        // service.
        if (k == null || loc == null || paused() && !service) return;
        synchronized (lock) {
            JSONObject me = member(me());
            if (me != null) {
                J.put(me, "loc", loc);
                // The own position is cached before the network call, so the screen shows it even
                // if the post fails.
                store.put("cache", cache.toString());
            }
        }
        try {
            api().post("loc", J.obj("blob", Wire.seal(k, "loc", loc), "keep", required));
            store.remove("pendingLoc");
        } catch (Api.Failure f) {
            // Guarda para tentar de novo quando a conexão voltar.
            store.put("pendingLoc", loc.toString());
            if ("unauthorized".equals(f.code)) onUnauthorized();
        }
        changed();
    }

    /** Os pontos de `member` nas últimas `hours` horas, abertos com a chave do círculo. */
    public JSONObject history(String member, int hours) throws Api.Failure {
        Wire.Keys k = keys;
        if (k == null) throw new Api.Failure("invalid", 0);
        // Hours are raised to at least 1. For example, 24 hours gives 86,400,000 ms before now.
        long since = System.currentTimeMillis() - Math.max(1, hours) * 3_600_000L;
        JSONObject resp = api().get("history?member=" + member + "&since=" + since);
        JSONArray points = resp.optJSONArray("points");
        JSONArray out = new JSONArray();
        for (int i = 0; points != null && i < points.length(); i++) {
            try {
                JSONObject p = Wire.open(k, "loc", points.optJSONObject(i).optString("blob"));
                out.put(J.obj("lat", p.optDouble("lat"), "lon", p.optDouble("lon"),
                        "acc", p.optDouble("acc"), "at", p.optLong("at")));
            } catch (GeneralSecurityException e) {
                // Ponto que não abre fica de fora.
            }
        }
        return J.obj("points", out);
    }

    /** Pausa (`paused` true) ou retoma o compartilhamento da posição. */
    public JSONObject setSharing(boolean paused) {
        store.putBool("paused", paused);
        Locator.get(ctx).apply();
        CoreService.start(ctx, "sharing");
        background(() -> {
            try { publishProfile(); } catch (Api.Failure ignored) { }
        });
        changed();
        return null;
    }

    // -------------------------------------------------------------- ajustes

    /** Guarda os ajustes. Com um círculo, o servidor não pode mudar. */
    public JSONObject setSettings(JSONObject patch) throws Api.Failure {
        if (patch.has("server")) {
            String raw = patch.optString("server").trim();
            String value = raw.isEmpty() ? "" : Wire.cleanServer(raw);
            if (value == null) throw new Api.Failure("invalid", 0);
            // An empty value means the default server. With a circle, the server may only be set
            // to its current value, so sending empty is allowed only when the default is already
            // in use.
            boolean same = value.isEmpty()
                    ? server().equals(Wire.PUBLIC_SERVER) : value.equals(server());
            if (hasCircle() && !same) throw new Api.Failure("invalid", 0);
            if (value.isEmpty() || value.equals(Wire.PUBLIC_SERVER)) store.remove("server");
            else store.put("server", value);
        }
        if (patch.has("sirenLimitMin"))
            store.putInt("sirenLimitMin", Math.max(0, patch.optInt("sirenLimitMin")));
        if (patch.has("autoSms")) store.putBool("autoSms", patch.optBoolean("autoSms"));
        if (patch.has("tileUrl")) {
            String tile = patch.optString("tileUrl").trim();
            if (tile.isEmpty()) store.remove("tileUrl");
            else store.put("tileUrl", tile);
        }
        changed();
        return null;
    }

    // -------------------------------------------------------------- etiquetas

    /** Cadastra uma etiqueta pelo MAC; nome e MAC vão cifrados ao servidor. */
    public JSONObject addTag(String displayName, String mac) throws Api.Failure {
        Wire.Keys k = keys;
        String address = mac == null ? "" : mac.trim().toUpperCase(Locale.ROOT);
        // The MAC is upper-cased before the check, so "aa:bb:cc:dd:ee:ff" is accepted as
        // "AA:BB:CC:DD:EE:FF". Dashes or missing pairs are rejected.
        if (k == null || !address.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"))
            throw new Api.Failure("invalid", 0);
        String id = Crypto.hex(Crypto.random(8));
        api().post("tag", J.obj("id", id, "blob", Wire.seal(k, "tag", J.obj(
                "name", displayName == null ? "" : displayName.trim(), "mac", address,
                "at", System.currentTimeMillis()))));
        // O refresh registra a nova etiqueta no scanner.
        refresh();
        return J.obj("id", id);
    }

    /** Remove uma etiqueta do círculo. */
    public JSONObject removeTag(String id) throws Api.Failure {
        api().post("tag/delete", J.obj("id", id));
        refresh();
        return null;
    }

    /** O MAC de uma etiqueta do círculo. */
    public String tagMac(String id) {
        synchronized (lock) {
            return J.str(J.find(cache.optJSONArray("tags"), "id", id), "mac");
        }
    }

    /** Os MACs das etiquetas guardados no último refresh. */
    public String[] tagMacs() {
        String raw = store.get("tagMacs", "");
        return raw.isEmpty() ? new String[0] : raw.split(",");
    }

    /**
     * Uma etiqueta do círculo foi ouvida: envia a posição deste aparelho como
     * avistamento. A mesma etiqueta é ignorada por 30 s, e por 5 minutos se
     * este aparelho estiver a menos de 100 m do último avistamento.
     */
    void onTagSeen(String mac, int rssi) {
        Wire.Keys k = keys;
        if (k == null || mac == null) return;
        long now = System.currentTimeMillis();
        final String tagId;
        double[] cached;
        synchronized (lock) {
            tagId = J.str(J.find(cache.optJSONArray("tags"), "mac", mac.toUpperCase(Locale.ROOT)), "id");
            if (tagId.isEmpty()) return;
            Long lastAsked = sightAsked.get(tagId);
            // The time is stored before any later skip, so a tag heard again within 30 s is
            // ignored even if this hearing sent nothing.
            if (lastAsked != null && now - lastAsked < 30_000L) return;
            sightAsked.put(tagId, now);
            cached = sightings.get(tagId);
        }
        // Slot 2 holds the time as a double, so it is cast back to milliseconds. This early check
        // uses the last known position only to skip the slower lookup. The real check is repeated
        // at the callback with the fresh position.
        if (cached != null && now - (long) cached[2] < 5L * 60_000L) {
            JSONObject here = Locator.get(ctx).last();
            if (here == null
                    || Locator.meters(cached[0], cached[1], here.optDouble("lat"), here.optDouble("lon")) < 100)
                return;
        }
        Locator.get(ctx).recent(120_000, 20, here -> {
            if (here == null) {
                Log.d(TAG, "tag " + tagId + " heard, but this phone has no position to note");
                return;
            }
            double la = here.optDouble("lat"), lo = here.optDouble("lon");
            long ts = System.currentTimeMillis();
            synchronized (lock) {
                double[] last = sightings.get(tagId);
                // Another hearing may have stored a sighting while the position was being fetched.
                // A new one within 5 minutes and 100 m of it is dropped.
                if (last != null && ts - (long) last[2] < 5L * 60_000L
                        && Locator.meters(last[0], last[1], la, lo) < 100) return;
                sightings.put(tagId, new double[]{la, lo, ts});
            }
            JSONObject sight = J.obj("lat", la, "lon", lo, "acc", here.optDouble("acc"),
                    "at", ts, "rssi", rssi);
            background(() -> {
                try {
                    api().post("sight", J.obj("id", tagId, "blob", Wire.seal(k, "sight", sight)));
                    Log.d(TAG, "tag " + tagId + " sighted here");
                } catch (Api.Failure f) {
                    // Não foi enviado: libera para o próximo avistamento.
                    synchronized (lock) { sightings.remove(tagId); }
                }
            });
        });
    }

    // -------------------------------------------------------------- comandos

    /**
     * Entrega um comando ao membro `to`:
     *
     * 1. Pelo servidor, cifrado com a chave do círculo.
     * 2. Por bluetooth, quando não é para este aparelho.
     * 3. Por SMS, se nada respondeu em `SMS_AFTER_SECONDS`.
     */
    public JSONObject sendCommand(String to, String kind, boolean test, int level) throws Api.Failure {
        Wire.Keys k = keys;
        boolean bySiren = "siren".equals(kind);
        // Only a siren keeps a normalized level. Every other kind uses level 4.
        level = bySiren ? Wire.level(level) : Wire.LEVEL_FULL;
        int kindType = Wire.typeOfKind(kind);
        // A kind type of 0 means an unknown kind, which is rejected.
        if (k == null || kindType == 0 || to == null)
            throw new Api.Failure("invalid", 0);

        String id = Crypto.hex(Crypto.random(8));
        long now = System.currentTimeMillis();
        boolean forMe = to.equals(me());

        int packet;
        synchronized (lock) {
            JSONObject s = member(to);
            // The target must be a known member unless the command is for this device.
            if (s == null && !forMe) throw new Api.Failure("invalid", 0);
            packet = packetType(kind, level, s);
            String toName = forMe ? store.get("name", "") : nameOf(s);
            record(J.obj("id", id, "kind", kind, "to", to, "toName", toName,
                    "at", now, "test", test, "level", bySiren ? level : null,
                    "stages", new JSONArray().put(J.obj("stage", "sent", "at", now, "via", "", "info", null)),
                    "tried", new JSONArray(), "sms", "none"));
        }

        JSONObject cmd = J.obj("id", id, "k", kind, "from", me(), "to", to,
                "at", now, "n", store.get("name", ""), "test", test);
        if (bySiren) J.put(cmd, "vol", level);
        // A server failure does not stop delivery. Bluetooth and the SMS fallback are still tried.
        try {
            api().post("cmd", J.obj("id", id, "to", to, "blob", Wire.seal(k, "cmd", cmd)));
            tried(id, "server");
        } catch (Api.Failure f) {
            if ("unauthorized".equals(f.code)) onUnauthorized();
            Log.i(TAG, "the server did not take the command: " + f.code);
        }

        // Canal 2: bluetooth.
        if (!forMe) {
            byte[] frame = Wire.bleFrame(k, packet, Wire.shortId(to), Wire.shortId(me()),
                    Crypto.unhex(id), now / 1000);
            if (Ble.advertise(ctx, frame, 30)) {
                tried(id, "ble");
                // Escuta a resposta por perto.
                Ble.listen(ctx, 60);
            }
        }

        // Canal 3: SMS, se nada responder a tempo.
        timer.schedule(() -> background(() -> smsReserve(id)), SMS_AFTER_SECONDS, TimeUnit.SECONDS);

        changed();
        return J.obj("id", id);
    }

    /** O tipo do pacote: com nível só quando o app do membro conhece níveis. */
    private static int packetType(String kind, int level, JSONObject member) {
        // Without a known app version for the member, the packet type carries no level.
        boolean levels = member != null && Wire.knowsLevels(J.str(member, "app"));
        return levels ? Wire.typeOf(kind, level) : Wire.typeOfKind(kind);
    }

    /**
     * Testa a sirene: `server` manda o comando a si mesmo pelo servidor;
     * qualquer outro valor toca só neste aparelho.
     */
    public JSONObject testSiren(String via, int level) throws Api.Failure {
        if ("server".equals(via)) return sendCommand(me(), "siren", true, level);
        level = Wire.level(level);
        String id = Crypto.hex(Crypto.random(8));
        long now = System.currentTimeMillis();
        synchronized (lock) {
            record(J.obj("id", id, "kind", "siren", "to", me(), "toName", store.get("name", ""),
                    "at", now, "test", true, "level", level,
                    "stages", new JSONArray().put(J.obj("stage", "sent", "at", now, "via", "", "info", null)),
                    "tried", new JSONArray().put("local"), "sms", "none"));
        }
        // With via "local", every answer is applied directly through `applyAck`.
        handle(new Incoming(id, "siren", me(), null, store.get("name", ""), "local", true, level));
        return J.obj("id", id);
    }

    /** Põe o comando no topo da lista de atividade. */
    private void record(JSONObject item) {
        JSONArray next = new JSONArray().put(item);
        // The list is kept newest first and capped at MAX_COMMANDS.
        for (int i = 0; i < commands.length() && next.length() < MAX_COMMANDS; i++)
            next.put(commands.opt(i));
        commands = next;
        store.put("commands", next.toString());
    }

    /** Acha o comando pelo id ou por um prefixo dele (8 caracteres ou mais). */
    private JSONObject command(String id) {
        // Fewer than 8 characters never matches, so a very short or empty id cannot hit an
        // arbitrary command.
        if (id == null || id.length() < 8) return null;
        for (int i = 0; i < commands.length(); i++) {
            JSONObject c = commands.optJSONObject(i);
            String cid = c.optString("id");
            // The match works in both directions because a reply may carry a shortened id, such as
            // the 8-character one sent by bluetooth, or the full one. The newest command whose id
            // shares the prefix wins, since `commands` is kept newest first.
            if (cid.startsWith(id) || id.startsWith(cid)) return c;
        }
        return null;
    }

    /** Marca, uma vez só, por onde o comando saiu. */
    private void tried(String id, String via) {
        synchronized (lock) {
            JSONObject c = command(id);
            if (c == null) return;
            JSONArray tried = c.optJSONArray("tried");
            for (int i = 0; i < tried.length(); i++) if (via.equals(tried.optString(i))) return;
            tried.put(via);
            store.put("commands", commands.toString());
        }
    }

    /**
     * Se o comando ainda não teve resposta, tenta o SMS. Se não der, marca o
     * SMS como disponível ou, sem nenhum canal tentado, o comando como falho.
     */
    private void smsReserve(String id) {
        boolean offer;
        synchronized (lock) {
            JSONObject c = command(id);
            // The first stage is always "sent", so more than one stage means some channel
            // answered.
            if (c == null || c.optJSONArray("stages").length() > 1) return;   // algo já respondeu
            JSONObject s = member(c.optString("to"));
            boolean can = s != null && !c.optString("to").equals(me()) && reachableBySms(s)
                    && Sms.hasTelephony(ctx);
            offer = can && store.getBool("autoSms", true) && Sms.canSend(ctx);
            if (!offer) {
                // When SMS is possible but not sent automatically, it is marked "available" so it
                // can be sent by hand through `sendSms`. The command is marked failed only if no
                // channel was even tried.
                if (can) J.put(c, "sms", "available");
                else if (c.optJSONArray("tried").length() == 0)
                    c.optJSONArray("stages").put(J.obj("stage", "failed", "at",
                            System.currentTimeMillis(), "via", "", "info", J.obj("why", "offline")));
            }
            store.put("commands", commands.toString());
        }
        if (offer) sendSms(id);
        changed();
    }

    /**
     * Monta o SMS do comando e o envia; sem permissão de envio, abre o app
     * de mensagens com ele pronto.
     */
    public JSONObject sendSms(String id) {
        Wire.Keys k = keys;
        String phone, text;
        synchronized (lock) {
            JSONObject c = command(id);
            JSONObject s = c == null ? null : member(c.optString("to"));
            if (k == null || s == null || !reachableBySms(s))
                return J.obj("sent", false, "composer", false);
            Wire.Packet packet = new Wire.Packet();
            packet.type = packetType(c.optString("kind"), c.optInt("level", Wire.LEVEL_FULL), s);
            packet.cmd = Crypto.unhex(c.optString("id"));
            packet.from = Wire.shortId(me());
            packet.to = Wire.shortId(c.optString("to"));
            packet.time = c.optLong("at") / 1000;
            phone = J.str(s, "phone");
            text = Wire.smsText(k, packet,
                    "token".equals(J.str(s, "sms")) ? J.str(s, "smsToken") : null);
        }
        // Com a permissão envia direto; sem ela, abre o app de mensagens.
        boolean sent = Sms.canSend(ctx) && Sms.send(ctx, phone, text);
        boolean composed = !sent && Sms.compose(ctx, phone, text);
        if (sent || composed) {
            tried(id, "sms");
            synchronized (lock) {
                JSONObject c = command(id);
                // Only a direct send is marked "sent". Opening the composer only records "sms" as
                // tried.
                if (c != null && sent) J.put(c, "sms", "sent");
                store.put("commands", commands.toString());
            }
        }
        changed();
        return J.obj("sent", sent, "composer", composed);
    }

    /**
     * Registra uma etapa do comando, uma vez só por etapa. Uma posição
     * recebida atualiza o cache do membro se for mais nova.
     */
    void applyAck(String id, String stage, String via, long at, JSONObject info) {
        if (stage == null) return;
        synchronized (lock) {
            JSONObject c = command(id);
            if (c == null) return;
            JSONArray stages = c.optJSONArray("stages");
            for (int i = 0; i < stages.length(); i++)
                if (stage.equals(stages.optJSONObject(i).optString("stage"))) return;
            stages.put(J.obj("stage", stage, "at", at, "via", via, "info", info));
            store.put("commands", commands.toString());
            if ("located".equals(stage) && info != null && info.has("lat")) {
                JSONObject s = member(c.optString("to"));
                JSONObject cached = s == null ? null : s.optJSONObject("loc");
                // A position with the same timestamp as the cached one replaces it.
                if (s != null && (cached == null || cached.optLong("at") <= info.optLong("at"))) {
                    J.put(s, "loc", info);
                    store.put("cache", cache.toString());
                }
            }
            // Teste da sirene: guarda, por canal, quanto tempo levou para tocar.
            if (c.optBoolean("test") && "ringing".equals(stage)) {
                JSONObject t = J.parse(store.get("tests", ""));
                if (t == null) t = new JSONObject();
                // Every route other than "local" is counted as "server", including bluetooth and
                // SMS.
                String route = "local".equals(via) ? "local" : "server";
                J.put(t, route, J.obj("at", at, "ok", true,
                        "ms", at - c.optLong("at")));
                store.put("tests", t.toString());
            }
        }
        changed();
    }

    // -------------------------------------------------------------- entrega

    /**
     * Um evento da fila do servidor: comando ou resposta, aberto com a chave
     * do círculo.
     */
    void onEvent(JSONObject event, String via) {
        Wire.Keys k = keys;
        if (k == null || event == null) return;
        String t = event.optString("t");
        try {
            if ("cmd".equals(t)) {
                JSONObject c = Wire.open(k, "cmd", event.optString("blob"));
                String refused = Wire.refuse(c, me(), System.currentTimeMillis());
                // O remetente selado tem que bater com o que o servidor informou.
                if (refused == null && event.has("from")
                        && !c.optString("from").equals(event.optString("from")))
                    refused = "from";
                if (refused != null) { Log.i(TAG, "command refused: " + refused); return; }
                String from = c.optString("from");
                String fromName;
                synchronized (lock) {
                    JSONObject s = member(from);
                    fromName = s == null ? c.optString("n") : nameOf(s);
                }
                handle(new Incoming(c.optString("id"), c.optString("k"), from, null, fromName,
                        via, c.optBoolean("test"), Wire.levelOf(c)));
            } else if ("ack".equals(t)) {
                JSONObject a = Wire.open(k, "ack", event.optString("blob"));
                applyAck(a.optString("cmd"), a.optString("s"), a.optString("via"),
                        a.optLong("at"), a.optJSONObject("info"));
            }
        } catch (GeneralSecurityException e) {
            Log.i(TAG, "an event that does not open with the circle key was dropped");
        }
    }

    /** Puxa da fila do servidor tudo que veio depois do `seq` guardado. */
    public void poll(String via) {
        if (!hasCircle()) return;
        try {
            JSONArray events = api().get("poll?after=" + store.getLong("seq", 0)).optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++)
                onStreamEvent(events.optJSONObject(i), via);
            // The last-beat time moves only after a poll that succeeded.
            lastBeat = System.currentTimeMillis();
        } catch (Api.Failure f) {
            if ("unauthorized".equals(f.code)) onUnauthorized();
        }
    }

    /**
     * Todo evento do servidor passa por aqui: `p` e `hello` são só sinal de
     * vida, `hint` pede um refresh, o resto é aplicado e avança o `seq`.
     */
    void onStreamEvent(JSONObject event, String via) {
        if (event == null) return;
        String type = event.optString("t");
        // Heartbeats and hints never advance the seq.
        if ("p".equals(type) || "hello".equals(type)) {
            lastBeat = System.currentTimeMillis();
            return;
        }
        if ("hint".equals(type)) {
            refreshSoon();
            return;
        }
        onEvent(event, via);
        long seq = event.optLong("seq", 0);
        // The seq advances even when the event did not open, because `onEvent` swallows that
        // failure. Taking only larger values keeps an out-of-order event from moving it back.
        if (seq > store.getLong("seq", 0)) store.putLong("seq", seq);
    }

    /** Um SMS recebido com um pacote do círculo. */
    void onSms(String body) {
        Wire.Packet packet = Wire.parseSms(keys, body);
        if (packet == null) return;
        onPacket(packet, "sms", 0);
    }

    /** Um quadro ouvido por bluetooth. */
    void onBleFrame(byte[] frame, int rssi) {
        Wire.Packet packet = Wire.parseBle(keys, frame);
        if (packet == null) return;
        onPacket(packet, "ble", rssi);
    }

    /**
     * Um pacote por SMS ou bluetooth: um comando para este aparelho ou a
     * resposta a um comando enviado daqui.
     */
    private void onPacket(Wire.Packet packet, String via, int rssi) {
        long nowMs = System.currentTimeMillis();
        final String fromId;
        final String fromName;
        synchronized (lock) {
            JSONObject s = memberByShort(packet.from);
            // An unknown sender still gets its command handled, with an empty id and the generic
            // name.
            fromId = s == null ? "" : s.optString("id");
            fromName = s == null ? ctx.getString(R.string.someone) : nameOf(s);
        }
        if (Wire.kindOf(packet.type) != null) {
            String refused = Wire.refuse(packet, me(), nowMs, "ble".equals(via));
            if (refused != null) {
                Log.i(TAG, "command by " + via + " refused: " + refused
                        + " (" + packet.cmdHex() + ", " + (nowMs / 1000 - packet.time) + " s old)");
                return;
            }
            handle(new Incoming(packet.cmdHex(), Wire.kindOf(packet.type), fromId,
                    packet.from, fromName, via, false, Wire.levelOf(packet.type)));
        } else {
            String stage = Wire.stageOf(packet.type);
            // Replies addressed to another device's short id are ignored.
            if (stage == null || !Arrays.equals(packet.to, Wire.shortId(me()))) return;
            // Resposta por bluetooth só vale com o relógio a até 2 minutos.
            if ("ble".equals(via) && Math.abs(nowMs - packet.time * 1000) > Wire.BLE_TTL_MS) return;
            // `packet.time` is in seconds, so the position's "at" loses its milliseconds. For
            // example, 1700000000 s becomes 1700000000000 ms.
            JSONObject loc = packet.hasLoc ? J.obj("lat", packet.lat, "lon", packet.lon,
                    "acc", packet.acc, "batt", packet.batt, "at", packet.time * 1000,
                    "prov", "sms", "fresh", true) : null;
            // Sinal bluetooth deste membro ouvido por perto.
            if ("ble".equals(via) && !fromId.isEmpty()) {
                synchronized (lock) {
                    near.put(fromId, J.obj("rssi", rssi, "at", nowMs));
                }
            }
            applyAck(packet.cmdHex(), stage, via, packet.time * 1000, loc);
            changed();
        }
    }

    /** Trata um comando que chegou por qualquer caminho, uma vez só por id. */
    public void handle(Incoming in) {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            // Duplicates stop here before any side effect. `seen` is saved at once so a restart
            // does not handle the same id again.
            if (!seen.first(in.id, now)) return;
            store.put("seen", seen.toJson().toString());
            JSONArray next = new JSONArray().put(J.obj("at", now, "kind", in.kind,
                    "from", in.from, "fromName", in.fromName, "via", in.via));
            // The received log is kept newest first and capped at MAX_LOG.
            for (int i = 0; i < log.length() && next.length() < MAX_LOG; i++) next.put(log.opt(i));
            log = next;
            store.put("log", next.toString());
        }
        Log.i(TAG, "command " + in.kind + " arrived by " + in.via);

        // O recibo de chegada vai antes de tudo.
        ack(in, "received", null);

        if ("siren".equals(in.kind)) {
            // The siren is started on the main thread.
            main.post(() -> Siren.get(ctx).start(in));
        } else if (paused()) {
            // Em pausa a localização é negada, e o usuário é avisado.
            ack(in, "denied", J.obj("why", "paused"));
            Notes.event(ctx, ctx.getString(R.string.locate_title, in.fromName),
                    ctx.getString(R.string.locate_paused));
        } else if (!Locator.allowed(ctx)) {
            ack(in, "denied", J.obj("why", "permission"));
        } else {
            Notes.event(ctx, ctx.getString(R.string.locate_title, in.fromName),
                    ctx.getString(R.string.locate_sent));

            // Pede uma posição nova em até trinta segundos.
            Locator.get(ctx).now(30, here -> {
                if (here == null) {
                    ack(in, "failed", J.obj("why", "location"));
                    return;
                }
                ack(in, "located", here);
                background(() -> publishLocation(here, true, false));
            });
        }
        changed();
    }

    // -------------------------------------------------------------- respostas

    /**
     * Devolve uma etapa do comando. Um comando local é registrado direto;
     * os outros respondem pelo servidor, por bluetooth e, se vieram por SMS,
     * também por SMS.
     */
    public void ack(Incoming in, String stage, JSONObject loc) {
        long now = System.currentTimeMillis();
        // A local command never leaves the device. Its stage is applied directly with the current
        // time.
        if ("local".equals(in.via)) {
            applyAck(in.id, stage, "local", now, loc);
            return;
        }
        Wire.Keys k = keys;
        if (k == null) return;
        background(() -> {
            int back = Wire.typeOfStage(stage);
            // A sender with no known id gets no server answer, but can still be answered by
            // bluetooth through `fromShort`.
            if (!in.from.isEmpty()) {
                // O id da resposta tem sempre 16 caracteres.
                queueAck(J.obj("cmd", (in.id + "0000000000000000").substring(0, 16),
                        "to", in.from, "blob", Wire.seal(k, "ack",
                        J.obj("cmd", in.id, "s", stage, "via", in.via, "at", now, "info", loc))));
                flushAcks();
            }
            byte[] origin = in.fromShort != null ? in.fromShort
                    : (in.from.isEmpty() ? null : Wire.shortId(in.from));
            boolean toMe = in.from.equals(me());
            // A stage whose packet type is 0 has no bluetooth or SMS form and is skipped there.
            if (origin != null && !toMe && back != 0) {
                Ble.advertise(ctx, Wire.bleFrame(k, back, origin, Wire.shortId(me()),
                        Crypto.unhex(in.id.substring(0, 8)), now / 1000), 60);
            }
            // Só algumas etapas respondem por SMS.
            if ("sms".equals(in.via) && in.id.length() == 16)
                if (back == Wire.RINGING || back == Wire.LOCATED || back == Wire.DENIED || back == Wire.FAILED)
                    replyBySms(k, in, back, now, loc);
        });
    }

    /** Responde por SMS ao número de quem mandou o comando. */
    private void replyBySms(Wire.Keys k, Incoming in, int back, long now, JSONObject loc) {
        if (!Sms.canSend(ctx)) return;
        final String phone;
        final String token;
        synchronized (lock) {
            JSONObject origin = member(in.from);
            if (origin == null || !reachableBySms(origin)) return;
            phone = J.str(origin, "phone");
            token = "token".equals(J.str(origin, "sms")) ? J.str(origin, "smsToken") : null;
        }
        Wire.Packet packet = new Wire.Packet();
        packet.type = back;
        packet.cmd = Crypto.unhex(in.id);
        packet.from = Wire.shortId(me());
        packet.to = Wire.shortId(in.from);
        packet.time = now / 1000;
        // A etapa LOCATED leva a posição junto.
        if (back == Wire.LOCATED && loc != null && loc.has("lat")) {
            packet.hasLoc = true;
            packet.lat = loc.optDouble("lat");
            packet.lon = loc.optDouble("lon");
            // Accuracy is rounded to whole units, and a negative battery value becomes 0.
            packet.acc = (int) Math.round(loc.optDouble("acc", 0));
            packet.batt = Math.max(0, loc.optInt("batt", 0));
        }
        Sms.send(ctx, phone, Wire.smsText(k, packet, token));
    }

    // -------------------------------------------------------------- respostas pendentes

    /** Enfileira uma resposta para o servidor, guardando só as mais recentes. */
    private void queueAck(JSONObject ack) {
        synchronized (lock) {
            JSONArray pending = J.array(store.get("pendingAcks", ""));
            JSONArray next = new JSONArray();
            // This keeps at most MAX_PENDING_ACKS - 1 of the newest old answers, so the new one
            // brings the total to MAX_PENDING_ACKS. With 35 pending, copying starts at 35 - 29 =
            // 6, keeping indices 6..34 (29 items) plus the new one, 30 in all.
            for (int i = Math.max(0, pending.length() - (MAX_PENDING_ACKS - 1)); i < pending.length(); i++)
                next.put(pending.opt(i));
            next.put(ack);
            store.put("pendingAcks", next.toString());
        }
    }

    /** Envia as respostas guardadas, na ordem, e para na primeira falha de rede ou do servidor. */
    private synchronized void flushAcks() {
        JSONArray pending;
        synchronized (lock) {
            pending = J.array(store.get("pendingAcks", ""));
            store.remove("pendingAcks");
        }
        JSONArray keep = new JSONArray();
        boolean stop = false;
        for (int i = 0; i < pending.length(); i++) {
            JSONObject a = pending.optJSONObject(i);
            if (stop) { keep.put(a); continue; }
            try {
                api().post("ack", a);
            } catch (Api.Failure f) {
                // Only "offline" and "server" stop the loop. After the first such failure, every
                // later answer is kept unsent to preserve order. Any other refusal drops just that
                // answer and moves on.
                if ("offline".equals(f.code) || "server".equals(f.code)) {
                    stop = true;
                    keep.put(a);
                }
                // Outra recusa: a resposta é descartada.
            }
        }
        if (keep.length() > 0) {
            synchronized (lock) {
                // Respostas que chegaram no meio vão depois das antigas.
                JSONArray current = J.array(store.get("pendingAcks", ""));
                for (int i = 0; i < current.length(); i++) keep.put(current.opt(i));
                store.put("pendingAcks", keep.toString());
            }
        }
    }

    // -------------------------------------------------------------- tipo

    /** Um comando recebido, já aberto. */
    public static final class Incoming {
        public final String id;
        public final String kind;
        public final String from;       // "" quando o remetente não é conhecido
        public final byte[] fromShort;  // id curto recebido por SMS ou bluetooth
        public final String fromName;
        public final String via;
        public final boolean test;
        public final int level;         // já normalizado por Wire.level

        Incoming(String id, String kind, String from, byte[] fromShort, String fromName,
                 String via, boolean test, int level) {
            this.id = id;
            this.kind = kind;
            this.from = from == null ? "" : from;
            this.fromShort = fromShort;
            this.fromName = fromName == null ? "" : fromName;
            this.via = via;
            this.test = test;
            // The level is normalized here as well, so every Incoming holds a normalized level
            // whatever the caller passed.
            this.level = Wire.level(level);
        }
    }
}
