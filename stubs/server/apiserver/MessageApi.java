package apiserver;

/** Messages, chat and news (issue 14). */
public class MessageApi {
	private final Store store;
	private final Views views;

	MessageApi(Store store, Views views) {
		this.store = store;
		this.views = views;
	}
}
