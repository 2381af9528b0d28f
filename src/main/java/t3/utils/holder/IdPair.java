package t3.utils.holder;

/**
 * Mutable holder of two untyped values plus a flag; fields are public and unchecked. It holds the
 * ids of a document on the source side (first) and the target side (second), one null where the
 * document is on one side only.
 */
public class IdPair
{
	public Object first, second;
	/**
	 * Starts false; nothing in this class reads or sets it.
	 */
	public boolean flagged = false;
	
	public IdPair()
	{
	}
	
	public IdPair(Object first, Object second)
	{
		this.first = first;
		this.second = second;
	}
}
