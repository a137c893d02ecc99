package apiserver;

/** Location, agreement and feedback (issue 15). */
public class SettingsApi {
	private final Store store;
	private final Views views;

	SettingsApi(Store store, Views views) {
		this.store = store;
		this.views = views;
	}
}
