/*
 * Immutable record joining a code and an alt string to a station id.
 */
package uk.co.teldera.isubway.model.datamanager;

public class StationCode {

	public final String code;
	public final short stationId;
	public final String alt;

	public StationCode(String code, short stationId, String alt)
	{
		this.code = code;
		this.stationId = stationId;
		this.alt = alt;
	}
}
