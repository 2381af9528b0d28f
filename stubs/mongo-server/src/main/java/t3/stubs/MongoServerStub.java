package t3.stubs;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.backend.Index;
import de.bwaldvogel.mongo.backend.QueryParameters;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.exception.NamespaceExistsException;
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
        MongoServer server = new MongoServer(new StubBackend());
        server.bind("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
        new CountDownLatch(1).await();
    }

    /**
     * The memory backend with what mongo-java-server lacks and the program calls, each answered
     * from this server's own data:
     * <ul>
     * <li>"currentOp", from the client connections open on this server: an entry per connection,
     * active while a command runs on it, with that command. Like a real server it lists idle
     * connections only with {$all: true}; unlike one, an idle connection shows the command it ran last.</li>
     * <li>"explain" of a find: the find is run, and the plan says how the backend found the
     * documents (a collection scan, or the index it looked them up in) with the counts of that run.</li>
     * <li>views: "create" with viewOn and pipeline keeps the definition, "listCollections" lists it as
     * a view and applies its filter, a find, count or aggregate on a view runs the view's pipeline on
     * viewOn first, "drop" removes it.</li>
     * </ul>
     */
    public static class StubBackend extends MemoryBackend {
        private final Map<Channel, ClientConnection> connections = new ConcurrentHashMap<>();
        private final AtomicInteger connectionIds = new AtomicInteger();
        private final AtomicInteger opIds = new AtomicInteger();
        /** The views by namespace ("database.view"): {viewOn, pipeline}. */
        private final Map<String, Document> views = new ConcurrentHashMap<>();

        @Override
        public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
            ClientConnection connection = connections.computeIfAbsent(channel, c -> new ClientConnection(connectionIds.incrementAndGet(), c));
            connection.start(opIds.incrementAndGet(), databaseName, command, query);
            try {
                String namespace = databaseName + "." + query.get(command);
                Document view = views.get(namespace);
                switch (command) {
                case "currentOp":
                    return currentOp(query);
                case "explain":
                    return explain(databaseName, (Document) query.get(command), query.get("verbosity"));
                case "listCollections":
                    return listCollections(super.handleCommand(channel, databaseName, command, query), databaseName, (Document) query.get("filter"));
                case "create":
                    if (query.containsKey("viewOn")) {
                        if (view != null || resolveDatabase(databaseName).resolveCollection((String) query.get(command), false) != null) {
                            throw new NamespaceExistsException("Namespace already exists: " + namespace);
                        }
                        // The pipeline is kept as given, unchecked; a real server validates it
                        // when the view is created.
                        views.put(namespace, new Document("viewOn", query.get("viewOn")).append("pipeline", query.getOrDefault("pipeline", new ArrayList<>())));
                        return new Document("ok", 1.0);
                    }
                    // A plain create goes to the backend, which knows nothing of the views, so
                    // unlike a real server it lets a collection take a view's name.
                    break;
                case "find":
                    if (view != null) {
                        return readView(channel, databaseName, namespace, view, query.get("filter"), query.get("sort"), query.get("skip"), query.get("limit"), query.get("projection"));
                    }
                    break;
                case "aggregate":
                    if (view != null) {
                        return readView(channel, databaseName, namespace, view, (List<?>) query.get("pipeline"));
                    }
                    break;
                case "count":
                    if (view != null) {
                        Document cursor = (Document) readView(channel, databaseName, namespace, view, query.get("query"), null, query.get("skip"), query.get("limit"), null).get("cursor");
                        return new Document("n", ((List<?>) cursor.get("firstBatch")).size()).append("ok", 1.0);
                    }
                    break;
                case "drop":
                    if (views.remove(namespace) != null) {
                        return new Document("ns", namespace).append("ok", 1.0);
                    }
                    break;
                default:
                }
                // Inserts, updates and deletes on a view reach the backend as if it were a
                // collection; a real server refuses writes to a view.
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

        private Document currentOp(Document query) {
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

        /**
         * Runs the find and tells how it ran. Like a real server, the counts of the run are left
         * out when only the "queryPlanner" verbosity is asked for.
         */
        private Document explain(String databaseName, Document find, Object verbosity) {
            String command = find.keySet().iterator().next();
            String namespace = databaseName + "." + find.get(command);
            if (!command.equals("find") || views.containsKey(namespace)) {
                throw new MongoServerError(2, "BadValue", "explain of " + command + " on " + namespace + " is not supported by this stand-in");
            }
            Document filter = (Document) find.getOrDefault("filter", new Document());
            Document sort = (Document) find.get("sort");
            int skip = number(find.get("skip"));
            int limit = Math.abs(number(find.get("limit")));
            MongoCollection<?> collection = resolveDatabase(databaseName).resolveCollection((String) find.get(command), false);
            long started = System.nanoTime();
            Document plan = new Document("stage", "EOF");
            int keysExamined = 0;
            int docsExamined = 0;
            int returned = 0;
            if (collection != null) {
                // The backend looks the documents up in the first index that can answer the filter.
                Index<?> index = collection.getIndexes().stream().filter(i -> i.canHandle(filter)).findFirst().orElse(null);
                if (index == null) {
                    plan = new Document("stage", "COLLSCAN").append("filter", filter).append("direction", "forward");
                    // The whole collection counts as examined, even where a real scan would stop
                    // early at the limit.
                    docsExamined = collection.count();
                } else {
                    Document keyPattern = new Document();
                    index.getKeys().forEach(key -> keyPattern.append(key.getKey(), key.isAscending() ? 1 : -1));
                    for (Object position : index.getPositions(filter)) {
                        keysExamined++;
                    }
                    docsExamined = keysExamined;
                    plan = new Document("stage", "FETCH").append("filter", filter)
                            .append("inputStage", new Document("stage", "IXSCAN").append("keyPattern", keyPattern).append("indexName", index.getName()));
                }
                for (Document document : collection.handleQuery(new QueryParameters(new Document("$query", filter).append("$orderby", sort), skip, limit))) {
                    returned++;
                }
            }
            if (sort != null) {
                plan = new Document("stage", "SORT").append("sortPattern", sort).append("inputStage", plan);
            }
            if (skip > 0) {
                plan = new Document("stage", "SKIP").append("skipAmount", skip).append("inputStage", plan);
            }
            if (limit > 0) {
                plan = new Document("stage", "LIMIT").append("limitAmount", limit).append("inputStage", plan);
            }
            Document projection = (Document) find.get("projection");
            if (projection != null && !projection.isEmpty()) {
                plan = new Document("stage", "PROJECTION_DEFAULT").append("transformBy", projection).append("inputStage", plan);
            }
            Document response = new Document("queryPlanner", new Document("plannerVersion", 1).append("namespace", namespace)
                    .append("indexFilterSet", false).append("parsedQuery", filter).append("winningPlan", plan).append("rejectedPlans", new ArrayList<>()));
            if (!"queryPlanner".equals(verbosity)) {
                // Unlike a real server's, these stats carry no executionStages tree, and
                // "allPlansExecution" gives no more than "executionStats".
                response.append("executionStats", new Document("executionSuccess", true).append("nReturned", returned)
                        .append("executionTimeMillis", (int) ((System.nanoTime() - started) / 1000000))
                        .append("totalKeysExamined", keysExamined).append("totalDocsExamined", docsExamined));
            }
            return response.append("ok", 1.0);
        }

        /**
         * Adds the database's views to the collections the backend lists, then keeps those that
         * match the filter.
         */
        private Document listCollections(Document response, String databaseName, Document filter) {
            Document cursor = (Document) response.get("cursor");
            List<Document> collections = new ArrayList<>((List<Document>) cursor.get("firstBatch"));
            views.forEach((namespace, view) -> {
                if (namespace.startsWith(databaseName + ".")) {
                    collections.add(new Document("name", namespace.substring(databaseName.length() + 1)).append("type", "view")
                            .append("options", view).append("info", new Document("readOnly", true)));
                }
            });
            if (filter != null) {
                collections.removeIf(collection -> !new DefaultQueryMatcher().matches(collection, filter));
            }
            cursor.put("firstBatch", collections);
            return response;
        }

        /**
         * A find on a view: its filter, sort, skip, limit and projection as stages after the view's.
         */
        private Document readView(Channel channel, String databaseName, String namespace, Document view, Object filter, Object sort, Object skip, Object limit, Object projection) {
            List<Object> stages = new ArrayList<>();
            stages.add(new Document("$match", filter != null ? filter : new Document()));
            if (sort != null && !((Document) sort).isEmpty()) {
                stages.add(new Document("$sort", sort));
            }
            if (number(skip) > 0) {
                stages.add(new Document("$skip", number(skip)));
            }
            if (number(limit) != 0) {
                stages.add(new Document("$limit", Math.abs(number(limit))));
            }
            if (projection != null && !((Document) projection).isEmpty()) {
                stages.add(new Document("$project", projection));
            }
            return readView(channel, databaseName, namespace, view, stages);
        }

        /**
         * Reads a view as a real server does: its pipeline on viewOn, then the stages asked for.
         */
        private Document readView(Channel channel, String databaseName, String namespace, Document view, List<?> stages) {
            List<Object> pipeline = new ArrayList<>((List<?>) view.get("pipeline"));
            pipeline.addAll(stages);
            Document response = super.handleCommand(channel, databaseName, "aggregate",
                    new Document("aggregate", view.get("viewOn")).append("pipeline", pipeline).append("cursor", new Document()));
            ((Document) response.get("cursor")).put("ns", namespace);
            return response;
        }

        private static int number(Object value) {
            return value instanceof Number ? ((Number) value).intValue() : 0;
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
