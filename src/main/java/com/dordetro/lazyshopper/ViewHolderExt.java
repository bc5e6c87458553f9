/*
 * Holds references to one expanded list row's views: group header, a page slider with its pages,
 * item fields, a set_value button, and ValuePicker widgets for quantity and price.
 */
package com.dordetro.lazyshopper;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ViewHolderExt {
	LinearLayout groupLayout;
	TextView groupText;

	PageSlider pager;

	View page1;

	TextView page2_left;
	TextView page2_right;

	TextView title;
	TextView barcode;
	ImageView warning;
	TextView quantity;
	TextView comment;
	TextView info;
	CheckBox checkBox;
	ImageView isBuyImg;
	ImageView barcodeImg;
	Button set_value;

	ValuePicker value_quantity;

	ValuePicker value_price;

}
