// Stand-in for the game's NBT reading (net.minecraft): plain, reads a gzip'd named-binary-tag file into maps and lists.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** Tags become Byte, Short, Integer, Long, Float, Double, byte[], String, List, Map, int[] or long[]. */
final class TemplateNbt {
    private TemplateNbt() {}

    /** The root compound of a gzip'd NBT stream. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> readCompressed(InputStream in) throws IOException {
        // Gives a plain map where the game's NbtIo.readCompressed gives a CompoundTag.
        DataInputStream data = new DataInputStream(new GZIPInputStream(in));
        int type = data.readByte();
        if (type != 10) throw new IOException("Root tag is not a compound (type " + type + ")");
        data.readUTF();
        return (Map<String, Object>) payload(data, type, 0);
    }

    private static Object payload(DataInput in, int type, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT nested too deeply");
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: {
                byte[] b = new byte[length(in)];
                in.readFully(b);
                return b;
            }
            case 8: return in.readUTF();
            case 9: {
                int elem = in.readByte();
                int n = length(in);
                List<Object> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) list.add(payload(in, elem, depth + 1));
                return list;
            }
            case 10: {
                Map<String, Object> map = new LinkedHashMap<>();
                for (int t = in.readByte(); t != 0; t = in.readByte()) {
                    String name = in.readUTF();
                    map.put(name, payload(in, t, depth + 1));
                }
                return map;
            }
            case 11: {
                int[] a = new int[length(in)];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return a;
            }
            case 12: {
                long[] a = new long[length(in)];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return a;
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int length(DataInput in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT length " + n);
        return n;
    }
}
