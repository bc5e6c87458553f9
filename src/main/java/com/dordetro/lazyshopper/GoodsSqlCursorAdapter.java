/*
 * Binds goods rows from a cursor into list items, each with an optional group header, a scaled
 * rating, a barcode, a check box and a theme-coloured icon. Filtering builds a fresh SQL query
 * over goods, groups and units from the typed words and hands the new cursor to the Activity to
 * manage. Check box changes write into the shared Goods.checkedItems map, keyed by goods id, and
 * refresh the footer. When CheckedMode is on, getView sets each box from that same map.
 */
package com.dordetro.lazyshopper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.StringTokenizer;

public class GoodsSqlCursorAdapter extends SimpleCursorAdapter implements CompoundButton.OnCheckedChangeListener  {
	private Context context;
	private Cursor currentCursor;
	/**
	 * When true, rows show a check box that mirrors Goods.checkedItems.
	 */
	public boolean CheckedMode=false;
	DBHelper curHelper;
	

public GoodsSqlCursorAdapter(Context context, int layout, Cursor c, String[] from,
        int[] to, DBHelper dbHelper) {
    super(context, layout, c, from, to);
    this.currentCursor = c;
    this.context = context;
    this.curHelper=dbHelper;
}	

@Override
public View getView(int pos, View convertView, ViewGroup parent) {
	View row = convertView;
	GoodsViewHolder holder = null;	
    String CurGroup, PrevGroup;
    int theme_icon_active, theme_icon_noactive;
    int theme_text_active, theme_text_noactive;
    int rat;
    Long CurID;
    // Rows come from the cursor that the adapter shows and counts; the field follows the
    // filter's worker thread, which may already hold a newer one.
    Cursor currentCursor = getCursor();
        
	if (currentCursor.moveToPosition(pos)) {
		CurID=currentCursor.getLong(currentCursor.getColumnIndex("_id"));
    	// Only a freshly inflated row gets a new holder and the check listener; recycled rows get
    	// both back through the view tag.
    	if (row == null) {
    	    LayoutInflater inflater=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    	    row=inflater.inflate(R.layout.item_goods, parent,false);
        		
    		holder = new GoodsViewHolder();
    		holder.groupLayout = (LinearLayout )row.findViewById(R.id.goods_group_box);
    		holder.groupText=(TextView)row.findViewById(R.id.goods_group);
    		holder.img_title = (ImageView)row.findViewById(R.id.goods_img);
    		holder.title=(TextView)row.findViewById(R.id.goods_title);
    		holder.unit=(TextView)row.findViewById(R.id.goods_unit);
    		holder.goodsgroup=(TextView)row.findViewById(R.id.goods_groupgoods);
    		holder.rating=(RatingBar)row.findViewById(R.id.goods_rating);
    		holder.checkBox = (CheckBox) row.findViewById(R.id.goods_check);
    		holder.barcodeImg = (ImageView) row.findViewById(R.id.goods_bc_img);
    		holder.barcode=(TextView)row.findViewById(R.id.goods_bc);
    		row.setTag(holder);
    		holder.checkBox.setOnCheckedChangeListener(this);  		
    	}  	else 	{
    		holder = (GoodsViewHolder)row.getTag();
    	}
        // определяем группу текущего элемента
    	holder.checkBox.setTag(CurID.toString());
    	// A header shows when this row's group differs from the previous row's; with groups Dairy,
    	// Dairy, Fruit it appears on rows 0 and 2.
    	if (pos==0) {
    		PrevGroup="";
        } else {
        	currentCursor.moveToPosition(pos-1);
        	PrevGroup=currentCursor.getString(currentCursor.getColumnIndex("groupgoods_name"));
        }
        // Moves back to pos because every read below uses the current row.
        currentCursor.moveToPosition(pos);
        CurGroup=currentCursor.getString(currentCursor.getColumnIndex("groupgoods_name"));
        if (PrevGroup.equals(CurGroup) || !Goods.ModeViewGroup) {
        	holder.groupLayout.setVisibility(View.GONE);
        } else {
        	holder.groupLayout.setVisibility(View.VISIBLE);
        	holder.groupText.setText(Utils.UpperFirstLetter(CurGroup));
        }	
        holder.title.setText(Utils.UpperFirstLetter(currentCursor.getString(currentCursor.getColumnIndex("goods_name"))));
    	holder.unit.setText(currentCursor.getString(currentCursor.getColumnIndex("unit_name")));
    	holder.goodsgroup.setText(Utils.UpperFirstLetter(currentCursor.getString(currentCursor.getColumnIndex("groupgoods_name"))));
    	holder.barcode.setText(currentCursor.getString(currentCursor.getColumnIndex("barcode")));
    	rat=currentCursor.getInt(currentCursor.getColumnIndex("rating"));
    	// Scales the stored rating to five stars: rating 3 with MaxRating 6 gives 2.5. A zero
    	// rating or a non-positive maximum hides the bar, which also keeps the division away from
    	// zero.
    	if (rat>0 && Goods.MaxRating>0) {
    		holder.rating.setVisibility(View.VISIBLE);
         	holder.rating.setRating((float)(rat*5)/Goods.MaxRating);
    	} else {
    		holder.rating.setVisibility(View.GONE);
    	}
    	// An empty barcode hides both the text and its icon.
    	if  (currentCursor.getString(currentCursor.getColumnIndex("barcode")).equals("")) {
    		holder.barcode.setVisibility(View.GONE);
    		holder.barcodeImg.setVisibility(View.GONE);
         } else {
         	holder.barcode.setVisibility(View.VISIBLE);
         	holder.barcodeImg.setVisibility(View.VISIBLE);
         }
    	
    	if (this.CheckedMode) {
    		holder.checkBox.setVisibility(View.VISIBLE);
    		if (Goods.checkedItems.containsKey(CurID)) {
    			holder.checkBox.setChecked(true);
    		} else {
    			holder.checkBox.setChecked(false);
    		}	
        } else {
        	holder.checkBox.setVisibility(View.GONE);
        }	
    		
        // определяем иконку
  		switch(Setting.Theme) {
			case Themes.THEME_DARK: 
				theme_icon_active=R.drawable.dark_title_goods;
				theme_icon_noactive=R.drawable.dark_title_goods_off;   		
				theme_text_active=context.getResources().getColor(R.color.dark_text);
				theme_text_noactive=context.getResources().getColor(R.color.dark_noactive_text);
			break;
			case Themes.THEME_ILAZY: 
				theme_icon_active=R.drawable.ilazy_title_goods;
				theme_icon_noactive=R.drawable.ilazy_title_goods_off;   		
				theme_text_active=context.getResources().getColor(R.color.ilazy_text);
				theme_text_noactive=context.getResources().getColor(R.color.ilazy_noactive_text);
			break;
			default:	
				theme_icon_active=R.drawable.green_title_goods;
				theme_icon_noactive=R.drawable.green_title_goods_off;   		
				theme_text_active=context.getResources().getColor(R.color.green_text);
				theme_text_noactive=context.getResources().getColor(R.color.green_noactive_text);
			break;
		}
        
        // Only is_active equal to 1 gets the active icon and text colour.
        if (currentCursor.getInt(currentCursor.getColumnIndex("is_active"))==1) {
    		holder.img_title.setBackgroundResource(theme_icon_active);
    		holder.title.setTextColor(theme_text_active);
    	} else {
    		holder.img_title.setBackgroundResource(theme_icon_noactive);
    		holder.title.setTextColor(theme_text_noactive); 
    	}
	}	
	return row;
}

@Override
public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
	Cursor result_cursor;
	try {
		if (constraint == null || constraint.length()==0) {
			result_cursor=super.runQueryOnBackgroundThread(constraint);
		} else {
			Activity curActivity=(Activity)context;
			String sql_filter = "";
			// Each whitespace-separated, lowercased word adds its own LIKE clause, so "red apple"
			// keeps only names containing both words, in any order.
			StringTokenizer st = new StringTokenizer(constraint.toString().toLowerCase());
			while (st.hasMoreTokens()) {
				sql_filter += " AND goods.goods_name like \"%"+st.nextToken().replace("'", "\'").replace("\"", "") +"%\" ";
			}
			// Lists only active goods, joined to their group and unit and ordered by goods_name,
			// the second column.
			String sql = "SELECT goods._id _id, goods.goods_name goods_name,goods.is_active is_active,goods.rating rating,goods.rating_fixed rating_fixed, groupgoods.groupgoods_name groupgoods_name, units.unit_name unit_name, goods.barcode barcode FROM goods, groupgoods, units  "+
                         "WHERE goods.id_unit=units._id and groupgoods._id=goods.id_group AND goods.is_active>0 "+sql_filter+" ORDER BY 2";
			// Releases the old cursor from the Activity before the field is replaced, then hands
			// over the new one so the Activity manages its lifecycle.
			if (this.currentCursor!=null) curActivity.stopManagingCursor(this.currentCursor);
			currentCursor= this.curHelper.database.rawQuery(sql,null);
			result_cursor=currentCursor;
			curActivity.startManagingCursor(currentCursor);
		}
	} catch (Exception E) {
		result_cursor=super.runQueryOnBackgroundThread(constraint);
	}	
	return result_cursor;
}

@Override
public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	// The tag holds the goods id as text, set in getView.
	long id=Long.parseLong((String) buttonView.getTag());
	if (isChecked) {
		Goods.checkedItems.put(id, true);
	} else {
		if (Goods.checkedItems.containsKey(id)) {
			Goods.checkedItems.remove(id);
		}
	}	
	// Refreshes the footer after every change, including changes made by setChecked during
	// binding.
	Goods.UpdateFooter();
}
		
}
