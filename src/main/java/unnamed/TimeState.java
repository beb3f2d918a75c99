package unnamed;

/**
 * The period a status screen shows; NOW_LATER_DISABLED when its config turns the now, later and
 * weekend buttons off.
 */
public enum TimeState {
	NOW_LATER_DISABLED,
	NOW_STATE,
	LATER_STATE,
	WEEKEND_STATE
}
