/*
 * Wraps a native finger-vein library for one USB H-1 reader. openDevice finds the reader through
 * H1Device, opens its USB connection and hands that H1Device to native code. After that, the
 * capture, LED, buzzer, template and verify calls pass through to native methods, and any result
 * other than H1_ERROR_OK becomes an H1ClientException. Data results are not returned by the native
 * methods but stored into private fields through private setters, and the public methods read
 * those fields right after the call. Template creation and verify need a successful
 * setTemplateKeySeed first, and mH1Device being null means no device is open.
 */
package com.elbelio.fv.android.h1client;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;
import android.util.Log;

import java.util.Arrays;

/**
 * Implementation of H1Client API.
 */
public class H1Client implements IH1Client {

    private static final String TAG = H1Client.class.getCanonicalName();

    /**
     * Non-null only while a device is open: openDevice sets it and resets it to null if either
     * open step fails, and closeDevice clears it after a successful native close.
     */
    private H1Device mH1Device;

    static {
        // Runs once when the class is first initialised; the jni* methods below are bound to this
        // library, so if it cannot be loaded, class initialisation fails rather than a later call.
        System.loadLibrary("H1Client");
    }

    // ---------------------------------------------------------------------------
    //
    // ---------------------------------------------------------------------------
    /**
     * Sets secret key seed to protect enrollment and verification template.
     * Call before createEnrolmentTemplate(), createVerificationTemplate() and verify().
     * @param seed seed character code array.
     *  Must contain at least one upper-case letter, one lower-case letter and one number.
     *  Length must be between 5 and 31.
     */
    @Override
    public void setTemplateKeySeed(byte[] seed, CryptoAlg cryptoAlg) throws H1ClientException {
        if(null == seed) {
            throw new NullPointerException("seed");
        }
        if(null == cryptoAlg) {
            throw new NullPointerException("cryptoAlg");
        }

        // Nothing is stored unless the seed passes validation, so a previously accepted seed and
        // algorithm stay in effect when this throws.
        if(!this.isValidKeySeed(seed)) {
            throw new IllegalArgumentException("invalid seed");
        }

        // The caller's array is kept by reference, not copied, so changing its contents later
        // changes the seed used by later template and verify calls.
        this.templateKeySeed = seed;
        this.cryptoAlg = cryptoAlg;
    }

    /**
     * Both stay null until setTemplateKeySeed succeeds; the template and verify methods test for
     * that and throw IllegalStateException.
     */
    protected byte[] templateKeySeed;
    protected CryptoAlg cryptoAlg;
    /**
     * Passed unchanged to both template-creation native calls; it defaults to 0, and setMode
     * stores any int without checking it.
     */
    protected int mode = 0;

    /**
     * Accepts 5 to 31 bytes inclusive that contain at least one upper-case letter, one lower-case
     * letter and one digit. For example, "Abc12" passes, "abc12" fails for lack of an upper-case
     * letter, and "Ab1" fails on length.
     */
    private boolean isValidKeySeed(byte[] seed) {
        // check length
        if((5 > seed.length) || (31 < seed.length)) {
            return false;
        }

        boolean capsFound = false;
        boolean lowsFound = false;
        boolean nosFound = false;

        // check character
        for(byte c : seed) {
            // Each byte widens to an int code point, so only bytes 0 to 127 can count; a byte
            // above 0x7F is negative and matches none of the three tests.
            if(Character.isUpperCase(c)) { capsFound = true; }
            if(Character.isLowerCase(c)) { lowsFound = true; }
            if(Character.isDigit(c)) { nosFound = true; }
        }

        return capsFound && lowsFound && nosFound;
    }


    /**
     * Sets mode of template.
     * Call before createEnrolmentTemplate() and createVerificationTemplate().
     * @param mode mode of template.
     */
    public void setMode(int mode) throws H1ClientException {
        this.mode = mode;
    }

