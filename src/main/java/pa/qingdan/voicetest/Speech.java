/*
 * Queues spoken payment announcements and plays them one at a time on the main thread, using
 * either a bundled offline voice or a system TextToSpeech engine. Each request becomes a Job
 * placed on the queue by enqueue(). pump() picks the next permitted job, applies its language and
 * looks up cached audio under a key built from engine, voice, language, settings and text;
 * otherwise it synthesizes to a temporary WAV. playFile() then plays the audio with MediaPlayer
 * under transient audio focus and a wake lock. finish() ends every job path: it caches freshly
 * played audio, releases resources, publishes status, answers the callback and pumps again.
 */
package pa.qingdan.voicetest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One shared instance is built from the application context. Most state changes are posted to the
 * main-looper handler, so enqueue, pump, engine callbacks and timeouts run one after another and
 * never overlap.
 */
final class Speech {
    /**
     * These are request codes passed to startActivityForResult. voiceDataResult matches them to
     * tell the check, install and verify steps apart.
     */
    private static final int CHECK_DATA = 29171;
    private static final int INSTALL_DATA = 29172;
    private static final int VERIFY_DATA = 29173;
    private static Speech instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending jobs in arrival order. retryCache puts a job back at the front so it keeps its
     * place.
     */
    private final ArrayDeque<Job> queue = new ArrayDeque<>();
    private final AudioManager audio;
    private final AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    private final VoiceCache cache;
    /**
     * Focus changes only matter while a job owns a player. A transient loss pauses playback and
     * records it in paused, so a later GAIN resumes it. A permanent loss drops the whole queue.
     * Any exception from the player ends the current job.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focus -> handler.post(() -> {
        if (this.player == null || this.current == null) return;
        try {
            if (focus == AudioManager.AUDIOFOCUS_GAIN) {
                this.hasFocus = true;
                if (this.paused) {
                    this.paused = false;
                    this.player.start();
                }
            } else if (focus == AudioManager.AUDIOFOCUS_LOSS) {
                // The queue is cleared before finish so the pump that finish posts finds nothing
                // left to start.
                clearQueue();
                finish("Audio ocupado / 音频被其他应用占用，已停止");
            } else if (focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                if (this.player.isPlaying()) {
                    this.player.pause();
                    this.paused = true;
                }
                status("En pausa / 等待其他音频结束");
            }
        } catch (RuntimeException e) {
            finish("Error de audio / 音频状态异常");
        }
    });
    private TextToSpeech tts;
    /**
     * ready gates pump. failed makes get() replace this instance. closed is set only by close()
     * and makes matches() reject late callbacks.
     */
    private boolean ready;
    private boolean closed;
    private boolean failed;
    private boolean embedded;
    /**
     * This counter increments once per job to build unique utterance ids such as "receipt-1" and
     * "receipt-2".
     */
    private long sequence;
    /**
     * Holds the elapsedRealtime of the last preview request that passed the debounce. It is 0
     * until the first one.
     */
    private long lastPreview;
    /**
     * The job being synthesized or played. While it is non-null, pump starts nothing else.
     */
    private Job current;
    /**
     * The language last applied, so configure() skips voice selection when consecutive jobs share
     * a language.
     */
    private String configuredLanguage;
    private MediaPlayer player;
    private AudioFocusRequest focusRequest;
    private PowerManager.WakeLock wakeLock;
    private File audioFile;
    private String cacheKey;
    /**
     * When true, audioFile belongs to the cache, and releaseAudio must not delete it.
     */
    private boolean cachedFile;
    private boolean hasFocus;
    private boolean paused;
    /**
     * The single pending timeout. Each armDeadline call replaces the previous one.
     */
    private Runnable deadline;

