package com.garvelin.testsupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Base of the test servers: a temp folder holding {@link #FOLDER}/{@link #FILE_NAME} with
 * {@link #FILE_BYTES}, served on 127.0.0.1 at a port chosen at run time to {@link #USER}/{@link #PASSWORD}.
 */
public abstract class FileServerFixture {
    public static final String HOST = "127.0.0.1";
    public static final String USER = "garvfix";
    public static final String PASSWORD = "fixture-Pass1";
    public static final String FOLDER = "folder";
    public static final String FILE_NAME = "clip.mp4";
    /** A few bytes of a video file header, then a known tail. */
    public static final byte[] FILE_BYTES = ("\0\0\0\u0018ftypmp42 fixture video bytes 0123456789")
            .getBytes(StandardCharsets.ISO_8859_1);

    protected final Path tempDir;
    protected int port;

    protected FileServerFixture() throws IOException {
        tempDir = Files.createTempDirectory("garvfix");
    }

    /** Lays out root/FOLDER/FILE_NAME, readable by everyone (servers that drop root still read it). */
    protected static Path layOut(Path root) throws IOException {
        Path folder = Files.createDirectories(root.resolve(FOLDER));
        Files.write(folder.resolve(FILE_NAME), FILE_BYTES);
        for (Path p : new Path[] {root, folder, folder.resolve(FILE_NAME)}) {
            p.toFile().setReadable(true, false);
            p.toFile().setExecutable(p.toFile().isDirectory(), false);
        }
        return root;
    }

    public String getHost() { return HOST; }
    public int getPort() { return port; }
    public String getUser() { return USER; }
    public String getPassword() { return PASSWORD; }
    /** The served folder's name, inside the server's root (or share). */
    public String getFolder() { return FOLDER; }
    public String getFileName() { return FILE_NAME; }
    public byte[] getFileBytes() { return FILE_BYTES.clone(); }

    public abstract void stop();

    /** Starts the server: sets port and serves the laid-out folder. */
    protected abstract void launch() throws Exception;

    /** The fixture launched; one that fails to start is stopped again and the failure thrown. */
    protected static <F extends FileServerFixture> F launched(F fixture) throws IOException {
        try {
            fixture.launch();
        } catch (IOException | RuntimeException e) {
            fixture.stop();
            throw e;
        } catch (Exception e) {
            fixture.stop();
            throw new IOException(e);
        }
        return fixture;
    }

    protected void deleteTempDir() {
        try (Stream<Path> walk = Files.walk(tempDir)) {
            walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException ignored) {
            // temp leftovers only
        }
    }

    protected static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            return s.getLocalPort();
        }
    }

    /** Runs a short command, fails with its output unless it exits 0. */
    protected static String run(List<String> command, String stdin) throws IOException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        if (stdin != null) {
            p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        p.getOutputStream().close();
        String out;
        try (InputStream in = p.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            if (p.waitFor() != 0) {
                throw new IOException(command + " failed: " + out);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return out;
    }

    /** Absolute path of a Debian program (sbin may be off a CI's PATH). */
    protected static String program(String name) {
        for (String dir : new String[] {"/usr/sbin", "/usr/bin", "/sbin", "/bin"}) {
            if (new File(dir, name).canExecute()) {
                return dir + "/" + name;
            }
        }
        return name;
    }

    /** Waits until a child server accepts connections on port, or fails with its log. */
    protected static void awaitListening(Process process, int port, Path log) throws IOException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < end) {
            if (!process.isAlive()) {
                throw new IOException("server exited " + process.exitValue() + ": " + readLog(log));
            }
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(HOST, port), 500);
                return;
            } catch (IOException notYet) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException(e);
                }
            }
        }
        destroy(process);
        throw new IOException("server not listening on " + port + ": " + readLog(log));
    }

    private static String readLog(Path log) {
        try {
            return new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "(no log)";
        }
    }

    /** Ends a child server and whatever it started. */
    protected static void destroy(Process process) {
        if (process == null) {
            return;
        }
        List<ProcessHandle> children = process.descendants().collect(java.util.stream.Collectors.toList());
        process.destroy();
        try {
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        children.forEach(ProcessHandle::destroy);
    }
}
