/*
 * Starts smbd from a config written into the temp folder, and stop tears it down along with that
 * folder. launch lays out the share and Samba's state directories, then makes sure a Unix account
 * exists for USER and registers USER's Samba password once. It then tries up to three free ports,
 * writing a fresh smb.conf for each, until awaitListening succeeds. The last failure is rethrown.
 * stop destroys the process before deleting the folder.
 */
package com.garvelin.testsupport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Debian's Samba (smbd) as a child process on 127.0.0.1 at a free port, speaking SMB1 (NT1) for
 * jcifs 1.3.17: share {@link #SHARE} holds FOLDER/FILE_NAME; USER/PASSWORD in a tdbsam under the temp
 * folder. The Samba user needs a Unix user, added with useradd when missing (CI runs as root).
 * Reach it as smb://HOST:PORT/SHARE/FOLDER/. smbd runs in a process group of its own: on SIGTERM it
 * signals its whole group, which would take the test JVM along (no --no-process-group).
 */
public class SmbServerFixture extends FileServerFixture {
    public static final String SHARE = "share";

    private Process process;

    private SmbServerFixture() throws IOException {
    }

    public static SmbServerFixture start() throws IOException {
        return launched(new SmbServerFixture());
    }

    @Override
    protected void launch() throws IOException {
        layOut(Files.createDirectories(tempDir.resolve(SHARE)));
        // writeConf points Samba's private, lock, pid, state, cache, ncalrpc and log settings at
        // these folders, so they must exist before smbpasswd or smbd runs.
        for (String dir : new String[] {"private", "lock", "pid", "state", "cache", "ncalrpc", "log"}) {
            Files.createDirectories(tempDir.resolve(dir));
        }
        ProcessBuilder id = new ProcessBuilder(program("id"), "-u", USER);
        try {
            // A nonzero exit from id means no Unix account exists, and a Samba user in tdbsam
            // needs one.
            if (id.start().waitFor() != 0) {
                run(Arrays.asList(program("useradd"), "-M", "-r", "-s", "/usr/sbin/nologin", USER), null);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        IOException last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            // Each attempt takes a new port and rewrites smb.conf, because the port is written
            // into its "smb ports" line.
            port = freePort();
            Path conf = writeConf();
            // The passdb path does not depend on the port, so registering once on the first
            // attempt covers the retries. With -s, smbpasswd reads the new password twice from
            // stdin.
            if (attempt == 0) {
                run(Arrays.asList(program("smbpasswd"), "-c", conf.toString(), "-s", "-a", USER),
                        PASSWORD + "\n" + PASSWORD + "\n");
            }
            Path log = tempDir.resolve("log/smbd.out");
            // --foreground keeps smbd as this child process, so destroy can end it. Its output
            // goes to log/smbd.out, the path handed to awaitListening.
            process = new ProcessBuilder(program("smbd"), "--foreground", "--debug-stdout", "-s", conf.toString())
                    .redirectErrorStream(true).redirectOutput(log.toFile()).start();
            try {
                awaitListening(process, port, log);
                return;
            } catch (IOException e) {
                // A start that did not come up is killed and cleared, so stop won't act on it, and
                // its error is kept for the rethrow.
                destroy(process);
                process = null;
                last = e;
            }
        }
        // Reached only after all three attempts failed, so last is never null here.
        throw last;
    }

    private Path writeConf() throws IOException {
        String d = tempDir.toString();
        // NT1 as the minimum protocol lets SMB1 clients in. The interfaces setting together with
        // "bind interfaces only" confines smbd to HOST. The share is read-only and limited to
        // USER, with files opened as root.
        String conf = "[global]\n"
                + "  server role = standalone server\n"
                + "  workgroup = WORKGROUP\n"
                + "  smb ports = " + port + "\n"
                + "  interfaces = " + HOST + "\n"
                + "  bind interfaces only = yes\n"
                + "  server min protocol = NT1\n"
                + "  ntlm auth = yes\n"
                + "  map to guest = never\n"
                + "  passdb backend = tdbsam:" + d + "/private/passdb.tdb\n"
                + "  private dir = " + d + "/private\n"
                + "  lock directory = " + d + "/lock\n"
                + "  pid directory = " + d + "/pid\n"
                + "  state directory = " + d + "/state\n"
                + "  cache directory = " + d + "/cache\n"
                + "  ncalrpc dir = " + d + "/ncalrpc\n"
                + "  log file = " + d + "/log/log.%m\n"
                + "  disable netbios = yes\n"
                + "  load printers = no\n"
                + "  printing = bsd\n"
                + "  printcap name = /dev/null\n"
                + "  disable spoolss = yes\n"
                + "[" + SHARE + "]\n"
                + "  path = " + d + "/" + SHARE + "\n"
                + "  read only = yes\n"
                + "  valid users = " + USER + "\n"
                + "  force user = root\n";
        Path file = tempDir.resolve("smb.conf");
        Files.write(file, conf.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public String getShare() {
        return SHARE;
    }

    @Override
    public void stop() {
        destroy(process);
        process = null;
        deleteTempDir();
    }
}
