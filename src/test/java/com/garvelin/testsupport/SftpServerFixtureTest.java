package com.garvelin.testsupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.OpenMode;
import net.schmizz.sshj.sftp.RemoteFile;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SftpServerFixtureTest {
    @Test
    public void sshjListsTheFolderAndReadsFromAnOffset() throws Exception {
        SftpServerFixture sftp = SftpServerFixture.start();
        try (SSHClient ssh = new SSHClient()) {
            ssh.addHostKeyVerifier(new PromiscuousVerifier());
            ssh.connect(sftp.getHost(), sftp.getPort());
            ssh.authPassword(sftp.getUser(), sftp.getPassword());
            try (SFTPClient client = ssh.newSFTPClient()) {
                List<RemoteResourceInfo> ls = client.ls("/" + sftp.getFolder());
                assertEquals(1, ls.size());
                assertEquals(sftp.getFileName(), ls.get(0).getName());
                byte[] bytes = sftp.getFileBytes();
                assertEquals(bytes.length, ls.get(0).getAttributes().getSize());
                try (RemoteFile file = client.open(ls.get(0).getPath(), EnumSet.of(OpenMode.READ));
                     InputStream in = file.new RemoteFileInputStream(10)) {
                    assertArrayEquals(Arrays.copyOfRange(bytes, 10, bytes.length), in.readAllBytes());
                }
            }
        } finally {
            sftp.stop();
        }
    }
}
