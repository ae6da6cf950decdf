package ai.belvivia.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's AI server (the one behind Constants.SERVER_BASE_URL), which can't be had
 * here: a plain JDK HTTP server on 127.0.0.1. Nothing is canned; every answer is computed from the
 * request, and a missing part or an unreadable image gets 400 with {"error": ...}.
 * <ul>
 * <li>POST /Drea_scanface (multipart: "selfie" file, "username" text). skin_complexion from the
 * mean brightness (luma above 170 "light", above 85 "chocolate", else "dark"); face_shape from a
 * hash of the picture's 8x8 grey thumbnail mod 6 (heart, oval, round, diamond, oblong, square), so
 * the same picture always gets the same shape; gender "female" (the app's own default, as no
 * picture tells it here); index the number of this scan; user_name the username part;
 * storage_location the URL where the selfie is now served.</li>
 * <li>POST /hairswap (multipart: "selfie" as a file, or as text holding an image URL; "hair_model"
 * text holding an image URL). The model's upper half over the selfie's lower half, at the selfie's
 * size (at most 1024 px), stored and answered as {"swap_url": ...}. URLs may be http(s) or file:
 * URIs of this machine.</li>
 * <li>GET /images/&lt;name&gt;: the stored PNGs.</li>
 * </ul>
 * Run it with {@code main(port)}, or {@link #start(int)} (0 picks a free port) and
 * {@link #stop()}.
 */
public final class AiServer implements AutoCloseable {
    private static final String[] FACE_SHAPES = {"heart", "oval", "round", "diamond", "oblong", "square"};
    private static final int MAX_SIDE = 1024;

    private final Gson mGson = new Gson();
    private final AtomicInteger mScanCount = new AtomicInteger();
    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final File mImageDir;
    private final String mBaseUrl;

    private AiServer(int port) throws IOException {
        mImageDir = Files.createTempDirectory("ai-server-images").toFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mServer.createContext("/Drea_scanface", post(this::scanFace));
        mServer.createContext("/hairswap", post(this::hairSwap));
        mServer.createContext("/images/", this::serveImage);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /**
     * Starts a server on 127.0.0.1 at the port (0 for any free one); see {@link #getPort()}.
     */
    public static AiServer start(int port) throws IOException {
        return new AiServer(port);
    }

    /**
     * Starts the server at the port given as the first argument (8080 without one) and runs until
     * the process ends.
     */
    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        AiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("AI server stand-in listening at " + server.getBaseUrl());
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /**
     * The URL to give the app, e.g. http://127.0.0.1:8080 (no trailing slash).
     */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * Stops serving and deletes the stored images.
     */
    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
        File[] files = mImageDir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        mImageDir.delete();
    }

    @Override
    public void close() {
        stop();
    }

    private Map<String, Object> scanFace(MultipartForm form) throws IOException {
        BufferedImage selfie = decode(form.require("selfie").data);
        String username = form.require("username").text();
        int w = selfie.getWidth();
        int h = selfie.getHeight();
        // Samples about 256 x 256 pixels: their mean luma, and the mean of each 8x8 thumbnail cell.
        int step = Math.max(1, Math.max(w, h) / 256);
        long[] cellSum = new long[64];
        long[] cellCount = new long[64];
        double sum = 0;
        long count = 0;
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                int rgb = selfie.getRGB(x, y);
                int luma = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                int cell = (y * 8 / h) * 8 + x * 8 / w;
                cellSum[cell] += luma;
                cellCount[cell]++;
                sum += luma;
                count++;
            }
        }
        int[] thumbnail = new int[64];
        for (int i = 0; i < 64; i++) {
            thumbnail[i] = cellCount[i] == 0 ? 0 : (int) (cellSum[i] / cellCount[i]);
        }
        double brightness = sum / count;

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("face_shape", FACE_SHAPES[Math.floorMod(Arrays.hashCode(thumbnail), FACE_SHAPES.length)]);
        answer.put("skin_complexion", brightness > 170 ? "light" : brightness > 85 ? "chocolate" : "dark");
        answer.put("gender", "female");
        answer.put("index", String.valueOf(mScanCount.incrementAndGet()));
        answer.put("user_name", username);
        answer.put("storage_location", store("selfie", selfie));
        return answer;
    }

    private Map<String, Object> hairSwap(MultipartForm form) throws IOException {
        MultipartForm.Part selfiePart = form.require("selfie");
        BufferedImage selfie = selfiePart.filename != null ? decode(selfiePart.data) : read(selfiePart.text());
        BufferedImage model = read(form.require("hair_model").text());
        double scale = Math.min(1.0, (double) MAX_SIDE / Math.max(selfie.getWidth(), selfie.getHeight()));
        int w = Math.max(1, (int) Math.round(selfie.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(selfie.getHeight() * scale));
        BufferedImage swap = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = swap.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(selfie, 0, 0, w, h, null);
        g.setClip(0, 0, w, h / 2);
        g.drawImage(model, 0, 0, w, h, null);
        g.dispose();

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("swap_url", store("swap", swap));
        return answer;
    }

    private void serveImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        File file = new File(mImageDir, name);
        if (!"GET".equals(exchange.getRequestMethod()) || !name.matches("[A-Za-z0-9-]+\\.png") || !file.isFile()) {
            send(exchange, 404, "text/plain", ("no image " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    /**
     * Saves the image as a PNG in this server's folder and returns the URL it is served at.
     */
    private String store(String prefix, BufferedImage image) throws IOException {
        String name = prefix + "-" + UUID.randomUUID() + ".png";
        ImageIO.write(image, "png", new File(mImageDir, name));
        return mBaseUrl + "/images/" + name;
    }

    /**
     * Reads the image at a file: URI, a plain path of this machine, or an http(s) URL.
     */
    private static BufferedImage read(String location) throws IOException {
        if (location.isEmpty()) {
            throw new IllegalArgumentException("no image URL given");
        }
        if (location.startsWith("/")) {
            return decode(Files.readAllBytes(Paths.get(location)));
        }
        URI uri = URI.create(location);
        if ("file".equals(uri.getScheme())) {
            return decode(Files.readAllBytes(Paths.get(uri)));
        }
        URLConnection connection = uri.toURL().openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            return decode(in.readAllBytes());
        }
    }

    private static BufferedImage decode(byte[] data) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
            throw new IllegalArgumentException("unreadable image (" + data.length + " bytes)");
        }
        return image;
    }

    /**
     * Computes the JSON answer of a form handler.
     */
    private interface FormHandler {
        Map<String, Object> handle(MultipartForm form) throws IOException;
    }

    /**
     * Wraps a form handler: POST only; bad input (a missing part, an image that can't be read or
     * fetched) answers 400, anything else 500, each with {"error": ...}.
     */
    private HttpHandler post(FormHandler handler) {
        return exchange -> {
            int status = 200;
            Object answer;
            try (InputStream in = exchange.getRequestBody()) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    status = 405;
                    answer = error("use POST");
                } else {
                    byte[] body = in.readAllBytes();
                    answer = handler.handle(new MultipartForm(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                }
            } catch (IllegalArgumentException | IOException e) {
                status = 400;
                answer = error(String.valueOf(e));
            } catch (RuntimeException e) {
                status = 500;
                answer = error(String.valueOf(e));
            }
            send(exchange, status, "application/json; charset=utf-8", mGson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        };
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error", message);
        return answer;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
