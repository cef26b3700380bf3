/*
 * Stand-in for the H-1 finger vein device itself (hardware that can't be had here).
 * A Robolectric shadow of UsbDeviceConnection: it answers each command that H1Device writes to the
 * bulk OUT endpoint with the response that H1Device.receiveResponse reads from the bulk IN endpoint.
 * plugIn() connects an H-1 to Robolectric's UsbManager.
 */
package com.elbelio.fv.android.h1client.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(UsbDeviceConnection.class)
public class ShadowH1UsbDeviceConnection extends ShadowUsbDeviceConnection {

    // Commands: the first byte, then the parameters
    static final byte CMD_OPEN = 0x01;
    static final byte CMD_CLOSE = 0x02;
    static final byte CMD_LED = 0x10;     // color, pattern, time on, time off
    static final byte CMD_BUZZER = 0x11;  // mode, pattern, number of patterns
    static final byte CMD_CAPTURE = 0x20;

    // Response codes
    static final byte RES_OK = 0x00;
    static final byte RES_NO_FINGER = 0x01;
    static final byte RES_REFUSED = (byte) 0xFF;

    private static final Queue<byte[]> fingers = new ConcurrentLinkedQueue<>();
    private static volatile byte[] led;
    private static volatile byte[] buzzer;
    private static int plugged;

    private ByteBuffer response = ByteBuffer.allocate(0);

    /** Connects an H-1: one interface with a bulk OUT and a bulk IN endpoint of 64-byte packets. */
    public static UsbDevice plugIn(UsbManager usbManager, boolean hasPermission) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "H-1", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "H-1", 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + (++plugged), 0x04a4, 0x005B, 0, 0, 0,
                null, "H-1", "1.0", new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    /** Puts a finger on the device: the next capture request gets this image. */
    public static void putFinger(byte[] image) {
        fingers.add(image);
    }

    /** The last LED setting given: color, pattern, time on, time off. */
    public static byte[] getLed() {
        return led;
    }

    /** The last buzzer setting given: mode, pattern, number of patterns. */
    public static byte[] getBuzzer() {
        return buzzer;
    }

    @Resetter
    public static void reset() {
        fingers.clear();
        led = null;
        buzzer = null;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (UsbConstants.USB_DIR_OUT == endpoint.getDirection()) {
            response = answer(Arrays.copyOf(buffer, length));
            return length;
        }
        // This returns at most one 64-byte packet per call, whereas a real bulk IN transfer may
        // fill the buffer with several packets.
        int count = Math.min(Math.min(length, endpoint.getMaxPacketSize()), response.remaining());
        if (0 == count) {
            // The timeout is ignored here: with nothing pending this returns -1 at once, whereas
            // Android's bulkTransfer waits up to timeout milliseconds.
            return -1;
        }
        response.get(buffer, 0, count);
        return count;
    }

    private static ByteBuffer answer(byte[] command) {
        byte code = RES_OK;
        byte[] data = new byte[0];
        byte cmd = (0 == command.length) ? 0 : command[0];
        if (CMD_LED == cmd && 5 == command.length) {
            led = Arrays.copyOfRange(command, 1, 5);
        } else if (CMD_BUZZER == cmd && 4 == command.length) {
            buzzer = Arrays.copyOfRange(command, 1, 4);
        } else if (CMD_CAPTURE == cmd && 1 == command.length) {
            byte[] image = fingers.poll();
            if (null == image) {
                code = RES_NO_FINGER;
            } else {
                data = image;
            }
        } else if (!((CMD_OPEN == cmd || CMD_CLOSE == cmd) && 1 == command.length)) {
            code = RES_REFUSED;
        }
        // length: one byte below 0x80, else 0x80|n followed by n bytes; then the data and the code
        ByteBuffer out = ByteBuffer.allocate(6 + data.length);
        if (0x80 > data.length) {
            out.put((byte) data.length);
        } else {
            out.put((byte) 0x84).putInt(data.length);
        }
        out.put(data).put(code).flip();
        return out;
    }
}
