package apiserver;

/** An event's page (issue 8): detail, applicants, photos, sign-up, cancel, check-in, the gift coupon. */
public class EventApi {
	private final Store store;
	private final Views views;

	EventApi(Store store, Views views) {
		this.store = store;
		this.views = views;
	}
}
