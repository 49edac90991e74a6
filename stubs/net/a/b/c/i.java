// Stands in for the obfuscated sshj name net.a.b.c.i = net.schmizz.sshj.sftp.RemoteFile, with its inner
// i.a_2 = RemoteFile.RemoteFileInputStream (which the app subclasses): a thin adapter over the served sshj.
package net.a.b.c;

import net.schmizz.sshj.sftp.RemoteFile;

import java.io.Closeable;
import java.io.IOException;

public class i implements Closeable {
    private final RemoteFile file;

    i(RemoteFile file) {
        this.file = file;
    }

    /** RemoteFile.close(). */
    @Override
    public void close() throws IOException {
        file.close();
    }

    /** RemoteFile.RemoteFileInputStream: reads this file from fileOffset on. */
    public class a_2 extends RemoteFile.RemoteFileInputStream {

        public a_2(long fileOffset) {
            i.this.file.super(fileOffset);
        }
    }
}
