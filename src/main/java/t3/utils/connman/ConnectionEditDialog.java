/*
 * Builds one labelled text field per connection setting, each filled in from the ConnectionInfo.
 * Edits to the name or the server call updateOkButton, and isComplete gives the rule for it.
 * okPressed copies the fields back into the connection before the base class finishes.
 */
package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits a MongoDB connection: its name, the server as host:port (several separated by commas),
 * and an optional user with password and authentication database. OK writes the fields into the
 * connection; it is enabled once name and server are given.
 */
public class ConnectionEditDialog extends EditDialogBase {
    private final ConnectionInfo info;

    Text nameText;
    Text serverText;
    Text userText;
    Text passwordText;
    Text authDatabaseText;

    public ConnectionEditDialog(Shell parentShell, ConnectionInfo info, String title) {
        super(parentShell, title);
        this.info = info;
    }

    @Override
    protected void createFields(Composite composite) {
        nameText = addField(composite, "&Name:", SWT.BORDER, info.getName());
        // The addresses are shown joined by ", ", and servers() splits them back on the commas.
        serverText = addField(composite, "&Server (host:port):", SWT.BORDER, String.join(", ", info.getServerAddresses()));
        userText = addField(composite, "&User (optional):", SWT.BORDER, info.getUserName());
        passwordText = addField(composite, "&Password:", SWT.BORDER | SWT.PASSWORD, info.getPassword());
        authDatabaseText = addField(composite, "&Authentication DB:", SWT.BORDER, info.getAuthSettings().getDatabase());

        nameText.addModifyListener(e -> updateOkButton());
        serverText.addModifyListener(e -> updateOkButton());
    }

    @Override
    protected boolean isComplete() {
        return !nameText.getText().trim().isEmpty() && !servers().isEmpty();
    }

    private List<String> servers() {
        List<String> servers = new ArrayList<>();
        // Pieces are trimmed and blank ones dropped, so "a:27017, ,b:27017," gives [a:27017,
        // b:27017]. Text made only of commas and spaces gives an empty list, so isComplete is
        // false.
        for (String server : serverText.getText().split(",")) {
            if (!server.trim().isEmpty()) {
                servers.add(server.trim());
            }
        }
        return servers;
    }

    @Override
    protected void okPressed() {
        info.setName(nameText.getText().trim());
        info.setServerAddresses(servers());
        info.setUserName(userText.getText().trim());
        // The password is not trimmed, so spaces around it stay part of it. setPassword also
        // records whether the password is saved, according to whether it is empty.
        info.setPassword(passwordText.getText());
        info.setAuthDatabase(authDatabaseText.getText().trim());
        // Runs only after every field has been written into the connection.
        super.okPressed();
    }
}
