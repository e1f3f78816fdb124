/*
 * AdServer - stand-in for the game's ad server, which cannot be had here.
 *
 * AdOverlay.buildAdUrl() asks "url.ad-server" (point it at http://localhost:8091/clientad/)
 * and reads the key:value lines of the answer (AppState.decode). This stand-in answers
 * from its own small table, chosen by the request's adt, sized by w/h, numbered by hit:
 *   GET /clientad/?app=..&hit=N&adm=e|f&...&adt=t|i|a|c&w=W&h=H&cus=..[&noad=true]
 *       t: text ad, i: image ad (with beacon and countdown), a: animated image ad,
 *       c: force-click ad; noad=true: empty body; unknown adt: 404
 *   GET /img?w=W&h=H   a solid-colour PNG of that size (clamped)
 *   GET /anim.gif      an animated GIF89a, 3 frames of different colours
 *   GET /beacon        counts an impression; GET /beacon-count returns the count as text
 *   GET /landing       the page the ad links to (opened by platformRequest)
 * Start: java stubs/AdServer.java [port]   (default port 8091). One log line per request.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Runs a JDK HttpServer on a cached thread pool, where one handler routes every path by exact
 * match. The ad route builds its reply with ad(), the image routes draw solid frames through
 * solid(), and a shared atomic counter links /beacon to /beacon-count across threads. Replies are
 * plain text unless a route sets another type. Unmatched paths get a 404, and an exception while
 * building the body gives a 500 with the exception text. An empty body is sent with length -1,
 * meaning no body. main must set the static port before ad() runs, since every URL in an ad is
 * built from it.
 */
public class AdServer {
    static int port;
    static HttpServer server;
    static final AtomicInteger beacons = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", AdServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("AdServer listening on http://localhost:" + port + "/clientad/");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] body;
        try {
            if (path.equals("/clientad/") || path.equals("/clientad")) {
                String ad = ad(q);
                if (ad == null) { status = 404; body = ("unknown adt: " + q.get("adt")).getBytes(StandardCharsets.UTF_8); }
                else body = ad.getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/img")) {
                type = "image/png";
                body = png(clamp(q.get("w"), 120), clamp(q.get("h"), 80));
            } else if (path.equals("/anim.gif")) {
                type = "image/gif";
                body = gif(96, 64, new Color[] {Color.RED, Color.GREEN, Color.BLUE}, 300);
            } else if (path.equals("/beacon")) {
                body = ("beacon " + beacons.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/beacon-count")) {
                body = String.valueOf(beacons.get()).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/landing")) {
                type = "text/html; charset=utf-8";
                body = ("<html><body>Sponsor page for ad " + q.get("adt") + " #" + q.get("hit") + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " (" + body.length + " bytes)");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        ex.close();
    }

    /** The ad's key:value lines for the request, null for an unknown ad type. */
    static String ad(Map<String, String> q) {
        String adt = q.getOrDefault("adt", "");
        if (!"tiac".contains(adt) || adt.length() != 1) return null;
        if ("true".equals(q.get("noad"))) return "";
        String hit = q.getOrDefault("hit", "0");
        int w = clamp(q.get("w"), 120), h = clamp(q.get("h"), 80);
        String base = "http://localhost:" + port;
        StringBuilder sb = new StringBuilder();
        line(sb, "ad.url", base + "/landing?adt=" + adt + "&hit=" + hit);
        switch (adt) {
            case "t":
                line(sb, "ad.text", "Treasure ad #" + hit + ": dig deeper with the sponsor!");
                line(sb, "ad.box-color", String.valueOf(0xFECC81));
                line(sb, "ad.font-color", String.valueOf(0x677696));
                break;
            case "i":
            case "a":
                line(sb, "ad.img", adt.equals("i") ? base + "/img?w=" + w + "&h=" + h : base + "/anim.gif");
                line(sb, "ad.beacon", base + "/beacon");
                line(sb, "ad.time", "3000");
                line(sb, "ad.wait-label", "Wait");
                line(sb, "ad.lsk-label", "Visit");
                line(sb, "ad.rsk-label", "Continue");
                line(sb, "ad.bg-color", String.valueOf(0x203040));
                break;
            default: // "c": force-click
                line(sb, "ad.text", "Ad #" + hit + ": visit the sponsor to go on");
                line(sb, "ad.time", "3000");
                line(sb, "ad.force-click", "on");
                line(sb, "ad.rsk-label", "Exit");
        }
        return sb.toString();
    }

    static void line(StringBuilder sb, String key, String value) {
        sb.append(key).append(':').append(value).append('\n');
    }

    static int clamp(String v, int def) {
        int n;
        try { n = Integer.parseInt(v.trim()); } catch (Exception e) { n = def; }
        return Math.max(8, Math.min(n, 640));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static BufferedImage solid(int w, int h, Color c) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(solid(w, h, new Color(0xFF9900)), "png", out);
        return out.toByteArray();
    }

    /** An animated, looping GIF89a: one solid frame per colour, each shown delayMs. */
    static byte[] gif(int w, int h, Color[] colors, int delayMs) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.prepareWriteSequence(null);
            for (Color c : colors) {
                BufferedImage img = solid(w, h, c);
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
                gce.setAttribute("disposalMethod", "none");
                gce.setAttribute("userInputFlag", "FALSE");
                gce.setAttribute("transparentColorFlag", "FALSE");
                gce.setAttribute("delayTime", String.valueOf(delayMs / 10));
                gce.setAttribute("transparentColorIndex", "0");
                root.appendChild(gce);
                IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
                IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                app.setAttribute("applicationID", "NETSCAPE");
                app.setAttribute("authenticationCode", "2.0");
                app.setUserObject(new byte[] {1, 0, 0}); // loop forever
                apps.appendChild(app);
                root.appendChild(apps);
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(img, null, meta), null);
            }
            writer.endWriteSequence();
        }
        writer.dispose();
        return out.toByteArray();
    }
}
