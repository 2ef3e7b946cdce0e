/*
 * Builds the fixed request header, which encode writes as total length, task serial number and
 * command in that order. The serial number comes from one counter shared by every instance and
 * thread.
 */
package com.quatetix.device.socket.bean;

import com.quatetix.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class ReqHeader {

    protected int nTotalLength;
    protected int nTaskSN;
    protected int nCommand;

    private static AtomicInteger count = new AtomicInteger(1);

    public ReqHeader(int nTotalLength, int nCommand) {
        super();
        this.nTotalLength = nTotalLength;
        this.nCommand = nCommand;
        // incrementAndGet runs before the value is read, so the first header gets 2, the next 3,
        // and so on.
        this.nTaskSN = count.incrementAndGet();
    }

    public int getTotalLength() {
        return nTotalLength;
    }

    public int getnTaskSN() {
        return nTaskSN;
    }

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            out.write(Bytes.int2bytes(nTotalLength));
            out.write(Bytes.int2bytes(nTaskSN));
            out.write(Bytes.int2bytes(nCommand));
        } catch (Exception e) {
            // ignore;
        }

        return out.toByteArray();
    }
}
