package standin;

import com.dianping.alpaca.common.utils.IOUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Stand-in, on a loopback port, for two outside services that can't be had here. Not packed into
 * the library's jar.
 * <ul>
 * <li>the firewall server: /heartbeat, /blockEvent and /release log the parameters they receive
 * and answer "ok";</li>
 * <li>the external captcha service: /captcha?ip=... makes a random code of upper- and lower-case
 * letters, sends it in the "Captcha" response header, draws it into the PNG body and logs it.</li>
 * </ul>
 */
public class FirewallServerStandIn {
    private static final Logger log = Logger.getLogger(FirewallServerStandIn.class);

    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz";

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    /**
     * Port 0 takes a free one.
     */
    public FirewallServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String path : new String[] { "/heartbeat", "/blockEvent", "/release" }) {
            server.createContext(path, this::answerOk);
        }
        server.createContext("/captcha", this::answerCaptcha);
    }

    public void start() {
        server.start();
        log.info("Firewall server stand-in listening on 127.0.0.1:" + getPort());
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void answerOk(HttpExchange exchange) throws IOException {
        String params = URLDecoder.decode(new String(IOUtils.toByteArray(exchange.getRequestBody()), "UTF-8"), "UTF-8");
        log.info(exchange.getRequestURI().getPath() + " " + params);
        send(exchange, "text/plain", "ok".getBytes("UTF-8"));
    }

    private void answerCaptcha(HttpExchange exchange) throws IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        BufferedImage image = new BufferedImage(100, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.drawString(code.toString(), 14, 27);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        log.info("/captcha " + exchange.getRequestURI().getQuery() + " code=" + code);
        exchange.getResponseHeaders().set("Captcha", code.toString());
        send(exchange, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
