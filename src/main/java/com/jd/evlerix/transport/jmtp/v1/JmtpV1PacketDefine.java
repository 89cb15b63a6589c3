/*
 * Defines each v1 packet kind as a singleton constant. Each one binds a PacketType to a packet
 * factory, a codec singleton, a flag-bit check and the v1 protocol definition. A static block
 * placed after all the constants reflects over this class's declared fields and stores every
 * JmtpPacketDefine it finds in a 16-slot table indexed by its code, and get(code) reads that
 * table. AbstractPacketDefine holds the shared behaviour: the code comes from the type, flags must
 * be zero, and the protocol link is fixed. Kinds whose header may carry flags override checkFlag.
 */
package com.jd.evlerix.transport.jmtp.v1;

import com.jd.evlerix.transport.jmtp.JmtpPacket;
import com.jd.evlerix.transport.jmtp.JmtpPacketCodec;
import com.jd.evlerix.transport.jmtp.JmtpPacketDefine;
import com.jd.evlerix.transport.jmtp.JmtpProtocolDefine;
import com.jd.evlerix.transport.jmtp.PacketType;
import com.jd.evlerix.transport.jmtp.v1.codec.CommandAckPacketCodec;
import com.jd.evlerix.transport.jmtp.v1.codec.CommandPacketCodec;
import com.jd.evlerix.transport.jmtp.v1.codec.ConnectAckPacketCodec;
import com.jd.evlerix.transport.jmtp.v1.codec.ConnectPacketCodec;
import com.jd.evlerix.transport.jmtp.v1.codec.DisconnectPacketCodec;
import com.jd.evlerix.transport.jmtp.v1.codec.PingPacketCodec;
import com.jd.evlerix.transport.jmtp.v1.codec.PongPacketCodec;
import com.jd.evlerix.transport.jmtp.v1.codec.ReportAckPacketCodec;
import com.jd.evlerix.transport.jmtp.v1.codec.ReportPacketCodec;
import com.jd.evlerix.transport.jmtp.v1.packet.Command;
import com.jd.evlerix.transport.jmtp.v1.packet.CommandAck;
import com.jd.evlerix.transport.jmtp.v1.packet.Connect;
import com.jd.evlerix.transport.jmtp.v1.packet.ConnectAck;
import com.jd.evlerix.transport.jmtp.v1.packet.Disconnect;
import com.jd.evlerix.transport.jmtp.v1.packet.Ping;
import com.jd.evlerix.transport.jmtp.v1.packet.Pong;
import com.jd.evlerix.transport.jmtp.v1.packet.Report;
import com.jd.evlerix.transport.jmtp.v1.packet.ReportAck;

import java.lang.reflect.Field;

public class JmtpV1PacketDefine {
    // 这里应该包含全部的定义
    private static final JmtpPacketDefine[] PACKET_DEFINES = new JmtpPacketDefine[16];

    /**
     * Bounds are checked first, so a negative or too-large code gives null instead of an
     * ArrayIndexOutOfBoundsException. A code in range that no constant claims also gives null:
     * get(20) and an unused slot both return null.
     */
    public static JmtpPacketDefine get(int code) {
        if (code < 0 || code >= PACKET_DEFINES.length) {
            return null;
        }
        JmtpPacketDefine packetDefine = PACKET_DEFINES[code];
        return packetDefine;
    }

    public final static ConnectPacketDefine CONNECT = new ConnectPacketDefine();

    public static class ConnectPacketDefine extends AbstractPacketDefine<Connect> {
        /**
         * Private constructors leave creation to the enclosing class, which builds each kind once
         * as the constant declared just above it.
         */
        private ConnectPacketDefine() {
            super();
        }

        @Override
        public PacketType type() {
            return PacketType.CONNECT;
        }

        @Override
        public Connect createPacket() {
            return new Connect();
        }

        @Override
        public JmtpPacketCodec<Connect> codec() {
            return ConnectPacketCodec.INSTANCE;
        }
    }

    public final static ConnectAckPacketDefine CONNECT_ACK = new ConnectAckPacketDefine();

    public static class ConnectAckPacketDefine extends AbstractPacketDefine<ConnectAck> {
        private ConnectAckPacketDefine() {
            super();
        }

        @Override
        public PacketType type() {
            return PacketType.CONNECT_ACK;
        }

        /**
         * Bits 2 and 3 must be clear while bits 0 and 1 are free, matching the redirect (0b0001)
         * and retry (0b0010) flags of ConnectAckPacketCodec. For example, 0b0011 passes and 0b0100
         * fails.
         */
        @Override
        public boolean checkFlag(byte flagBits) {
            return (flagBits & 0b1100) == 0b0000;
        }

        @Override
        public ConnectAck createPacket() {
            return new ConnectAck();
        }

        @Override
        public JmtpPacketCodec<ConnectAck> codec() {
            return ConnectAckPacketCodec.INSTANCE;
        }
    }


    public final static PingPacketDefine PING = new PingPacketDefine();

    public static class PingPacketDefine extends AbstractPacketDefine<Ping> {
        private PingPacketDefine() {
            super();
        }

        @Override
        public PacketType type() {
            return PacketType.PING;
        }

        @Override
        public Ping createPacket() {
            return new Ping();
        }

        @Override
        public JmtpPacketCodec<Ping> codec() {
            return PingPacketCodec.INSTANCE;
        }
    }

    public final static PongPacketDefine PONG = new PongPacketDefine();

