package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;

/**
 * Edits a MongoDB connection: its name, the server as host:port (several separated by commas),
 * and an optional user with password and authentication database. OK writes the fields into the
 * connection; it is enabled once name and server are given.
 */
public class ConnectionEditDialog extends Dialog {
    private final ConnectionInfo info;
    private final String title;

    Text nameText;
    Text serverText;
    Text userText;
    Text passwordText;
    Text authDatabaseText;

    public ConnectionEditDialog(Shell parentShell, ConnectionInfo info, String title) {
        super(parentShell);
        this.info = info;
        this.title = title;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(LayoutBuilder.grid().numColumns(2).create());

        nameText = addField(composite, "&Name:", SWT.BORDER, info.getName());
        serverText = addField(composite, "&Server (host:port):", SWT.BORDER, String.join(", ", info.getServerAddresses()));
        userText = addField(composite, "&User (optional):", SWT.BORDER, info.getUserName());
        passwordText = addField(composite, "&Password:", SWT.BORDER | SWT.PASSWORD, info.getPassword());
        authDatabaseText = addField(composite, "&Authentication DB:", SWT.BORDER, info.getAuthSettings().getDatabase());

        nameText.addModifyListener(e -> updateOkButton());
        serverText.addModifyListener(e -> updateOkButton());
        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        updateOkButton();
    }

    private Text addField(Composite parent, String label, int style, String value) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, style);
        text.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).hint(300, SWT.DEFAULT).create());
        text.setText(value == null ? "" : value);
        return text;
    }

    private void updateOkButton() {
        if (getButton(IDialogConstants.OK_ID) != null) {
            getButton(IDialogConstants.OK_ID).setEnabled(!nameText.getText().trim().isEmpty() && !servers().isEmpty());
        }
    }

    private List<String> servers() {
        List<String> servers = new ArrayList<>();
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
        info.setPassword(passwordText.getText());
        info.setAuthDatabase(authDatabaseText.getText().trim());
        super.okPressed();
    }
}
