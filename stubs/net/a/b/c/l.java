// Stands in for the obfuscated sshj name net.a.b.c.l = net.schmizz.sshj.sftp.RemoteResourceInfo: a thin
// adapter handing on to the served sshj class.
package net.a.b.c;

import net.schmizz.sshj.sftp.RemoteResourceInfo;

public class l {
    private final RemoteResourceInfo info;

    l(RemoteResourceInfo info) {
        this.info = info;
    }

    /** RemoteResourceInfo.getName(). */
    public String b() {
        return info.getName();
    }

    /** RemoteResourceInfo.getAttributes(). */
    public a_2 c() {
        return new a_2(info.getAttributes());
    }

    /** RemoteResourceInfo.isDirectory(). */
    public boolean d() {
        return info.isDirectory();
    }

    @Override
    public String toString() {
        return info.toString();
    }
}
