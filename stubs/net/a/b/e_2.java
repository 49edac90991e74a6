// Stands in for the obfuscated sshj name net.a.b.e_2 = net.schmizz.sshj.SSHClient: a thin adapter handing
// on to the served com.hierynomus:sshj:0.27.0.
package net.a.b;

import net.a.b.c.p;
import net.schmizz.sshj.SSHClient;

import java.io.IOException;

public class e_2 {
    private final SSHClient client = new SSHClient();

    /** SSHClient.addHostKeyVerifier(HostKeyVerifier). */
    public void a(net.a.b.e.g.a_2 verifier) {
        client.addHostKeyVerifier(verifier);
    }

    /** SSHClient.connect(host, port). */
    public void a(String host, int port) throws IOException {
        client.connect(host, port);
    }

    /** SSHClient.authPassword(username, password). */
    public void a(String username, String password) throws IOException {
        client.authPassword(username, password);
    }

    /** SSHClient.isConnected(). */
    public boolean c() {
        return client.isConnected();
    }

    /** SSHClient.newSFTPClient(). */
    public p d() throws IOException {
        return new p(client.newSFTPClient());
    }
}
