/*
 * Stand-in for the phone's MP4 muxer under Robolectric (a device part, not rebuilt). Robolectric's
 * ShadowMediaMuxer appends the bare samples to the file; here they are kept per track and written
 * at stop as an MP4: ftyp, one mdat with each track's samples in one chunk, and a moov with a trak
 * per track (sample entry avc1 + avcC from csd-0/csd-1 for video/avc, mp4a + esds from csd-0 for
 * audio/mp4a-latm, else the mime's own four letters), timed in microseconds.
 */
package com.zennelor.glasses.stubs.media;

import android.media.MediaCodec;
import android.media.MediaMuxer;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;

/**
 * Keeps each track's format and samples in memory per muxer handle, next to the parent shadow's
 * own bookkeeping, and builds the whole MP4 only in nativeStop (ftyp, mdat, then moov from trak,
 * stbl and sampleEntry) before writing it to the descriptor. Unlike Android's MediaMuxer, which
 * writes sample data to the file while recording, nothing reaches the file here until stop. Every
 * sample of a run is held in memory, and each track's samples form a single chunk.
 */
@Implements(MediaMuxer.class)
public class ShadowMp4MediaMuxer extends ShadowMediaMuxer {
  private static final int TIMESCALE = 1_000_000;
  private static final Map<Long, Movie> movies = new ConcurrentHashMap<>();

  private static final class Track {
    final Map<String, Object> format = new HashMap<>();
    final List<byte[]> samples = new ArrayList<>();
    final List<Long> times = new ArrayList<>();
    final List<Boolean> sync = new ArrayList<>();

    String mime() { return String.valueOf(format.get("mime")); }
    boolean video() { return mime().startsWith("video/"); }
    int integer(String key) { return format.get(key) instanceof Integer i ? i : 0; }
    byte[] bytes(String key) {
      if (!(format.get(key) instanceof ByteBuffer b)) return new byte[0];
      byte[] out = new byte[b.remaining()];
      b.duplicate().get(out);
      return out;
    }
    long duration() { return times.isEmpty() ? 0 : times.get(times.size() - 1) - times.get(0) + lastDelta(); }
    long lastDelta() { return times.size() < 2 ? 0 : times.get(times.size() - 1) - times.get(times.size() - 2); }
  }

  private static final class Movie {
    final FileDescriptor fd;
    final List<Track> tracks = new ArrayList<>();
    Movie(FileDescriptor fd) { this.fd = fd; }
  }

