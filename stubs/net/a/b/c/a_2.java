// Stands in for the obfuscated sshj name net.a.b.c.a_2 = net.schmizz.sshj.sftp.FileAttributes: a thin
// adapter handing on to the served sshj class.
package net.a.b.c;

import net.schmizz.sshj.sftp.FileAttributes;

public class a_2 {
    private final FileAttributes attributes;

    a_2(FileAttributes attributes) {
        this.attributes = attributes;
    }

    /** FileAttributes.getSize(). */
    public long a() {
        return attributes.getSize();
    }

    /** FileAttributes.getMtime(), in seconds. */
    public long c() {
        return attributes.getMtime();
    }
}