    /**
     * Gets USB device instance to access  Biometric USB Authentication Device.
     * @param usbManager The UsbManager to get USB device list 
     * @return UsbDevice instance as result.
     * @throws H1ClientException if no device or more than one device is found.
     */
    @Override
    public UsbDevice getDevice(UsbManager usbManager) throws H1ClientException {
        if(null == usbManager){
            throw new NullPointerException("usbManager");
        }
        UsbDevice usbDevice = H1Device.getDevice(usbManager);
        // A null result covers both no H-1 attached and more than one attached, so both cases
        // surface as H1_ERROR_DEVICE_NOT_FOUND.
        if(null == usbDevice){
            throw new H1ClientException(H1ErrorCodes.H1_ERROR_DEVICE_NOT_FOUND,"H1Device.getDevice");
        }
        return usbDevice;
    }

    @Override
    public void openDevice(UsbManager usbManager, UsbDevice usbDevice)
            throws H1ClientException {
        if (null == usbManager) {
            throw new NullPointerException("usbManager");
        }
        if (null == usbDevice) {
            throw new NullPointerException("usbDevice");
        }
        // A second open without closeDevice is refused, so one H1Client drives at most one device
        // at a time.
        if (null != mH1Device) {
            throw new IllegalStateException("already open device");
        }
        
        // Requires exactly one H-1 in the manager's list, but the device actually opened is the
        // usbDevice argument; the device found here is used only for this check.
        UsbDevice connectedDevice = H1Device.getDevice(usbManager);
        if (null == connectedDevice) {
            throw new H1ClientException(H1ErrorCodes.H1_ERROR_DEVICE_NOT_FOUND, "H-1 not connect or multiple");
        }

        // mH1Device is assigned before opening so it can be passed to the native open; each
        // failure below resets it to null so later calls see the client as not opened.
        mH1Device = new H1Device(usbManager, usbDevice);
        int ret = mH1Device.open(usbDevice);
        if (0 != ret) {
            mH1Device = null;
            // The negative code from H1Device.open is not kept; this exception carries
            // H1_ERROR_UNEXPECTED from the message-only constructor.
            throw new H1ClientException("mH1Device.open");
        }

        ret = jniOpenDevice(mH1Device);
        if (H1ErrorCodes.H1_ERROR_OK != ret) {
            mH1Device = null;
            throw new H1ClientException(ret, "jniOpenDevice");
        }
        // These LED calls come after the native open because controlLed needs mH1Device set and
        // goes through the native library.
        controlLed((byte) 2, (byte) 1, (byte) 0, (byte) 0);
        controlLed((byte) 1, (byte) 0, (byte) 0, (byte) 0);
    }

    @Override
    public void closeDevice() throws H1ClientException {
        if (null == mH1Device) {
            return;
        }
        // If the native close fails, this throws before the USB connection is closed and mH1Device
        // stays set, so the client still counts as open.
        int ret = jniCloseDevice(mH1Device);
        if (H1ErrorCodes.H1_ERROR_OK != ret) {
            throw new H1ClientException(ret, "jniCloseDevice");
        }
        mH1Device.close();
        mH1Device = null;
    }

    public void controlLed(byte color, byte pattern, byte timeOn, byte timeOff) throws H1ClientException {
        if (null == mH1Device) {
            throw new H1ClientException("not opened");
        }
        // The four bytes go to native code unchanged; a non-OK result is thrown together with its
        // code.
        int ret = jniControlLed(mH1Device, color, pattern, timeOn, timeOff);
        if (H1ErrorCodes.H1_ERROR_OK != ret) {
            throw new H1ClientException(ret, "jniControlLed");
        }
    }

    public void controlBuzzer(byte mode, byte pattern, byte numOfPattern) throws H1ClientException {
        // Check open
        if (null == mH1Device) {
            throw new H1ClientException("not opened");
        }
        int ret = jniControlBuzzer(mH1Device, mode, pattern, numOfPattern);
        if (H1ErrorCodes.H1_ERROR_OK != ret) {
            throw new H1ClientException(ret, "jniControlBuzzer");
        }
    }

