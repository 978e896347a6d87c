// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayStudio's packets, for the stand-in server's protocol.
package com.replaymod.replaystudio.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

/**
 * A packet of the stand-in server's protocol as a replay stores it: the first byte is the
 * packet id, the rest its fields.
 */
public sealed interface Packet permits Packet.Join, Packet.WorldState, Packet.ResourcePack, Packet.RemoveResourcePack {
    byte JOIN = 0;
    byte WORLD_STATE = 1;
    byte RESOURCE_PACK = 2;
    byte REMOVE_RESOURCE_PACK = 3;

    /** The recording player joined: their profile. */
    record Join(UUID id, String name) implements Packet {
        @Override
        public byte[] encode() {
            return write(out -> {
                out.writeByte(JOIN);
                out.writeLong(id.getMostSignificantBits());
                out.writeLong(id.getLeastSignificantBits());
                out.writeUTF(name);
            });
        }
    }

    /** The world's time of day and where the recording player stands and looks. */
    record WorldState(long timeOfDay, double x, double y, double z, float yaw, float pitch) implements Packet {
        @Override
        public byte[] encode() {
            return write(out -> {
                out.writeByte(WORLD_STATE);
                out.writeLong(timeOfDay);
                out.writeDouble(x);
                out.writeDouble(y);
                out.writeDouble(z);
                out.writeFloat(yaw);
                out.writeFloat(pitch);
            });
        }
    }

    /**
     * The server sent its resource pack {@code id}; the replay keeps the pack under its
     * {@code request} number in the resource pack index.
     */
    record ResourcePack(UUID id, int request) implements Packet {
        @Override
        public byte[] encode() {
            return write(out -> {
                out.writeByte(RESOURCE_PACK);
                out.writeLong(id.getMostSignificantBits());
                out.writeLong(id.getLeastSignificantBits());
                out.writeInt(request);
            });
        }
    }

    /** The server asked the client to drop its resource pack {@code id}, or every pack when {@code id} is null. */
    record RemoveResourcePack(UUID id) implements Packet {
        @Override
        public byte[] encode() {
            return write(out -> {
                out.writeByte(REMOVE_RESOURCE_PACK);
                out.writeBoolean(id != null);
                if (id != null) {
                    out.writeLong(id.getMostSignificantBits());
                    out.writeLong(id.getLeastSignificantBits());
                }
            });
        }
    }

    byte[] encode();

    static Packet decode(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        byte id = in.readByte();
        return switch (id) {
            case JOIN -> new Join(new UUID(in.readLong(), in.readLong()), in.readUTF());
            case WORLD_STATE -> new WorldState(in.readLong(), in.readDouble(), in.readDouble(), in.readDouble(),
                    in.readFloat(), in.readFloat());
            case RESOURCE_PACK -> new ResourcePack(new UUID(in.readLong(), in.readLong()), in.readInt());
            case REMOVE_RESOURCE_PACK -> new RemoveResourcePack(in.readBoolean() ? new UUID(in.readLong(), in.readLong()) : null);
            default -> throw new IOException("Unknown packet id " + id);
        };
    }

    private static byte[] write(Fields fields) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            fields.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Writes a packet's fields. */
    interface Fields {
        void write(DataOutputStream out) throws IOException;
    }
}