  @Implementation
  protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
    long handle = ShadowMediaMuxer.nativeSetup(fd, format);
    movies.put(handle, new Movie(fd));
    return handle;
  }

  @Implementation
  protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
    int index = ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
    Track track = new Track();
    for (int i = 0; i < keys.length; i++) track.format.put(keys[i], values[i]);
    movies.get(handle).tracks.add(track);
    return index;
  }

  @Implementation
  protected static void nativeWriteSampleData(long handle, int trackIndex, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
    byte[] sample = new byte[size];
    ByteBuffer view = buffer.duplicate();
    view.position(offset);
    view.get(sample);
    Track track = movies.get(handle).tracks.get(trackIndex);
    synchronized (track) {
      track.samples.add(sample);
      track.times.add(timeUs);
      track.sync.add((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
    }
  }

  @Implementation
  protected static void nativeStop(long handle) {
    Movie movie = movies.remove(handle);
    if (movie != null) {
      try {
        // Left open: the shadow's own stream on this descriptor closes it below.
        new FileOutputStream(movie.fd).write(mp4(movie.tracks));
      } catch (IOException e) {
        throw new IllegalStateException("writing the MP4 failed", e);
      }
    }
    ShadowMediaMuxer.nativeStop(handle);
  }

  private static byte[] mp4(List<Track> tracks) {
    byte[] ftyp = box("ftyp", ascii("isom"), ints(512), ascii("isomiso2avc1mp41"));
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    long[] chunkOffsets = new long[tracks.size()];
    for (int t = 0; t < tracks.size(); t++) {
      chunkOffsets[t] = ftyp.length + 8 + data.size();
      for (byte[] s : tracks.get(t).samples) data.writeBytes(s);
    }
    byte[] mdat = box("mdat", data.toByteArray());
    List<byte[]> moov = new ArrayList<>();
    long movieMs = 0;
    for (Track t : tracks) movieMs = Math.max(movieMs, t.duration() / 1000);
    moov.add(full("mvhd", 0, ints(0, 0, 1000, (int) movieMs, 0x00010000), shorts(0x0100, 0), ints(0, 0), matrix(), new byte[24], ints(tracks.size() + 1)));
    for (int t = 0; t < tracks.size(); t++) moov.add(trak(tracks.get(t), t + 1, chunkOffsets[t]));
    return concat(ftyp, mdat, box("moov", moov.toArray(new byte[0][])));
  }

  private static byte[] trak(Track t, int id, long chunkOffset) {
    boolean video = t.video();
    int width = t.integer("width");
    int height = t.integer("height");
    byte[] tkhd = full("tkhd", 3, ints(0, 0, id, 0, (int) (t.duration() / 1000), 0, 0), shorts(0, 0, video ? 0 : 0x0100, 0), matrix(), ints(width << 16, height << 16));
    byte[] mdhd = full("mdhd", 0, ints(0, 0, TIMESCALE, (int) t.duration()), shorts(0x55C4, 0));
    byte[] hdlr = full("hdlr", 0, ints(0), ascii(video ? "vide" : "soun"), ints(0, 0, 0), ascii(video ? "VideoHandle\0" : "SoundHandle\0"));
    byte[] header = video ? full("vmhd", 1, shorts(0, 0, 0, 0)) : full("smhd", 0, shorts(0, 0));
    byte[] dinf = box("dinf", full("dref", 0, ints(1), full("url ", 1)));
    byte[] minf = box("minf", header, dinf, stbl(t, chunkOffset));
    return box("trak", tkhd, box("mdia", mdhd, hdlr, minf));
  }

  private static byte[] stbl(Track t, long chunkOffset) {
    int n = t.samples.size();
    ByteArrayOutputStream deltas = new ByteArrayOutputStream();
    ByteArrayOutputStream sizes = new ByteArrayOutputStream();
    ByteArrayOutputStream syncs = new ByteArrayOutputStream();
    for (int i = 0; i < n; i++) {
      long delta = i + 1 < n ? t.times.get(i + 1) - t.times.get(i) : t.lastDelta();
      deltas.writeBytes(ints(1, (int) Math.max(0, delta)));
      sizes.writeBytes(ints(t.samples.get(i).length));
      if (t.sync.get(i)) syncs.writeBytes(ints(i + 1));
    }
    List<byte[]> boxes = new ArrayList<>();
    boxes.add(full("stsd", 0, ints(1), sampleEntry(t)));
    boxes.add(full("stts", 0, ints(n), deltas.toByteArray()));
    // Without stss every sample is a sync sample.
    if (t.video() && syncs.size() / 4 < n) boxes.add(full("stss", 0, ints(syncs.size() / 4), syncs.toByteArray()));
    boxes.add(full("stsc", 0, n == 0 ? ints(0) : ints(1, 1, n, 1)));
    boxes.add(full("stsz", 0, ints(0, n), sizes.toByteArray()));
    boxes.add(full("stco", 0, n == 0 ? ints(0) : ints(1, (int) chunkOffset)));
    return box("stbl", boxes.toArray(new byte[0][]));
  }

  private static byte[] sampleEntry(Track t) {
    byte[] reference = concat(new byte[6], shorts(1));
    String mime = t.mime();
    if (t.video()) {
      byte[] visual = concat(reference, new byte[16], shorts(t.integer("width"), t.integer("height")), ints(0x00480000, 0x00480000, 0), shorts(1), new byte[32], shorts(0x0018, -1));
      if (!mime.equals("video/avc")) return box(fourcc(mime), visual);
      byte[] sps = unstart(t.bytes("csd-0"));
      byte[] pps = unstart(t.bytes("csd-1"));
      byte[] profile = sps.length >= 4 ? Arrays.copyOfRange(sps, 1, 4) : new byte[3];
      byte[] avcc = box("avcC", new byte[] {1}, profile, new byte[] {(byte) 0xFF, (byte) 0xE1}, shorts(sps.length), sps, new byte[] {1}, shorts(pps.length), pps);
      return box("avc1", visual, avcc);
    }
    int rate = t.integer("sample-rate");
    byte[] audio = concat(reference, new byte[8], shorts(t.integer("channel-count"), 16, 0, 0), ints(rate << 16));
    if (!mime.equals("audio/mp4a-latm")) return box(fourcc(mime), audio);
    byte[] config = t.bytes("csd-0");
    byte[] specific = concat(new byte[] {5, (byte) config.length}, config);
    byte[] decoder = concat(new byte[] {4, (byte) (13 + specific.length), 0x40, 0x15, 0, 0, 0}, ints(0, 0), specific);
    byte[] es = concat(new byte[] {3, (byte) (3 + decoder.length + 3), 0, 0, 0}, decoder, new byte[] {6, 1, 2});
    return box("mp4a", audio, full("esds", 0, es));
  }

  /** A codec-specific NAL unit without its Annex B start code. */
  private static byte[] unstart(byte[] nal) {
    int skip = nal.length >= 4 && nal[0] == 0 && nal[1] == 0 && nal[2] == 0 && nal[3] == 1 ? 4 : nal.length >= 3 && nal[0] == 0 && nal[1] == 0 && nal[2] == 1 ? 3 : 0;
    return Arrays.copyOfRange(nal, skip, nal.length);
  }

  private static String fourcc(String mime) {
    String tail = mime.substring(mime.indexOf('/') + 1).replaceAll("[^A-Za-z0-9]", "") + "    ";
    return tail.substring(0, 4);
  }

  private static byte[] matrix() { return ints(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000); }

  private static byte[] box(String type, byte[]... parts) {
    byte[] body = concat(parts);
    return concat(ints(8 + body.length), ascii(type), body);
  }

  private static byte[] full(String type, int flags, byte[]... parts) {
    return box(type, concat(ints(flags), concat(parts)));
  }

  private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

  private static byte[] ints(int... values) {
    ByteBuffer b = ByteBuffer.allocate(4 * values.length);
    for (int v : values) b.putInt(v);
    return b.array();
  }

  private static byte[] shorts(int... values) {
    ByteBuffer b = ByteBuffer.allocate(2 * values.length);
    for (int v : values) b.putShort((short) v);
    return b.array();
  }

  private static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] p : parts) out.writeBytes(p);
    return out.toByteArray();
  }
}
