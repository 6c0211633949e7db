/*
 * A plain mutable holder for four strings. Nothing here is computed, and each field stays null
 * until its setter is called.
 */
package adapt;

public class ResourceUtil {
	private String ok;
	private String hint;
	private String cancel;
	private String smartPlug;

	public String getOk() {
		return ok;
	}

	public void setOk(String ok) {
		this.ok = ok;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getCancel() {
		return cancel;
	}

	public void setCancel(String cancel) {
		this.cancel = cancel;
	}

	public String getSmartPlug() {
		return smartPlug;
	}

	public void setSmartPlug(String smartPlug) {
		this.smartPlug = smartPlug;
	}
}
