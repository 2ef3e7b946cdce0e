/*
 * Parses a full response and keeps the bytes after the 12-byte header as its data.
 */
package com.quatetix.device.socket.bean;

public class Response extends RespHeader {

    private byte[] data;

    public Response(byte[] recvData) {
        super(recvData);

        // 截取应答数据
        int nDataLength = getTotalLength() - 12;
        // Rejects a total length below 12 or beyond what arrived; e.g. total 20 with 24 bytes
        // received keeps bytes 12 to 19, total 30 throws.
        if (nDataLength < 0 || nDataLength > recvData.length - 12) {
            throw new IllegalArgumentException("invalid response length: " + getTotalLength()
                    + ", received: " + recvData.length);
        }
        data = new byte[nDataLength];
        System.arraycopy(recvData, 12, data, 0, data.length);
    }

    public byte[] getData() {
        return data;
    }
}
