package app.speech;

import app.correction.ServiceException;

public final class PackDownloadLauncher {

	public final OfflineSpeechEngine manager;

    public PackDownloadLauncher(OfflineSpeechEngine manager) {
        this.manager = manager;
    }

    public void startDownload(final ServiceException exception) {
        // Launch the work on the engine's coroutine scope.
        OfflineSpeechEngine mgr = manager;
		// Returns without waiting; the exception is passed into the block launched on the engine's
		// scope.
		u8.x_2.x(mgr.scope, null, null, new androidx.lifecycle.k0_2(mgr, exception, null, 23), 3);
	}
}
