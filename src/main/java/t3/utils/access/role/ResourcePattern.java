/*
 * Describes which resource a privilege targets: the whole cluster, any resource, or a database and
 * collection pair, and the setters keep these kinds mutually exclusive. Instances come only from
 * the three static factories because the constructor is private. clone is a plain field copy,
 * which is enough here because every field is a boolean or a string.
 */
package t3.utils.access.role;

public class ResourcePattern implements Cloneable {
	public static ResourcePattern forCluster() {
		ResourcePattern r = new ResourcePattern();
		r.setCluster(true);
		return r;
	}

	public static ResourcePattern forAnyResource() {
		ResourcePattern r = new ResourcePattern();
		r.setAnyResource(true);
		return r;
	}

	public static ResourcePattern of(String database, String collection) {
		ResourcePattern r = new ResourcePattern();
		r.setDatabase(database);
		r.setCollection(collection);
		return r;
	}

	private ResourcePattern() {
	}

	protected boolean cluster = false;
	protected boolean anyResource = false;
	protected String database;
	protected String collection;

	{
		// The initializer runs before any factory calls a setter, so database and collection start
		// empty rather than null.
		this.database = this.collection = "";
	}

	public boolean isCluster() {
		return this.cluster;
	}

	public void setCluster(boolean cluster) {
		this.cluster = cluster;
		if (this.cluster) {
			this.anyResource = false;
			this.database = this.collection = "";
		}

	}

	public boolean isAnyResource() {
		return this.anyResource;
	}

	public void setAnyResource(boolean any) {
		this.anyResource = any;
		if (this.anyResource) {
			this.cluster = false;
			this.database = this.collection = "";
		}

	}

	public String getDatabase() {
		return this.database;
	}

	public void setDatabase(String database) {
		// Null becomes empty, and only a non-empty name clears the cluster and any-resource flags,
		// so of("", "") yields a pattern with every field at its default.
		this.database = database != null ? database : "";
		if (this.database.length() > 0) {
			this.cluster = false;
			this.anyResource = false;
		}

	}

	public String getCollection() {
		return this.collection;
	}

	public void setCollection(String collection) {
		this.collection = collection != null ? collection : "";
		if (this.collection.length() > 0) {
			this.cluster = false;
			this.anyResource = false;
		}

	}

	public String toShortString() {
		if (this.isCluster()) {
			return "Cluster";
		} else if (this.isAnyResource()) {
			return "anyResource";
		} else {
			return "DB: \"" + this.database + "\" Coll: \"" + this.collection + "\"";
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
