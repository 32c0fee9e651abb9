/*
 * Runs on a worker thread: it parses the loader's downloaded list and posts the summary back as
 * code 200.
 */
package hk.zalnovan.komicareader.update;

final class ParseTask implements Runnable{

	private ListCallback handler;

	ParseTask(ListCallback handler) {
		this.handler = handler;
	}

	@Override
	public final void run() {
		StringBuilder msg = handler.loader.parseBoard();
		handler.loader.handler.send(200, msg);
	}
}
