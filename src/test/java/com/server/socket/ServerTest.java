/*
 * End-to-end tests that speak the wire protocol over real sockets. Player frames requests the way
 * a client must and decodes the replies. Setup waits until the mix process accepts connections
 * before starting the game server, whose settings come from system properties. All tests share one
 * game server and its singletons, so each test uses its own player ids.
 */
package com.server.socket;

import com.server.SessionManager;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A game server started by Server.main in this JVM, relaying section 27 to a mix server
 * started by Server.main with -DmixService in a second JVM; both on loopback.
 */
public class ServerTest {

    private static int port;
    private static Process mixServer;

    /**
     * Binding port 0 lets the OS pick an unused port, which is then released for a server to bind.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        int mixPort = freePort();
        // Uses the same Java binary and classpath; -DmixService makes this process the mix server,
        // and its output goes to target/mix-server.log.
        mixServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DmixService",
                "-Dport=" + mixPort, "-cp", System.getProperty("java.class.path"), Server.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/mix-server.log")).start();
        // Polls every 100 ms and gives up after 300 tries (about 30 s), or as soon as the process
        // has exited.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("127.0.0.1", mixPort)) {
                break;
            } catch (IOException e) {
                assertTrue("mix server did not start", i < 300 && mixServer.isAlive());
                Thread.sleep(100);
            }
        }
        port = freePort();
        // main merges system properties over the file settings, so these values reach the game
        // server; relaying still needs a non-empty mixHost in the settings.
        System.setProperty("port", String.valueOf(port));
        System.setProperty("mixPort", String.valueOf(mixPort));
        System.setProperty("mixIncludeSection", "27");
        // Listing 1001, 1004 and 4100 in both lists exempts them from the serial and key checks,
        // so login and echo work before the client knows a serial or key.
        System.setProperty("safeCmd", "4100,1001,1004");
        System.setProperty("noSerialNumCmd", "4100,1001,1004");
        Server.main(new String[0]);
    }

    @AfterClass
    public static void stopMixServer() throws Exception {
        // On POSIX systems destroy sends SIGTERM, so the mix server must run its shutdown hook and
        // exit within 30 s.
        mixServer.destroy();
        assertTrue("mix server did not stop on SIGTERM", mixServer.waitFor(30, TimeUnit.SECONDS));
    }

    /** a game client: frames requests with serial number and key, reads IntParam replies */
    private static class Player {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        int serial;
        int privateKey;

        Player() throws IOException {
            socket = new Socket("127.0.0.1", port);
            // The 5 s read timeout turns a missing reply into a failure instead of a hang.
            socket.setSoTimeout(5000);
            socket.setTcpNoDelay(true);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        /**
         * The login reply carries the next serial the server accepts and the private key; e.g.
         * 5123 means serial 5 and key 123.
         */
        Player login(int id) throws IOException {
            send(1001, id);
            int reply = read(1001);
            serial = reply / 1000;
            privateKey = reply % 1000;
            return this;
        }

        void send(int cmd, int value) throws IOException {
            send(cmd, value, 0, 0);
        }

        void send(int cmd, int value, int serialError, int keyError) throws IOException {
            // Data is a 4-byte serial and a 2-byte command in big-endian, then the IntParam value
            // in little-endian, 10 bytes in all. serialError offsets the serial on purpose.
            byte[] data = ByteBuffer.allocate(10).putInt(serial++ + serialError).putShort((short) cmd)
                    .order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
            // The checksum weights the data bytes by the key's three decimal digits in turn; key
            // 123 gives weights 1, 2, 3, 1, 2, 3, and so on. keyError corrupts the sum on purpose.
            int[] r = {privateKey / 100, privateKey / 10 % 10, privateKey % 10};
            int key = keyError;
            for (int i = 0; i < data.length; i++) {
                key += r[i % 3] * (data[i] & 0xff);
            }
            // The length prefix counts the data plus the 4-byte checksum but not itself: 14 here.
            out.writeShort(data.length + 4);
            out.write(data);
            out.writeInt(key);
            out.flush();
        }

        int read(int cmd) throws IOException {
            // Replies carry no serial or checksum. Length 6 is the 2-byte command plus the 4-byte
            // little-endian value, which is why reverseBytes is needed.
            assertEquals(6, in.readShort());
            assertEquals(cmd, in.readShort());
            return Integer.reverseBytes(in.readInt());
        }
    }

