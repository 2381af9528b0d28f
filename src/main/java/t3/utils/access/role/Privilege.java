/*
 * Pairs a resource pattern with a list of actions. clone and copyTo give the copy its own resource
 * pattern and a new action list holding the same elements, so adding or removing actions on the
 * copy leaves the source unchanged.
 */
package t3.utils.access.role;

import java.util.ArrayList;
import java.util.List;

public class Privilege implements Cloneable {
	public final static String ICON_PATH = "/t3/utils/fc/roles/16x16/set_security_question.png";

	protected ResourcePattern resource;
	protected List actions;

	public Privilege() {
		this.actions = new ArrayList();
		// The default resource names no database or collection and is neither cluster nor
		// any-resource.
		this.resource = ResourcePattern.of("", "");
	}

	public Privilege(ResourcePattern resource) {
		this.actions = new ArrayList();
		this.resource = resource;
	}

	public ResourcePattern getResource() {
		return this.resource;
	}

	public void setResource(ResourcePattern resource) {
		this.resource = resource;
	}

	public List getActions() {
		return this.actions;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Privilege copy = new Privilege();
		this.copyTo(copy);
		return copy;
	}

	public void copyTo(Privilege copy) {
		try {
			copy.resource = (ResourcePattern) this.resource.clone();
		} catch (CloneNotSupportedException ignored) {
		}

		copy.actions = new ArrayList(this.actions);
	}
}
