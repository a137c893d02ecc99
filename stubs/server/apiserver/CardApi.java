package apiserver;

/** The class card (issue 13): captcha, SMS code, the card. */
public class CardApi {
	private final Store store;
	private final Views views;

	CardApi(Store store, Views views) {
		this.store = store;
		this.views = views;
	}
}
