package stub.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for what the app's latency probe reaches: HEAD /qpoller/status.html on the api and
 * signal hosts, and UDP port 3478 of the STUN and TURN hosts. A STUN request there gets the error
 * response of its method, 401 Unauthorized, as a TURN server gives an unauthenticated request; any
 * other datagram is sent back as it came.
 */
public final class PingService {
    public static final int STUN_PORT = 3478;

    private PingService() {
    }

    static void start(Backend backend) throws IOException {
        backend.handle("/qpoller/status.html", exchange -> {
            Backend.body(exchange);
            Backend.reply(exchange, 200, "text/html", new byte[0]);
        });
        DatagramSocket socket = new DatagramSocket(STUN_PORT);
        Thread thread = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (true) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    byte[] reply = answer(Arrays.copyOf(buf, packet.getLength()));
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                } catch (IOException e) {
                    return;
                }
            }
        }, "stun-responder");
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] answer(byte[] request) {
        ByteBuffer in = ByteBuffer.wrap(request);
        // A STUN message: 20-byte header, type with the top two bits clear, the magic cookie.
        if (request.length < 20 || (in.getShort(0) & 0xc000) != 0 || in.getInt(4) != 0x2112a442) {
            return request;
        }
        byte[] reason = "Unauthorized".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer out = ByteBuffer.allocate(20 + 8 + reason.length);
        out.putShort((short) (in.getShort(0) | 0x0110)).putShort((short) (8 + reason.length));
        out.put(request, 4, 16);
        // ERROR-CODE: class 4, number 1
        out.putShort((short) 0x0009).putShort((short) (4 + reason.length)).putShort((short) 0)
                .put((byte) 4).put((byte) 1).put(reason);
        return out.array();
    }
}
