package oracle.rat.tfa;

/**
 * How an alert log error of one component is reported: its component, error, incident type and
 * severity.
 */
public class TFADbUtlIncidentTypeList {
	private final String incComponent;
	private final String incError;
	private final String incType;
	private final Integer incSeverity;

	public TFADbUtlIncidentTypeList(String incComponent, String incError, String incType, Integer incSeverity) {
		this.incComponent = incComponent;
		this.incError = incError;
		this.incType = incType;
		this.incSeverity = incSeverity;
	}

	public String getIncComponent() {
		return incComponent;
	}

	public String getIncError() {
		return incError;
	}

	public String getIncType() {
		return incType;
	}

	public Integer getIncSeverity() {
		return incSeverity;
	}
}
