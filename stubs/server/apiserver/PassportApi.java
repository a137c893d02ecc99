package apiserver;

/** The family passport and the student profile (issue 10). */
public class PassportApi {
	private final Store store;
	private final Views views;

	PassportApi(Store store, Views views) {
		this.store = store;
		this.views = views;
	}
}
