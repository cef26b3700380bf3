/*
 * Handles the USB side of one H-1 reader. The static getDevice finds the single attached device
 * with the H-1 vendor and product IDs. open then picks its single interface and its bulk IN and
 * OUT endpoints, and opens a connection for which permission must already be granted.
 * executeCommand sends a command packet on the OUT endpoint and reads a framed response from the
 * IN endpoint: a length field, that many data bytes, then one code byte. The response stays in the
 * public fields and getters until the next receive resets it; open and executeCommand report
 * failure as negative ERR_H1DEVICE codes and the helpers as false.
 */
package com.elbelio.fv.android.h1client;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Fundamental class for models with H-1 using USB
 */
public class H1Device
{

    // ---------------------------------------------------------------------------
    // Define
    // ---------------------------------------------------------------------------
    public static final Integer ERR_H1DEVICE_UNKNOWN = -1;
    public static final Integer ERR_H1DEVICE_ARGUMENT = -2;
    public static final Integer ERR_H1DEVICE_PERMISSION = -3;
    public static final Integer ERR_H1DEVICE_COMMAND = -4;
    public static final Integer ERR_H1DEVICE_RESPONSE = -5;

    // USB ID
    private static final Integer VENDOR_ID_HISOL = 0x04a4;
    private static final Integer PRODUCT_ID_H1 = 0x005B;

    // Constants
    private static final Integer NUM_OF_INTERFACES = 0x01;
    private static final Integer NUM_OF_ENDPOINTS = 0x02;
    /**
     * These are the sizes of the first length byte and of the trailing code byte in a response
     * frame.
     */
    private static final Integer R_LENGTH_FIRST_LEN = 0x01;
    private static final Integer R_CODE_LEN = 0x01;
    private static final Integer NUM_OF_BITS_PER_BYTE = 8;

    // Timeout
    private static final Integer BULK_TIMEOUT = 1000;

    // ---------------------------------------------------------------------------
    // Devices and instance
    // ---------------------------------------------------------------------------
    private UsbInterface mInterface;
    /**
     * Filled by open through setInterface and setEndpoint; executeCommand and the transfer helpers
     * rely on them and on mDeviceConnection being set.
     */
    private UsbEndpoint mEndpointOut;
    private UsbEndpoint mEndpointIn;
    private UsbDeviceConnection mDeviceConnection;
    private UsbManager mManager;
    private UsbDevice mDevice;

    // ---------------------------------------------------------------------------
    // Response instance
    // ---------------------------------------------------------------------------
    public Integer mResDataLength;
    /**
     * These hold the parts of the last response; receiveResponse resets them at its start, so
     * after a failed read they hold cleared or partial values.
     */
    public ByteBuffer mResData;
    public Byte mResCode;

    // ---------------------------------------------------------------------------
    // Public variables
    // ---------------------------------------------------------------------------
    /**
     * Get response data length.
     */
    public int getResponseDataLength()
    {
        return mResDataLength ;
    }

    /**
     * Get response code.
     */
    public byte getResponseCode()
    {
        return mResCode;
    }

    /**
     * Get response data.
     */
    public byte[] getResponseData()
    {
        // Rewinding is needed because the puts in receiveData leave the position at the end; the
        // limit stays at the allocated length, so the whole response is copied, or an empty array
        // is returned when the length was 0.
        mResData.rewind();
        byte[] data = new byte[mResData.limit()];
        mResData.get(data);
        return data;
    }

    // ---------------------------------------------------------------------------
    // Static methods
    // ---------------------------------------------------------------------------
    /**
     * Find the connected H-1 device.
     *
     * @return The UsbDevice, or null if none or more than one is connected.
     */
    public static UsbDevice getDevice(UsbManager manager)
    {
        // Get usb devices list
        if (null == manager)
        {
            // Returns null rather than throwing for a null manager, an empty device list, no
            // matching device, or two or more matching devices; callers cannot tell these cases
            // apart.
            return null;
        }
        HashMap<String, UsbDevice> devices = manager.getDeviceList();
        if (0 == devices.size())
        {
            return null;
        }

        // Search Usb device
        UsbDevice ret = null;
        for (UsbDevice device : devices.values())
        {
            // The int IDs unbox the Integer constants, so == compares numbers here, not object
            // identity.
            if ((VENDOR_ID_HISOL == device.getVendorId()) && (PRODUCT_ID_H1 == device.getProductId()))
            {
                // A second match ends the search at once with null, so a reader is returned only
                // when it is the only H-1 attached.
                if (null == ret)
                {
                    ret = device;
                }
                else
                {
                    // Multi devices state
                    return null;
                }
            }
        }
        return ret;
    }

