/*
 * XStream converter that writes a ConnectionInfo as a flat list of child nodes and reads it back.
 * marshal writes VERSION first, then id, name, user name, password, SSH tunnel, color id and
 * server addresses. unmarshal takes the first child as the version and hands each remaining child
 * to readField, which subclasses can override. readField also accepts separate SSH and raw-byte
 * password nodes that marshal does not write. Subclasses supply the ConnectionReadContext that
 * holds the ConnectionInfo being filled.
 */
package t3.utils.connman;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.pmw.tinylog.Logger;

import t3.utils.crypto.CryptoUtils;
import t3.utils.crypto.EncryptedValue;

public abstract class ConnectionXmlConverter implements Converter {

	protected ConnectionXmlConverter() { }

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		ConnectionInfo c = (ConnectionInfo) source;

		writer.startNode("VERSION");
		// setFileVersion parses this value back into the holder's fileVersion.
		writer.setValue(Integer.toString(21));
		writer.endNode();

		writer.startNode("CI1");
		// Object values go through context.convertAnother, so their own converters decide the
		// nested format.
		context.convertAnother(c.getId());
		writer.endNode();

		writer.startNode("CI2");
		writer.setValue(c.getName());
		writer.endNode();

		writer.startNode("CI7");
		writer.setValue(c.getUserName());
		writer.endNode();

		// The password node is always written; when saving is off it holds an empty EncryptedValue
		// instead of the stored one.
		if (c.isSavePassword()) {
			writer.startNode("CI8_v2");
			context.convertAnother(c.password);
			writer.endNode();
		}
		else {
			writer.startNode("CI8_v2");
			context.convertAnother(new EncryptedValue());
			writer.endNode();
		}

		writer.startNode("sshTunnel");
		context.convertAnother(c.sshTunnel);
		writer.endNode();

		writer.startNode("CIcolorID");
		context.convertAnother(c.getColorId());
		writer.endNode();

		writer.startNode("CIserverAddresses");
		// Copied into a fresh ArrayList, so what is serialized is a plain list rather than the
		// collection getServerAddresses returns.
		context.convertAnother(new ArrayList<String>(c.getServerAddresses()));
		writer.endNode();
	}

	@SuppressWarnings("unchecked")
	@Override
	public final Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		ConnectionReadContext h = createHolder();

		// Precondition: the first child is the version node. Its name is not checked.
		reader.moveDown();
		String version = reader.getValue();
		reader.moveUp();

		// Set before any field is read, so fileVersion is already in the holder when readField
		// runs.
		setFileVersion(version, h);

		while (reader.hasMoreChildren()) {
			reader.moveDown();

			if (!readField(reader.getNodeName(), reader, context, h)) {
				// Unknown nodes are logged and skipped instead of failing the load.
				Logger.warn("Ignored value: {0}:{1}", reader.getNodeName(), reader.getValue());
			}

			reader.moveUp();
		}

		ConnectionInfo rv = h.getConnectionInfo();

		// A loaded password, or one saved in the auth settings, turns savePassword on. These two
		// lines only OR values, so they never turn it off.
		rv.setSavePassword(rv.isSavePassword() || rv.hasPassword());

		rv.setSavePassword(rv.isSavePassword() || rv.getAuthSettings().isPasswordSaved());

		return rv;
	}

	protected void setFileVersion(String version, Object holder) {
		int fileVersion = 0;

		// The strings 1.0.0 and 1.0.1 map to 0, as does any non-numeric version after logging;
		// "21" gives 21.
		if (!version.equals("1.0.0") && !version.equals("1.0.1")) {
			try {
				fileVersion = Integer.parseInt(version);
			} catch (NumberFormatException e) {
				Logger.error(e, "Failed to convert the file version to an Integer");
			}
		}

		((ConnectionReadContext) holder).fileVersion = fileVersion;
	}

	/**
	 * Must return a holder whose getConnectionInfo is non-null, since readField writes into it
	 * without a null check.
	 */
	protected abstract ConnectionReadContext createHolder();

	@SuppressWarnings("deprecation")
	protected boolean readField(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, Object holder) {
		// Returns true when the node name is recognized. The caller has already moved down into
		// the node and moves back up afterwards.
		ConnectionInfo conn = ((ConnectionReadContext) holder).getConnectionInfo();

		switch (nodeName) {
		case "CI1": {
			conn.setId((UUID) context.convertAnother(conn, UUID.class));
			break;
		}
		case "CI2": {
			conn.setName(reader.getValue());
			break;
		}
		case "CI7": {
			conn.setUserName(reader.getValue());
			break;
		}
		// CI8 holds encrypted bytes that are decrypted and wrapped in a new EncryptedValue; CI8_v2
		// converts an EncryptedValue directly.
		case "CI8": {
			conn.password = new EncryptedValue(CryptoUtils.getInstance().decrypt((byte[]) context.convertAnother(conn, byte[].class)));
			break;
		}
		case "CI8_v2": {
			conn.password = (EncryptedValue) context.convertAnother(conn, EncryptedValue.class);
			break;
		}
		case "CIuseSSH": {
			conn.setUseSsh((Boolean) context.convertAnother(conn, Boolean.class));
			break;
		}
		case "CIsshAddress": {
			conn.setSshAddress(reader.getValue());
			break;
		}
		// A non-numeric port falls back to 22, so "abc" gives 22.
		case "CIsshPort": {
			try {
				conn.setSshPort(Integer.parseInt(reader.getValue()));
			} catch (NumberFormatException f) {
				conn.setSshPort(22);
			}
			break;
		}
		case "CIsshAuthMode": {
			conn.setSshAuthMode(t3.utils.ssh.SshAuthMode.fromString(reader.getValue()));
			break;
		}
		case "CIsshUserName": {
			conn.setSshUserName(reader.getValue());
			break;
		}
		case "CIsshPassword": {
			// Requires conn.sshTunnel to be non-null; the decrypted bytes are wrapped again by
			// CryptoUtils before being stored on the tunnel.
			conn.sshTunnel.setPassword(CryptoUtils.getInstance().wrap(CryptoUtils.getInstance().decrypt((byte[]) context.convertAnother(conn, byte[].class))));
			break;
		}
		case "CIsshPrivateKeyPath": {
			conn.setSshPrivateKeyPath(reader.getValue());
			break;
		}
		case "CIsshPrivateKeyPassword": {
			conn.sshTunnel.setPrivateKeyPassword(CryptoUtils.getInstance().wrap(CryptoUtils.getInstance().decrypt((byte[]) context.convertAnother(conn, byte[].class))));
			break;
		}
		case "CIuseSshPrivateKeyPassword": {
			conn.setUseSshPrivateKeyPassword((Boolean) context.convertAnother(conn, Boolean.class));
			break;
		}
		case "CIcolorID": {
			conn.setColorId((UUID) context.convertAnother(conn, UUID.class));
			break;
		}
		case "CIserverAddresses": {
			conn.setServerAddresses((List<String>) context.convertAnother(conn, List.class));
			break;
		}
		case "sshTunnel": {
			// Replaces the whole tunnel object, so passwords set earlier in the same read by
			// CIsshPassword or CIsshPrivateKeyPassword are discarded when this node comes later.
			conn.sshTunnel = (t3.utils.ssh.SshTunnel) context.convertAnother(conn, t3.utils.ssh.SshTunnel.class);
			break;
		}
		default:
			// Returning false makes unmarshal log the node as ignored.
			return false;
		}

		return true;
	}
}
