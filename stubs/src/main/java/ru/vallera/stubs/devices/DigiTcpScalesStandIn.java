/*
 * Stand-in for DIGI label scales on TCP (stubs/): takes PLU records (F1 25 ..., length in bytes
 * 6-7) and PLU deletions (F3 25 + 4 BCD bytes) and acknowledges each with one byte, 06.
 */
package ru.vallera.stubs.devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DigiTcpScalesStandIn extends TcpDeviceStandIn {

    public DigiTcpScalesStandIn() throws IOException {
        super(0x06);
    }

    @Override
    protected void exchange(InputStream in, OutputStream out) throws IOException {
        byte[] frame = read(in, 2);
        if ((frame[0] & 0xFF) == 0xF1) {
            frame = concat(frame, read(in, 6));
            int length = ((frame[6] & 0xFF) << 8) | (frame[7] & 0xFF);
            frame = concat(frame, read(in, length + 2 - 8));
        } else {
            frame = concat(frame, read(in, 4));
        }
        record(frame);
        answer(out, ack);
    }
}