    // ---------------------------------------------------------------------------
    // for Java methods
    // ---------------------------------------------------------------------------

    /**
     * Class constructor
     */
    public H1Device(UsbManager manager, UsbDevice device)
    {
        mManager = manager;
        mDevice = device;
        // Starting with an empty buffer lets getResponseData return an empty array before any
        // command has run.
        mResData = ByteBuffer.allocate(0);
    }

    /**
     * Open device.
     *
     * @param device UsbDevice to open
     * @return 0 on success, or an error code
     */
    public int open(UsbDevice device)
    {
        // The device passed here replaces the one given to the constructor, but only if it has the
        // H-1 vendor and product IDs; otherwise nothing is opened and ERR_H1DEVICE_ARGUMENT (-2)
        // is returned.
        if (null == device)
        {
            // Invalid argument
            return ERR_H1DEVICE_ARGUMENT;
        }
        else if ((PRODUCT_ID_H1 == device.getProductId()) && (VENDOR_ID_HISOL == device.getVendorId()))
        {
            mDevice = device;
        }
        else
        {
            return ERR_H1DEVICE_ARGUMENT;
        }

        // Set Usb interface and endpoint
        if (setInterface(mDevice) == false)
        {
            // The interface and endpoint layout is checked before permission, so a device with an
            // unexpected layout reports ERR_H1DEVICE_UNKNOWN even without permission.
            return ERR_H1DEVICE_UNKNOWN;
        }
        if (setEndpoint(mInterface) == false)
        {
            return ERR_H1DEVICE_UNKNOWN;
        }

        // Set Usb connection
        if (mManager.hasPermission(mDevice) == false)
        {
            // Permission is only checked here, never requested; without it, open returns
            // ERR_H1DEVICE_PERMISSION (-3) and no connection is made.
            return ERR_H1DEVICE_PERMISSION;
        }
        else
        {
            mDeviceConnection = mManager.openDevice(mDevice);
            if (null == mDeviceConnection)
            {
                return ERR_H1DEVICE_UNKNOWN;
            }
        }
        return 0;
    }

    /**
     * Close device.
     */
    public void close()
    {
        // Needs a prior successful open, since mDeviceConnection is set only there; the interface
        // and endpoint fields stay set after closing.
        mDeviceConnection.close();
    }

    /**
     * Execute command for H-1.
     *
     * @param cmdPacket Command byte array
     * @return 0 on success, or an error code
     */
    public int executeCommand(byte[] cmdPacket)
    {
        Log.d("H1Device","executeCommand() start");
        if (null == mDeviceConnection)
        {
            // Without an open connection, the command is rejected with ERR_H1DEVICE_ARGUMENT (-2)
            // before anything is sent.
            return ERR_H1DEVICE_ARGUMENT;
        }

        // Claims the interface with force set to true, which lets Android detach a kernel driver
        // bound to it; the interface is released on every return path below, whether the command
        // succeeded or not.
        mDeviceConnection.claimInterface(mInterface, true);

        // Send data
        if (false == sendCommand(cmdPacket))
        {
            mDeviceConnection.releaseInterface(mInterface);
            // A send failure returns ERR_H1DEVICE_COMMAND (-4); a failure in the length, data or
            // code reads returns ERR_H1DEVICE_RESPONSE (-5).
            return ERR_H1DEVICE_COMMAND;
        }

        // Receive response
        if (false == receiveResponse())
        {
            mDeviceConnection.releaseInterface(mInterface);
            return ERR_H1DEVICE_RESPONSE;
        }

        mDeviceConnection.releaseInterface(mInterface);
        Log.d("H1Device","executeCommand() end");
        return 0;
    }

