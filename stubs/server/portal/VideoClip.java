/*
 * The short video clip the portal stand-in serves for a video event: a two-second MP4 whose
 * frames are JPEG pictures (Motion JPEG, MPEG-4 object type 0x6C), drawn here, since the JDK has
 * no video encoder. ffprobe reads it as mjpeg 320x240, 5 fps.
 */
package portal;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds a test MP4 from JPEG frames; make() draws FRAMES pictures, tinted by the title's hash
 * (each channel 40 to 167), with the disc moving right by (W-100)/(FRAMES-1) per frame, and mp4()
 * writes ftyp, then one mdat holding all frames back to back, then moov. box() prefixes each body
 * with its big-endian size counting the 8-byte header, and the single stco chunk offset,
 * ftyp.length + 8, is correct only while mdat directly follows ftyp.
 */
final class VideoClip {
    static final int W = 320, H = 240, FRAMES = 10, FRAME_MS = 200;

    /** The clip: the event's colour with a disc crossing it, one frame per 200 ms. */
    static byte[] make(String title) throws IOException {
        List<byte[]> frames = new ArrayList<>();
        int c = title.hashCode();
        for (int i = 0; i < FRAMES; i++) {
            BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(40 + (c & 0x7f), 40 + (c >> 8 & 0x7f), 40 + (c >> 16 & 0x7f)));
            g.fillRect(0, 0, W, H);
            g.setColor(Color.WHITE);
            g.fillOval(20 + i * (W - 100) / (FRAMES - 1), 90, 60, 60);
            g.dispose();
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", jpg);
            frames.add(jpg.toByteArray());
        }
        return mp4(frames);
    }

    private static byte[] mp4(List<byte[]> frames) throws IOException {
        int duration = frames.size() * FRAME_MS, mdatSize = 8;
        for (byte[] f : frames) mdatSize += f.length;
        byte[] ftyp = box("ftyp", ascii("isom"), i32(512), ascii("isom"), ascii("iso2"), ascii("mp41"));
        byte[] matrix = cat(i32(0x10000), i32(0), i32(0), i32(0), i32(0x10000), i32(0), i32(0), i32(0), i32(0x40000000));
        byte[] sizes = new byte[0];
        for (byte[] f : frames) sizes = cat(sizes, i32(f.length));
        // ES descriptor: ES id 1; decoder config: JPEG (0x6C), visual stream; SL config 2
        byte[] dcd = cat(new byte[] {4, 13, 0x6C, 0x11, 0, 0, 0}, i32(0), i32(0));
        byte[] esd = cat(new byte[] {3, (byte) (3 + dcd.length + 3), 0, 1, 0}, dcd, new byte[] {6, 1, 2});
        byte[] mp4v = box("mp4v", new byte[6], i16(1), new byte[16], i16(W), i16(H), i32(0x480000), i32(0x480000), i32(0),
            i16(1), new byte[32], i16(0x18), i16(-1), box("esds", i32(0), esd));
        byte[] stbl = box("stbl",
            box("stsd", i32(0), i32(1), mp4v),
            box("stts", i32(0), i32(1), i32(frames.size()), i32(FRAME_MS)),
            box("stsc", i32(0), i32(1), i32(1), i32(frames.size()), i32(1)),
            box("stsz", i32(0), i32(0), i32(frames.size()), sizes),
            box("stco", i32(0), i32(1), i32(ftyp.length + 8)));
        byte[] minf = box("minf", box("vmhd", i32(1), new byte[8]),
            box("dinf", box("dref", i32(0), i32(1), box("url ", i32(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", i32(0), i32(0), i32(0), i32(1000), i32(duration), i16(0x55C4), i16(0)),
            box("hdlr", i32(0), i32(0), ascii("vide"), new byte[12], ascii("VideoHandler\0")), minf);
        byte[] trak = box("trak", box("tkhd", i32(3), i32(0), i32(0), i32(1), i32(0), i32(duration), new byte[8],
            i16(0), i16(0), i16(0), i16(0), matrix, i32(W << 16), i32(H << 16)), mdia);
        byte[] moov = box("moov", box("mvhd", i32(0), i32(0), i32(0), i32(1000), i32(duration), i32(0x10000), i16(0x100),
            new byte[10], matrix, new byte[24], i32(2)), trak);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ftyp);
        out.write(i32(mdatSize));
        out.write(ascii("mdat"));
        for (byte[] f : frames) out.write(f);
        out.write(moov);
        return out.toByteArray();
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        byte[] body = cat(parts);
        return cat(i32(body.length + 8), ascii(type), body);
    }

    private static byte[] cat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        return out.toByteArray();
    }

    private static byte[] i32(int v) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeInt(v);
        return b.toByteArray();
    }

    private static byte[] i16(int v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
