package hk.zalnovan.komicareader.update;

/**
 * Callback that does nothing, used when DataDirs.init receives null.
 */
final class NoopCallback implements Callback {

	@Override
	public final void onDone() {
	}

}