    // ---------------------------------------------------------------------------
    // Java Methods
    // ---------------------------------------------------------------------------
    /**
     * Set interface for communication.
     */
    protected boolean setInterface(UsbDevice usbDevice)
    {
        // The reader must expose exactly one interface with exactly two endpoints; any other
        // layout makes open fail.
        if (NUM_OF_INTERFACES != usbDevice.getInterfaceCount())
        {
            return false;
        }
        UsbInterface usbInterface = usbDevice.getInterface(0);

        if (NUM_OF_ENDPOINTS != usbInterface.getEndpointCount())
        {
            return false;
        }

        mInterface = usbInterface;
        return true;
    }

    /**
     * Set endpoint for communication.
     *
     * @param usbInterface UsbInterface instance
     */
    protected boolean setEndpoint(UsbInterface usbInterface)
    {
        // Non-bulk endpoints are skipped, and a later bulk endpoint of the same direction
        // overwrites an earlier one. With the two endpoints setInterface requires, success needs
        // one bulk OUT and one bulk IN.
        boolean setOutEp = false;
        boolean setInEp = false;
        
        // Loop to extract endpoints by type
        for (int i = 0; i < usbInterface.getEndpointCount(); i++)
        {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            
            // Check BULK transfer
            if (UsbConstants.USB_ENDPOINT_XFER_BULK == endpoint.getType())
            {
                if (UsbConstants.USB_DIR_OUT == endpoint.getDirection())
                {
                    // Set OUT
                    mEndpointOut = endpoint;
                    setOutEp = true;
                }
                else
                {
                    // Set IN
                    mEndpointIn = endpoint;
                    setInEp = true;
                }
            }
        }

        if (setOutEp && setInEp)
        {
            return true;
        }
        return false;
    }

    /**
     * Send a command.
     *
     * @param cmdPacket Command byte array
     */
    protected final boolean sendCommand(byte[] cmdPacket)
    {
        if (null == cmdPacket)
        {
            return false;
        }
        // The whole packet goes out in a single bulk transfer whatever its length, with a 1000 ms
        // timeout.
        return bulkTransfer(mDeviceConnection, mEndpointOut, cmdPacket, cmdPacket.length, BULK_TIMEOUT);
    }

    /**
     * Receive a response.
     */
    protected final boolean receiveResponse()
    {
        // Clear response data
        mResDataLength = 0;
        // Clearing first keeps values from the previous command from surviving into this one when
        // a read fails part way.
        mResData = ByteBuffer.allocate(0);
        mResCode = 0x00;

        // Receive length of response data
        if (false == receiveDataLen())
        {
            Log.d("H1Device","receiveResponse() receiveDataLen() failed.");
            return false;
        }
        Log.d("H1Device","receiveResponse() mResDataLength=" + mResDataLength);

        // Receive response data
        if (false == receiveData())
        {
            Log.d("H1Device","receiveResponse() receiveData() 1 failed.");
            return false;
        }

        // Receive response code
        if (false == receiveCode())
        {
            Log.d("H1Device","receiveResponse() receiveCode() 2 failed.");
            return false;
        }
        return true;
    }

