package apiserver;

/** A place's page (issue 7): detail, reviews, check-in, quiz, claiming a coupon. */
public class PlaceApi {
	private final Store store;
	private final Views views;

	PlaceApi(Store store, Views views) {
		this.store = store;
		this.views = views;
	}
}
