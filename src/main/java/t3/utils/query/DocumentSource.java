/*
 * A document view that lists each document's keys in the order of a field list built from the
 * query's projection, using OrderedKeyIterator.
 */
package t3.utils.query;

import java.util.List;

import org.bson.BSONObject;

import t3.utils.view.DocumentIterableBase;

class DocumentSource extends DocumentIterableBase {	
	final List fields;
	final BaseQuery source;

	DocumentSource(BaseQuery source, List fields) {
		super();
		this.source = source;
		this.fields = fields;
	}
	
	@Override
	public Iterable getKeys(BSONObject document) {
		return () -> new OrderedKeyIterator(this, document, fields);
	}
}
