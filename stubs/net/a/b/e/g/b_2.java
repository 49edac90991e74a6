// Stands in for the obfuscated sshj name net.a.b.e.g.b_2 = net.schmizz.sshj.transport.verification.PromiscuousVerifier
// (accepts every host key): hands on to the served sshj class.
package net.a.b.e.g;

import net.schmizz.sshj.transport.verification.PromiscuousVerifier;

import java.security.PublicKey;

public class b_2 implements a_2 {
    private final PromiscuousVerifier verifier = new PromiscuousVerifier();

    @Override
    public boolean verify(String hostname, int port, PublicKey key) {
        return verifier.verify(hostname, port, key);
    }
}
