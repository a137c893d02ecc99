package apiserver;

/** My places, my events and my event photos (issue 12). */
public class MineApi {
	private final Store store;
	private final Views views;

	MineApi(Store store, Views views) {
		this.store = store;
		this.views = views;
	}
}
