/*
 * Creates a view in a database from a stored view definition on a background thread and reports
 * the outcome through a BiConsumer callback. The constructor takes the MongoClient from the
 * connection. run builds a create command named after the new view, runs it against the named
 * database, and passes the callback either an exception with an empty message or null with a
 * success message. started and finished back the BackgroundTask status methods. setCallback must
 * be called before run, which uses the callback without a null check.
 */
package t3.utils.export;

import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.MongoInterruptedException;
import com.mongodb.MongoSocketException;

import java.util.function.BiConsumer;

import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.connman.ViewDefinition;
import t3.utils.data.DocumentConverter;
import t3.utils.docsview.BackgroundTask;

public class ViewCopyWorker implements Runnable, BackgroundTask {
    boolean started = false;
    boolean finished = false;
    protected DocumentConverter docConverter = new DocumentConverter();
    protected BiConsumer resultCallback;
    protected MongoClient mongoClient;
    protected ViewDefinition viewDefinition;
    protected String databaseName;
    protected String viewName;

    public ViewCopyWorker(final Connection connection, final ViewDefinition viewDefinition, final String databaseName, final String viewName) {
        // The cast requires the connection's client to be a MongoClient, else a ClassCastException
        // is thrown here.
        this.mongoClient = (MongoClient) connection.getClient();
        this.viewDefinition = viewDefinition;
        this.databaseName = databaseName;
        this.viewName = viewName;
    }

    @Override
    public void run() {
        this.finished = false;
        this.started = true;
        boolean isInterrupted = false;
        try {
            DBObject definition = DocumentConverter.toDBObject(this.viewDefinition.getDefinition());
            // Any create key stored in the definition is dropped so that the new view name set
            // below takes its place.
            definition.removeField("create");
            // The server takes the first key as the command name, so "create" comes first.
            DBObject data = new BasicDBObject("create", this.viewName);
            data.putAll(definition);
            CommandResult result = this.mongoClient.getDB(this.databaseName).command(data);
            // A command the server rejects is reported with the result's exception, and finished
            // is still set by the finally block.
            if (!result.ok()) {
                this.resultCallback.accept(result.getException(), "");
                return;
            }
        } catch (MongoSocketException e) {
            this.resultCallback.accept(new Exception("Connection error!", e), "");
            return;
        } catch (MongoInterruptedException e2) {
            isInterrupted = true;
        } catch (MongoException e3) {
            this.resultCallback.accept(new Exception("Database error!", e3), "");
            return;
        } catch (Exception e4) {
            Logger.error(e4, "Unexpected error");
            this.resultCallback.accept(new Exception("An error occurred while copying a view", e4), "");
            return;
        } finally {
            // On error paths the callback has already run inside the catch before finished is set
            // here; on success and interrupt the callback runs after it.
            Logger.debug("CopyViewWorker finished");
            this.finished = true;
        }
        if (isInterrupted) {
            this.resultCallback.accept(new Exception("Interrupted"), "");
        } else {
            // Success is signalled by a null exception together with the message.
            this.resultCallback.accept(null, "1 view copied.");
        }
    }

    public void setCallback(BiConsumer biConsumer) {
        this.resultCallback = biConsumer;
    }

    @Override
    public boolean hasStarted() {
        return this.started;
    }

    @Override
    public boolean isFinished() {
        return this.finished;
    }
}
