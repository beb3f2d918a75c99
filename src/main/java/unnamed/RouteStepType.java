package unnamed;

/**
 * The kind of a live route step, as the route reply names it.
 */
public enum RouteStepType {
	Line, Change
}
