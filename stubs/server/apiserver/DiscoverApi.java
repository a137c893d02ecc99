package apiserver;

/** Discover (issue 16): people nearby. */
public class DiscoverApi {
	private final Store store;
	private final Views views;

	DiscoverApi(Store store, Views views) {
		this.store = store;
		this.views = views;
	}
}