    @Override
    public byte[] capture(int timeout) throws H1ClientException {
        Log.d("H1Client", "capture() start");
        // check parameter
        if (0 > timeout || 3600000 < timeout) {
            throw new IllegalArgumentException("invalid timeout");
        }
        // check open
        if (null == mH1Device) {
            throw new H1ClientException("not opened");
        }
        // These pre-capture LED and buzzer calls throw on failure, so a feedback error aborts the
        // capture before jniCapture runs.
        controlLed((byte) 2, (byte) 2, (byte) 50, (byte) 50);
        controlLed((byte) 1, (byte) 0, (byte) 0, (byte) 0);
        controlBuzzer((byte) 2, (byte) 0, (byte) 1);

        // Clear previous result; set again by JNI
        this.capturedData = null;

        // Because capturedData was cleared just before, the array returned below can only come
        // from a setCapturedData call made during this jniCapture; if none is made, capture
        // returns null.
        int ret = jniCapture(mH1Device, timeout);
        if (H1ErrorCodes.H1_ERROR_OK != ret) {
            // Failure feedback is best effort: exceptions from these buzzer and LED calls are
            // swallowed so that the exception thrown below carries the capture's own code.
            // H1_ERROR_CANCELLED gets a different LED sequence from other errors.
            try {
                controlBuzzer((byte) 2, (byte) 0x40, (byte) 2);
                if(H1ErrorCodes.H1_ERROR_CANCELLED == ret) {
                    controlLed((byte) 2, (byte) 1, (byte) 0, (byte) 0);
                    controlLed((byte) 1, (byte) 0, (byte) 0, (byte) 0);
                } else {
                    controlLed((byte) 2, (byte) 0, (byte) 0, (byte) 0);
                    controlLed((byte) 1, (byte) 1, (byte) 0, (byte) 0);
                }
            } catch (Exception e) {
            };
            Log.d("H1Client", "jniCapture() throws exception " + ret);
            throw new H1ClientException(ret, "capture");
        }
        // Unlike the failure branch, errors from this success feedback propagate, so capture can
        // throw after jniCapture returned OK.
        controlBuzzer((byte) 2, (byte) 0x20, (byte) 2);
        controlLed((byte) 2, (byte) 1, (byte) 0, (byte) 0);
        Log.d("H1Client", "capture() end");
        return this.capturedData;
    }
    private byte[] capturedData; // called by JNI

    @Override
    public void cancel() throws H1ClientException {
        // check open
        if (null == mH1Device) {
            throw new H1ClientException("not opened");
        }
        // jniCancel takes no device argument, yet the open check above still gates it.
        int ret = jniCancel();
        if (H1ErrorCodes.H1_ERROR_OK != ret) {
            throw new H1ClientException(ret, "jniCancel");
        }
    }

    @Override
    public String createEnrolmentTemplate(byte[][] captureData)
            throws H1ClientException {
        // Check arguments
        if (null == captureData) {
            throw new NullPointerException("captureData");
        }
        if(null == this.templateKeySeed || null == this.cryptoAlg) {
            throw new IllegalStateException("not call setTemplateKeySeed()");
        }
        // Enrollment needs exactly three capture arrays, none of them null; Arrays.asList gives a
        // view, so contains(null) scans the array without copying it.
        if(3 != captureData.length || Arrays.asList(captureData).contains(null)) {
            throw new IllegalArgumentException("illegal captureData");
        }

        // The algorithm is passed as its int value, for example 26128 for AES256, together with
        // the stored seed and mode; the result is read from enrollTemplateData, which only
        // setEnrollTemplateData writes.
        int ret = jniCreateEnrolmentTemplate(captureData, cryptoAlg.getValue(), this.templateKeySeed, this.mode);
        if (H1ErrorCodes.H1_ERROR_OK != ret) {
            throw new H1ClientException(ret, "jniCreateEnrolmentTemplate");
        }
        // The raw template is returned as single-line Base64 (NO_WRAP), the same form verify
        // decodes.
        return Base64.encodeToString(this.enrollTemplateData, Base64.NO_WRAP);
    }

    private byte[] enrollTemplateData; // called by JNI

