/*
 * Checks H1Client's rules and results against two Robolectric shadows. ShadowH1UsbDeviceConnection
 * answers the USB commands, records LED and buzzer settings and hands out queued finger images.
 * ShadowH1Client's jni methods drive that connection and build, encrypt and compare templates.
 * Each test gets a new client, and the connection's static queue and settings are cleared between
 * tests. The tests cover key-seed and argument rules, device lookup and opening, capture timing
 * and cancelling, and which templates verify.
 */
package com.elbelio.fv.android.h1client;

import static com.elbelio.fv.android.h1client.H1ClientExample.finger;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.elbelio.fv.android.h1client.stubs.ShadowH1UsbDeviceConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class H1ClientTest {

    /**
     * Meets the seed rules that keySeedRules checks: 8 bytes with upper case, lower case and a
     * digit.
     */
    private static final byte[] SEED = "Seed1234".getBytes();

    private UsbManager usbManager;
    private H1Client client;

    @Before
    public void setUp() {
        usbManager = (UsbManager) RuntimeEnvironment.getApplication().getApplicationContext()
                .getSystemService(Context.USB_SERVICE);
        client = new H1Client();
    }

    private void open() throws H1ClientException {
        client.openDevice(usbManager, ShadowH1UsbDeviceConnection.plugIn(usbManager, true));
    }

    /**
     * Returns the H1 error code of the H1ClientException the call must throw; assertThrows fails
     * the test on no exception or another type.
     */
    private static int h1Error(ThrowingRunnable call) {
        return assertThrows(H1ClientException.class, call).getH1Error();
    }

    /**
     * Three captures of one finger, the count createEnrolmentTemplate demands, which leaves
     * finger(finger, 3) free for verification.
     */
    private static byte[][] enrolment(int finger) {
        return new byte[][] {finger(finger, 0), finger(finger, 1), finger(finger, 2)};
    }

    @Test
    public void keySeedRules() throws Exception {
        // Without a key seed, every template call throws IllegalStateException, even on
        // well-formed input.
        assertThrows(IllegalStateException.class, () -> client.createEnrolmentTemplate(enrolment(1)));
        assertThrows(IllegalStateException.class, () -> client.createVerificationTemplate(finger(1, 3)));
        assertThrows(IllegalStateException.class, () -> client.verify("AAAA", "AAAA", SecurityLevel.Low));
        // Each rejected seed breaks one rule the accepted ones keep: 4 bytes is too short, 32 is
        // too long, and the rest lack a digit, a lower-case letter or an upper-case letter. The
        // 5-byte and 31-byte seeds below pass.
        for (String seed : new String[] {"Ab1c", "Abcdefghijklmnopqrstuvwxyz12345X", "abc12", "ABC12", "Abcde"}) {
            assertThrows(seed, IllegalArgumentException.class, () -> client.setTemplateKeySeed(seed.getBytes(), CryptoAlg.AES256));
        }
        assertThrows(NullPointerException.class, () -> client.setTemplateKeySeed(null, CryptoAlg.AES256));
        assertThrows(NullPointerException.class, () -> client.setTemplateKeySeed(SEED, null));
        client.setTemplateKeySeed("Ab1cd".getBytes(), CryptoAlg.TripleDES);
        client.setTemplateKeySeed("Abcdefghijklmnopqrstuvwxyz12345".getBytes(), CryptoAlg.TripleDES);
        // Each capture flips at most 10 of 200 bytes, and the three enrolment captures are
        // averaged byte by byte. So at most 40 positions stray and at least 160 agree;
        // ShadowH1Client's rule equal * 10 >= length * (5 + level), with High's value 3, gives
        // 1600 >= 1600.
        assertTrue(client.verify(client.createEnrolmentTemplate(enrolment(1)), client.createVerificationTemplate(finger(1, 3)), SecurityLevel.High));
    }

    @Test
    public void templatesOfDifferentModesDontMatch() throws Exception {
        client.setTemplateKeySeed(SEED, CryptoAlg.AES256);
        // The mode is sealed inside each encrypted template, and differing modes never match,
        // whatever the bytes.
        client.setMode(1);
        String enrolment = client.createEnrolmentTemplate(enrolment(1));
        client.setMode(2);
        // Even Low fails, so the mismatch comes from the mode alone.
        assertFalse(client.verify(enrolment, client.createVerificationTemplate(finger(1, 3)), SecurityLevel.Low));
    }

    @Test
    public void getDeviceFindsExactlyOneH1() throws Exception {
        // getDevice needs exactly one H-1: with none, and with two, it gives DEVICE_NOT_FOUND.
        assertEquals(H1ErrorCodes.H1_ERROR_DEVICE_NOT_FOUND, h1Error(() -> client.getDevice(usbManager)));
        UsbDevice device = ShadowH1UsbDeviceConnection.plugIn(usbManager, true);
        assertEquals(device, client.getDevice(usbManager));
        ShadowH1UsbDeviceConnection.plugIn(usbManager, true);
        assertEquals(H1ErrorCodes.H1_ERROR_DEVICE_NOT_FOUND, h1Error(() -> client.getDevice(usbManager)));
    }

    @Test
    public void openAndClose() throws Exception {
        UsbDevice device = ShadowH1UsbDeviceConnection.plugIn(usbManager, true);
        client.openDevice(usbManager, client.getDevice(usbManager));
        // The connection shadow records the LED only from an LED command, so opening must also set
        // color 1, pattern 0 and both times 0.
        assertArrayEquals(new byte[] {1, 0, 0, 0}, ShadowH1UsbDeviceConnection.getLed());
        // Opening twice is a usage error, not an H1 error; after closeDevice the same device opens
        // again.
        assertThrows(IllegalStateException.class, () -> client.openDevice(usbManager, device));
        client.closeDevice();
        client.openDevice(usbManager, device);
        client.closeDevice();
    }

    @Test
    public void openWithoutPermissionFails() {
        UsbDevice device = ShadowH1UsbDeviceConnection.plugIn(usbManager, false);
        assertThrows(H1ClientException.class, () -> client.openDevice(usbManager, device));
    }

    @Test
    public void ledAndBuzzer() throws Exception {
        open();
        // The arguments reach the device unchanged and in order, as the recorded bytes show.
        client.controlLed((byte) 2, (byte) 2, (byte) 30, (byte) 40);
        assertArrayEquals(new byte[] {2, 2, 30, 40}, ShadowH1UsbDeviceConnection.getLed());
        client.controlBuzzer((byte) 1, (byte) 0x20, (byte) 3);
        assertArrayEquals(new byte[] {1, 0x20, 3}, ShadowH1UsbDeviceConnection.getBuzzer());
    }

    @Test
    public void callsBeforeOpenFail() {
        // Every device call before openDevice fails with the same message. This includes cancel,
        // which gives NOT_CAPTURING once the device is open.
        for (ThrowingRunnable call : new ThrowingRunnable[] {
                () -> client.controlLed((byte) 1, (byte) 1, (byte) 0, (byte) 0),
                () -> client.controlBuzzer((byte) 1, (byte) 0, (byte) 1),
                () -> client.capture(0),
                () -> client.cancel()}) {
            assertEquals("not opened", assertThrows(H1ClientException.class, call).getMessage());
        }
    }

    @Test
    public void captureReturnsWholeImages() throws Exception {
        open();
        byte[] small = new byte[] {1, 2, 3, 4, 5};
        // At 300 bytes, the response uses the long length form, 0x84 plus a 4-byte count. That
        // makes 306 bytes, sent as four 64-byte packets and one of 50, which capture must join;
        // the 5-byte image uses the one-byte form.
        byte[] large = new byte[300];
        for (int i = 0; i < large.length; i++) {
            large[i] = (byte) i;
        }
        ShadowH1UsbDeviceConnection.putFinger(small);
        ShadowH1UsbDeviceConnection.putFinger(large);
        // Images come back first in, first out. capture(0) still succeeds because a queued image
        // is taken on the first poll, before the time is checked.
        assertArrayEquals(small, client.capture(0));
        assertArrayEquals(large, client.capture(0));
    }

    @Test
    public void captureTimesOut() throws Exception {
        open();
        long start = System.nanoTime();
        // With no finger queued, ShadowH1Client polls every 10 ms until 100 ms, that is
        // 100,000,000 ns, have passed.
        assertEquals(H1ErrorCodes.H1_ERROR_H1_TIMEOUT, h1Error(() -> client.capture(100)));
        assertTrue(System.nanoTime() - start >= 100000000L);
        // Only timeouts from 0 to 3600000 ms, one hour, are accepted.
        assertThrows(IllegalArgumentException.class, () -> client.capture(-1));
        assertThrows(IllegalArgumentException.class, () -> client.capture(3600001));
    }

    @Test
    public void cancelEndsCaptureFromAnotherThread() throws Exception {
        open();
        assertEquals(H1ErrorCodes.H1_ERROR_NOT_CAPTURING, h1Error(() -> client.cancel()));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // 60 s is far longer than the test runs, so only a cancel can end this capture.
            Future<Integer> capture = executor.submit(() -> h1Error(() -> client.capture(60000)));
            while (!capture.isDone()) {
                try {
                    // A cancel may come before the worker starts capturing or after it stops;
                    // those give NOT_CAPTURING and are retried every 5 ms. The shadow clears its
                    // cancel flag before raising capturing, so a successful cancel is never wiped,
                    // and it is seen within one 10 ms poll.
                    client.cancel();
                } catch (H1ClientException e) {
                    assertEquals(H1ErrorCodes.H1_ERROR_NOT_CAPTURING, e.getH1Error());
                }
                Thread.sleep(5);
            }
            // The worker returns the code from capture's exception, which must be CANCELLED and
            // not a timeout.
            assertEquals(H1ErrorCodes.H1_ERROR_CANCELLED, (int) capture.get());
        } finally {
            // shutdownNow interrupts the worker if an assertion fails while it is still waiting.
            executor.shutdownNow();
        }
    }

    @Test
    public void enrolmentTemplateNeedsThreeCaptures() throws Exception {
        client.setTemplateKeySeed(SEED, CryptoAlg.AES256);
        // Exactly three non-null captures are needed; two captures, or a null among three, throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> client.createEnrolmentTemplate(new byte[][] {finger(1, 0), finger(1, 1)}));
        assertThrows(IllegalArgumentException.class, () -> client.createEnrolmentTemplate(new byte[][] {finger(1, 0), null, finger(1, 2)}));
    }

    @Test
    public void verifyCapturedFingers() throws Exception {
        client.setTemplateKeySeed(SEED, CryptoAlg.AES256);
        open();
        for (int i = 0; i < 4; i++) {
            // Five images are queued: three of finger 1 for the enrolment, a fourth of finger 1
            // that must verify, and one of finger 2 that must not.
            ShadowH1UsbDeviceConnection.putFinger(finger(1, i));
        }
        ShadowH1UsbDeviceConnection.putFinger(finger(2, 0));
        // Array elements are evaluated left to right, so these captures take finger(1, 0), (1, 1)
        // and (1, 2) in that order.
        String enrolment = client.createEnrolmentTemplate(new byte[][] {client.capture(0), client.capture(0), client.capture(0)});
        assertTrue(client.verify(enrolment, client.createVerificationTemplate(client.capture(0)), SecurityLevel.Middle));
        // Finger 2's pattern comes from another Random seed, so only chance bytes agree.
        assertFalse(client.verify(enrolment, client.createVerificationTemplate(client.capture(0)), SecurityLevel.Middle));
        client.closeDevice();
    }

    @Test
    public void verifyNeedsSameSeedAlgorithmAndBase64() throws Exception {
        client.setTemplateKeySeed(SEED, CryptoAlg.AES256);
        String enrolment = client.createEnrolmentTemplate(enrolment(1));
        String verification = client.createVerificationTemplate(finger(1, 3));
        // Another seed gives another SHA-256 key. Decryption then fails on padding or yields no
        // template header, and either way the result is CRYPT_ERROR.
        client.setTemplateKeySeed("Other1234".getBytes(), CryptoAlg.AES256);
        assertEquals(H1ErrorCodes.H1_ERROR_CRYPT_ERROR, h1Error(() -> client.verify(enrolment, verification, SecurityLevel.Low)));
        // With the same seed but DESede on the hash's first 24 bytes, the AES output cannot be
        // read, so this is again CRYPT_ERROR.
        client.setTemplateKeySeed(SEED, CryptoAlg.TripleDES);
        assertEquals(H1ErrorCodes.H1_ERROR_CRYPT_ERROR, h1Error(() -> client.verify(enrolment, verification, SecurityLevel.Low)));
        client.setTemplateKeySeed(SEED, CryptoAlg.AES256);
        // Text that is not Base64 fails with its own message rather than with a crypt error code.
        H1ClientException e = assertThrows(H1ClientException.class, () -> client.verify("not Base64!", verification, SecurityLevel.Low));
        assertEquals("invalid data format", e.getMessage());
    }
}
