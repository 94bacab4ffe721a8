// Stand-in for the device's monitor: prints each UDP message that arrives on 127.0.0.1:4444.
// Start: java stubs/UdpMonitor.java

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class UdpMonitor {
    public static void main(String[] args) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(4444, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Monitor on udp://127.0.0.1:4444");
            byte[] buf = new byte[65535];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                System.out.println("udp: " + new String(packet.getData(), 0, packet.getLength(),
                        StandardCharsets.UTF_8));
            }
        }
    }
}
