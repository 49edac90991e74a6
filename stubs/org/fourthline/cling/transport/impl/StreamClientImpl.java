// Stand-in for Cling 2.x org.fourthline.cling.transport.impl.StreamClientImpl (not served): a jupnp
// StreamClient over java.net.HttpURLConnection, used instead of jupnp's Jetty 9 client.
package org.fourthline.cling.transport.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.transport.spi.AbstractStreamClient;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;

public class StreamClientImpl extends AbstractStreamClient<StreamClientImpl.Configuration, HttpURLConnection> {

    public static class Configuration extends AbstractStreamClientConfiguration {
        public Configuration(ExecutorService requestExecutorService) {
            super(requestExecutorService);
        }
    }

    private final Configuration configuration;

    /**
     * Unlike Cling's StreamClientImpl, which is built from a StreamClientConfigurationImpl, this
     * one takes only the request executor and keeps jupnp's default settings, such as the timeout
     * read below.
     */
    public StreamClientImpl(ExecutorService requestExecutorService) {
        this.configuration = new Configuration(requestExecutorService);
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    protected HttpURLConnection createRequest(StreamRequestMessage requestMessage) {
        String method = requestMessage.getOperation().getHttpMethodName();
        if (!"GET".equals(method) && !"POST".equals(method)) {
            // HttpURLConnection knows no SUBSCRIBE/NOTIFY; eventing is not used without a stream server.
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) requestMessage.getOperation().getURI().toURL().openConnection();
            connection.setRequestMethod(method);
            int timeoutMillis = configuration.getTimeoutSeconds() * 1000;
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setInstanceFollowRedirects(false);
            for (Map.Entry<String, List<String>> header : requestMessage.getHeaders().entrySet()) {
                for (String value : header.getValue()) {
                    connection.addRequestProperty(header.getKey(), value);
                }
            }
            if (!requestMessage.getHeaders().containsKey(UpnpHeader.Type.USER_AGENT)) {
                connection.setRequestProperty(UpnpHeader.Type.USER_AGENT.getHttpName(), configuration.getUserAgentValue(
                        requestMessage.getUdaMajorVersion(), requestMessage.getUdaMinorVersion()));
            }
            return connection;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    protected Callable<StreamResponseMessage> createCallable(final StreamRequestMessage requestMessage,
                                                             final HttpURLConnection connection) {
        return () -> {
            if (requestMessage.hasBody()) {
                byte[] body = requestMessage.getBodyType() == UpnpMessage.BodyType.STRING
                        ? requestMessage.getBodyString().getBytes(requestMessage.getContentTypeCharset() != null
                            ? requestMessage.getContentTypeCharset() : java.nio.charset.StandardCharsets.UTF_8)
                        : requestMessage.getBodyBytes();
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            StreamResponseMessage response = new StreamResponseMessage(
                    new UpnpResponse(status, connection.getResponseMessage()));
            UpnpHeaders headers = new UpnpHeaders();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    for (String value : header.getValue()) {
                        headers.add(header.getKey(), value);
                    }
                }
            }
            response.setHeaders(headers);
            // SOAP faults come with status 500 and their body on the error stream.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = stream.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                    }
                    if (bytes.size() > 0) {
                        response.setBodyCharacters(bytes.toByteArray());
                    }
                }
            }
            return response;
        };
    }

    @Override
    protected void abort(HttpURLConnection connection) {
        connection.disconnect();
    }

    @Override
    protected void onFinally(HttpURLConnection connection) {
        connection.disconnect();
    }

    @Override
    protected boolean logExecutionException(Throwable t) {
        return false;
    }

    @Override
    public void stop() {
    }
}
