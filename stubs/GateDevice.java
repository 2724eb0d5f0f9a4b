// Stand-in for the gate controller, a device that is not rebuilt here: it listens on TCP port 4416
// of this machine, takes connections one after another and prints each one's byte count and bytes in hex.
// Start it with: java stubs/GateDevice.java
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class GateDevice {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(4416, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("gate controller stand-in listening on port 4416");
            while (true) {
                try (Socket client = server.accept()) {
                    StringBuilder line = new StringBuilder();
                    byte[] data = client.getInputStream().readAllBytes();
                    line.append(data.length).append(" bytes:");
                    for (byte b : data) {
                        line.append(String.format(" %02X", b));
                    }
                    System.out.println(line);
                }
            }
        }
    }
}
