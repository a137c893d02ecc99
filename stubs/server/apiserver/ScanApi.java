package apiserver;

/** What a QR scan leads to (issue 9): the parent form and passport binding, credit codes, passport check-ins. */
public class ScanApi {
	private final Store store;
	private final Views views;

	ScanApi(Store store, Views views) {
		this.store = store;
		this.views = views;
	}
}
