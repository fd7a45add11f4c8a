package com.sytatec.android.sierrasecureenforce;

/**
 * Callback for a tapped list row, giving its position and type text.
 */
public interface ListItemClickListener {
	void onClick(int index, String type);
}
