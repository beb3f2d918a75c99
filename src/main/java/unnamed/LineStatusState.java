package unnamed;

import java.util.HashMap;

/**
 * What the line status screen hands to its next instance across a configuration change.
 */
public class LineStatusState {
	public RequestState requestState;
	public TimeState timeState;
	public HashMap<Integer, String> nowStatuses;
	public HashMap<Integer, String> laterStatuses;
	public HashMap<Integer, String> weekendStatuses;
	public HashMap<Integer, String> displayedStatuses;
}