    public static class PongPacketDefine extends AbstractPacketDefine<Pong> {
        private PongPacketDefine() {
            super();
        }

        @Override
        public PacketType type() {
            return PacketType.PONG;
        }

        @Override
        public Pong createPacket() {
            return new Pong();
        }

        @Override
        public JmtpPacketCodec<Pong> codec() {
            return PongPacketCodec.INSTANCE;
        }
    }

    public final static DisconnectPacketDefine DISCONNECT = new DisconnectPacketDefine();

    public static class DisconnectPacketDefine extends AbstractPacketDefine<Disconnect> {
        private DisconnectPacketDefine() {
            super();
        }

        @Override
        public PacketType type() {
            return PacketType.DISCONNECT;
        }

        /**
         * Only bit 0 may be set, the redirect flag DisconnectPacketCodec writes; 0b0001 passes and
         * 0b0010 fails.
         */
        @Override
        public boolean checkFlag(byte flagBits) {
            return (flagBits & 0b1110) == 0b0000;
        }

        @Override
        public Disconnect createPacket() {
            return new Disconnect();
        }

        @Override
        public JmtpPacketCodec<Disconnect> codec() {
            return DisconnectPacketCodec.INSTANCE;
        }
    }

    public final static ReportPacketDefine REPORT = new ReportPacketDefine();

    public static class ReportPacketDefine extends AbstractPacketDefine<Report> {
        private ReportPacketDefine() {
            super();
        }

        @Override
        public PacketType type() {
            return PacketType.REPORT;
        }

        /**
         * The two low bits may be set and bits 2 and 3 must be zero; 0b0010 passes and 0b1000
         * fails.
         */
        @Override
        public boolean checkFlag(byte flagBits) {
            return (flagBits & 0b1100) == 0b0000;
        }

        @Override
        public Report createPacket() {
            return new Report();
        }

        @Override
        public JmtpPacketCodec<Report> codec() {
            return ReportPacketCodec.INSTANCE;
        }
    }

    public final static ReportAckPacketDefine REPORT_ACK = new ReportAckPacketDefine();

    public static class ReportAckPacketDefine extends AbstractPacketDefine<ReportAck> {
        private ReportAckPacketDefine() {
            super();
        }

        @Override
        public PacketType type() {
            return PacketType.REPORT_ACK;
        }


        @Override
        public ReportAck createPacket() {
            return new ReportAck();
        }

        @Override
        public JmtpPacketCodec<ReportAck> codec() {
            return ReportAckPacketCodec.INSTANCE;
        }
    }

    public final static CommandPacketDefine COMMAND = new CommandPacketDefine();

    public static class CommandPacketDefine extends AbstractPacketDefine<Command> {
        private CommandPacketDefine() {
            super();
        }

        @Override
        public PacketType type() {
            return PacketType.COMMAND;
        }


        @Override
        public Command createPacket() {
            return new Command();
        }

        @Override
        public JmtpPacketCodec<Command> codec() {
            return CommandPacketCodec.INSTANCE;
        }
    }

    public final static CommandAckPacketDefine COMMAND_ACK = new CommandAckPacketDefine();

    public static class CommandAckPacketDefine extends AbstractPacketDefine<CommandAck> {
        private CommandAckPacketDefine() {
            super();
        }

        @Override
        public PacketType type() {
            return PacketType.COMMAND_ACK;
        }


        @Override
        public CommandAck createPacket() {
            return new CommandAck();
        }

        @Override
        public JmtpPacketCodec<CommandAck> codec() {
            return CommandAckPacketCodec.INSTANCE;
        }
    }


    static {
        // This runs after every constant above has been assigned, because static initializers
        // execute in textual order. A constant declared below this block would still be null here,
        // and define.code() would fail. Only fields whose declared type is a JmtpPacketDefine are
        // taken, so the array field is skipped.
        Field[] declaredFields = JmtpV1PacketDefine.class.getDeclaredFields();
        for (Field declaredField : declaredFields) {
            // 都是 public static final 的定义
            if (JmtpPacketDefine.class.isAssignableFrom(declaredField.getType())) {
                try {
                    JmtpPacketDefine define = (JmtpPacketDefine) declaredField.get(null);
                    // A code of 16 or more throws and aborts initialization. Two constants with
                    // the same code leave whichever field was visited last, since
                    // getDeclaredFields promises no order.
                    PACKET_DEFINES[define.code()] = define;
                } catch (Exception e) {
                    // Any failure escapes the static initializer, so loading the class fails with
                    // an ExceptionInInitializerError and the class cannot be used at all.
                    throw new RuntimeException("init JmtpPacketDefine error.", e);
                }
            }
        }
    }

    /**
     * Subclasses supply only type, createPacket and codec, plus checkFlag where their header
     * carries flags.
     */
    private abstract static class AbstractPacketDefine<T extends JmtpPacket<T>>
            implements JmtpPacketDefine<T> {
        @Override
        public byte code() {
            return type().code();
        }

        @Override
        public boolean checkFlag(byte flagBits) {
            // This is the check for Connect, Ping, Pong, ReportAck, Command and CommandAck: any
            // set bit rejects the header, so 0b0001 fails.
            return flagBits == 0;
        }

        @Override
        public JmtpProtocolDefine protocolDefine() {
            // Every definition points back to the v1 singleton, whose packetDefine lookups in turn
            // read this class's table.
            return JmtpV1ProtocolDefine.INSTANCE;
        }
    }
}
