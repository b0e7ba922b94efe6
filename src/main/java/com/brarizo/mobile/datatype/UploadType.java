/*
 * Holds a bitmap together with a list, initially empty, of ClickViewType records.
 */
package com.brarizo.mobile.datatype;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class UploadType {
	public Bitmap bitmap;
	public List<ClickViewType> list = new ArrayList<ClickViewType>();
}
