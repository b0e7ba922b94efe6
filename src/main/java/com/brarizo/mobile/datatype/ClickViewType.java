/*
 * Plain holder for a snapshot of one view: the View itself, an index, its id, position, size,
 * visibility and alpha, plus two path lists that start empty. toString renders most of these for
 * logging.
 */
package com.brarizo.mobile.datatype;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ClickViewType {
	public View view;
	public int index;
	public String element_id;
	public int element_x;
	public int element_y;
	public int element_width;
	public int element_height;
	public boolean element_visible;
	public float element_alpha;
	public List<String> element_path = new ArrayList<String>();
	public List<Integer> element_index = new ArrayList<Integer>();
	
	@Override
	public String toString() {
		// Calls view.getClass(), so view must be non-null here; element_index is not included in
		// the text.
		return  new StringBuilder()
		.append("ClickViewType [view=")
		.append(view.getClass().getSimpleName())
		.append(", index=" + index)
		.append(", element_id=" + element_id)
		.append(", element_x=" + element_x)
		.append(", element_y=" + element_y)
		.append(", element_width=" + element_width)
		.append(", element_height=" + element_height)
		.append(", element_visible=" + element_visible)
		.append(", element_alpha=" + element_alpha)
		.append(", element_path=" + element_path.toString())
		.append("]")
		.toString();
	}
}
