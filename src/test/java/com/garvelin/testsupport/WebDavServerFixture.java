package com.garvelin.testsupport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Debian's apache2 with mod_dav/mod_dav_fs as a child process on 127.0.0.1 at a free port, serving the
 * temp folder read-write at "/" (FOLDER/FILE_NAME at "/folder/clip.mp4") behind Basic auth for
 * USER/PASSWORD. Apache rather than an in-process server: a served WebDAV servlet needs a container and
 * servlet API on the test path beside the app's Jetty 8 / Servlet 3.0 (embedded Tomcat brings Servlet 4).
 * Runs as the invoking user (no mod_unixd; it logs an alert about User and goes on).
 */
public class WebDavServerFixture extends FileServerFixture {
    private static final String MODULES = "/usr/lib/apache2/modules/";
    private static final String[][] MODULE_FILES = {
            {"mpm_event", "mod_mpm_event"}, {"authn_core", "mod_authn_core"}, {"authn_file", "mod_authn_file"},
            {"authz_core", "mod_authz_core"}, {"authz_user", "mod_authz_user"}, {"auth_basic", "mod_auth_basic"},
            {"dav", "mod_dav"}, {"dav_fs", "mod_dav_fs"}};

    private Process process;

    private WebDavServerFixture() throws IOException {
    }

    public static WebDavServerFixture start() throws IOException {
        return launched(new WebDavServerFixture());
    }

    @Override
    protected void launch() throws IOException {
        layOut(tempDir.resolve("root"));
        String sha1;
        try {
            sha1 = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest(PASSWORD.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        Files.write(tempDir.resolve("htpasswd"), (USER + ":{SHA}" + sha1 + "\n").getBytes(StandardCharsets.UTF_8));
        IOException last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            port = freePort();
            Path log = tempDir.resolve("error.log");
            process = new ProcessBuilder(program("apache2"), "-f", writeConf().toString(), "-DFOREGROUND")
                    .redirectErrorStream(true).redirectOutput(tempDir.resolve("apache2.out").toFile()).start();
            try {
                awaitListening(process, port, log);
                return;
            } catch (IOException e) {
                destroy(process);
                process = null;
                last = e;
            }
        }
        throw last;
    }

    private Path writeConf() throws IOException {
        String d = tempDir.toString();
        StringBuilder conf = new StringBuilder()
                .append("ServerRoot \"").append(d).append("\"\n")
                .append("ServerName ").append(HOST).append("\n")
                .append("Listen ").append(HOST).append(':').append(port).append("\n")
                .append("PidFile \"").append(d).append("/httpd.pid\"\n")
                .append("DefaultRuntimeDir \"").append(d).append("\"\n")
                .append("ErrorLog \"").append(d).append("/error.log\"\n")
                .append("LogLevel warn\n");
        for (String[] module : MODULE_FILES) {
            conf.append("LoadModule ").append(module[0]).append("_module ").append(MODULES).append(module[1])
                    .append(".so\n");
        }
        conf.append("DavLockDB \"").append(d).append("/davlock\"\n")
                .append("DocumentRoot \"").append(d).append("/root\"\n")
                .append("<Directory \"").append(d).append("/root\">\n")
                .append("  Dav On\n  AuthType Basic\n  AuthName \"fixture\"\n")
                .append("  AuthUserFile \"").append(d).append("/htpasswd\"\n")
                .append("  Require valid-user\n</Directory>\n");
        Path file = tempDir.resolve("httpd.conf");
        Files.write(file, conf.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The server's root URL, ending in "/". */
    public String getUrl() {
        return "http://" + HOST + ":" + port + "/";
    }

    @Override
    public void stop() {
        destroy(process);
        process = null;
        deleteTempDir();
    }
}