    @Override
    public String createVerificationTemplate(byte[] captureData) throws H1ClientException {
        // Check arguments
        if (null == captureData) {
            throw new NullPointerException("captureData");
        }
        if(null == this.templateKeySeed || null == this.cryptoAlg) {
            throw new IllegalStateException("not call setTemplateKeySeed()");
        }

        // Takes the same inputs as enrollment but for a single capture array; the result is read
        // from verifyTemplateData, which only setVerifyTemplateData writes.
        int ret = jniCreateVerificationTemplate(captureData, cryptoAlg.getValue(), this.templateKeySeed, this.mode);
        if (H1ErrorCodes.H1_ERROR_OK != ret) {
            throw new H1ClientException(ret, "jniCreateVerificationTemplate");
        }
        return Base64.encodeToString(this.verifyTemplateData, Base64.NO_WRAP);
    }
    private byte[] verifyTemplateData; // called by JNI

    @Override
    public boolean verify(String enrolmentTemplate, String verificationTemplate, SecurityLevel securityLevel) throws H1ClientException {
        // check arguments
        if (null == enrolmentTemplate) {
            throw new NullPointerException("enrolmentTemplateString");
        }
        if (null == verificationTemplate) {
            throw new NullPointerException("verificationTemplateString");
        }
        if (null == securityLevel) {
            throw new NullPointerException("securityLevel");
        }
        if(null == this.templateKeySeed || null == this.cryptoAlg) {
            throw new IllegalStateException("not call setTemplateKeySeed()");
        }

        // Base64.decode throws IllegalArgumentException on malformed input, which is mapped to an
        // H1ClientException with H1_ERROR_UNEXPECTED; a non-OK native code is not caught here
        // because H1ClientException is not an IllegalArgumentException.
        try {
            byte[] verificationTemplateBytes = Base64.decode(verificationTemplate, Base64.NO_WRAP);
            byte[] enrolmentTemplateBytes = Base64.decode(enrolmentTemplate, Base64.NO_WRAP);

            // The argument order differs from this method's own: verification template first, then
            // enrollment template; the security level is passed as its int value.
            int ret = jniVerify(verificationTemplateBytes, enrolmentTemplateBytes, cryptoAlg.getValue(), this.templateKeySeed, securityLevel.getValue());
            if (H1ErrorCodes.H1_ERROR_OK != ret) {
                throw new H1ClientException(ret, "jniVerify");
            }
            // A stored result of 0 means a match; any other value yields false rather than an
            // exception.
            return (0 == this.verifyResult);

        } catch(IllegalArgumentException e) {
            throw new H1ClientException("invalid data format");
        }

    }

    private int verifyResult; // called by JNI

    // ---------------------------------------------------------------------------
    // for JNI
    // ---------------------------------------------------------------------------
    native int  jniOpenDevice(H1Device device);
    native int  jniCloseDevice(H1Device device);
    native int  jniControlLed(H1Device device, byte color, byte pattern, byte timeOn, byte timeOff);
    native int  jniControlBuzzer(H1Device device, byte mode, byte pattern, byte numOfPattern);
    native int  jniCapture(H1Device device, int timeout);
    native int  jniCancel();
    /**
     * The Java side treats each return value as an H1ErrorCodes value and reads data outputs from
     * fields filled by the private setters below.
     */
    native int  jniCreateEnrolmentTemplate(byte[][] capturedData, int cryptoAlg, byte[] templateKeySeed, int mode);
    native int  jniCreateVerificationTemplate(byte[] capturedData, int cryptoAlg, byte[] templateKeySeed, int mode);
    native int  jniVerify(byte[] verificationTemplate, byte[] enrolmentTemplate, int cryptoAlg, byte[] templateKeySeed, int securityLevel);

    /**
     * No Java code in this class calls these private setters, so the fields they fill change only
     * when the setters are invoked from native code.
     */
    private void setCapturedData(byte[] capturedData){
        this.capturedData = capturedData;
    }
    private void setVerifyResult(int verifyResult) {
        this.verifyResult = verifyResult;
    }
    private void setIdentifyResult(int[] identifyResult) {
        this.identifyResult = identifyResult;
    }
    private int[] identifyResult;

    private void setEnrollTemplateData(byte[] enrollTemplateData) {
    	this.enrollTemplateData = enrollTemplateData; 
    }
    
    private void setVerifyTemplateData(byte[] verifyTemplateData) {
    	this.verifyTemplateData = verifyTemplateData; 
    }

}
