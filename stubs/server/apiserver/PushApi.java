package apiserver;

/** Nearby-place alerts (issue 17). */
public class PushApi {
	private final Store store;
	private final Views views;

	PushApi(Store store, Views views) {
		this.store = store;
		this.views = views;
	}
}
