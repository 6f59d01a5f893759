/*
 * Stand-in device: its management side. An SSH server on ssh_port (password login with
 * ssh_username/ssh_password, local forwards only to the TDMP responder on 127.0.0.1:20003, SCP
 * into the folder files_dir) and the TDMP responder. A reboot drops every SSH link and takes SSH
 * up again after reboot_seconds.
 */
package com.jaltatia.hipap.stubs;

import com.jaltatia.hipap.server.tdmp.pakcet.TdmpEndpoint;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.StaticDecisionForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class DeviceManagement {
    final Properties state;
    /** The host key, the same across reboots. */
    private final SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
    private SshServer ssh;

    public DeviceManagement(Properties state) {
        this.state = state;
    }

    public void start() throws Exception {
        new TdmpResponder(state, this).start();
        startSsh();
    }

    private String get(String key) {
        synchronized (state) {
            return state.getProperty(key, "");
        }
    }

    synchronized void startSsh() throws Exception {
        Path files = Paths.get(get("files_dir")).toAbsolutePath();
        Files.createDirectories(files);
        ssh = SshServer.setUpDefaultServer();
        ssh.setPort(Integer.parseInt(get("ssh_port")));
        ssh.setKeyPairProvider(hostKey);
        ssh.setPasswordAuthenticator((user, password, session) -> user.equals(get("ssh_username"))
                && password.equals(get("ssh_password")));
        ssh.setForwardingFilter(new StaticDecisionForwardingFilter(false) {
            @Override
            public boolean canConnect(Type type, SshdSocketAddress address, Session session) {
                return type == Type.Direct && "127.0.0.1".equals(address.getHostName())
                        && address.getPort() == TdmpEndpoint.SERVER_OPTION.SERVER_PORT;
            }
        });
        ssh.setFileSystemFactory(new VirtualFileSystemFactory(files));
        ssh.setCommandFactory(new ScpCommandFactory());
        ssh.start();
    }

    /** Drops every SSH link at once and comes back after reboot_seconds. */
    void reboot() {
        TdmpResponder.daemon(() -> {
            synchronized (this) {
                ssh.stop(true);
            }
            Thread.sleep(1000L * Integer.parseInt(get("reboot_seconds")));
            startSsh();
        });
    }
}
