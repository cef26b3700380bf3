/*
 * Stand-in for the maker's native library libH1Client (the JNI side of H1Client's native methods),
 * which can't be had here. A Robolectric shadow of H1Client that implements the nine native methods
 * in Java: device work goes through H1Device's executeCommand, so through its own USB code; results
 * go back through H1Client's setters "called by JNI". The vein features are the captured bytes.
 */
package com.elbelio.fv.android.h1client.stubs;

import static com.elbelio.fv.android.h1client.stubs.ShadowH1UsbDeviceConnection.*;

import com.elbelio.fv.android.h1client.CryptoAlg;
import com.elbelio.fv.android.h1client.H1Client;
import com.elbelio.fv.android.h1client.H1Device;
import com.elbelio.fv.android.h1client.H1ErrorCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@Implements(H1Client.class)
public class ShadowH1Client {

    private static final int TEMPLATE_MAGIC = 0x48315450; // "H1TP", tells a template that decrypted
    private static final long POLL_INTERVAL = 10000000L; // ns

    @RealObject
    private H1Client realClient;
    private volatile boolean capturing;
    private volatile boolean cancelled;

    @Implementation
    protected int jniOpenDevice(H1Device device) {
        return command(device, CMD_OPEN);
    }

    @Implementation
    protected int jniCloseDevice(H1Device device) {
        return command(device, CMD_CLOSE);
    }

    @Implementation
    protected int jniControlLed(H1Device device, byte color, byte pattern, byte timeOn, byte timeOff) {
        return command(device, CMD_LED, color, pattern, timeOn, timeOff);
    }

    @Implementation
    protected int jniControlBuzzer(H1Device device, byte mode, byte pattern, byte numOfPattern) {
        return command(device, CMD_BUZZER, mode, pattern, numOfPattern);
    }

    @Implementation
    protected int jniCapture(H1Device device, int timeout) {
        long end = System.nanoTime() + timeout * 1000000L;
        cancelled = false;
        capturing = true;
        try {
            while (!cancelled) {
                if (0 != device.executeCommand(new byte[] {CMD_CAPTURE})) {
                    return H1ErrorCodes.H1_ERROR_INTERFACE_ERROR;
                }
                if (RES_OK == device.getResponseCode()) {
                    setResult("setCapturedData", device.getResponseData());
                    return H1ErrorCodes.H1_ERROR_OK;
                }
                if (RES_NO_FINGER != device.getResponseCode()) {
                    return H1ErrorCodes.H1_ERROR_CAPTURE_FAIL;
                }
                if (System.nanoTime() >= end) {
                    return H1ErrorCodes.H1_ERROR_H1_TIMEOUT;
                }
                LockSupport.parkNanos(POLL_INTERVAL);
            }
            return H1ErrorCodes.H1_ERROR_CANCELLED;
        } finally {
            capturing = false;
        }
    }

    @Implementation
    protected int jniCancel() {
        if (!capturing) {
            return H1ErrorCodes.H1_ERROR_NOT_CAPTURING;
        }
        cancelled = true;
        return H1ErrorCodes.H1_ERROR_OK;
    }

    @Implementation
    protected int jniCreateEnrolmentTemplate(byte[][] capturedData, int cryptoAlg, byte[] templateKeySeed, int mode) {
        // features: the three captures averaged byte by byte
        int length = Integer.MAX_VALUE;
        for (byte[] capture : capturedData) {
            length = Math.min(length, capture.length);
        }
        byte[] features = new byte[length];
        for (int i = 0; i < length; i++) {
            int sum = 0;
            for (byte[] capture : capturedData) {
                sum += capture[i] & 0xFF;
            }
            features[i] = (byte) (sum / capturedData.length);
        }
        return createTemplate(features, cryptoAlg, templateKeySeed, mode, "setEnrollTemplateData");
    }

    @Implementation
    protected int jniCreateVerificationTemplate(byte[] capturedData, int cryptoAlg, byte[] templateKeySeed, int mode) {
        return createTemplate(capturedData, cryptoAlg, templateKeySeed, mode, "setVerifyTemplateData");
    }

    @Implementation
    protected int jniVerify(byte[] verificationTemplate, byte[] enrolmentTemplate, int cryptoAlg, byte[] templateKeySeed, int securityLevel) {
        ByteBuffer verification;
        ByteBuffer enrolment;
        try {
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, cryptoAlg, templateKeySeed);
            if (null == cipher) {
                return H1ErrorCodes.H1_ERROR_INVALID_PARAMETER;
            }
            verification = ByteBuffer.wrap(cipher.doFinal(verificationTemplate));
            enrolment = ByteBuffer.wrap(cipher.doFinal(enrolmentTemplate));
        } catch (GeneralSecurityException e) {
            return H1ErrorCodes.H1_ERROR_CRYPT_ERROR;
        }
        if (8 > verification.remaining() || 8 > enrolment.remaining()
                || TEMPLATE_MAGIC != verification.getInt() || TEMPLATE_MAGIC != enrolment.getInt()) {
            return H1ErrorCodes.H1_ERROR_CRYPT_ERROR;
        }
        boolean sameMode = verification.getInt() == enrolment.getInt();
        int length = Math.max(verification.remaining(), enrolment.remaining());
        int equal = 0;
        while (verification.hasRemaining() && enrolment.hasRemaining()) {
            if (verification.get() == enrolment.get()) {
                equal++;
            }
        }
        // share of equal feature bytes needed: 60% at level 1, 10% more for each level above
        boolean match = sameMode && 0 < length && equal * 10 >= length * (5 + securityLevel);
        ReflectionHelpers.callInstanceMethod(realClient, "setVerifyResult", ClassParameter.from(int.class, match ? 0 : 1));
        return H1ErrorCodes.H1_ERROR_OK;
    }

    private int createTemplate(byte[] features, int cryptoAlg, byte[] templateKeySeed, int mode, String setter) {
        byte[] plain = ByteBuffer.allocate(8 + features.length).putInt(TEMPLATE_MAGIC).putInt(mode).put(features).array();
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, cryptoAlg, templateKeySeed);
            if (null == cipher) {
                return H1ErrorCodes.H1_ERROR_INVALID_PARAMETER;
            }
            setResult(setter, cipher.doFinal(plain));
        } catch (GeneralSecurityException e) {
            return H1ErrorCodes.H1_ERROR_CRYPT_ERROR;
        }
        return H1ErrorCodes.H1_ERROR_OK;
    }

    /** The cipher that the CryptoAlg value names, keyed by the seed's SHA-256; null for an unknown value. */
    private static Cipher cipher(int opmode, int cryptoAlg, byte[] templateKeySeed) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(templateKeySeed);
        String algorithm;
        if (CryptoAlg.TripleDES.getValue() == cryptoAlg) {
            algorithm = "DESede";
            key = Arrays.copyOf(key, 24);
        } else if (CryptoAlg.AES256.getValue() == cryptoAlg) {
            algorithm = "AES";
        } else {
            return null;
        }
        Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
        cipher.init(opmode, new SecretKeySpec(key, algorithm));
        return cipher;
    }

    private int command(H1Device device, byte... command) {
        if (0 != device.executeCommand(command)) {
            return H1ErrorCodes.H1_ERROR_INTERFACE_ERROR;
        }
        return (RES_OK == device.getResponseCode()) ? H1ErrorCodes.H1_ERROR_OK : H1ErrorCodes.H1_ERROR_UNEXPECTED;
    }

    private void setResult(String setter, byte[] data) {
        ReflectionHelpers.callInstanceMethod(realClient, setter, ClassParameter.from(byte[].class, data));
    }
}
