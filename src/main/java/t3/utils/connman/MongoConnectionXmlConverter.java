/*
 * Extends the shared connection converter with one extra element, CIauthDatabase, written after
 * the common fields and read back into a fresh ConnectionInfo.
 */
package t3.utils.connman;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Writes a MongoDB connection: the common fields, then its authentication database.
 */
public class MongoConnectionXmlConverter extends ConnectionXmlConverter {

	@Override
	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		// Matches the exact class only; a subclass of ConnectionInfo is left to other converters.
		return type == ConnectionInfo.class;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		super.marshal(source, writer, context);

		writer.startNode("CIauthDatabase");
		writer.setValue(((ConnectionInfo) source).getAuthSettings().getDatabase());
		writer.endNode();
	}

	@Override
	protected ConnectionReadContext createHolder() {
		return new ConnectionReadContext(new ConnectionInfo());
	}

	@Override
	protected boolean readField(String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context, Object holder) {
		// Handles only this node and returns true for it; every other node goes to the common
		// reader.
		if (nodeName.equals("CIauthDatabase")) {
			((ConnectionReadContext) holder).getConnectionInfo().setAuthDatabase(reader.getValue());
			return true;
		}
		return super.readField(nodeName, reader, context, holder);
	}
}
