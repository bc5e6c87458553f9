/*
 * Holds the child views of one inflated goods row, so the adapter looks them up once instead of on
 * every bind.
 */
package com.dordetro.lazyshopper;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

class GoodsViewHolder {
	CheckBox checkBox;
	ImageView img_title;
	TextView title, unit, goodsgroup, groupText, barcode;
	RatingBar rating;
	LinearLayout  groupLayout ;
	ImageView barcodeImg;
}
