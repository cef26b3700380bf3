package com.elbelio.fv.android.h1client;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * H1Client APIs interface definition
 */
public interface IH1Client {

    /**
     * Sets secret key seed to protect enrollment and verification template.
     * Call before createEnrolmentTemplate(), createVerificationTemplate() and verify().
     * 
     * @param seed
     *            seed character code array.<br>
     *            Must contain at least one upper-case letter, one lower-case
     *            letter and one number.<br>
     *            Length must be between 5 and 31.
     * @param cryptoAlg
     *            template protection cryptographic algorithm.<br>
     *            select 3DES or AES
     * @throws H1ClientException
     */
    void setTemplateKeySeed(byte[] seed, CryptoAlg cryptoAlg) throws H1ClientException;

    /**
     * Gets USB device instance to access Biometric USB Authentication Device.
     * 
     * @param usbManager
     *               The UsbManager to get USB device list
     * @return
     *         UsbDevice instance as result.
     * @throws H1ClientException
     *             only threw in case of can't get device
     */
    UsbDevice getDevice(UsbManager usbManager) throws H1ClientException;

    /**
     * Prepares access to Biometric USB Authentication Device.
     * 
     * @param usbManager
     *          UsbManager to open device
     * @param usbDevice          
     *          UsbDevice which is open device from result of getDevice()
     * @throws H1ClientException
     *             Thrown in case of failing initialize H1Client. Exception
     *             error code.<br>
     *             H1_ERROR_DEVICE_NOT_FOUND is no available device,H-1 not
     *             connect or connected two or more.<br>
     */
    void openDevice(UsbManager usbManager, UsbDevice usbDevice) throws H1ClientException;

    /**
     * Closes access to Biometric USB Authentication Device.
     * 
     * @throws H1ClientException
     */
    void closeDevice() throws H1ClientException;

    /**
     * Capture finger vein data.
     * 
     * @param timeout
     *            timeout value(mSec).<br>
     *            value can be set between 0 and 3600000(1 hour).
     * @return byte array to contain captured data
     * @throws H1ClientException
     */
    byte[] capture(int timeout) throws H1ClientException;

    /**
     * Cancels capturing mode.<br>
     * It only works during capturing data, executing after or before that has
     * no effect.
     * 
     * @throws H1ClientException
     *             thrown in case of calling in non-capturing mode.<br>
     *             Check error type from the return value(H1_ERROR_NOT_CAPTURING).
     */
    void cancel() throws H1ClientException;

    /**
     * Creates enrollment template.
     * 
     * @param captureData
     *            The arrays includes capture data.<br>
     *            Input three captured data arrays.
     * @return Base64-encoded template data.
     * @throws H1ClientException
     */
    String createEnrolmentTemplate(final byte[][] captureData) throws H1ClientException;

    /**
     * Creates verification template.
     * 
     * @param captureData
     *            The array includes capture data.
     * @return Base64-encoded template data.
     * @throws H1ClientException
     */
    String createVerificationTemplate(byte[] captureData) throws H1ClientException;

    /**
     * 
     * Verifying between enrollment template and verification template by using
     * secret key seed.
     * 
     * @param enrolmentTemplate
     *            template for compare.
     * @param verificationTemplate
     *            template for compare.
     * @param securityLevel
     *            security level
     * @return true if the templates match
     * @throws H1ClientException
     *             thrown in case of invalid template data or verification failure.
     */
    boolean verify(String enrolmentTemplate, String verificationTemplate, SecurityLevel securityLevel) throws H1ClientException;

}
