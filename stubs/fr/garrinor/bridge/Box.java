/*
 * Stand-in for the sound-meter box, an ESP32 running PulseBLE: a device that can't be had here.
 * It advertises its service to Robolectric's LE scanner and joins the BluetoothGatt that the app
 * opens; connection, discovery and MTU go through Robolectric's own shadow. Reads and writes are
 * handed to it by Link and answered later on the main looper through the app's callback, with
 * values computed from what was written to it. A verified firmware image makes it restart on the
 * new version.
 */
package fr.garrinor.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Box {
  static final UUID SERVICE = UUID.fromString("8715fd10-aa70-44f6-8a26-41205836b773");
  static final UUID DATA = UUID.fromString("8715fd11-aa70-44f6-8a26-41205836b773");
  static final UUID UPDATE = UUID.fromString("8715fd12-aa70-44f6-8a26-41205836b773");
  static final int MAGIC = 0x584D4450;
  /** The box in range, to which Link hands the app's reads and writes. */
  static Box current;

  final boolean updatable;
  final BluetoothDevice device;
  final Handler air = new Handler(Looper.getMainLooper());
  int version;
  /** silent: reads and writes are taken but never answered; refuse: the status of every write;
   * space: the bytes its update partition holds. */
  boolean silent;
  int refuse, space = 1966080;
  int scale = 100, position, clicks, longs, peaks, calibrations;
  int status, confirmed;
  byte[] header, body;
  BluetoothGatt link;

  /** A box with that firmware version; an older firmware has no update characteristic. */
  Box(BluetoothAdapter adapter, int version, boolean updatable) {
    this.version = version;
    this.updatable = updatable;
    device = adapter.getRemoteDevice("24:0A:C4:5E:11:D0");
    shadowOf(device).setGattConnectionInterceptor(this::join);
    // Advertising: flags, then the complete list of 128-bit service UUIDs, little-endian.
    ByteBuffer ad = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
    ad.put(new byte[] { 2, 1, 6, 17, 7 });
    ad.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
        ScanRecord.parseFromBytes(ad.array()), -58, SystemClock.elapsedRealtimeNanos()));
    current = this;
  }

  void join(BluetoothGatt gatt) {
    link = gatt;
    BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    int access = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
    int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
    service.addCharacteristic(new BluetoothGattCharacteristic(DATA, access, permissions));
    if (updatable) service.addCharacteristic(new BluetoothGattCharacteristic(UPDATE, access, permissions));
    ShadowBluetoothGatt shadow = Shadow.extract(gatt);
    shadow.addDiscoverableService(service);
    air.post(() -> shadow.notifyConnection(device.getAddress()));
  }

  /** The box ends the link, as a restart or going out of range does. */
  void drop() {
    if (link == null) return;
    ShadowBluetoothGatt shadow = Shadow.extract(link);
    link = null;
    shadow.notifyDisconnection(device.getAddress());
  }

  /** A person at the box: the wheel turned by steps, then a click or a long press. */
  void turn(int steps) { position += steps; }
  void press(boolean held) { if (held) longs++; else clicks++; }

  /** The microphone: a level that changes with time, scaled, a peak counted at 90 % and above. */
  int level() {
    double mic = 0.5 + 0.45 * Math.sin(SystemClock.uptimeMillis() / 900.0);
    int level = (int) Math.min(100, mic * scale);
    if (level >= 90) peaks++;
    return level;
  }

  boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic item) {
    return answer(gatt, () -> {
      byte[] value;
      if (DATA.equals(item.getUuid())) {
        value = new byte[] { (byte) level(), (byte) scale, (byte) position, (byte) (position >> 8),
            (byte) clicks, (byte) longs, (byte) peaks, 1 };
      } else {
        value = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
            .put((byte) status).putInt(version).putInt(confirmed).array();
      }
      item.setValue(value);
      callback(gatt).onCharacteristicRead(gatt, item, value, BluetoothGatt.GATT_SUCCESS);
    });
  }

  boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic item) {
    byte[] value = item.getValue().clone();
    return answer(gatt, () -> {
      if (refuse == BluetoothGatt.GATT_SUCCESS) {
        if (DATA.equals(item.getUuid())) scale = value[0] & 255;
        else receive(value);
      }
      callback(gatt).onCharacteristicWrite(gatt, item, refuse);
    });
  }

  /** An update write: the calibration command, a firmware header, or a block at its offset. */
  void receive(byte[] value) {
    ByteBuffer in = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
    if (value.length == 1 && value[0] == 'C') {
      calibrations++;
    } else if (value.length == 108) {
      int magic = in.getInt(), next = in.getInt(), length = in.getInt();
      boolean fits = magic == MAGIC && next > 0 && length > 0;
      header = fits ? value : null;
      body = fits ? new byte[length] : null;
      status = fits ? 1 : 4;
      confirmed = 0;
    } else if (status == 1 && value.length > 4) {
      int at = in.getInt(), n = value.length - 4;
      if (at < 0 || at + n > body.length || at + n > space) { status = 4; return; }
      System.arraycopy(value, 4, body, at, n);
      if (at == confirmed) confirmed += n;
      if (confirmed < body.length) return;
      if (!Arrays.equals(sha256(body), Arrays.copyOfRange(header, 12, 44))) { status = 4; return; }
      status = 2;
      // The image is verified: the box restarts on it a moment later.
      air.postDelayed(() -> {
        version = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
        status = 0;
        confirmed = 0;
        drop();
      }, 1500);
    } else {
      status = 4;
    }
  }

  static byte[] sha256(byte[] data) {
    try { return MessageDigest.getInstance("SHA-256").digest(data); }
    catch (Exception e) { throw new IllegalStateException(e); }
  }

  boolean answer(BluetoothGatt gatt, Runnable reply) {
    if (gatt != link) return false;
    if (!silent) air.postDelayed(() -> { if (gatt == link) reply.run(); }, 8);
    return true;
  }

  static android.bluetooth.BluetoothGattCallback callback(BluetoothGatt gatt) {
    return ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
  }

  /** Robolectric's BluetoothGatt shadow, with the reads and writes handed to the box in range. */
  @Implements(BluetoothGatt.class)
  public static class Link extends ShadowBluetoothGatt {
    @RealObject BluetoothGatt real;

    @Implementation protected boolean readCharacteristic(BluetoothGattCharacteristic item) {
      return current != null && current.read(real, item);
    }

    @Implementation protected boolean writeCharacteristic(BluetoothGattCharacteristic item) {
      return current != null && current.write(real, item);
    }
  }
}
