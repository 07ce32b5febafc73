/*
 * Every call is a POST to index.php with the controller name as a query parameter, made by
 * request, which decodes the JSON answer with Gson into the type the caller names. The cookies in
 * m_cookies are sent with each request and updated from each answer, so calls share a session only
 * when they go through this one singleton. Async methods start a thread per call and post the
 * outcome to the main looper; sync methods block their caller and turn failures into null or an
 * error text.
 */
package com.norlalix.autocontrol.server;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.norlalix.autocontrol.common.TaskCallback;
import com.norlalix.autocontrol.common.TaskError;
import com.norlalix.autocontrol.model.Notification;
import com.norlalix.autocontrol.model.PoolForm;
import com.norlalix.autocontrol.model.UserResponse;
import com.norlalix.autocontrol.model.VasoParameterValueList;
import com.norlalix.autocontrol.persistence.DataSQLiteDbHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to the pool-control server. The login opens a server session (a cookie) that the later
 * calls ride on. The asynchronous calls run off the main thread and answer on it: success or
 * error, then always completed.
 */
public class ServerManager {
    private static final String TAG_LOG = "ServerManager";
    /**
     * System property that points the app at another server, such as the stand-in on this machine.
     */
    public static final String PROPERTY_SERVER_URL = "autocontrol.server";
    private static final String DEFAULT_SERVER_URL = "https://pool-control.example";
    /**
     * Shown for every failure, whether the network, a non-200 status or an unreadable answer.
     */
    private static final String ERROR_CONNECTION = "No se puede conectar con el servidor";

