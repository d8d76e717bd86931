package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.domain.Credentials;
import org.jclouds.io.Payload;
import org.jclouds.io.Payloads;
import org.jclouds.net.IPSocket;
import org.jclouds.ssh.SshClient;
import org.jclouds.util.Strings2;

/**
 * Stand-in VM of the stand-in cloud. While its node exists, every inbound port of the node's template accepts TCP
 * connections on the node's loopback address and answers HTTP requests with 200. jclouds' ssh reaches it in-process.
 * It executes nothing: it keeps the files and commands it is sent under target/stand-in-cloud/node-ID/ (commands in
 * commands.log), and answers jclouds' init-script protocol: every command succeeds, and "status" reports that the
 * script has finished.
 */
public class StandInVm {

    public static final String PUBLIC_IP_PREFIX = "127.0.1.";
    public static final String PRIVATE_IP_PREFIX = "127.0.2.";
    private static final File ROOT = new File("target/stand-in-cloud");

    private static final Map<String, StandInVm> BY_ADDRESS = new ConcurrentHashMap<String, StandInVm>();

    private final String nodeId;
    private final File dir;
    private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();

    private StandInVm(String nodeId) {
        this.nodeId = nodeId;
        this.dir = new File(ROOT, "node-"+nodeId);
    }

    static synchronized void start(String nodeId, String address, int[] ports) {
        StandInVm vm = new StandInVm(nodeId);
        try {
            Files.createDirectories(vm.dir.toPath());
            for (File old : vm.dir.listFiles()) old.delete();
            for (int port : ports) {
                ServerSocket listener = new ServerSocket();
                vm.listeners.add(listener);
                listener.bind(new InetSocketAddress(address, port));
                vm.listen(listener);
            }
        } catch (IOException e) {
            vm.close();
            throw new IllegalStateException("Stand-in VM "+nodeId+" cannot listen on "+address, e);
        }
        BY_ADDRESS.put(address, vm);
    }

    static synchronized void stop(String nodeId) {
        for (Map.Entry<String, StandInVm> entry : BY_ADDRESS.entrySet()) {
            if (entry.getValue().nodeId.equals(nodeId)) {
                BY_ADDRESS.remove(entry.getKey());
                entry.getValue().close();
            }
        }
    }

    private void close() {
        for (ServerSocket listener : listeners) {
            try {
                listener.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void listen(final ServerSocket listener) {
        Thread thread = new Thread("stand-in VM "+listener.getLocalSocketAddress()) {
            @Override
            public void run() {
                while (!listener.isClosed()) {
                    try {
                        Socket socket = listener.accept();
                        try {
                            answer(socket);
                        } finally {
                            socket.close();
                        }
                    } catch (IOException e) {
                        // closed, or the peer went away
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * An HTTP request gets 200; a connection that sends nothing (a port check) is just closed.
     */
    private static void answer(Socket socket) throws IOException {
        socket.setSoTimeout(1000);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        String requestLine = in.readLine();
        if (requestLine == null || !requestLine.contains(" HTTP/")) return;
        for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
            // skip the headers
        }
        OutputStream out = socket.getOutputStream();
        out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private void record(String line) {
        try {
            Files.write(new File(dir, "commands.log").toPath(), Collections.singletonList(line), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every credential is ignored: the clients it makes find their VM by address alone and never
     * log in, whereas jclouds' ssh clients authenticate with the password or key they are given.
     */
    public static class SshFactory implements SshClient.Factory {
        public SshClient create(IPSocket socket, String username, String password) {
            return new Client(socket, username);
        }

        public SshClient create(IPSocket socket, String username, byte[] privateKey) {
            return new Client(socket, username);
        }

        public SshClient create(IPSocket socket, Credentials credentials) {
            return new Client(socket, credentials.identity);
        }
    }

    private static class Client implements SshClient {
        private final IPSocket socket;
        private final String username;
        private StandInVm vm;

        Client(IPSocket socket, String username) {
            this.socket = socket;
            this.username = username;
        }

        public String getUsername() {
            return username;
        }

        public String getHostAddress() {
            return socket.getAddress();
        }

        public void connect() {
            vm = BY_ADDRESS.get(socket.getAddress());
            if (vm == null) throw new IllegalStateException("No stand-in VM at "+socket);
        }

        public void disconnect() {
            vm = null;
        }

        public void put(String path, Payload contents) {
            try {
                put(path, Strings2.toStringAndClose(contents.getInput()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Only the last name of the path is kept, so every file lands directly in the node's
         * directory and two paths with the same last name overwrite each other, whereas a real ssh
         * copy writes to the full remote path.
         */
        public void put(String path, String contents) {
            vm.record("put "+path);
            try {
                Files.write(new File(vm.dir, new File(path).getName()).toPath(), contents.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public Payload get(String path) {
            try {
                return Payloads.newByteArrayPayload(Files.readAllBytes(new File(vm.dir, new File(path).getName()).toPath()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public ExecResponse exec(String command) {
            vm.record(command);
            // the init script's "status" prints the pid of a running script, and fails when none is running
            return command.endsWith(" status") ? new ExecResponse("[]", "", 1) : new ExecResponse("", "", 0);
        }
    }
}
