/*
 * Runs the whole H1Client flow in one Robolectric test and prints each step. Before the client
 * opens the device, ShadowH1UsbDeviceConnection has a device plugged in and five images queued, so
 * every capture returns at once in queue order. The client needs its key seed before any template
 * call and an open device before any capture. finger() builds the images, and H1ClientTest uses it
 * too.
 */
package com.elbelio.fv.android.h1client;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.elbelio.fv.android.h1client.stubs.ShadowH1UsbDeviceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

/**
 * Example: enrols a finger on the stand-in H-1 and verifies it, and another finger, as an app would.
 * Not in the default test run: mvn -B test -Dtest=H1ClientExample
 */
@RunWith(RobolectricTestRunner.class)
public class H1ClientExample {

    @Test
    public void enrolAndVerify() throws Exception {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getApplicationContext()
                .getSystemService(Context.USB_SERVICE);
        // Permission true lets openDevice succeed; H1ClientTest expects opening to fail without
        // it.
        ShadowH1UsbDeviceConnection.plugIn(usbManager, true);
        // Images come out first in, first out: finger(1, 0..2) build the enrolment, finger(1, 3)
        // is the same-finger check, and finger(2, 0), queued last, is the other-finger check.
        for (int i = 0; i < 4; i++) {
            ShadowH1UsbDeviceConnection.putFinger(finger(1, i));
        }
        ShadowH1UsbDeviceConnection.putFinger(finger(2, 0));

        IH1Client client = new H1Client();
        // The seed has an upper-case letter, a lower-case letter and a digit within 5 to 31 bytes,
        // which are the rules H1ClientTest checks.
        client.setTemplateKeySeed("Seed1234".getBytes(), CryptoAlg.AES256);
        UsbDevice usbDevice = client.getDevice(usbManager);
        System.out.println("device: " + usbDevice.getDeviceName());
        client.openDevice(usbManager, usbDevice);
        System.out.println("opened");

        byte[][] captures = new byte[3][];
        for (int i = 0; i < 3; i++) {
            // 5000 ms is only an upper bound, because an image is already waiting for the first
            // poll.
            captures[i] = client.capture(5000);
            System.out.println("capture " + (i + 1) + ": " + captures[i].length + " bytes");
        }
        String enrolment = client.createEnrolmentTemplate(captures);
        System.out.println("enrolment template: " + enrolment.length() + " Base64 chars");

        String sameFinger = client.createVerificationTemplate(client.capture(5000));
        System.out.println("verification template (same finger): " + sameFinger.length() + " Base64 chars");
        System.out.println("same finger verified: " + client.verify(enrolment, sameFinger, SecurityLevel.Middle));

        String otherFinger = client.createVerificationTemplate(client.capture(5000));
        System.out.println("verification template (other finger): " + otherFinger.length() + " Base64 chars");
        // Expected false, because finger 2's bytes come from an unrelated random pattern.
        System.out.println("other finger verified: " + client.verify(enrolment, otherFinger, SecurityLevel.Middle));

        client.closeDevice();
        System.out.println("closed");
    }

    /** A finger image: the finger's own pattern with a few bytes changed in each capture. */
    static byte[] finger(int finger, int capture) {
        byte[] image = new byte[200];
        // Random(finger) gives every capture of one finger the same 200 bytes.
        new Random(finger).nextBytes(image);
        // The noise seed is 1000 * finger + capture, so finger(1, 2) uses Random(1002), and each
        // capture number below 1000 gets its own noise.
        Random noise = new Random(1000 * finger + capture);
        for (int i = 0; i < 10; i++) {
            // At most 10 bytes change, since a position picked twice is flipped back by the second
            // XOR.
            image[noise.nextInt(image.length)] ^= 0x55;
        }
        return image;
    }
}
