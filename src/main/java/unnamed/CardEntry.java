package unnamed;

/**
 * One card of an Oyster balance reply: its id and balance as the server words them.
 */
public class CardEntry {
	public String id;
	public String balance;
}
