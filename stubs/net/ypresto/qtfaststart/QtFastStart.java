/*
 * Stand-in for the qtfaststart library (net.ypresto.qtfaststart), which the registry does not
 * serve. It does the real work: reads an MP4/QuickTime file's top-level atoms and, when the moov
 * atom (the index) comes after the media data, writes a copy with moov moved in front of the
 * first mdat, shifting the chunk offsets (stco/co64) that point into the moved data. Compressed
 * (cmov) indexes and 32-bit offsets that would overflow are refused with QtFastStartException.
 */
package net.ypresto.qtfaststart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves the moov atom of an MP4 file to its start, so that playback can begin while it loads.
 */
public final class QtFastStart {

    private static final int MAX_MOOV_SIZE = 64 * 1024 * 1024;

    private QtFastStart() {
    }

    /**
     * Thrown when the file is not an MP4 that can be rearranged.
     */
    public static class QtFastStartException extends Exception {
        public QtFastStartException(String message) {
            super(message);
        }
    }

    /** A top-level atom: its type, where it starts and its whole size in bytes. */
    private static final class Atom {
        final String type;
        final long offset;
        final long size;

        Atom(String type, long offset, long size) {
            this.type = type;
            this.offset = offset;
            this.size = size;
        }
    }

    /**
     * Writes in with its moov atom in front of the media data to out. Returns false, writing
     * nothing, when moov already comes first.
     */
    public static boolean fastStart(File in, File out) throws IOException, QtFastStartException {
        try (RandomAccessFile source = new RandomAccessFile(in, "r")) {
            FileChannel channel = source.getChannel();
            List<Atom> atoms = readTopLevelAtoms(channel);
            Atom moov = null;
            Atom firstMdat = null;
            for (Atom atom : atoms) {
                if (atom.type.equals("moov") && moov == null) {
                    moov = atom;
                } else if (atom.type.equals("mdat") && firstMdat == null) {
                    firstMdat = atom;
                }
            }
            if (moov == null) {
                throw new QtFastStartException("No moov atom");
            }
            if (firstMdat == null || moov.offset < firstMdat.offset) {
                return false;
            }
            if (moov.size > MAX_MOOV_SIZE) {
                throw new QtFastStartException("moov atom too large: " + moov.size);
            }
            ByteBuffer moovData = ByteBuffer.allocate((int) moov.size);
            readFully(channel, moovData, moov.offset);
            moovData.flip();
            // Everything from the first mdat up to the old moov moves back by moov's size.
            shiftChunkOffsets(moovData, 0, (int) moov.size, firstMdat.offset, moov.offset, moov.size);
            moovData.rewind();

            try (FileOutputStream output = new FileOutputStream(out)) {
                FileChannel target = output.getChannel();
                for (Atom atom : atoms) {
                    if (atom == moov) {
                        continue;
                    }
                    if (atom == firstMdat) {
                        while (moovData.hasRemaining()) {
                            target.write(moovData);
                        }
                    }
                    long done = 0;
                    while (done < atom.size) {
                        done += channel.transferTo(atom.offset + done, atom.size - done, target);
                    }
                }
            }
            return true;
        }
    }

    /** Lists the file's top-level atoms; a size of 0 means "to the end of the file". */
    private static List<Atom> readTopLevelAtoms(FileChannel channel) throws IOException, QtFastStartException {
        List<Atom> atoms = new ArrayList<>();
        long fileSize = channel.size();
        long offset = 0;
        ByteBuffer header = ByteBuffer.allocate(16);
        while (offset + 8 <= fileSize) {
            header.clear().limit(8);
            readFully(channel, header, offset);
            long size = header.getInt(0) & 0xFFFFFFFFL;
            String type = new String(header.array(), 4, 4, StandardCharsets.US_ASCII);
            if (size == 1) {
                header.clear().limit(8);
                readFully(channel, header, offset + 8);
                size = header.getLong(0);
            } else if (size == 0) {
                size = fileSize - offset;
            }
            if (size < 8 || offset + size > fileSize) {
                throw new QtFastStartException("Broken atom " + type + " at " + offset);
            }
            atoms.add(new Atom(type, offset, size));
            offset += size;
        }
        return atoms;
    }

    /**
     * Walks the atoms in moov[start, end) down to the sample tables and adds delta to every chunk
     * offset that lies in [from, to).
     */
    private static void shiftChunkOffsets(ByteBuffer moov, int start, int end, long from, long to, long delta)
            throws QtFastStartException {
        int pos = start;
        while (pos + 8 <= end) {
            long size = moov.getInt(pos) & 0xFFFFFFFFL;
            String type = new String(new byte[] {moov.get(pos + 4), moov.get(pos + 5), moov.get(pos + 6), moov.get(pos + 7)},
                    StandardCharsets.US_ASCII);
            if (size < 8 || pos + size > end) {
                throw new QtFastStartException("Broken atom " + type + " in moov");
            }
            int atomEnd = (int) (pos + size);
            switch (type) {
                case "moov":
                case "trak":
                case "mdia":
                case "minf":
                case "stbl":
                    shiftChunkOffsets(moov, pos + 8, atomEnd, from, to, delta);
                    break;
                case "cmov":
                    throw new QtFastStartException("Compressed moov atoms are not supported");
                case "stco": {
                    int count = moov.getInt(pos + 12);
                    for (int i = 0, at = pos + 16; i < count && at + 4 <= atomEnd; i++, at += 4) {
                        long chunk = moov.getInt(at) & 0xFFFFFFFFL;
                        if (chunk >= from && chunk < to) {
                            chunk += delta;
                            if (chunk > 0xFFFFFFFFL) {
                                throw new QtFastStartException("Chunk offset overflows stco");
                            }
                            moov.putInt(at, (int) chunk);
                        }
                    }
                    break;
                }
                case "co64": {
                    int count = moov.getInt(pos + 12);
                    for (int i = 0, at = pos + 16; i < count && at + 8 <= atomEnd; i++, at += 8) {
                        long chunk = moov.getLong(at);
                        if (chunk >= from && chunk < to) {
                            moov.putLong(at, chunk + delta);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            pos = atomEnd;
        }
    }

    private static void readFully(FileChannel channel, ByteBuffer buffer, long position) throws IOException {
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer, position);
            if (read < 0) {
                throw new IOException("Unexpected end of file");
            }
            position += read;
        }
    }
}
