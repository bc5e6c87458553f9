/*
 * Holds references to one list row's views: a group header layout and text, plus item text fields,
 * checkbox and images.
 */
package com.dordetro.lazyshopper;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ViewHolder {
	LinearLayout groupLayout;
	TextView groupText;

	TextView title;
	TextView barcode;
	ImageView warning;
	TextView quantity;
	TextView comment;
	TextView info;
	CheckBox checkBox;
	ImageView isBuy;
	ImageView barcodeImg;
}
