/*
 * Builds and sends one HTTP request with HttpURLConnection through a fluent chain. A verb method
 * sets the path and method, and query, header, field and body add parts. Then asJson or asText
 * opens the connection through buildConnection, writes the body with fillBody and reads the reply.
 * The full address is basePath plus url plus an encoded query string. Builder state stays in
 * fields and nothing resets it after sending, so a reused instance sends what it already holds.
 * ignoreSSL changes the JVM-wide default HTTPS socket factory, not just this request.
 */
package com.tallezo.abstractions.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestBuilder {

    private static final Logger log = LoggerFactory.getLogger(RequestBuilder.class);
    /**
     * Shared by toJson and body(Object), so both serialize the same way.
     */
    protected Gson gson = new GsonBuilder().create();

    private String url, basePath;
    /**
     * Null or zero leaves the connection's default connect timeout in place, because
     * buildConnection applies it only when non-zero.
     */
    private Long timeout = 0L;
    private HttpMethod method = HttpMethod.GET;
    private Map<String, String> headers, params;
    /**
     * Fields serialized together as one JSON object; when non-empty they take precedence over
     * jsonBody in fillBody.
     */
    private HashMap<String, String> bodyParams;
    private String jsonBody;

    public RequestBuilder basePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    public RequestBuilder get(String url) {
        this.url = url;
        this.method = HttpMethod.GET;
        return this;
    }

    public RequestBuilder post(String url) {
        this.url = url;
        this.method = HttpMethod.POST;
        return this;
    }

    public RequestBuilder put(String url) {
        this.url = url;
        this.method = HttpMethod.PUT;
        return this;
    }

    public RequestBuilder delete(String url) {
        this.url = url;
        this.method = HttpMethod.DELETE;
        return this;
    }

    /**
     * Maps are created lazily. A blank value is dropped, so query("page", "") adds nothing
     * although the map is still created. A repeated name overwrites the earlier value.
     */
    public RequestBuilder query(String name, String value) {
        if (this.params == null) {
            this.params = new HashMap<>();
        }

        if (StringUtils.isNotBlank(value)) {
            this.params.put(name, value);
        }

        return this;
    }

    /**
     * Unlike query, any value is stored, blank included; a repeated key overwrites the earlier
     * one.
     */
    public RequestBuilder field(String key, String value) {
        if (this.bodyParams == null) {
            this.bodyParams = new HashMap<>();
        }

        this.bodyParams.put(key, value);

        return this;
    }

    public RequestBuilder header(String name, String value) {
        if (this.headers == null) {
            this.headers = new HashMap<>();
        }

        this.headers.put(name, value);
        return this;
    }

    /**
     * Sends the request and returns the status plus the body text. Lines are joined with no
     * separator, so line breaks in the reply are lost. Non-2xx replies are read from the error
     * stream, so an error body still comes back as content. Any exception is logged and turned
     * into SERVICE_UNAVAILABLE with empty content.
     */
    public BasicResponse<String> asJson() {
        try {
            HttpURLConnection connection = buildConnection();
            fillBody(connection);
            // Asking for the code sends the request; getResponseStream asks again and gets the
            // cached value.
            int code = connection.getResponseCode();
            StringBuilder response = new StringBuilder();
            try (InputStream stream = getResponseStream(connection)) {
                // The error stream can be null when the server sent no body, leaving the content
                // empty.
                if (stream != null) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(stream));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                }
            }

            return new BasicResponse<String>().withStatus(HttpResponseStatus.valueOf(code)).withContent(response.toString());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new BasicResponse<String>().withStatus(HttpResponseStatus.SERVICE_UNAVAILABLE).withContent("");
        }
    }

    /**
     * If both bodyParams and jsonBody are set, only the fields are sent. With neither, the output
     * stream is never opened and nothing is written. Both paths write UTF-8.
     */
    private void fillBody(HttpURLConnection connection) throws IOException {
        if (this.bodyParams != null && !this.bodyParams.isEmpty()) {
            try (OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), Charset.forName("UTF-8"))) {
                wr.write(toJson(this.bodyParams));
                wr.flush();
            }
        } else if (StringUtils.isNotBlank(this.jsonBody)) {
            try (OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), Charset.forName("UTF-8"))) {
                wr.write(jsonBody);
                wr.flush();
            }

        }
    }

    /**
     * The HTTPS cast is chosen by basePath, not by the final URL; the object returned still
     * follows the URL's own scheme.
     */
    private HttpURLConnection getConnection(URL obj) throws IOException {
        return StringUtils.isNotBlank(basePath) && basePath.startsWith("https") ? (HttpsURLConnection) obj.openConnection() : (HttpURLConnection) obj.openConnection();
    }

    /**
     * Builds a TLS context whose trust manager forwards every check to the platform default
     * manager. It then installs that context's socket factory as the default for all later
     * HttpsURLConnection instances in the JVM. Failures are logged and the chain continues with
     * the previous default.
     */
    public RequestBuilder ignoreSSL() {
        try {
            final X509TrustManager platformTrustManager = platformTrustManager();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new X509TrustManager() {

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    platformTrustManager.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    platformTrustManager.checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return platformTrustManager.getAcceptedIssuers();
                }

            }}, null);

            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException ex) {
            log.error(ex.getMessage(), ex);
        }
        return this;
    }

    /**
     * Initialising with a null KeyStore makes the factory use the platform's default trust store;
     * the first X509TrustManager it offers is returned.
     */
    private static X509TrustManager platformTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new NoSuchAlgorithmException("X509TrustManager not available");
    }

    private String getFullURL() {
        if (StringUtils.isNotBlank(this.basePath)) {
            return this.basePath + this.url;
        } else {
            return this.url;
        }
    }

    private void parseHeaders(HttpURLConnection connection) {
        if (this.headers != null && !this.headers.isEmpty()) {
            for (String key : this.headers.keySet()) {
                connection.setRequestProperty(key, this.headers.get(key));
            }
        }
    }

    /**
     * Each kept pair is followed by '&', so {q=a b} gives "?q=a+b&". Only values are encoded; keys
     * go in as given. A null or empty map adds nothing, not even "?".
     */
    private String parseQueryParams(Map<String, String> params) {
        if (params != null && !params.isEmpty()) {
            StringBuilder queryString = new StringBuilder("?");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (StringUtils.isNotBlank(entry.getValue())) {
                    queryString.append(String.format("%s=%s&", entry.getKey(), encode(entry.getValue())));
                }
            }
            return queryString.toString();
        } else {
            return "";
        }
    }

    /**
     * UTF-8 must be supported by every Java platform, so the empty-string fallback is only a
     * formal catch.
     */
    protected String encode(String param) {
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            log.error("Erro ao Encodar Parametro: " + ex.getMessage(), ex);
            return "";
        }
    }

    protected String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Codes 200 to 299 read the normal stream and anything else the error stream, since
     * getInputStream throws for error statuses.
     */
    private InputStream getResponseStream(HttpURLConnection connection) throws IOException {
        int responseCode = connection.getResponseCode();
        if ((responseCode >= 200) && (responseCode <= 299)) {
            return connection.getInputStream();
        } else {
            return connection.getErrorStream();
        }

    }

    /**
     * Serialized at once, so later changes to entity are not sent; the JSON is used only if no
     * field was set.
     */
    public RequestBuilder body(Object entity) {
        this.jsonBody = gson.toJson(entity);
        return this;
    }

    public RequestBuilder body(String json) {
        this.jsonBody = json;
        return this;
    }

    public String asText() {
        return asText("");
    }

    /**
     * The delimiter follows every line, the last one included: lines "a" and "b" with "," give
     * "a,b,". Returns null on an exception or a non-2xx status, so null differs from an empty 2xx
     * body.
     */
    public String asText(String delimiter) {
        try {
            HttpURLConnection connection = buildConnection();
            fillBody(connection);
            StringBuilder content = new StringBuilder();
            try (InputStream stream = getResponseStream(connection)) {
                if (stream != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        content.append(line).append(delimiter);
                    }
                }
            }

            // a refused request (an error page) is no content
            return connection.getResponseCode() / 100 == 2 ? content.toString() : null;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Output is always enabled so fillBody can write a body. The timeout limits only connecting,
     * not reading. Headers are set here, before any body is written.
     */
    private HttpURLConnection buildConnection() throws IOException {
        URL obj = new URL(getFullURL() + parseQueryParams(params));
        HttpURLConnection connection = getConnection(obj);
        connection.setRequestMethod(method.name());

        if (this.timeout != null && this.timeout != 0) {
            connection.setConnectTimeout(this.timeout.intValue());
        }
        connection.setDoOutput(true);
        connection.setDoInput(true);

        parseHeaders(connection);
        return connection;
    }
}
