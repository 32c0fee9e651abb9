/*
 * Handles result codes posted through the loader's MessageHandler and drives the list update. Code
 * 2 wraps the downloaded bytes as the loader's stream and parses them on a new thread. Code 6
 * deactivates the loader, code 200 shows the parsed summary in a dialog, and code 999 shows an
 * error toast.
 */
package hk.zalnovan.komicareader.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.board.ResultCallback;

import java.io.ByteArrayInputStream;

final class ListCallback implements ResultCallback {
	final ListLoader loader;

	ListCallback(ListLoader loader) {
		this.loader = loader;
	}

	@Override
	public final void onResult(int code, Object data) {
		switch (code) {
		case 2://onDownloaded
			if (loader.active) {
				loader.listStream = new ByteArrayInputStream((byte[]) data);
				new Thread(new ParseTask(this)).start();
			}
			break;
		case 6:
			loader.active = false;
			break;
		case 200://onParsed
			if (loader.active
					&& !((Activity) SiteTables.appContext).isFinishing()) {
				new AlertDialog.Builder(SiteTables.appContext).setMessage(
						(StringBuilder) data).setTitle("\u8f49\u5411\u53ca\u5b50\u677f\u66f4\u65b0").show();
			}
			break;
		case 999:
			toast(R.string.err_no_special_list);
			break;
		}
	}
	void toast(int id){
		Toast.makeText(SiteTables.appContext, id, Toast.LENGTH_SHORT).show();
	}
}
