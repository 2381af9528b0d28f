/*
 * Extends ShellResultPart with a driver Cursor: the constructor passes the type, command,
 * interpreted flag and output up, and keeps the cursor, which getCursor returns as given.
 */
package t3.utils.shell.execution;

import com.mongodb.Cursor;

import t3.dataman.actions.shell.DataResult;

/**
 * An open cursor over a command's documents, read as they are shown.
 */
public class CursorResult extends ShellResultPart {

	/**
	 * Nothing in this class reads or closes it.
	 */
	private final Cursor cursor;

	public CursorResult(final Cursor cursor, final String type, final ShellCommand shellCommand, final boolean interpreted, final DataResult output) {
		super(type, shellCommand, interpreted, output);
		this.cursor = cursor;
	}

	public Cursor getCursor() {
		return this.cursor;
	}

	@Override
	public String toString() {
		return "IntelliShellCursorResult{" +
			"cursor=" + this.cursor +
			"} " + super.toString();
	}
}
