/*
 * Base of the label scales stand-ins (stubs/): a device is not rebuilt; a stand-in listens on
 * 127.0.0.1, answers what a driver waits for and keeps every frame it received.
 */
package ru.vallera.stubs.devices;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DeviceStandIn implements Closeable {

    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

    /** The byte sent where the device acknowledges; another value plays a device that refuses. */
    protected volatile int ack;

    /** False plays a device that stays silent. */
    protected volatile boolean answering = true;

    protected DeviceStandIn(int ack) {
        this.ack = ack;
    }

    public void setAck(int ack) {
        this.ack = ack;
    }

    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** @return the frames received so far, in order */
    public List<byte[]> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    protected void record(byte[] frame) {
        received.add(frame);
    }

    protected static byte[] read(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        new DataInputStream(in).readFully(data);
        return data;
    }

    protected static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    protected static Thread daemon(Runnable body) {
        Thread t = new Thread(body, "scales stand-in");
        t.setDaemon(true);
        t.start();
        return t;
    }
}
