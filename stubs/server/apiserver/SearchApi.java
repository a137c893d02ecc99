package apiserver;

/** Search and the top ten (issue 6). */
public class SearchApi {
	private final Store store;
	private final Views views;

	SearchApi(Store store, Views views) {
		this.store = store;
		this.views = views;
	}
}
