/*
 * Sends query datagrams over loopback to the server's game port and reads the little-endian
 * replies field by field. It covers the HyQuery v1 format, the challenge-based HYQUERY2 and
 * ONEQUERY formats, an A2S info request, pass-through of unmatched datagrams, and a TCP status
 * ping on the same port. Before each test, startWithAlice starts the server with three named fakes
 * and no NPCs, joins Alice, and waits for the plug-in's UDP handler and TCP channel, so every
 * count should be four. The helpers build requests, read fixed-width and length-prefixed fields,
 * and encode the varint framing of the TCP exchange.
 */
package de.fenmenex.fakeplayers;

import com.hypixel.hytale.server.core.io.ServerManager;
import com.hypixel.hytale.server.core.io.netty.NettyUtil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.DatagramPacket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Queries as a server list sends them, on loopback, with Alice online beside the fakes Ann, Bob and Cid. */
class QueryTest extends ServerTestBase {
    /**
     * Alice plus the three configured fake names; every player list in a reply should hold exactly
     * these.
     */
    static final Set<String> EVERYONE = Set.of("Alice", "Ann", "Bob", "Cid");
    /**
     * The channel of the server's first listener; tests inspect and extend its pipeline on its
     * event loop.
     */
    Channel udp;

    @BeforeEach
    void startWithAlice() throws Exception {
        FenmenexFakePlayers plugin = start("{\"maxFakePlayers\": 3, \"dynamicPlayerCount\": false, \"spawnNPCs\": false, \"chatEnabled\": false,"
            + " \"serverMotd\": \"Come in\", \"names\": [\"Ann\", \"Bob\", \"Cid\"]}");
        join("Alice");
        udp = ((NettyUtil.NettyChannelServerListener) ServerManager.get().getListeners().get(0)).channel();
        // Waits for the query handler by its pipeline name and for the plug-in's TCP channel, so
        // neither the UDP tests nor the TCP test race the plug-in's start-up.
        await(() -> udp.pipeline().get("fenmenex-fakeplayers-query") != null && plugin.tcpChannel != null, 8);
        udp.eventLoop().submit(() -> { }).sync(); // the handler is added on the event loop
    }

