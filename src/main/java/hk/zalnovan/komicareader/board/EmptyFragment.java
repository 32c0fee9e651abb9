/*
 * Supplies an empty fragment through a static factory; it adds no view or behaviour of its own.
 */
package hk.zalnovan.komicareader.board;

import android.support.v4.app.Fragment;

/**
 * A placeholder fragment
 *
 */
public final class EmptyFragment extends Fragment {

	public static Fragment newInstance(){
		return new EmptyFragment();
	}
}
