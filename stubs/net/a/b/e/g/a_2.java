// Stands in for the obfuscated sshj name net.a.b.e.g.a_2 = net.schmizz.sshj.transport.verification.HostKeyVerifier.
package net.a.b.e.g;

import net.schmizz.sshj.transport.verification.HostKeyVerifier;

public interface a_2 extends HostKeyVerifier {
}
