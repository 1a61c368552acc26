package statsserver;

import com.calsario.channel.Php2EncryptOperate;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the channel stats server behind Constants.URL_ACTIVATE (not served here): a small
 * working replacement on 127.0.0.1 for HttpSender's form POSTs. It gives each new device a user
 * id, serves the key config from stubs/statsserver/keys.json, decodes and keeps uploaded records,
 * records install reports and payments, and logs accounts in and binds them with tokens and ids
 * of its own making. Each thing received is printed (System.out) as one line, first word its kind.
 */
public class StatsServer {

    private static StatsServer sServer;

    private final HttpServer mHttp;
    private final String mConfig;
    private final List<String> mReceived = new ArrayList<String>();
    private final Map<String, String> mUsers = new HashMap<String, String>();
    private final Map<String, String> mPlayers = new HashMap<String, String>();
    private final Map<String, String> mTokens = new HashMap<String, String>();
    private final Map<String, String> mGamePlayers = new HashMap<String, String>();

    /**
     * Starts the server once on a free port and sets channel.stats.url to it.
     */
    public static synchronized StatsServer start() {
        try {
            if (sServer == null) {
                sServer = new StatsServer();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("channel.stats.url",
                "http://127.0.0.1:" + sServer.mHttp.getAddress().getPort());
        return sServer;
    }

    private StatsServer() throws Exception {
        mConfig = new String(Files.readAllBytes(Paths.get("stubs/statsserver/keys.json")), "UTF-8");
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mHttp.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    String reply = answer(exchange.getRequestURI().getPath(),
                            readForm(exchange.getRequestBody()));
                    byte[] bytes = reply == null ? new byte[0] : reply.getBytes("UTF-8");
                    exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(bytes);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    exchange.close();
                }
            }
        });
        mHttp.start();
    }

    public synchronized List<String> received() {
        return new ArrayList<String>(mReceived);
    }

    public synchronized void clear() {
        mReceived.clear();
    }

    private synchronized String answer(String path, Map<String, String> form) throws Exception {
        long now = System.currentTimeMillis();
        if ("/users/activate".equals(path)) {
            String deviceId = form.get("deviceId");
            String userId = mUsers.get(deviceId);
            boolean isNew = userId == null;
            if (isNew) {
                userId = UUID.randomUUID().toString();
                mUsers.put(deviceId, userId);
            }
            print("userid " + deviceId + (isNew ? " new" : " known"));
            return new JSONObject().put("success", true).put("userId", userId)
                    .put("statusCode", isNew ? 200 : 201).toString();
        } else if ("/config".equals(path)) {
            print("config " + form.get("productId") + " " + form.get("channelId"));
            return mConfig;
        } else if ("/data".equals(path)) {
            // one record a line, its fields split by the character 1:
            // eventNet, type, date, key, value, ext
            for (String record : form.get("data").split("\n")) {
                String[] fields = record.split("\u0001", -1);
                if (fields.length >= 5) {
                    // the extra data that goes with the event, when there is any
                    print("event " + fields[3] + " " + Php2EncryptOperate.deencryptByte(fields[4])
                            + (fields.length > 5 && fields[5].length() > 0 ? " " + fields[5] : ""));
                }
            }
            return new JSONObject().put("date", now).put("content", "ok").toString();
        } else if ("/install".equals(path)) {
            print("install " + form.get("productId") + " " + form.get("deviceId") + " "
                    + form.get("promotionId") + " " + form.get("referrer"));
            return "ok";
        } else if ("/account/login".equals(path)) {
            String type = form.get("type");
            String openId = form.get("openId");
            String account = type + ":" + ("".equals(openId) ? form.get("deviceId") : openId);
            String playerId = mPlayers.get(account);
            boolean isNew = playerId == null;
            if (isNew) {
                playerId = String.valueOf(100000 + mPlayers.size());
                mPlayers.put(account, playerId);
            }
            String token = UUID.randomUUID().toString();
            mTokens.put(playerId, token);
            print("login " + type + " " + playerId + (isNew ? " new" : " known"));
            JSONObject user = new JSONObject().put("playerId", playerId)
                    .put("account", form.get("account")).put("mobile", form.get("mobile"))
                    .put("nickName", "player" + playerId).put("avatar", "").put("openId", openId);
            return new JSONObject().put("success", true).put("token", token).put("user", user)
                    .toString();
        } else if ("/account/bind".equals(path)) {
            String playerId = form.get("playerId");
            String type = form.get("type");
            if (!form.get("token").equals(mTokens.get(playerId))) {
                print("bind " + type + " " + form.get("gameKey") + " " + playerId + " refused");
                return new JSONObject().put("success", false).toString();
            }
            String game = form.get("gameKey") + ":" + playerId;
            String gamePlayerId = mGamePlayers.get(game);
            if (gamePlayerId == null) {
                gamePlayerId = String.valueOf(500000 + mGamePlayers.size());
                mGamePlayers.put(game, gamePlayerId);
            }
            print("bind " + type + " " + form.get("gameKey") + " " + playerId + " " + gamePlayerId);
            return new JSONObject().put("success", true).put("gamePlayerId", gamePlayerId)
                    .put("noticeStatus", false).put("token", UUID.randomUUID().toString())
                    .put("loginTime", now).put("playerId", playerId).toString();
        } else if ("/payment".equals(path)) {
            print("pay " + form.get("orderId") + " " + form.get("productId") + " "
                    + form.get("price") + " " + form.get("gameId") + " " + form.get("userId"));
            return "ok";
        }
        return null;
    }

    private void print(String line) {
        System.out.println("stats server: " + line);
        mReceived.add(line);
    }

    private static Map<String, String> readForm(InputStream in) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            body.write(buffer, 0, len);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