    private Speech(Context context) {
        this.context = context;
        // The cache lives under the files directory, not the cache directory, so the startup sweep
        // below never touches it.
        cache = new VoiceCache(new File(context.getFilesDir(), "voice-cache-v1"));
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Temporary WAVs left by an earlier process are removed. They carry the same
        // "receipt-voice-" prefix that pump uses for createTempFile.
        File[] olds = context.getCacheDir().listFiles();
        if (olds != null) for (File old : olds) if (old.getName().startsWith("receipt-voice-")) old.delete();
        // Any voice_mode other than "system", including an unset one, selects the embedded voice.
        embedded = !"system".equals(prefs(context).getString("voice_mode", "embedded"));
        if (embedded) {
            status("Preparando voces integradas / 正在准备内置离线语音");
            // On error the instance is marked failed and waiting callers get false. On success,
            // pump starts anything queued during preparation.
            EmbeddedVoice.prepare(context, error -> {
                if (closed) return;
                if (error != null) {
                    failed = true;
                    status("No se pudo preparar la voz / 内置语音准备失败，请重试: " + error);
                    clearQueue();
                    return;
                }
                ready = true;
                prefs(context).edit().putString("voice_setup_status", "ready")
                        .putString("tts_active_engine", "boyin.embedded.espeak")
                        .putBoolean("tts_network_voice", false).apply();
                status("Voces sin conexión listas / 内置离线语音已就绪");
                pump();
            });
            return;
        }
        String engine = prefs(context).getString("tts_engine", "");
        // The init callback is posted to the handler so initialized() runs serially with the rest
        // of the state changes.
        TextToSpeech.OnInitListener initListener = status -> handler.post(() -> initialized(status));
        try {
            tts = engine.isEmpty() ? new TextToSpeech(context, initListener) : new TextToSpeech(context, initListener, engine);
        } catch (RuntimeException e) {
            failed = true;
            status("Motor no disponible / 语音引擎不可用");
        }
        // This is a 15-second watchdog. If the engine reports neither success nor failure in time,
        // it is shut down and marked failed, so the next get() builds a fresh instance.
        handler.postDelayed(() -> {
            if (!ready && !closed && !failed) {
                failed = true;
                clearQueue();
                if (tts != null) tts.shutdown();
                status("Motor sin respuesta / 语音引擎初始化超时，请选择其他引擎");
            }
        }, 15_000);
    }

    /**
     * A closed or failed instance is replaced, so a broken engine is retried on the next call
     * rather than kept.
     */
    static synchronized Speech get(Context context) {
        if (instance == null || instance.closed || instance.failed) {
            if (instance != null) instance.close();
            instance = new Speech(context.getApplicationContext());
        }
        return instance;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("receipts", Context.MODE_PRIVATE);
    }

    /**
     * This never creates an instance. It only stops one that already exists.
     */
    static void stopExisting() {
        if (instance != null) instance.stop();
    }

    /**
     * Progress and errors are published only through the "voice_status" preference, written
     * asynchronously with apply().
     */
    void status(String value) {
        prefs(context).edit().putString("voice_status", value).apply();
    }

