package com.garvelin.testsupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * Apache FtpServer in this JVM on 127.0.0.1 at a free port, home of USER/PASSWORD at the temp folder
 * (FOLDER/FILE_NAME under "/"). The one port speaks plain FTP and explicit TLS (AUTH TLS) with a
 * self-signed EC key made by keytool at start; passive data connections only. The key is EC, not
 * RSA: the app puts SpongyCastle 1.58 first among this JVM's providers, and with an RSA key the
 * JDK's TLS server signs its handshake through that version's RSASSA-PSS signer without a
 * SecureRandom, which fails (NullPointerException) and closes the connection.
 */
public class FtpServerFixture extends FileServerFixture {
    private static final String STORE_PASSWORD = "fixture-store";

    private FtpServer server;
    private volatile boolean tlsRequired;

    private FtpServerFixture() throws IOException {
    }

    public static FtpServerFixture start() throws IOException {
        return launched(new FtpServerFixture());
    }

    @Override
    protected void launch() throws IOException, FtpException {
        Path root = layOut(tempDir.resolve("root"));
        Path keystore = tempDir.resolve("keystore.p12");
        run(Arrays.asList(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "fixture",
                "-keyalg", "EC", "-keysize", "256", "-validity", "2", "-dname", "CN=" + HOST,
                "-storetype", "PKCS12", "-keystore", keystore.toString(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD), null);
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore.toFile());
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword(STORE_PASSWORD);
        ssl.setKeyPassword(STORE_PASSWORD);

        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(0);
        listener.setSslConfiguration(ssl.createSslConfiguration());
        listener.setImplicitSsl(false);

        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setFile(Files.createFile(tempDir.resolve("users.properties")).toFile());
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.toString());
        user.setAuthorities(Collections.emptyList());
        userManager.save(user);

        FtpServerFactory factory = new FtpServerFactory();
        // A map the server may clear when it stops.
        factory.setFtplets(new HashMap<>(Collections.singletonMap("tls", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                if (tlsRequired && !session.isSecure() && "USER".equals(request.getCommand())) {
                    session.write(new DefaultFtpReply(FtpReply.REPLY_530_NOT_LOGGED_IN, "AUTH TLS first"));
                    return FtpletResult.SKIP;
                }
                return FtpletResult.DEFAULT;
            }
        })));
        factory.addListener("default", listener.createListener());
        factory.setUserManager(userManager);
        server = factory.createServer();
        server.start();
        Listener started = factory.getListener("default");
        port = started.getPort();
    }

    /** While set, a login on a connection that has not turned on TLS (AUTH TLS) is refused. */
    public void requireTls(boolean required) {
        tlsRequired = required;
    }

    /** The folder served as the user's home, "/". */
    public Path getRoot() {
        return tempDir.resolve("root");
    }

    @Override
    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
        deleteTempDir();
    }
}
