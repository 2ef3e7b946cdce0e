/*
 * Parses a response header from the start of a byte array: total length, task serial number and
 * error code at offsets 0, 4 and 8, 12 bytes in all.
 */
package com.quatetix.device.socket.bean;

import com.quatetix.device.bean.SwError;
import com.quatetix.util.Bytes;

public class RespHeader {
    protected int nTotalLength;
    protected int nTaskSN;
    protected int nErrorCode;

    public RespHeader(byte[] header) {
        nTotalLength = Bytes.bytes2int(header);
        nTaskSN = Bytes.bytes2int(header, 4);
        nErrorCode = Bytes.bytes2int(header, 8);
    }

    public int getTotalLength() {
        return nTotalLength;
    }

    public int getTaskSN() {
        return nTaskSN;
    }

    public int getErrorCode() {
        return nErrorCode;
    }

    public int size() {
        return 12;
    }

    public String getErrorInfo() {
        // Turns the error code into text through SwError.
        return SwError.toErrorInfo(nErrorCode);
    }
}