    private void initialized(int status) {
        if (closed || failed) return;
        // Any init status other than SUCCESS is terminal for this instance.
        ready = status == TextToSpeech.SUCCESS;
        if (!ready) {
            failed = true;
            clearQueue();
            status("Sin motor de voz / 未找到可用语音引擎，请打开语音设置");
            return;
        }
        // Engine callbacks arrive off the main thread. Each one is posted to the handler and
        // checked with matches(id), so callbacks for cancelled or replaced jobs are ignored.
        // onDone means the file has been written, so playback begins.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { handler.post(() -> { if (matches(id)) playFile(id); }); }
            @Override public void onError(String id) {
                handler.post(() -> { if (matches(id)) finish("Error al generar voz / 语音生成失败，请切换语音引擎"); });
            }
            @Override public void onError(String id, int code) {
                handler.post(() -> {
                    if (!matches(id)) return;
                    // The raw code is kept in "voice_error_code". configure() removes it once a
                    // voice is successfully selected.
                    prefs(context).edit().putInt("voice_error_code", code).apply();
                    String message = code == TextToSpeech.ERROR_NOT_INSTALLED_YET
                            ? "Falta descargar la voz / 所选语音包尚未下载完成"
                            : code == TextToSpeech.ERROR_NETWORK || code == TextToSpeech.ERROR_NETWORK_TIMEOUT
                            ? "Voz en línea sin conexión / 在线语音连接失败，请使用已安装的离线语音包"
                            : code == TextToSpeech.ERROR_OUTPUT
                            ? "Error de salida de voz / 语音输出失败"
                            : "Error al generar voz / 语音生成失败，错误码 " + code;
                    finish(message);
                });
            }
        });
        // The chosen engine is the one this instance was built with; the default stands only when
        // none was chosen.
        String engine = prefs(context).getString("tts_engine", "");
        prefs(context).edit().putString("tts_active_engine",
                engine.isEmpty() ? String.valueOf(tts.getDefaultEngine()) : engine).apply();
        pump();
    }

    static String phrase(String provider, long cents, String language, boolean needsHeadphones) {
        return SpeechRules.phrase(provider, cents, language);
    }

    void speak(String provider, long cents, boolean preview) { speak(provider, cents, preview, null); }

    /**
     * A local announcement, or with preview true a voice sample.
     */
    void speak(String provider, long cents, boolean preview, String payer) {
        enqueue(provider, cents, preview, payer, null);
    }

    /**
     * Remote jobs are never previews. Having a completion is what makes them remote, which gates
     * them on Relay.receive instead of the "enabled" switch.
     */
    void speakRemote(String provider, long cents, String payer, Completion completion) {
        enqueue(provider, cents, false, payer, completion);
    }

    private void enqueue(String provider, long cents, boolean preview, String payer, Completion completion) {
        handler.post(() -> {
            // Callers refused here always get done(false), so a completion is answered on every
            // rejection path except the preview debounce, where only previews, which carry no
            // completion, return early.
            if (!Membership.allowed(context)) {
                status("Membresía inactiva o vencida. Contacta en Quejas y sugerencias para activarla. / 会员未开通或已到期，请通过投诉建议联系开通。");
                if (completion != null) completion.done(false);
                return;
            }
            // A closed instance or a negative amount is always refused. Previews bypass both the
            // enabled switch and the relay check.
            boolean allowed = closed || cents < 0
                    ? false
                    : preview || (completion != null ? Relay.receive(context) : prefs(context).getBoolean("enabled", false));
            if (!allowed) {
                if (completion != null) completion.done(false);
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // Previews are debounced. A request at 400 ms after an accepted one at 0 ms is
            // dropped, while one at 700 ms passes. lastPreview advances even if the next check
            // drops the request.
            if (preview && lastPreview > 0 && now - lastPreview < 600) return;
            if (preview) lastPreview = now;
            // At most one preview may be playing or queued at a time.
            if (preview && ((current != null && current.preview) || hasPendingPreview())) return;
            if (failed) {
                status("Motor no disponible / 语音引擎不可用");
                if (completion != null) completion.done(false);
                return;
            }
            // The language is captured now, so changing the setting later does not affect jobs
            // already queued.
            Job job = new Job(provider, cents,
                    prefs(context).getString("language", "es-PA"), preview,
                    "receipt-" + (++sequence), payer);
            job.remote = completion != null;
            job.callback = completion;
            queue.add(job);
            pump();
        });
    }

    interface Completion { void done(boolean played); }

    /**
     * Every asynchronous callback passes through this id check. That is why clearing current or
     * closing instantly orphans pending engine and player events.
     */
    private boolean matches(String id) { return !closed && current != null && current.id.equals(id); }
    private boolean hasPendingPreview() { for (Job job : queue) if (job.preview) return true; return false; }

    private void pump() {
        if (!ready || closed || current != null) return;
        if (!Membership.allowed(context)) {
            status("Membresía inactiva o vencida. Contacta en Quejas y sugerencias para activarla. / 会员未开通或已到期，请通过投诉建议联系开通。");
            // When membership lapses, queued jobs are kept and pump retries every second until it
            // passes.
            if (!queue.isEmpty()) handler.postDelayed(this::pump, 1_000);
            return;
        }
        // Switches are rechecked at dequeue time because they may have changed while the job
        // waited. Rejected jobs are answered with done(false) and skipped.
        while (!queue.isEmpty()) {
            Job job = queue.remove();
            if (job.preview || (job.remote ? Relay.receive(context)
                    : prefs(context).getBoolean("enabled", false))) { current = job; break; }
            if (job.callback != null) job.callback.done(false);
        }
        if (current == null) return;
        // With media volume at zero, the job ends without synthesizing. finish posts pump, so the
        // next job is checked the same way.
        if (audio == null || audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            finish("Silenciado / 媒体音量为零");
            return;
        }
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (power != null) {
                // The 90-second timeout makes the lock expire even if releaseAudio never runs.
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "qingdan:receipt-voice");
                wakeLock.acquire(90_000);
            }
            if (!configure(current.language)) {
                finish("yue-HK".equals(current.language) ? "Voz cantonesa no disponible / 当前语音引擎没有可用粤语，请安装粤语语音包并选择对应引擎" : "Falta voz del idioma / 缺少所选语言的语音包，请打开语音设置");
                return;
            }
            String spoken = SpeechRules.phrase(current.bank, current.cents, current.language, current.payer);
            String engine = embedded ? "boyin.embedded.espeak-1.52.0" :
                    (prefs(context).getString("tts_engine", "").isEmpty() ? tts.getDefaultEngine()
                            : prefs(context).getString("tts_engine", ""));
            // The key covers the engine, the voice just stored by configure, the language, the
            // fixed rate and pitch, and the final text. Changing any one of them produces a
            // different cache entry.
            cacheKey = VoiceCache.key("boyin-audio-v1", engine,
                    prefs(context).getString("tts_voice", ""), current.language,
                    embedded ? "rate=165;pitch=50;volume=85" : "rate=.95;pitch=1", spoken);
            // A job already retried skips the lookup to force fresh synthesis after a broken
            // cached file.
            audioFile = current.cacheRetried ? null : cache.get(cacheKey);
            cachedFile = audioFile != null;
            prefs(context).edit().putBoolean("voice_cache_hit", cachedFile).apply();
            if (cachedFile) { playFile(current.id); return; }
            // This temporary file is deleted by releaseAudio unless the job has switched to a
            // cached file.
            audioFile = File.createTempFile("receipt-voice-", ".wav", context.getCacheDir());
            String id = current.id;
            // Synthesis gets 30 seconds. playFile replaces this deadline with its loading and
            // playback deadlines.
            armDeadline(id, 30_000, "Tiempo de espera / 语音生成超时，请换用本地语音包");
            status("Preparando voz / 正在生成语音");
            if (embedded) {
                File output = audioFile;
                // The file is captured locally so the callback can still delete it if the job was
                // cancelled, since releaseAudio has already nulled audioFile by then.
                EmbeddedVoice.speak(context, current.language, spoken, output, error -> {
                    if (!matches(id)) { output.delete(); return; }
                    if (error != null) finish("Error de voz integrada / 内置语音生成失败: " + error);
                    else playFile(id);
                });
                return;
            }
            int result = tts.synthesizeToFile(spoken, new Bundle(), audioFile, id);
            // Only an immediate ERROR is handled here. Otherwise the utterance listener continues
            // the job.
            if (result == TextToSpeech.ERROR) finish("No se pudo generar voz / 引擎不支持生成语音，请切换引擎");
        } catch (Exception e) {
            finish("Error de voz / 语音失败: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Returns false when no usable voice exists. configuredLanguage is then left unchanged, so the
     * next job tries again.
     */
    private boolean configure(String language) {
        if (language.equals(configuredLanguage)) return true;
        if (embedded) {
            String voice = EmbeddedVoice.voice(language);
            // Embedded mode only needs a voice mapped to the language. The name is stored with an
            // "embedded:" prefix.
            if (voice == null) return false;
            prefs(context).edit().putString("tts_voice", "embedded:" + voice)
                    .putBoolean("tts_network_voice", false).remove("voice_error_code").apply();
            configuredLanguage = language; return true;
        }
        // voices() fills this map as it lists voices, so loadVoice can resolve only names that
        // voices() has already returned.
        Map<String, Voice> available = new HashMap<>();
        VoiceSelector.Choice choice = VoiceSelector.select(new VoiceSelector.Engine() {
            @Override public List<VoiceSelector.Choice> voices() {
                List<VoiceSelector.Choice> result = new ArrayList<>();
                Set<Voice> raw = tts.getVoices();
                StringBuilder installed = new StringBuilder();
                if (raw != null) for (Voice voice : raw) {
                    available.put(voice.getName(), voice);
                    result.add(choice(voice));
                    // A summary of locales, marked online or local, is built for the
                    // "tts_available_locales" preference and stops growing once it passes 2,000
                    // characters.
                    if (installed.length() < 2_000) installed.append(voice.getLocale().toLanguageTag())
                            .append(voice.isNetworkConnectionRequired() ? "(online)" : "(local)").append(" ");
                }
                prefs(context).edit().putString("tts_available_locales", installed.toString()).apply();
                return result;
            }
            @Override public boolean loadVoice(String name) {
                Voice voice = available.get(name);
                return voice != null && tts.setVoice(voice) == TextToSpeech.SUCCESS;
            }
            @Override public int available(Locale locale) { return tts.isLanguageAvailable(locale); }
            @Override public int loadLanguage(Locale locale) { return tts.setLanguage(locale); }
            // Without a Voice object, a Choice is built from the engine's current language, with
            // network and not-installed flags read from its features and quality 0.
            @Override public VoiceSelector.Choice current() {
                Voice voice = tts.getVoice();
                if (voice != null) return choice(voice);
                Locale locale = tts.getLanguage();
                if (locale == null) return null;
                Set<String> features = tts.getFeatures(locale);
                return new VoiceSelector.Choice(locale.toString(), locale,
                        features != null && features.contains(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS),
                        features != null && features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED),
                        0);
            }
        }, language);
        if (choice == null) return false;
        prefs(context).edit().putString("tts_voice", choice.name)
                .putBoolean("tts_network_voice", choice.network).remove("voice_error_code").apply();
        // These values match the "rate=.95;pitch=1" part of the cache key.
        tts.setSpeechRate(.95f); tts.setPitch(1f);
        configuredLanguage = language;
        return true;
    }

    /**
     * Converts a platform Voice into a Choice. A voice reporting the not-installed feature is
     * flagged so it can be told apart from a ready one.
     */
    private static VoiceSelector.Choice choice(Voice voice) {
        Set<String> features = voice.getFeatures();
        return new VoiceSelector.Choice(voice.getName(), voice.getLocale(),
                voice.isNetworkConnectionRequired(),
                features != null && features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED),
                voice.getQuality());
    }

    /**
     * Focus is transient for the length of one announcement. On API 26 and up, the request is kept
     * in focusRequest so releaseAudio can abandon exactly that request. setWillPauseWhenDucked
     * routes ducking to the listener, which pauses.
     */
    private boolean requestFocus() {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attributes).setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener, handler).build();
            result = audio.requestAudioFocus(focusRequest);
        } else {
            result = audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return hasFocus;
    }

    private void playFile(String id) {
        if (!matches(id)) return;
        // A missing or empty file from the cache triggers one resynthesis through retryCache. A
        // freshly synthesized empty file ends the job.
        if (audioFile == null || audioFile.length() == 0) {
            if (!retryCache()) finish("Voz vacía / 引擎返回空音频");
            return;
        }
        try {
            // The player is created and prepared before focus is requested. Focus is taken only
            // once preparation succeeds.
            player = new MediaPlayer();
            player.setAudioAttributes(attributes);
            player.setDataSource(audioFile.getAbsolutePath());
            float gain = SpeechRules.gain(prefs(context).getInt("voice_gain", 85));
            player.setVolume(gain, gain);
            player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            // Only completion of the current player for the current job counts. Passing true makes
            // finish cache the file and report success.
            player.setOnCompletionListener(done -> { if (matches(id) && player == done) finish("Reproducido / 已播报", true); });
            // Returning true marks the error as handled, so no completion callback follows it.
            player.setOnErrorListener((failedPlayer, what, extra) -> {
                if (matches(id) && player == failedPlayer && !retryCache()) finish("Error de reproducción / 音频播放失败");
                return true;
            });
            player.setOnPreparedListener(prepared -> {
                if (!matches(id) || player != prepared) return;
                try {
                    if (!requestFocus()) { finish("Audio ocupado / 未取得音频播放权限，请回到软件重试"); return; }
                    player.start();
                    status("Reproduciendo / 正在播报");
                    armDeadline(id, 60_000, "Tiempo de espera / 播放超时，已停止");
                } catch (RuntimeException e) { finish("Error de reproducción / 无法启动播放"); }
            });
            // Loading gets 15 seconds. Once playback starts, this deadline is replaced by a
            // 60-second one.
            armDeadline(id, 15_000, "Tiempo de espera / 音频加载超时");
            player.prepareAsync();
        } catch (Exception e) {
            if (!retryCache()) finish("Error de reproducción / 无法读取语音: " + e.getClass().getSimpleName());
        }
    }

    private void armDeadline(String id, long millis, String message) {
        if (deadline != null) handler.removeCallbacks(deadline);
        // The engine is stopped as well, in case synthesis is still running when the timeout
        // fires.
        deadline = () -> { if (matches(id)) { if (tts != null) tts.stop(); finish(message); } };
        handler.postDelayed(deadline, millis);
    }

    /**
     * Can be called repeatedly, because each resource is checked before it is released and then
     * nulled. Focus is abandoned whenever it was granted or a request object exists.
     */
    private void releaseAudio() {
        if (deadline != null) { handler.removeCallbacks(deadline); deadline = null; }
        if (player != null) { player.release(); player = null; }
        if (audioFile != null) { if (!cachedFile) audioFile.delete(); audioFile = null; }
        cachedFile = false;
        cacheKey = null;
        if (audio != null && (hasFocus || focusRequest != null)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
            else audio.abandonAudioFocus(focusListener);
        }
        focusRequest = null;
        hasFocus = false; paused = false;
        if (wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        }
    }

    private void finish(String value) {
        finish(value, false);
    }

    /**
     * fileAlreadyOwned is true only after playback completes. The cache is offered the synthesized
     * file before releaseAudio deletes the temporary one. current is cleared first so late
     * callbacks fail matches().
     */
    private void finish(String value, boolean fileAlreadyOwned) {
        Job finished = current;
        if (fileAlreadyOwned && !cachedFile && audioFile != null && cacheKey != null) {
            boolean saved = cache.put(cacheKey, audioFile);
            prefs(context).edit().putBoolean("voice_cache_saved", saved).apply();
        }
        current = null;
        releaseAudio();
        status(value);
        // Only previews that did not play show their message as a toast.
        if (!fileAlreadyOwned && finished != null && finished.preview) Toast.makeText(context, Ui.clean(context, value), Toast.LENGTH_LONG).show();
        // The callback receives true only for a completed playback.
        if (finished != null && finished.callback != null) finished.callback.done(fileAlreadyOwned);
        // Pump is posted rather than called, so the callback and status write finish before the
        // next job starts.
        handler.post(this::pump);
    }

    // A broken cached file is dropped once and the job is requeued to synthesize it again.
    private boolean retryCache() {
        // Returns false for freshly synthesized audio or a second failure, leaving the caller to
        // finish the job.
        if (!cachedFile || current == null || current.cacheRetried) return false;
        Job retry = current;
        retry.cacheRetried = true;
        cache.remove(cacheKey);
        current = null;
        releaseAudio();
        queue.addFirst(retry);
        handler.post(this::pump);
        return true;
    }

    static void clearCache(Context context) {
        new VoiceCache(new File(context.getFilesDir(), "voice-cache-v1")).clear();
    }

    private void clearQueue() {
        // Every queued caller is told false before the jobs are dropped.
        for (Job job : queue) if (job.callback != null) job.callback.done(false);
        queue.clear();
    }

    private void cancelCurrent() {
        if (current != null && current.callback != null) current.callback.done(false);
        current = null;
    }

    /**
     * Posted so it runs after enqueues already posted. The instance stays usable for later
     * requests.
     */
    void stop() {
        handler.post(() -> {
            clearQueue(); cancelCurrent();
            if (tts != null) tts.stop();
            releaseAudio(); status("Detenido / 已停止");
        });
    }

    /**
     * closed is set first so pending callbacks fail matches(). removeCallbacksAndMessages drops
     * this instance's queued pumps, timeouts and posted enqueues.
     */
    private void close() {
        closed = true;
        clearQueue();
        cancelCurrent();
        handler.removeCallbacksAndMessages(null);
        releaseAudio();
        if (tts != null) tts.shutdown();
    }

    /**
     * Embedded mode resets the embedded voice and builds a fresh instance, which prepares it
     * again. In system mode with no chosen engine, an instance is created just to read the default
     * engine, then closed so the check runs without a live engine.
     */
    static void prepareVoiceData(Activity activity) {
        if (!"system".equals(prefs(activity).getString("voice_mode", "embedded"))) {
            if (instance != null) { instance.close(); instance = null; }
            EmbeddedVoice.reset();
            get(activity);
            return;
        }
        String engine = prefs(activity).getString("tts_engine", "");
        if (engine.isEmpty()) {
            TextToSpeech speech = get(activity).tts;
            if (speech != null) engine = speech.getDefaultEngine();
        }
        if (instance != null) { instance.close(); instance = null; }
        prefs(activity).edit().putString("voice_setup_engine", engine == null ? "" : engine)
                .putString("voice_setup_status", "checking").apply();
        openVoiceData(activity, TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, CHECK_DATA);
    }

    /**
     * The intent targets the recorded engine package. If no engine is recorded, or the engine
     * lacks the activity, the system voice settings open instead.
     */
    private static void openVoiceData(Activity activity, String action, int request) {
        String engine = prefs(activity).getString("voice_setup_engine", "");
        if (engine.isEmpty()) {
            prefs(activity).edit().putString("voice_setup_status", "missing engine").apply();
            PermissionHelp.voiceSettings(activity);
            return;
        }
        try {
            activity.startActivityForResult(new Intent(action).setPackage(engine), request);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            prefs(activity).edit().putString("voice_setup_status", "unsupported").apply();
            Toast.makeText(activity, Ui.clean(activity, "Usa los ajustes del motor / 请在系统语音设置中安装该引擎的语言数据"), Toast.LENGTH_LONG).show();
            PermissionHelp.voiceSettings(activity);
        }
    }

    /**
     * Returns false for unrelated request codes. The flow: a CHECK pass marks ready and rebuilds
     * the instance, while a CHECK failure launches INSTALL. Any INSTALL result leads to a VERIFY
     * check. A VERIFY failure records "missing data".
     */
    static boolean voiceDataResult(Activity activity, int request, int result) {
        if (request != CHECK_DATA && request != INSTALL_DATA && request != VERIFY_DATA) return false;
        if (request == INSTALL_DATA) openVoiceData(activity, TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, VERIFY_DATA);
        else if (result == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            prefs(activity).edit().putString("voice_setup_status", "ready")
                    .putString("voice_status", "Voz preparada / 语音数据已准备好，请试听").apply();
            if (instance != null) { instance.close(); instance = null; }
            get(activity);
        } else if (request == CHECK_DATA) {
            prefs(activity).edit().putString("voice_setup_status", "installing").apply();
            openVoiceData(activity, TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, INSTALL_DATA);
        } else {
            prefs(activity).edit().putString("voice_setup_status", "missing data")
                    .putString("voice_status", "Faltan datos / 语音数据尚未准备好，请重试安装语音数据").apply();
        }
        return true;
    }

    static void engines(Activity activity) {
        PackageManager manager = activity.getPackageManager();
        Intent query = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        List<ResolveInfo> services = manager.queryIntentServices(query, 0);
        // Index 0 is the embedded voice and index 1 is the phone default. Engine services follow,
        // so item 3 selects services.get(1).
        String[] names = new String[services.size() + 2];
        names[0] = Ui.t(activity, "Voces integradas sin conexión", "内置离线语音");
        names[1] = Ui.t(activity, "Voz predeterminada del teléfono", "手机默认语音");
        for (int i = 0; i < services.size(); i++)
            names[i + 2] = services.get(i).loadLabel(activity.getPackageManager()).toString();
        new AlertDialog.Builder(activity).setTitle(Ui.t(activity, "Elegir motor de voz", "选择语音引擎"))
                .setItems(names, (dialog, which) -> {
                    // commit() writes synchronously, so the rebuilt instance reads the new choice.
                    // The phone-default item stores an empty engine and selects system mode.
                    prefs(activity).edit().putString("voice_mode", which == 0 ? "embedded" : "system")
                            .putString("tts_engine", which < 2 ? "" : services.get(which - 2).serviceInfo.packageName).commit();
                    if (instance != null) { instance.close(); instance = null; }
                    if (which == 0) get(activity); else prepareVoiceData(activity);
                })
                .setNegativeButton(Ui.t(activity, "Cerrar", "关闭"), null).show();
    }

    /**
     * remote and callback are set after construction, and cacheRetried flips at most once per
     * job.
     */
    private static final class Job {
        final String bank, language, id, payer;
        final long cents;
        final boolean preview;
        boolean remote;
        boolean cacheRetried;
        Completion callback;
        Job(String bank, long cents, String language, boolean preview, String id, String payer) {
            this.bank = bank; this.cents = cents; this.language = language; this.preview = preview; this.id = id; this.payer = payer;
        }
    }
}
