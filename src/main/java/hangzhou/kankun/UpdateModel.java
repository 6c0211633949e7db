/*
 * Exposes a version code and a version name as strings through getters only. Nothing in this class
 * assigns them.
 */
package hangzhou.kankun;

/* ver.json: {"verCode":"2","verName":"1.1"} */
public class UpdateModel {
	private String verCode;
	private String verName;

	public String getVerCode() {
		return verCode;
	}

	public String getVerName() {
		return verName;
	}
}
