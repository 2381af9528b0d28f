/*
 * Fills its fields from the given SqlConnection and its ServerInfo, and on OK writes them back
 * into those same objects, so the caller's connection is changed in place and no new one is made.
 * EditDialogBase calls createFields to build the form and isComplete to enable OK. okPressed
 * stores everything before it hands over to the base class.
 */
package t3.sqlnosql.connman;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.sqlnosql.ServerInfo;
import t3.utils.connman.EditDialogBase;
import t3.utils.swt.LayoutDataBuilder;

/**
 * Edits an SQL connection: its name, the kind of server, host and port, the database, and the user
 * with password. OK writes the fields into the connection; it is enabled once name and host are
 * given and the port is a number.
 */
public class ProfileEditDialog extends EditDialogBase {
    private final SqlConnection connection;

    Text nameText;
    Combo kindCombo;
    Text hostText;
    Text portText;
    Text databaseText;
    Text userText;
    Text passwordText;

    public ProfileEditDialog(Shell parentShell, SqlConnection connection, String title) {
        super(parentShell, title);
        this.connection = connection;
    }

    @Override
    protected void createFields(Composite composite) {
        ServerInfo server = connection.getServerInfo();

        nameText = addField(composite, "&Name:", SWT.BORDER, connection.getName());
        new Label(composite, SWT.NONE).setText("&Server kind:");
        kindCombo = new Combo(composite, SWT.READ_ONLY);
        kindCombo.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).create());
        for (ServerInfo.Kind kind : ServerInfo.Kind.values()) {
            kindCombo.add(kind.getLabel());
        }
        // The items were added in Kind.values() order, so a kind's ordinal is its item index;
        // okPressed maps the index back the same way.
        kindCombo.select(server.getKind().ordinal());
        hostText = addField(composite, "&Host:", SWT.BORDER, server.getHost());
        portText = addField(composite, "&Port:", SWT.BORDER, String.valueOf(server.getPort()));
        databaseText = addField(composite, "&Database:", SWT.BORDER, connection.getDatabase());
        userText = addField(composite, "&User:", SWT.BORDER, connection.getUserName());
        passwordText = addField(composite, "Pass&word:", SWT.BORDER | SWT.PASSWORD, connection.getCredentials().getPassword());

        // Only the three fields that isComplete checks recompute the OK button.
        nameText.addModifyListener(e -> updateOkButton());
        hostText.addModifyListener(e -> updateOkButton());
        portText.addModifyListener(e -> updateOkButton());
    }

    @Override
    protected boolean isComplete() {
        // One to five digits always fits in an int, so the parseInt in okPressed never fails.
        return !nameText.getText().trim().isEmpty() && !hostText.getText().trim().isEmpty()
                && portText.getText().trim().matches("\\d{1,5}");
    }

    @Override
    protected void okPressed() {
        ServerInfo server = connection.getServerInfo();
        connection.setName(nameText.getText().trim());
        server.setKind(ServerInfo.Kind.values()[kindCombo.getSelectionIndex()]);
        server.setHost(hostText.getText().trim());
        server.setPort(Integer.parseInt(portText.getText().trim()));
        connection.setDatabase(databaseText.getText().trim());
        connection.setUserName(userText.getText().trim());
        // Unlike the other fields, the password is stored as typed, without trimming.
        connection.getCredentials().setPassword(passwordText.getText());
        super.okPressed();
    }
}
