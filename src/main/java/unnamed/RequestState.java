package unnamed;

/**
 * The old screens' request progress: IDLE before the first request, REQUESTING while one runs,
 * then REQUEST_COMPLETE or REQUEST_FAILED.
 */
public enum RequestState {
	IDLE,
	REQUESTING,
	REQUEST_COMPLETE,
	REQUEST_FAILED
}