    /**
     * Receive length of response data.
     */
    protected final boolean receiveDataLen()
    {
        // Receive flag
        byte r_dataLenLen[] = new byte[R_LENGTH_FIRST_LEN];
        if (false == bulkTransfer(mDeviceConnection, mEndpointIn, r_dataLenLen, R_LENGTH_FIRST_LEN, BULK_TIMEOUT))
        {
            return false;
        }

        // Receive data
        byte flgByte = r_dataLenLen[0];
        // In the short form, a first byte below 0x80 is the data length itself, so 0x05 means five
        // data bytes and 0x00 means none.
        if (0 == (flgByte & 0x80))
        {
            mResDataLength = (int) flgByte;
            return true;
        }
        else
        {
            // In the long form, the low seven bits give how many length bytes follow, read
            // big-endian: 0x82 followed by 0x01 0x2C gives 1 * 256 + 44 = 300.
            int rLengthLen = flgByte & 0x7F;
            byte[] data = new byte[rLengthLen];
            if (false == bulkTransfer(mDeviceConnection, mEndpointIn, data, rLengthLen, BULK_TIMEOUT))
            {
                return false;
            }

            int rDataLen = 0x00000000;
            for (int i = 0; i < rLengthLen; i++)
            {
                rDataLen = rDataLen << NUM_OF_BITS_PER_BYTE;
                // Without unsigned, a length byte of 0xFF would add -1 instead of 255.
                rDataLen += unsigned(data[i]);
            }
            mResDataLength = rDataLen;
        }
        return true;
    }

    /**
     * Receive response data.
     */
    protected final boolean receiveData()
    {
        // A zero length skips the data read and leaves the empty buffer set by receiveResponse.
        if (0 == mResDataLength)
        {
            return true;
        }

        // The buffer is sized to the exact length, so the puts below fill it completely when every
        // transfer succeeds.
        mResData = ByteBuffer.allocate(mResDataLength);

        int maxPacketSize = mEndpointIn.getMaxPacketSize();

        Log.d("H1Device","receiveData() maxPacketSize=" + maxPacketSize);
        // A length that fits in one max-size packet is read in a single transfer; a longer one is
        // split into packets.
        if (mResDataLength <= maxPacketSize)
        {
            byte[] rData = new byte[mResDataLength];
            if (false == bulkTransfer(mDeviceConnection, mEndpointIn, rData, mResDataLength, BULK_TIMEOUT))
            {
            	Log.d("H1Device","receiveData() failed 1.");
                return false;
            }
            mResData.put(rData);
        }
        else
        {
            int restSize = mResDataLength;
            int packetSize;
            while (0 < restSize)
            {
                // Each read asks for a full packet except the last, which takes the remainder.
                // With a 64-byte packet size and 150 bytes, the reads are 64, 64 and 22, and
                // restSize goes 150, 86, 22, then -42, which ends the loop.
                packetSize = maxPacketSize;
                if (restSize < maxPacketSize)
                {
                    packetSize = restSize;
                }
                byte[] rData = new byte[packetSize];

                if (false == bulkTransfer(mDeviceConnection, mEndpointIn, rData, packetSize, BULK_TIMEOUT))
                {
                	Log.d("H1Device","receiveData() failed 2.");
                    return false;
                }
                mResData.put(rData);
                restSize -= maxPacketSize;
            }
        }

        return true;
    }

    /**
     * Receive response code.
     */
    protected final boolean receiveCode()
    {
        // Receive data
        byte rData[] = new byte[R_CODE_LEN];
        if (false == bulkTransfer(mDeviceConnection, mEndpointIn, rData, R_CODE_LEN, BULK_TIMEOUT))
        {
            return false;
        }
        // The code byte is stored signed, so codes of 0x80 and above come back negative from
        // getResponseCode.
        mResCode = rData[0];
        Log.d("H1Device","receiveCode() mResCode=" + mResCode);
        return true;
    }

    /**
     * Perform a BULK transfer.
     *
     * @param deviceConnection
     * @param usbEndpoint
     * @param buf
     * @param buflen
     * @param timeout
     */
    protected final boolean bulkTransfer(UsbDeviceConnection deviceConnection, UsbEndpoint usbEndpoint, byte[] buf, int buflen, int timeout)
    {
        int ret = deviceConnection.bulkTransfer(usbEndpoint, buf, buflen, timeout);

        // Only a negative result counts as failure; a transfer that moves fewer bytes than buflen
        // still returns true.
        if (0 > ret)
        {
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------------------
    // Utils
    // ---------------------------------------------------------------------------
    protected int unsigned(byte a)
    {
        // Maps a signed byte to 0..255; for example, (byte) 0xC8, which is -56, becomes 200.
        return (a < 0) ? (a + 256) : a;
    }

}
