/*
 * Runs a single-screen Android client that scans for a BLE device advertising one service,
 * connects, and keeps polling an 8-byte status characteristic to show a level meter, a peak count
 * and encoder and display diagnostics, writing a one-byte scale when the slider moves. A second
 * characteristic carries a 9-byte version and progress record, a one-byte calibration command and
 * a firmware transfer: a 108-byte header, then offset-prefixed blocks in bursts of four, each
 * burst followed by progress polls. Every GATT callback is re-posted to the main-thread handler
 * and checked against the current link, so all state is touched on one thread. GATT operations are
 * chained one at a time through next, push and readUpdate. A background catalog check compares
 * versions and offers app or firmware updates.
 */
package fr.garrinor.bridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

public class Main extends Activity {
    /**
     * The service UUID is both the scan filter and where the two characteristics are looked up.
     * data is read as the 8-byte status and written as the one-byte scale; updateId carries the
     * 9-byte version record and all calibration and firmware writes.
     */
    final UUID service = UUID.fromString("8715fd10-aa70-44f6-8a26-41205836b773");
    final UUID data = UUID.fromString("8715fd11-aa70-44f6-8a26-41205836b773");
    final UUID updateId = UUID.fromString("8715fd12-aa70-44f6-8a26-41205836b773");
    BluetoothLeScanner scanner;
    ScanCallback scan;
    BluetoothGatt g;
    BluetoothGattCharacteristic ch;
    BluetoothGattCharacteristic update;
    TextView status, meter, stats, peaks, fw, gain, news;
    Button btn, cal, action, checkBtn;
    SeekBar slider;
    ProgressBar bar;
    LinearLayout box;
    /**
     * Slider value waiting to be written; 0 means nothing is waiting, which cannot clash with a
     * real value because the slider minimum is 25. While non-zero, polled status does not
     * overwrite the slider.
     */
    int pending = 0;
    boolean calibrationPending, foreground, shownFW, shownApp;
    int localCode;
    String localName;
    Catalog catalog;
    boolean checking, loading;
    /**
     * Transfer phase: 0 while reading the version at connection, 1 after the header is written and
     * the device is polled until ready, 2 while blocks are written, 3 while progress is polled
     * after a burst.
     */
    int stage;
    int polls;
    boolean mtuDone;
    /**
     * chunk is the payload bytes per block, set from the negotiated MTU and left at 0 when
     * negotiation fails or is skipped; offset counts body bytes already handed to writes.
     */
    int chunk = 0, offset;
    byte[] image;
    boolean fwReady, uploading;
    /**
     * current is the device firmware version from the record, -1 until read; burst counts blocks
     * sent since the last progress poll; acked is the latest byte count the device confirmed.
     */
    int current = -1, burst, acked;

    /**
     * All GATT results, delays, polls and timeouts run on this main-thread handler, so stopLink
     * can cancel every one of them in a single call.
     */
    Handler ui = new Handler(Looper.getMainLooper());
    int mint = 0xFF59EFC5, white = 0xFFF5F7FF, muted = 0xFFA6B3CE;
    /**
     * Watchdog re-armed by watch (12 s) and next (4.5 s); if no GATT step re-arms it in time the
     * link is dropped, reporting confirmed bytes when a transfer was running.
     */
    Runnable timeout = () -> stopLink(uploading ? "Pas de réponse. Dernière confirmation : " + acked + " octets." : "Pas de réponse. Reconnecte-toi.");

    // Reads a little-endian 32-bit integer starting at the given index.
    int le(byte[] value, int at) {
        // The top byte needs no mask because shifting by 24 discards its sign-extension bits; e.g.
        // bytes 10 27 00 00 hex give 0x2710 = 10000.
        return (value[at] & 0xFF) | (value[at + 1] & 0xFF) << 8 |
                (value[at + 2] & 0xFF) << 16 | value[at + 3] << 24;
    }

