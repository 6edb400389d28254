package app.speech;

import app.correction.ServiceException;

public final class PackDownloadLauncher {

	public final OfflineSpeechEngine manager;

    public PackDownloadLauncher(OfflineSpeechEngine manager) {
        this.manager = manager;
    }

    public void startDownload(final ServiceException exception) {
		// Returns without waiting: the failure shows at once and the pack download is requested on
		// the main thread.
		manager.publish(new DictationFailed(exception));
		OfflineSpeechSupport.startDownload(manager.getAppContext(), OfflineRouteKt.languageTag(manager), null);
	}
}
