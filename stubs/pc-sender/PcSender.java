/*
 * Stand-in for the PC side of the link (the real sender is another program). It speaks the wire
 * protocol of Protocol.kt and StatusReport.kt: streams a sine tone as downlink packets (240 stereo
 * frames every 5 ms), can first ask for the phone's name with a discovery request and send a
 * set-gain control datagram, prints each status report the phone sends back and counts the mic
 * uplink packets (stream 1) with their peak.
 *
 *   java stubs/pc-sender/PcSender.java [--host 127.0.0.1] [--port 47810] [--seconds 10]
 *        [--freq 440] [--discover] [--gain 0.5] [--quiet]
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PcSender {
    static final int FRAMES = 240, HEADER = 20, RATE = 48000;
    static final int STREAM_DOWNLINK = 0, STREAM_UPLINK = 1, STREAM_CONTROL = 2, STREAM_DISCOVERY = 3;
    static final int REPORT_MAGIC = 0x50524C45;

    static volatile long reports, uplinkPackets;
    static volatile int uplinkPeak;
    static volatile String discoveredName;

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        int port = 47810;
        double seconds = 10, freq = 440;
        Float gain = null;
        boolean discover = false, quiet = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--host" -> host = args[++i];
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--seconds" -> seconds = Double.parseDouble(args[++i]);
                case "--freq" -> freq = Double.parseDouble(args[++i]);
                case "--gain" -> gain = Float.parseFloat(args[++i]);
                case "--discover" -> discover = true;
                case "--quiet" -> quiet = true;
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        InetSocketAddress phone = new InetSocketAddress(host, port);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(200);
            boolean printReports = !quiet;
            Thread listener = new Thread(() -> listen(socket, printReports), "pc-listener");
            listener.setDaemon(true);
            listener.start();

            if (discover) {
                int nonce = (int) (System.nanoTime() & 0x7fffffff);
                ByteBuffer b = header(28, 0, 0, 0, STREAM_DISCOVERY);
                b.putInt(20, 1).putInt(24, nonce);
                send(socket, b, phone);
                long until = System.currentTimeMillis() + 2000;
                while (discoveredName == null && System.currentTimeMillis() < until) Thread.sleep(20);
                System.out.println("discovered: " + (discoveredName == null ? "(no reply)" : discoveredName));
            }
            if (gain != null) {
                ByteBuffer b = header(28, 0, 0, 0, STREAM_CONTROL);
                b.putInt(20, 1).putFloat(24, gain);
                send(socket, b, phone);
                System.out.println("sent gain " + gain);
            }

            long packets = Math.round(seconds * 200);
            long start = System.nanoTime();
            double step = 2 * Math.PI * freq / RATE;
            for (int seq = 0; seq < packets; seq++) {
                long sampleCount = (long) seq * FRAMES;
                ByteBuffer b = header(HEADER + FRAMES * 4, seq, sampleCount, (int) (sampleCount * 1_000_000L / RATE), STREAM_DOWNLINK);
                for (int f = 0; f < FRAMES; f++) {
                    short v = (short) (12000 * Math.sin(step * (sampleCount + f)));
                    b.putShort(HEADER + f * 4, v).putShort(HEADER + f * 4 + 2, v);
                }
                send(socket, b, phone);
                long due = start + (seq + 1) * 5_000_000L;
                long wait = due - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
            Thread.sleep(600);
            System.out.printf("sent %d packets; reports %d; uplink packets %d, peak %d%n",
                    packets, reports, uplinkPackets, uplinkPeak);
        }
    }

    static ByteBuffer header(int size, int seq, long sampleCount, int micros, int stream) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, seq).putLong(4, sampleCount).putInt(12, micros).putInt(16, stream);
        return b;
    }

    static void send(DatagramSocket socket, ByteBuffer b, InetSocketAddress to) throws Exception {
        socket.send(new DatagramPacket(b.array(), b.capacity(), to));
    }

    static void listen(DatagramSocket socket, boolean print) {
        byte[] data = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(data, data.length);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (Exception e) {
                return;
            }
            ByteBuffer b = ByteBuffer.wrap(data, 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
            int n = p.getLength();
            if (n == 40 && b.getInt(0) == REPORT_MAGIC) {
                reports++;
                if (print) System.out.printf(
                        "report v%d type %d seq %d played %d recv %d lost %d underruns %d water %d ms target %d ms jitterP99 %d us latency %d ms%n",
                        b.getShort(4), b.getShort(6), b.getInt(8), b.getLong(12), b.getInt(20), b.getInt(24),
                        b.getInt(28), b.getShort(32) & 0xffff, b.getShort(34) & 0xffff, b.getShort(36) & 0xffff,
                        b.getShort(38) & 0xffff);
            } else if (n >= 32 && b.getInt(16) == STREAM_DISCOVERY && b.getInt(20) == 2) {
                int len = Math.min(b.getInt(28), n - 32);
                discoveredName = new String(data, 32, len, java.nio.charset.StandardCharsets.UTF_8);
            } else if (n == 980 && b.getInt(16) == STREAM_UPLINK) {
                uplinkPackets++;
                int peak = uplinkPeak;
                for (int i = 0; i < 480; i++) peak = Math.max(peak, Math.abs(b.getShort(20 + i * 2)));
                uplinkPeak = peak;
            }
        }
    }
}
