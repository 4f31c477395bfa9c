// Part of the back end stand-in (see Backend): the alert sound that push messages link to, a short
// tone made as a WAV file.
package backend;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class Tone {

    /** 0.3 s of an 880 Hz tone, 8 kHz mono 16-bit PCM. */
    static byte[] wav() {
        int rate = 8000, samples = rate * 3 / 10;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 880 * i / rate)));
        }
        return b.array();
    }
}
