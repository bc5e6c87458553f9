/*
 * One parsed import item: goods id or typed name, comment, quantity.
 */
package com.dordetro.lazyshopper;

class ImportPurchaseRecord {
	int id_goods;
	String hand_goods_name;
	String comment;
	float quantity;
}
