package apiserver;

/** Credits, lottery, prizes and coupons (issue 11). */
public class CreditApi {
	private final Store store;
	private final Views views;

	CreditApi(Store store, Views views) {
		this.store = store;
		this.views = views;
	}
}
