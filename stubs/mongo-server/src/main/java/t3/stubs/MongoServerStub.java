package t3.stubs;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

/**
 * Stand-in for a MongoDB server, for trying the program by hand: it hands on to mongo-java-server
 * with its memory backend, listening on 127.0.0.1 at the port given as the first argument (27017
 * when none is given). The data lives only as long as the process. The tests start the same
 * backend in-process.
 */
public class MongoServerStub {

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new CurrentOpBackend());
        server.bind("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
        new CountDownLatch(1).await();
    }

    /**
     * The memory backend with the "currentOp" command, which mongo-java-server lacks. It answers
     * from the client connections open on this server: an entry per connection, active while a
     * command runs on it, with that command. Like a real server it lists idle connections only
     * with {$all: true}; unlike one, an idle connection shows the command it ran last.
     */
    public static class CurrentOpBackend extends MemoryBackend {
        private final Map<Channel, ClientConnection> connections = new ConcurrentHashMap<>();
        private final AtomicInteger connectionIds = new AtomicInteger();
        private final AtomicInteger opIds = new AtomicInteger();

        @Override
        public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
            ClientConnection connection = connections.computeIfAbsent(channel, c -> new ClientConnection(connectionIds.incrementAndGet(), c));
            connection.start(opIds.incrementAndGet(), databaseName, command, query);
            try {
                if (command.equals("currentOp")) {
                    Object all = query.get("$all");
                    boolean listAll = Boolean.TRUE.equals(all) || all instanceof Number && ((Number) all).intValue() != 0;
                    List<Document> inprog = new ArrayList<>();
                    for (ClientConnection open : connections.values()) {
                        Document operation = open.describe();
                        if (listAll || Boolean.TRUE.equals(operation.get("active"))) {
                            inprog.add(operation);
                        }
                    }
                    return new Document("inprog", inprog).append("ok", 1.0);
                }
                return super.handleCommand(channel, databaseName, command, query);
            } finally {
                connection.finish();
            }
        }

        @Override
        public void handleClose(Channel channel) {
            connections.remove(channel);
            super.handleClose(channel);
        }
    }

    /**
     * A client connection and the command running on it, or run last.
     */
    static class ClientConnection {
        private final int id;
        private final String client;
        private Object clientMetadata;
        private String threadId;
        private boolean active;
        private int opId;
        private String op;
        private String ns;
        private Document command;
        private long started;

        ClientConnection(int id, Channel channel) {
            this.id = id;
            InetSocketAddress address = (InetSocketAddress) channel.remoteAddress();
            this.client = address.getAddress().getHostAddress() + ":" + address.getPort();
        }

        synchronized void start(int opId, String databaseName, String commandName, Document query) {
            if (query.containsKey("client")) {
                // the handshake (hello or isMaster) tells the driver and application
                clientMetadata = query.get("client");
            }
            this.threadId = String.valueOf(Thread.currentThread().getId());
            this.active = true;
            this.opId = opId;
            this.command = query;
            this.started = System.nanoTime();
            Object target = commandName.equals("getMore") ? query.get("collection") : query.get(commandName);
            this.ns = databaseName + "." + (target instanceof String ? target : "$cmd");
            switch (commandName) {
            case "find":
                op = "query";
                break;
            case "insert":
            case "update":
                op = commandName;
                break;
            case "delete":
                op = "remove";
                break;
            case "getMore":
                op = "getmore";
                break;
            default:
                op = "command";
            }
        }

        synchronized void finish() {
            active = false;
        }

        synchronized Document describe() {
            Document operation = new Document("type", "op")
                    .append("desc", "conn" + id)
                    .append("connectionId", id)
                    .append("client", client)
                    .append("threadId", threadId)
                    .append("active", active)
                    .append("opid", opId);
            if (clientMetadata != null) {
                operation.append("clientMetadata", clientMetadata);
            }
            if (active) {
                long micros = (System.nanoTime() - started) / 1000;
                operation.append("secs_running", micros / 1000000).append("microsecs_running", micros);
            }
            return operation.append("op", op).append("ns", ns).append("command", command);
        }
    }
}
