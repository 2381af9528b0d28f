package t3.utils.holder;

/**
 * Mutable holder of two untyped values plus a flag; fields are public and unchecked.
 */
public class Pair2
{
	public Object first, second;
	public boolean flagged = false;
	
	public Pair2()
	{
	}
	
	public Pair2(Object first, Object second)
	{
		this.first = first;
		this.second = second;
	}
}