    /**
     * Returns transfer and calibration state to idle: counters, image and stage cleared, update
     * characteristic forgotten, keep-screen-on dropped and the connect button re-enabled.
     * Calibration stays disabled until a version is read again.
     */
    void resetOTA() {
        burst = 0;
        acked = 0;
        fwReady = false;
        current = -1;
        image = null;
        btn.setEnabled(true);
        fw.setText("ESP32   —    •    Android   " + localName);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        uploading = false;
        calibrationPending = false;
        chunk = 0;
        offset = 0;
        stage = 0;
        update = null;
        cal.setEnabled(false);
        cal.setText("Calibrer le micro");
    }

    /**
     * Callbacks arrive off the main thread; each posts its work to ui and first compares gatt with
     * g, so events from a link already closed by stopLink or replaced by a new connection are
     * ignored.
     */
    BluetoothGattCallback cb = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt gatt, int code, int state) {
            ui.post(() -> {
                if (gatt != g) return;
                // A failure status or a disconnect ends the link; a successful connect continues
                // with service discovery, and a refused discovery request also ends it.
                if (code != BluetoothGatt.GATT_SUCCESS || state == BluetoothProfile.STATE_DISCONNECTED) stopLink(uploading ? "Bluetooth coupé après " + acked + " octets confirmés. Reconnecte-toi." : "Connexion perdue • " + code);
                else if (state == BluetoothProfile.STATE_CONNECTED && !gatt.discoverServices()) stopLink("Service inaccessible.");
            });
        }

        @Override public void onServicesDiscovered(BluetoothGatt gatt, int code) {
            ui.post(() -> {
                if (gatt != g) return;
                BluetoothGattService found = gatt.getService(service);
                // The data characteristic is mandatory; without it, or if discovery failed, the
                // link is dropped.
                ch = found == null ? null : found.getCharacteristic(data);
                if (code != BluetoothGatt.GATT_SUCCESS || ch == null) { stopLink("Service incompatible."); return; }
                btn.setText("Déconnecter");
                status.setText("Pulse-DMX   •   Connecté");
                update = found.getCharacteristic(updateId);
                // Without the update characteristic no version is read, current stays -1 and
                // status polling starts at once with the slider usable, while calibration and
                // firmware offers stay unavailable.
                if (update == null) {
                    fw.setText("Ancien firmware • Premier chargement par USB requis");
                    slider.setEnabled(true);
                    next(gatt);
                } else {
                    // The 12 s watchdog covers MTU negotiation. If requestMtu is refused, the
                    // version is read at once with chunk still 0, which later makes offer refuse a
                    // firmware transfer because it needs at least 104.
                    watch();
                    if (!gatt.requestMtu(500)) {
                        mtuDone = true;
                        readUpdate(gatt);
                    }
                }
            });
        }

        @Override public void onMtuChanged(BluetoothGatt gatt, int mtu, int code) {
            ui.post(() -> {
                // Late or repeated MTU results are ignored once the version read has begun.
                if (g != gatt || update == null || stage != 0 || mtuDone) return;
                mtuDone = true;
                // Leaves room for the 3-byte ATT write header and the 4-byte offset prefix, capped
                // at 240: an MTU of 247 gives 240, an MTU of 100 gives 93, below the 104 that
                // offer requires; a failed negotiation gives 0.
                chunk = code == BluetoothGatt.GATT_SUCCESS ? Math.min(240, mtu - 7) : 0;
                readUpdate(gatt);
            });
        }

        @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic item, int code) {
            ui.post(() -> {
                if (g != gatt) return;
                // Any rejected write ends the link.
                if (code != BluetoothGatt.GATT_SUCCESS) { stopLink("Écriture refusée • " + code); return; }
                // During a transfer the header write (stage 1) is followed by a version read 250
                // ms later, and each block write calls push for the next block or the end of the
                // burst; the status loop is not resumed here.
                if (updateId.equals(item.getUuid())) {
                    if (uploading) {
                        if (stage == 1) ui.postDelayed(() -> readUpdate(gatt), 250);
                        else push(gatt);
                        return;
                    }
                    // Outside a transfer, a write on this characteristic is the calibration
                    // command; the button comes back after 5.5 s unless stopLink cancels that post
                    // first.
                    cal.setText("Silence pendant 5 s…");
                    ui.postDelayed(() -> { cal.setText("Calibrer le micro"); cal.setEnabled(true); }, 5500);
                }
                // Scale writes and the calibration command both resume the polling loop.
                next(gatt);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic item, int code) {
            // Taken on the callback thread before posting, so the posted code sees the bytes of
            // this read rather than whatever a later operation stores in the characteristic.
            byte[] value = item.getValue();
            ui.post(() -> {
                if (g != gatt) return;
                if (code != BluetoothGatt.GATT_SUCCESS) { stopLink("Erreur de lecture."); return; }
                // Version-record reads go to stateOTA, which schedules what follows; the status
                // loop is not resumed here.
                if (updateId.equals(item.getUuid())) { stateOTA(gatt, value); return; }
            // Status layout: byte 0 level percent, 1 scale, 2-3 signed little-endian position
            // (e.g. 2C 01 hex gives 44 + 256 = 300), 4 and 5 click counts, 6 peaks, 7 display
            // flag. Other lengths are skipped but polling goes on.
            if (value != null && value.length == 8) {
                bar.setProgress(value[0]);
                meter.setText(value[0] + " %");
                peaks.setText("Pics détectés   " + (value[6] & 255));
                // The device scale is shown only when no local change is queued and the slider is
                // not held, so it does not fight the user.
                if (pending == 0 && !slider.isPressed()) {
                    slider.setProgress(value[1] & 255);
                    gain.setText("Échelle   " + (value[1] & 255) + " %");
                }
                stats.setText("Position   " + ((value[2] & 255) + (value[3] << 8)) +
                        "\nClics   " + (value[4] & 255) + "     Longs   " + (value[5] & 255) +
                        "\nOLED   " + (value[7] == 1 ? "initialisé" : "non détecté"));
            }
            next(gatt);
            });
        }
    };

    /**
     * Reads the app version code and name, then adds the update line, a hidden action button and a
     * manual check button, and starts the first check. It needs fw to exist and is called before
     * the remaining labels so these controls sit under the version line. A failed lookup of its
     * own package is turned into a crash.
     */
    @SuppressLint("MissingPermission")
    void updates() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            localCode = (int) info.getLongVersionCode();
            localName = info.versionName;
        } catch (Exception e) { throw new IllegalStateException(e); }
        fw.setText("ESP32   —    •    Android   " + localName);
        news = label("Recherche de mises à jour…", 15, mint);
        action = new Button(this);
        box.addView(action);
        action.setVisibility(android.view.View.GONE);
        checkBtn = new Button(this);
        checkBtn.setText("Vérifier les mises à jour");
        box.addView(checkBtn);
        // A manual check clears the once-only flags so a found update opens its dialog again.
        checkBtn.setOnClickListener(view -> { shownFW = shownApp = false; checkCatalog(); });
        checkCatalog();
    }

    /**
     * Runs Catalog.check on a worker thread; the checking flag prevents overlapping checks, and
     * none start during a download or transfer. Success stores the result and lets refresh decide;
     * failure clears the catalog and leaves Bluetooth usable.
     */
    void checkCatalog() {
        if (checking || loading || uploading) return;
        checking = true;
        checkBtn.setEnabled(false);
        action.setVisibility(android.view.View.GONE);
        news.setText("Vérification en cours…");
        new Thread(() -> {
            try {
                Catalog checked = Catalog.check();
                runOnUiThread(() -> { if (isDestroyed()) return; checking = false; catalog = checked; refresh(); });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    checking = false;
                    checkBtn.setEnabled(true);
                    catalog = null;
                    news.setText("Vérification indisponible. Le Bluetooth reste utilisable.");
                });
            }
        }).start();
    }

    /**
     * foreground gates automatic offers and the start of a queued transfer.
     */
    @Override protected void onResume() { super.onResume(); foreground = true; refresh(); }
    @Override protected void onPause() { foreground = false; super.onPause(); }

    /**
     * Rebuilds the update line; skipped while a check, download or transfer is active or an image
     * is queued. An app update wins when both exist. Firmware needs a known device version below
     * the catalog's and at least minDevice, and an app code at least minCode; e.g. device 3,
     * catalog 5, minDevice 2 gives "ESP32 3 → 5".
     */
    @SuppressLint("MissingPermission")
    void refresh() {
        if (checkBtn == null || checking || loading || uploading || fwReady || isDestroyed() ||
                isFinishing()) return;
        checkBtn.setEnabled(true);
        action.setVisibility(android.view.View.GONE);
        Catalog value = catalog;
        if (value == null) return;
        boolean app = value.code > localCode;
        boolean firmware = current > 0 && current < value.fw &&
                current >= value.minDevice && localCode >= value.minCode;
        // current below 0 means no version read yet; a known but older version that failed the
        // prerequisites reads as incompatible; otherwise both sides are current.
        if (!app && !firmware) {
            news.setText(current < 0 ? "Android à jour • Connecte le boîtier pour le vérifier" :
                    current < value.fw ? "Version incompatible • Vérifie les prérequis" :
                    "Application et boîtier à jour");
            return;
        }
        String target = app ? "Android " + localName + " → " + value.name :
                "ESP32 " + current + " → " + value.fw;
        news.setText("Mise à jour disponible   •   " + target);
        action.setVisibility(android.view.View.VISIBLE);
        action.setText("Voir la mise à jour");
        action.setOnClickListener(view -> offer(value, app, target));
        // The dialog opens by itself once per kind while in the foreground; after that the action
        // button reopens it.
        if (foreground && (app ? !shownApp : !shownFW)) offer(value, app, target);
    }

    /**
     * The link in use now is captured so a download finishing after a reconnect cannot start a
     * transfer on another connection. On confirm, the selection must still be the stored catalog
     * and nothing busy; firmware also needs that same link, a known version, blocks of at least
     * 104 bytes and an enabled calibration button, which is off during calibration or before the
     * version read.
     */
    @SuppressLint("MissingPermission")
    void offer(Catalog selected, boolean app, String target) {
        if (app) shownApp = true; else shownFW = true;
        BluetoothGatt selectedLink = g;
        new AlertDialog.Builder(this).setTitle(target).setMessage(selected.notes +
                "\n\n" + (app ? "L’application sera mise à jour. Android peut demander confirmation. Rouvre ensuite Pulse DMX OTA pour vérifier le boîtier." : "Le boîtier va redémarrer. Lance le transfert hors spectacle et garde le téléphone à proximité.")).setNegativeButton("Plus tard", null).
                setPositiveButton("Mettre à jour", (dialog, which) -> {
                    if (selected != catalog || checking || loading || uploading || fwReady) return;
                    if (!app && (selectedLink == null || g != selectedLink || current < 0 || chunk < 104 || !cal.isEnabled())) {
                        news.setText("Vérifie la connexion ou attends la fin du calibrage.");
                        return;
                    }
                    // The BLE link is closed before an app install.
                    if (app && (g != null || scanner != null)) stopLink("Bluetooth déconnecté pour l’installation.");
                    loading = true;
                    action.setVisibility(android.view.View.GONE);
                    checkBtn.setEnabled(false);
                    (app ? btn : cal).setEnabled(false);
                    news.setText("Téléchargement et vérification…");
                    new Thread(() -> {
                        try {
                            // The firmware path keeps the bytes from selected.firmware() as the
                            // image; the app path calls Release.fetch.
                            byte[] verified = app ? null : selected.firmware();
                            if (app) Release.fetch(this, selected);
                            runOnUiThread(() -> {
                                if (isDestroyed() || isFinishing()) return;
                                loading = false;
                                btn.setEnabled(true);
                                // Nothing starts if the activity went to the background or the
                                // firmware link changed: calibration is re-enabled only when the
                                // link survived, and refresh shows the offer again.
                                if (!foreground || !app && g != selectedLink) {
                                    if (!app && g == selectedLink) cal.setEnabled(true);
                                    refresh();
                                    return;
                                }
                                // Firmware is only queued through fwReady with the slider locked;
                                // next picks it up on its next tick and starts the transfer.
                                if (app) { refresh(); Release.install(this); }
                                else { image = verified; fwReady = true; slider.setEnabled(false); news.setText("Firmware vérifié • Transfert en cours"); }
                            });
                        } catch (Exception error) {
                            // Calibration returns only if the same link with a known version
                            // remains; the message is set after refresh so refresh does not
                            // replace it.
                            runOnUiThread(() -> { loading = false; btn.setEnabled(true); if (g != null && g == selectedLink && current > 0) cal.setEnabled(true); refresh(); news.setText("Téléchargement ou vérification impossible. Réessaie."); });
                        }
                    }).start();
                }).show();
    }

    /**
     * The 12 s window used around MTU negotiation, version reads and block writes.
     */
    void watch() { ui.removeCallbacks(timeout); ui.postDelayed(timeout, 12000); }

    @SuppressLint("MissingPermission")
    void readUpdate(BluetoothGatt gatt) {
        // Ignores delayed posts from a link already replaced; the reply comes back through
        // onCharacteristicRead into stateOTA.
        if (g != gatt) return;
        watch();
        if (!gatt.readCharacteristic(update)) stopLink("Lecture de version impossible.");
    }

    @SuppressLint("MissingPermission")
    void sendBlock(BluetoothGatt gatt, byte[] block) {
        watch();
        update.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        update.setValue(block);
        if (!gatt.writeCharacteristic(update)) stopLink("Transfert interrompu. Reconnecte-toi.");
    }

    // Sends up to four blocks of the image body (after its 108-byte header), each prefixed with its offset.
    @SuppressLint("MissingPermission")
    void push(BluetoothGatt gatt) {
        // Example with a 1108-byte image and chunk 240: body 1000, blocks at 0, 240, 480 and 720
        // form a burst, then a poll; after CONTINUE a block at 960 carries 40 bytes, offset
        // reaches 1000 and polling resumes.
        int app = image.length - 108;
        // After a full burst or the last block, stage 3 polls the device 20 ms later instead of
        // writing more.
        if (offset >= app || burst >= 4) {
            stage = 3;
            polls = 0;
            ui.postDelayed(() -> readUpdate(gatt), 20);
            return;
        }
        int length = Math.min(chunk, app - offset);
        byte[] block = new byte[length + 4];
        // The offset goes little-endian into the first four bytes, the same order le reads.
        for (int i = 0; i < 4; i++) block[i] = (byte) (offset >>> 8 * i);
        System.arraycopy(image, offset + 108, block, 4, length);
        offset += length;
        burst++;
        sendBlock(gatt, block);
    }

    @SuppressLint("MissingPermission")
    void stateOTA(BluetoothGatt gatt, byte[] value) {
        if (value == null || value.length != 9) { stopLink("Version ESP32 illisible."); return; }
        int firmware = le(value, 1);
        int confirmed = le(value, 5);
        if (stage == 0) {
            current = firmware;
            fw.setText("ESP32   " + firmware + "   •   Android   " + localName);
            cal.setEnabled(true);
            slider.setEnabled(true);
            refresh();
            next(gatt);
            return;
        }
        if (stage == 1) {
            // Status 1 with nothing confirmed means the header was accepted, and blocks start from
            // offset 0; status 4 after at least eight polls is treated as refusal; any other reply
            // is polled again.
            if (value[0] == 1 && confirmed == 0) {
                stage = 2;
                polls = 0;
                status.setText("Écriture confirmée   0 %");
                push(gatt);
                return;
            }
            if (value[0] == 4 && polls >= 8) {
                stopLink("Initialisation refusée avant transfert. Redémarre le boîtier et reconnecte-toi.");
                return;
            }
        } else if (stage == 3) {
            int application = image.length - 108;
            // ERROR aborts, CONTINUE sends the next burst, DONE finishes, any other value polls
            // again; a confirmed count going backwards also aborts.
            int decision = Progress.decide(value[0], confirmed, offset, application);
            if (decision == Progress.ERROR || confirmed < acked) {
                stopLink("ESP32 " + current + " • " + Progress.failure(confirmed, application) + " Reconnecte-toi.");
                return;
            }
            acked = confirmed;
            // E.g. 480 of 1000 bytes confirmed shows 48 %.
            status.setText(confirmed == application ? "Vérification finale…" :
                    "Écriture confirmée   " + confirmed * 100 / application + " %");
            if (decision == Progress.CONTINUE) { stage = 2; burst = 0; push(gatt); return; }
            if (decision == Progress.DONE) {
                // stopLink comes first and the restart post after it, because stopLink clears
                // every pending handler message; the reconnect after 6 s happens only if no link
                // was opened meanwhile.
                stopLink("Firmware vérifié. Redémarrage de l’ESP32…");
                ui.postDelayed(() -> { if (g == null && scanner == null && !isFinishing()) startLink(); }, 6000);
                return;
            }
        }
        // Gives up after 50 rereads spaced 180 ms apart, about 9 s; polls restarts at 0 when stage
        // 2 or 3 begins.
        if (++polls > 50) { stopLink("Mise à jour sans réponse. Reconnecte-toi."); return; }
        ui.postDelayed(() -> readUpdate(gatt), 180);
    }

    /**
     * E.g. a density of 2.0 turns 24 into 48 pixels.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Each label is appended to box, so the order of calls in onCreate is the screen order.
     */
    TextView label(String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setPadding(0, dp(9), 0, dp(6));
        box.addView(view);
        return view;
    }

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        android.widget.ScrollView root = new android.widget.ScrollView(this);
        root.setBackgroundColor(0xFF0C1020);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(24), dp(56), dp(24), dp(54));
        root.addView(box);
        setContentView(root);

        label("P U L S E    /    D M X      •      04", 14, mint);
        label("Pulse DMX", 32, white).setTypeface(Typeface.DEFAULT_BOLD);
        status = label("Allume ton ESP32 équipé de PulseBLE.", 16, muted);

        btn = new Button(this);
        btn.setText("Connecter");
        btn.setTextColor(0xFF101529);
        GradientDrawable button = new GradientDrawable();
        button.setColor(mint);
        button.setCornerRadius(dp(15));
        btn.setBackground(button);
        box.addView(btn, -1, dp(54));
        // Connects when idle; otherwise cancels the scan or closes the link.
        btn.setOnClickListener(view -> { if (g == null && scanner == null) startLink(); else stopLink("Déconnecté"); });

        fw = label("ESP32   —   •   APK   0.4", 14, muted);
        updates();
        label("MICRO   /   MAX4466", 14, mint);
        meter = label("— %", 46, white);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(mint));
        box.addView(bar, -1, dp(24));
        peaks = label("Pics détectés   —", 16, muted);
        gain = label("Échelle du vu-mètre", 18, white);
        slider = new SeekBar(this);
        // Range 25-200 percent; next sends it as one byte, so 200 travels as unsigned 0xC8.
        slider.setMin(25);
        slider.setMax(200);
        slider.setProgress(100);
        slider.setEnabled(false);
        box.addView(slider, -1, dp(52));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seek, int value, boolean user) {
                // Only user moves queue a write; slider changes made from polled status do not.
                if (user) { pending = value; gain.setText("Échelle   " + value + " %"); }
            }
            @Override public void onStartTrackingTouch(SeekBar seek) {}
            @Override public void onStopTrackingTouch(SeekBar seek) {}
        });
        cal = new Button(this);
        cal.setText("Calibrer le micro");
        cal.setEnabled(false);
        box.addView(cal);
        cal.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle("Calibrage du micro")
                .setMessage("Garde le silence pendant 5 secondes. Le réglage sera mémorisé.")
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Démarrer", (dialog, which) -> {
                    // Only flags the request; next sends the command on its next tick so it never
                    // overlaps another GATT operation.
                    if (update != null && !uploading) { calibrationPending = true; cal.setEnabled(false); }
                }).show());
        label("MOLETTE   /   OLED", 14, mint);
        stats = label("Position   —\nClics   —     Longs   —", 20, white);
        label("Diagnostic uniquement  ·  Sortie DMX inactive", 14, muted);
    }

    /**
     * Both runtime permissions are needed for scanning and for GATT calls.
     */
    boolean allowed() {
        return checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    @Override public void onRequestPermissionsResult(int code, String[] names, int[] values) {
        super.onRequestPermissionsResult(code, names, values);
        // The permission result re-enters startLink when both are granted.
        if (allowed()) startLink();
        else status.setText("Autorise les appareils à proximité.");
    }

    @SuppressLint("MissingPermission")
    void stopScan() {
        // stopScan needs the scan permission, so it is skipped if revoked; scanner is cleared
        // either way so onScanResult ignores late results.
        if (scanner != null && allowed()) scanner.stopScan(scan);
        scanner = null;
    }

    @SuppressLint("MissingPermission")
    void stopLink(String message) {
        resetOTA();
        mtuDone = false;
        polls = 0;
        ui.removeCallbacksAndMessages(null);
        stopScan();
        if (g != null && allowed()) g.close();
        g = null;
        ch = null;
        pending = 0;
        btn.setText("Connecter");
        status.setText(message);
        slider.setEnabled(false);
        bar.setProgress(0);
        meter.setText("— %");
        stats.setText("Position   —");
        peaks.setText("Pics détectés   —");
        refresh();
    }

    @SuppressLint("MissingPermission")
    void startLink() {
        // Missing permissions are requested first, and the result handler calls back here.
        if (!allowed()) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT}, 1);
            return;
        }
        BluetoothAdapter adapter = getSystemService(BluetoothManager.class).getAdapter();
        if (adapter == null || !adapter.isEnabled()) { status.setText("Active le Bluetooth du téléphone."); return; }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        scan = new ScanCallback() {
            @Override public void onScanResult(int type, ScanResult result) {
                // Only results of the current scan count; stopScan nulls scanner before
                // connectGatt, so only the first result connects.
                if (scanner == null || scan != this) return;
                stopScan();
                status.setText("Connexion…");
                g = result.getDevice().connectGatt(Main.this, false, cb, BluetoothDevice.TRANSPORT_LE);
            }

            @Override public void onScanFailed(int code) {
                if (scan == this) stopLink("Recherche impossible • " + code);
            }
        };
        btn.setText("Annuler");
        status.setText("Recherche de Pulse-DMX…");
        scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(service)).build()),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scan);
        // The 15 s scan timeout acts only while the data characteristic has not been found.
        ui.postDelayed(() -> { if (ch == null) stopLink("ESP32 introuvable. Vérifie PulseBLE."); }, 15000);
    }

    @SuppressLint("MissingPermission")
    void next(BluetoothGatt gatt) {
        if (g != gatt) return;
        ui.removeCallbacks(timeout);
        ui.postDelayed(timeout, 4500);
        ui.postDelayed(() -> {
            if (g != gatt) return;
            if (fwReady) {
                fwReady = false;
                // A queued image that comes up while in the background is dropped and polling goes
                // on.
                if (!foreground) { image = null; slider.setEnabled(true); cal.setEnabled(true); refresh(); next(gatt); return; }
                uploading = true;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                stage = 1;
                btn.setEnabled(false);
                fw.setText("Garde le téléphone à proximité et l’ESP32 alimenté.");
                // A high connection priority shortens intervals for the transfer, while the screen
                // stays on and the connect button is locked.
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                // The 108-byte image header opens the transfer.
                sendBlock(gatt, Arrays.copyOf(image, 108));
                return;
            }
            if (calibrationPending) {
                calibrationPending = false;
                // 'C' asks the device to calibrate the microphone.
                sendBlock(gatt, new byte[]{67});
                return;
            }
            boolean sent;
            if (pending != 0) {
                ch.setValue(new byte[]{(byte) pending});
                // Cleared before the write, so a slider move during the write queues again.
                pending = 0;
                sent = gatt.writeCharacteristic(ch);
            } else {
                sent = gatt.readCharacteristic(ch);
            }
            if (!sent) stopLink("Échange interrompu.");
        }, 135);
    }

    /**
     * Closes the link and cancels all handler posts before the activity is destroyed.
     */
    @Override protected void onDestroy() { stopLink("Fermé"); super.onDestroy(); }
}
