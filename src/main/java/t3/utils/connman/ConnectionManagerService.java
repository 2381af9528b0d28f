/*
 * Contract for opening, refreshing, disconnecting and closing connections, and for running
 * requests over them. connect takes an optional user prompt and outcome. The request, submit,
 * execute and query methods report through a callback Function or onSuccess Consumer plus an
 * onFailure Consumer rather than a return value. writeDocument also returns a boolean.
 */
package t3.utils.connman;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import t3.utils.connman.events.ConnectOutcome;
import t3.utils.document.CustomDocument;

public interface ConnectionManagerService {
    Connection connect(ConnectionInfo info, UserPrompt askUser, ConnectOutcome outcome) throws ConnectionManagerException;
    /**
     * Passes null as the outcome.
     */
    default Connection connect(ConnectionInfo info, UserPrompt askUser) throws ConnectionManagerException { return connect(info, askUser, null); }
    /**
     * Passes null for both the prompt and the outcome, so no UserPrompt is supplied to the
     * implementation.
     */
    default Connection connectQuietly(ConnectionInfo info) throws ConnectionManagerException { return connect(info, null, null); }
    void close(Object identifier);
    boolean refresh(Connection connection, boolean forceRefresh) throws ConnectionManagerException;
    ConnectionInfo findByName(String name);
    String buildConnectionString(ConnectionInfo info, boolean openDialog, boolean forceFailure, String previousDialogs);
    List findByPrefix(String prefix);
    String buildPrefixString(Collection allPrefixes, boolean firstPrefixValue, boolean fixedPrefixes);
    void disconnect(Connection connection) throws ConnectionManagerException;

    void request(Connection connection, String identifier, Function callback, Consumer onFailure);
    void requestWithData(Connection connection, String identifier, String data, Function callback, Consumer onFailure);
    void submit(Connection connection, String identifier, Function callback, Consumer onFailure);
    void submitWithData(Connection connection, String identifier, String data, Function callback, Consumer onFailure);
    void execute(Connection connection, String identifier, Function callback, Consumer onFailure);
    boolean writeDocument(Connection connection, String identifier, CustomDocument doc, Consumer onFailure);
    void queryStatus(Connection connection, Consumer onSuccess, Consumer onFailure);
    void queryInfo(Connection connection, Consumer onSuccess, Consumer onFailure);
}
