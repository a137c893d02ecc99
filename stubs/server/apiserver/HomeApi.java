package apiserver;

/** Home and its four tabs (issue 5): ads, hot events and places, place and event lists with their filters, the update check. */
public class HomeApi {
	private final Store store;
	private final Views views;

	HomeApi(Store store, Views views) {
		this.store = store;
		this.views = views;
	}
}
