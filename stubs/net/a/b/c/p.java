// Stands in for the obfuscated sshj name net.a.b.c.p = net.schmizz.sshj.sftp.SFTPClient: a thin adapter
// handing on to the served sshj client.
package net.a.b.c;

import net.schmizz.sshj.sftp.OpenMode;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class p implements Closeable {
    private final SFTPClient client;

    public p(SFTPClient client) {
        this.client = client;
    }

    /** SFTPClient.ls(path). */
    public List<l> a(String path) throws IOException {
        List<l> entries = new ArrayList<>();
        for (RemoteResourceInfo info : client.ls(path)) {
            entries.add(new l(info));
        }
        return entries;
    }

    /** SFTPClient.stat(path). */
    public a_2 b(String path) throws IOException {
        return new a_2(client.stat(path));
    }

    /** SFTPClient.open(path, Set&lt;OpenMode&gt;). */
    public i a(String path, Set<c_2> modes) throws IOException {
        Set<OpenMode> openModes = EnumSet.noneOf(OpenMode.class);
        for (c_2 mode : modes) {
            openModes.add(mode.mode);
        }
        return new i(client.open(path, openModes));
    }

    /** SFTPClient.close(). */
    @Override
    public void close() throws IOException {
        client.close();
    }
}