    private static ServerManager m_singleton;
    private final Gson m_gson = new Gson();
    /**
     * Session cookies for all calls and threads; the default CookieManager keeps cookies only from
     * the server that set them.
     */
    private final CookieManager m_cookies = new CookieManager();
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread made the call.
     */
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());

    private ServerManager() {
    }

    public static ServerManager getSingleton() {
        if (m_singleton == null) { // check before instantiate and synchronizing.
            synchronized (ServerManager.class) {
                if (m_singleton == null) { // check after synchronized
                    m_singleton = new ServerManager();
                }
            }
        }
        return m_singleton;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Llamadas al servidor
    ////////////////////////////////////////////////////////////////////////////

    public void authenticate(String sLogin, String sPassword, TaskCallback<UserResponse> callback) {
        requestAsync("app_login", loginParams(sLogin, sPassword), UserResponse.class, callback);
    }

    /**
     * @return the server's answer, or null when the server can't be reached
     */
    @Nullable
    public UserResponse authenticateSync(String sLogin, String sPassword) {
        try {
            // Blocks its caller for the whole request; a failure comes back as null and is only
            // logged.
            return request("app_login", loginParams(sLogin, sPassword), UserResponse.class);
        } catch (IOException | JsonParseException ex) {
            Log.e(TAG_LOG, "authenticateSync() error " + ex.getMessage());
            return null;
        }
    }

    public void sendFormToServer(PoolForm form, TaskCallback<ServerResponse> callback) {
        // Success here only means the server answered; the caller still has to check isSuccess on
        // the answer.
        requestAsync("app_form", formToJson(form), ServerResponse.class, callback);
    }

    /**
     * @return the error text, empty when the server took the form
     */
    @NonNull
    public String sendFormToServer(PoolForm form) {
        try {
            ServerResponse response = request("app_form", formToJson(form), ServerResponse.class);
            // For example, {"success":false} with no message gives "Error desconocido"; an
            // accepted form gives the empty string.
            return response.isSuccess() ? "" : response.getMessage("Error desconocido");
        } catch (IOException | JsonParseException ex) {
            Log.e(TAG_LOG, "sendFormToServer() error " + ex.getMessage());
            return ERROR_CONNECTION;
        }
    }

    public void sendPushRegistrationToken(String sUserId, String sToken, TaskCallback<ServerResponse> callback) {
        // Form fields, each URL-encoded, so a token containing '&' or '=' can't split into other
        // fields.
        requestAsync("app_push_token", "usuario_id=" + encode(sUserId) + "&token=" + encode(sToken), ServerResponse.class, callback);
    }

    public void loadNotifications(String sUserId, TaskCallback<ServerResults<Notification>> callback) {
        // The TypeToken keeps the element type, which a plain class literal would lose to erasure,
        // so Gson builds Notification objects.
        Type type = new TypeToken<ServerResults<Notification>>() {}.getType();
        requestAsync("app_notifications", "usuario_id=" + encode(sUserId), type, callback);
    }

    ////////////////////////////////////////////////////////////////////////////
    // HTTP
    ////////////////////////////////////////////////////////////////////////////

    private <T> void requestAsync(final String sController, final String sBody, final Type type, final TaskCallback<T> callback) {
        // A new thread for each call; calls may overlap, and their callbacks arrive in the order
        // the calls finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                T response = null;
                String sError = null;
                try {
                    // Both failure kinds end as the same error text; the exception's own message
                    // goes only to the log.
                    response = request(sController, sBody, type);
                } catch (IOException | JsonParseException ex) {
                    Log.e(TAG_LOG, sController + " error " + ex.getMessage());
                    sError = ERROR_CONNECTION;
                }
                final T fResponse = response;
                final String fError = sError;
                m_mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // fError stays null exactly when request returned, and request never
                        // returns null, so success always gets a result.
                        if (fError == null) {
                            callback.success(fResponse);
                        } else {
                            callback.error(new TaskError(fError));
                        }
                        callback.completed();
                    }
                });
            }
        }, "ServerManager " + sController).start();
    }

    /**
     * Posts the body (JSON when it starts with '{', form fields otherwise) and reads the answer.
     */
    @NonNull
    private <T> T request(String sController, String sBody, Type type) throws IOException {
        // The base address is read again on every call, so a changed property takes effect on the
        // next request; for example, the base plus app_login gives
        // <base>/index.php?controller=app_login.
        String sUrl = System.getProperty(PROPERTY_SERVER_URL, DEFAULT_SERVER_URL) + "/index.php?controller=" + sController;
        URI uri = URI.create(sUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(sUrl).openConnection();
        try {
            // Milliseconds: up to 15 s to connect and 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            // formToJson output starts with '{' and goes as JSON; the login, token and
            // notification bodies start with a field name and go as form fields.
            connection.setRequestProperty("Content-Type", sBody.startsWith("{")
                    ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8");
            // Adds the Cookie header that CookieManager builds for this address; the empty map
            // stands for no other request headers.
            for (Map.Entry<String, List<String>> header : m_cookies.get(uri, new HashMap<String, List<String>>()).entrySet()) {
                for (String value : header.getValue()) {
                    connection.addRequestProperty(header.getKey(), value);
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(sBody.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Cookies are stored before the status check, so a session cookie from a failed answer
            // is kept too.
            m_cookies.put(uri, connection.getHeaderFields());
            // Only 200 counts; a 404 or a 500, for example, becomes an IOException and so the
            // connection error.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            T response = m_gson.fromJson(readAll(connection.getInputStream()), type);
            // Gson gives null for an empty body, which is treated as unreadable so that callers
            // never see null.
            if (response == null) {
                throw new JsonParseException("Empty answer");
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8; the try closes it whether or not the
     * reading succeeds.
     */
    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static String loginParams(String sLogin, String sPassword) {
        return "login=" + encode(sLogin) + "&password=" + encode(sPassword);
    }

    private static String encode(String value) {
        try {
            // A null value is sent as an empty field.
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The form's date, vaso and punto toma beside its values as VasoParameterValueList writes them.
     */
    private String formToJson(PoolForm form) {
        // Starts from the Gson tree of the values, then adds fecha, vaso and punto_toma;
        // addProperty replaces any key of the same name.
        JsonObject json = m_gson.toJsonTree(new VasoParameterValueList(form.getVasoParameterValueList())).getAsJsonObject();
        json.addProperty("fecha", DataSQLiteDbHelper._sdf.format(form.getDate()));
        json.addProperty("vaso", form.getVaso());
        json.addProperty("punto_toma", form.getPuntoToma());
        return json.toString();
    }
}