    @Test
    public void servesACommandAndFramesTheReply() throws Exception {
        Player player = new Player().login(101);
        player.send(1002, 21);
        assertEquals(42, player.read(1002));
    }

    @Test
    public void refusesCommandsBeforeLoginAndDropsUnknownOnes() throws Exception {
        Player player = new Player();
        // Sent before login, so no reply may come; the later read of 6 proves that neither this
        // request nor the unknown 1999 was answered.
        player.send(1004, 5);
        player.login(102);
        player.send(1999, 5);
        player.send(1004, 6);
        assertEquals(6, player.read(1004));
    }

    @Test
    public void wrongSerialNumberOrKeyGets1007AndIsKicked() throws Exception {
        Player player = new Player().login(201);
        // A serial one too high is answered by 1007 with 11 and the connection is closed (read
        // returns -1); a bad checksum gets 12 the same way.
        player.send(1002, 1, 1, 0);
        assertEquals(11, player.read(1007));
        assertEquals(-1, player.in.read());

        player = new Player().login(202);
        player.send(1002, 1, 0, 1);
        assertEquals(12, player.read(1007));
        assertEquals(-1, player.in.read());
    }

    @Test
    public void closesAFrameTooShortOrABodyFailingToDecodeWithoutRunningIt() throws Exception {
        Player player = new Player();
        // Five bytes cannot hold a serial, a command and a checksum, so the server closes without
        // answering.
        player.out.writeShort(5);
        player.out.write(new byte[5]);
        assertEquals(-1, player.in.read());

        player = new Player();
        // A 12-byte frame leaves a 2-byte body for 1001, too short for an IntParam, so decoding
        // fails and the connection closes. The absence of a session for id 0 shows that login
        // never ran.
        player.out.writeShort(12);
        player.out.writeInt(0);
        player.out.writeShort(1001);
        player.out.writeShort(7);
        player.out.writeInt(0);
        assertEquals(-1, player.in.read());
        Thread.sleep(200);
        assertNull(SessionManager.getInstance().getChannel(0));
    }

    @Test
    public void groupMessageReachesAllButTheOneLeftOut() throws Exception {
        Player sender = new Player().login(301);
        Player first = new Player().login(302);
        Player second = new Player().login(303);
        // The sender's next reply being the 2 from 1002 shows that no copy of 1003 reached the
        // sender.
        sender.send(1003, 5);
        assertEquals(5, first.read(1003));
        assertEquals(5, second.read(1003));
        sender.send(1002, 1);
        assertEquals(2, sender.read(1002));
    }

    @Test
    public void disconnectLogsThePlayerOut() throws Exception {
        SessionManager sessions = SessionManager.getInstance();
        Player player = new Player().login(401);
        assertNotNull(sessions.getChannel(401));
        player.socket.close();
        // Polls for up to 5 s, since the server handles the close on its own thread; afterwards
        // the online count must agree with the session map.
        for (int i = 0; i < 100 && (sessions.getChannel(401) != null
                || sessions.getOnlineCount() != sessions.getAllSessions().size()); i++) {
            Thread.sleep(50);
        }
        assertNull(sessions.getChannel(401));
        assertEquals(sessions.getAllSessions().size(), sessions.getOnlineCount());
    }

    @Test
    public void relaysMixCommandsAndRunsRelayed41xxCommands() throws Exception {
        Player player = new Player().login(501);
        // 2701 is in section 27, so it is relayed to the mix server, tripled there (7 gives 21)
        // and the reply is forwarded back.
        player.send(2701, 7);
        assertEquals(21, player.read(2701));
        // 2702 runs on the mix server, which sends 4101 back; the game server runs it for player
        // 501, and the client gets 4 + 501 = 505.
        player.send(2702, 4);
        assertEquals(4 + 501, player.read(4101));

        // A player leaving while a relayed reply is in flight must not break relaying for the
        // others.
        Player leaving = new Player().login(502);
        leaving.send(2702, 1);
        leaving.socket.close();
        Thread.sleep(200);
        player.send(2701, 8);
        assertEquals(24, player.read(2701));
    }
}
