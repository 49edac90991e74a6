// Stands in for the obfuscated sshj name net.a.b.c.c_2 = net.schmizz.sshj.sftp.OpenMode, each constant
// naming the served sshj mode it hands on to.
package net.a.b.c;

import net.schmizz.sshj.sftp.OpenMode;

public enum c_2 {
    READ(OpenMode.READ);

    final OpenMode mode;

    c_2(OpenMode mode) {
        this.mode = mode;
    }
}