    byte[] ask(byte[] request) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // If no reply arrives within 1.5 s, the method returns null, which the tests read as
            // the server ignoring the datagram.
            socket.setSoTimeout(1500);
            socket.send(new java.net.DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), port));
            java.net.DatagramPacket reply = new java.net.DatagramPacket(new byte[2048], 2048);
            socket.receive(reply);
            // Trims the 2048-byte buffer to the datagram's real length, so checks like remaining()
            // == 0 see only reply bytes.
            return Arrays.copyOf(reply.getData(), reply.getLength());
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    /**
     * The buffer is zero-filled to length and holds the 8 ASCII magic bytes, then one type byte. A
     * request of at least 45 bytes also gets a little-endian int at offset 41. For example, a
     * 51-byte request with challenge 7 holds the magic, the type, zeros at 9..40, 7 at 41..44 and
     * six trailing zeros.
     */
    static byte[] request(String magic, int type, int length, int challenge) {
        ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(magic.getBytes(StandardCharsets.US_ASCII)).put((byte) type);
        if (length >= 45) b.putInt(41, challenge);
        return b.array();
    }

    /** The request with the token of a challenge reply at offset 9. */
    static byte[] withToken(byte[] request, byte[] challengeReply) {
        // Copies the reply's bytes 9..40 into the same positions of the request, just before the
        // int that request() put at 41.
        System.arraycopy(challengeReply, 9, request, 9, 32);
        return request;
    }

    static ByteBuffer le(byte[] reply) {
        return ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
    }

    static String magic(ByteBuffer b) {
        byte[] m = new byte[8];
        b.get(m);
        return new String(m, StandardCharsets.US_ASCII);
    }

    static String string16(ByteBuffer b) {
        // Reads a signed little-endian short as the length, then that many UTF-8 bytes; each call
        // advances past both.
        byte[] s = new byte[b.getShort()];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    static String cString(ByteBuffer b) {
        int start = b.position();
        while (b.get() != 0) { }
        // Reads up to and including the next zero byte and returns the text before it. It indexes
        // b.array() directly, which lines up with positions because buffers from le wrap their
        // array at offset zero.
        return new String(b.array(), start, b.position() - start - 1, StandardCharsets.UTF_8);
    }

    @Test
    void hyQueryV1AnswersStatusAndPlayers() throws Exception {
        // Nine bytes: the v1 magic with type 1, which asks for the reply with players.
        ByteBuffer b = le(ask(request("HYQUERY\0", 1, 9, 0)));
        assertEquals("HYREPLY\0", magic(b));
        assertEquals(1, b.get());
        assertEquals("Stand-in Hytale Server", string16(b));
        assertEquals("Come in", string16(b));
        // 4 online is Alice plus three fakes, and 100 is the reported maximum.
        assertEquals(4, b.getInt());
        assertEquals(100, b.getInt());
        assertEquals(port, b.getInt());
        assertEquals("1.0.0", string16(b));
        assertEquals(4, b.getInt());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            names.add(string16(b));
            // Skips a 16-byte field after each name, then reads the world name.
            b.position(b.position() + 16);
            assertEquals("default", string16(b));
        }
        assertEquals(EVERYONE, names);

        // Two trailing zero ints end the reply, and remaining() of 0 shows nothing follows them.
        assertEquals(0, b.getInt());
        assertEquals(0, b.getInt());
        assertEquals(0, b.remaining());

        ByteBuffer status = le(ask(request("HYQUERY\0", 0, 9, 0)));
        magic(status);
        assertEquals(0, status.get());
        // Type 0 gives the status-only reply. The skip covers the 22-byte name with its 2-byte
        // length, the 7-byte MOTD with its length and 12 bytes of three ints, leaving only the
        // version.
        status.position(status.position() + 2 + 22 + 2 + 7 + 12);
        assertEquals("1.0.0", string16(status));
        assertEquals(0, status.remaining());
    }

    @Test
    void hyQueryV2AndOneQueryAnswerChallengeStatusAndPlayers() throws Exception {
        // Both formats share one layout and differ only in the magic of the request and of the
        // reply.
        for (String[] magic : new String[][] {{"HYQUERY2", "HYREPLY2"}, {"ONEQUERY", "ONEREPLY"}}) {
            // A type-0 request asks for the challenge; its 48-byte reply holds at bytes 9..40 the
            // token that later requests must copy.
            byte[] challenge = ask(request(magic[0], 0, 9, 0));
            assertEquals(48, challenge.length);
            assertEquals(magic[1], magic(le(challenge)));
            assertEquals(0, challenge[8]);

            // Type 1 with the token and 0x12345678 at offset 41. The reply echoes that int after a
            // zero short, then has two length shorts, each equal to the bytes left after it, with
            // a short of 1 between them.
            ByteBuffer status = le(ask(withToken(request(magic[0], 1, 51, 0x12345678), challenge)));
            assertEquals(magic[1], magic(status));
            assertEquals(1, status.get());
            assertEquals(0, status.getShort());
            assertEquals(0x12345678, status.getInt());
            assertEquals(status.remaining() - 2, status.getShort());
            assertEquals(1, status.getShort());
            assertEquals(status.remaining() - 2, status.getShort());
            assertEquals("Stand-in Hytale Server", string16(status));
            assertEquals("Come in", string16(status));
            assertEquals(4, status.getInt());
            assertEquals(100, status.getInt());
            assertEquals("1.0.0", string16(status));

            ByteBuffer players = le(ask(withToken(request(magic[0], 2, 51, 7), challenge)));
            // Position 11 skips the magic, the type byte and the zero short, landing on the echoed
            // challenge 7.
            players.position(11);
            assertEquals(7, players.getInt());
            players.getShort();
            // The short after the first length is 2 here, matching the request type, as it was 1
            // in the status reply.
            assertEquals(2, players.getShort());
            assertEquals(players.remaining() - 2, players.getShort());
            // Two counts of 4, then one more int that is not checked.
            assertEquals(4, players.getInt());
            assertEquals(4, players.getInt());
            players.getInt();
            Set<String> names = new HashSet<>();
            for (int i = 0; i < 4; i++) {
                names.add(string16(players));
                players.position(players.position() + 16);
            }
            assertEquals(EVERYONE, names);

            // A 50-byte request, one byte shorter than the 51 used above, gets no reply; neither
            // does a 51-byte request whose token bytes are zero.
            assertNull(ask(withToken(request(magic[0], 1, 50, 0), challenge)));
            assertNull(ask(request(magic[0], 1, 51, 0)), "a request without the challenge token");
        }
    }

    @Test
    void a2sInfoAnswersNameMapGameCountsAndVersion() throws Exception {
        // 25 bytes: four 0xFF bytes, which read the same in either byte order, then the
        // 20-character request text and its terminating zero.
        ByteBuffer query = ByteBuffer.allocate(25).putInt(-1).put("TSource Engine Query\0".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer b = le(ask(query.array()));
        assertEquals(-1, b.getInt());
        assertEquals(0x49, b.get());
        assertEquals(0x11, b.get());
        // The strings are zero-terminated: name, the world as map, then folder and game. A short
        // is skipped, player and max counts are single bytes, and five bytes are skipped before
        // the version.
        assertEquals("Stand-in Hytale Server", cString(b));
        assertEquals("default", cString(b));
        assertEquals("hytale", cString(b));
        assertEquals("Hytale", cString(b));
        b.getShort();
        assertEquals(4, b.get());
        assertEquals(100, b.get());
        b.position(b.position() + 5);
        assertEquals("1.0.0", cString(b));
    }

    @Test
    void otherDatagramsPassOnToTheServersNextHandler() throws Exception {
        // The latch and the one-slot array carry the bytes from the event-loop thread back to the
        // test thread.
        CountDownLatch seen = new CountDownLatch(1);
        byte[][] passed = new byte[1][];
        ChannelInboundHandlerAdapter probe = new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                DatagramPacket packet = (DatagramPacket) msg;
                passed[0] = io.netty.buffer.ByteBufUtil.getBytes(packet.content());
                // The probe sits last in the pipeline, so it releases the packet it consumes.
                packet.release();
                seen.countDown();
            }
        };
        // Added on the channel's event loop and awaited, so the probe is in place before the
        // datagram is sent.
        udp.eventLoop().submit(() -> udp.pipeline().addLast(probe)).sync();
        // Eight bytes of magic with no type byte, shorter than any query above.
        byte[] tooShortForAQuery = "HYQUERY\0".getBytes(StandardCharsets.US_ASCII);
        assertNull(ask(tooShortForAQuery));
        // A missing reply alone would not show pass-through; the probe receiving the identical
        // bytes does.
        assertTrue(seen.await(2, TimeUnit.SECONDS));
        assertArrayEquals(tooShortForAQuery, passed[0]);
    }

    @Test
    void tcpStatusPingAnswersStatusAndPong() throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(3000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // A handshake with next state 1, followed by an empty packet 0, together ask for the
            // status.
            out.write(packet(0, handshake(1)));
            out.write(packet(0));
            // The first varint is the reply's frame length and is not checked; then come packet id
            // 0 and the length-prefixed JSON text.
            readVarInt(in);
            assertEquals(0, readVarInt(in));
            JsonObject status = JsonParser.parseString(new String(in.readNBytes(readVarInt(in)), StandardCharsets.UTF_8)).getAsJsonObject();
            assertEquals("1.0.0", status.getAsJsonObject("version").get("name").getAsString());
            JsonObject players = status.getAsJsonObject("players");
            assertEquals(100, players.get("max").getAsInt());
            assertEquals(4, players.get("online").getAsInt());
            Set<String> sample = new HashSet<>();
            players.getAsJsonArray("sample").forEach(p -> sample.add(p.getAsJsonObject().get("name").getAsString()));
            assertEquals(EVERYONE, sample);
            assertEquals("Come in", status.getAsJsonObject("description").get("text").getAsString());

            // Packet 1 carries eight body bytes that read as the big-endian long 1*256+42 = 298.
            // The reply frame is 9 bytes, one id byte plus the long, and echoes 298. The server
            // then closes the stream, so read() gives -1.
            out.write(packet(1, 0, 0, 0, 0, 0, 0, 1, 42));
            assertEquals(9, readVarInt(in));
            assertEquals(1, readVarInt(in));
            assertEquals(298, in.readLong());
            assertEquals(-1, in.read());
        }
        // Next state 2 gets no status: the server closes the connection without writing a byte.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(3000);
            socket.getOutputStream().write(packet(0, handshake(2)));
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    /**
     * Handshake body: a varint 0, the host text prefixed by its length 9 as a varint, the bytes 0
     * and 1, then the next state as a varint.
     */
    static byte[] handshake(int nextState) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeVarInt(body, 0);
        writeVarInt(body, 9);
        body.writeBytes("localhost".getBytes(StandardCharsets.US_ASCII));
        body.write(0);
        body.write(1);
        writeVarInt(body, nextState);
        return body.toByteArray();
    }

    /**
     * Frames the id and body with a varint of their combined size; for example, packet(0) with no
     * body becomes the two bytes 1, 0.
     */
    static byte[] packet(int id, byte[] body) {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        writeVarInt(inner, id);
        inner.writeBytes(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeVarInt(out, inner.size());
        out.writeBytes(inner.toByteArray());
        return out.toByteArray();
    }

    static byte[] packet(int id, int... body) {
        byte[] bytes = new byte[body.length];
        // Each int is cut to its low byte.
        for (int i = 0; i < body.length; i++) bytes[i] = (byte) body[i];
        return packet(id, bytes);
    }

    /**
     * Seven bits per byte, lowest group first, with 0x80 set on every byte but the last; for
     * example, 300 gives 0xAC then 0x02. The unsigned shift makes negative values end after five
     * bytes.
     */
    static void writeVarInt(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    /**
     * Reverses writeVarInt by adding each byte's low seven bits at the next shift until a byte
     * without 0x80 arrives. readUnsignedByte throws EOFException if the stream ends partway
     * through a number.
     */
    static int readVarInt(DataInputStream in) throws Exception {
        int value = 0;
        int shift = 0;
        int b;
        do {
            b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }
}
