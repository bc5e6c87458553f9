/*
 * Adapts a list of VoiceResult entries, each a name with an optional quantity, to rows of
 * item_voiceresult shown in a selection dialog. prepareVoiceResult turns plain strings into
 * entries and drops any whose name is empty. A tap on a dialog row reports that entry with action
 * 0 through the listener registered by SetOnActionListener. In VOICERESULT_EXT mode each row also
 * shows a button that closes the dialog and reports its entry with action 1. The listener must be
 * registered before either kind of click can arrive.
 */
package com.dordetro.lazyshopper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class VoiceResultAdapter extends ArrayAdapter implements DialogInterface.OnClickListener{
	private ArrayList<VoiceResult> items;
	Context context;
	private Integer mode;
	IVoiceResultAdapterListener  VoiceResultAdapterListener = null;

	public static final int VOICERESULT_SIMPLE = 1;
	public static final int VOICERESULT_EXT = 2;
	
	public VoiceResultAdapter(Context context, ArrayList<VoiceResult> i, int vm) {
		super(context, 0,i);
		items = i;
		mode = vm;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View v = convertView;

		// Reuses a recycled row when the list offers one and inflates a fresh row only otherwise;
		// every visibility below is set on each call because recycled rows keep their old state.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.item_voiceresult, null);
		}

		VoiceResult item = items.get(position);
		TextView title = (TextView) v.findViewById(R.id.title);
		title.setText(item.Name);

		TextView quantity = (TextView) v.findViewById(R.id.quantity);

		// A quantity of 0, the parse default, hides the line; otherwise the label is followed by
		// the number in bold.
		if (item.Quantity>0f){
			quantity.setVisibility(View.VISIBLE);	
			quantity.setText(Html.fromHtml(context.getResources().getText(R.string.txt_setquantity_textvalue)+ " <b>"+item.Quantity.toString()+"</b>"));
		}else{
			quantity.setVisibility(View.GONE);
		}
		
		Button button = (Button) v.findViewById(R.id.button);
		ImageView delimeter = (ImageView) v.findViewById(R.id.delimeter);
		
		if(mode.equals(VOICERESULT_SIMPLE)){
			button.setVisibility(View.GONE);
			delimeter.setVisibility(View.GONE);
		}else{
			button.setVisibility(View.VISIBLE);
			delimeter.setVisibility(View.VISIBLE);
			// The tag carries the row's entry, so the click reports the entry of the row tapped
			// even after the view is recycled for another position.
			button.setTag(item);
			
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((Activity) context).dismissDialog(PurchaseDetal.DIALOG_VOICERESULT_SELECT);
					VoiceResultAdapterListener.onClick( (VoiceResult) v.getTag(),1);
				}
			});
		}

		return v;
	}


	public static ArrayList<VoiceResult> prepareVoiceResult(ArrayList<String> arrString){
		ArrayList<VoiceResult>  result = new ArrayList<VoiceResult>();
		for(String temp : arrString){
			VoiceResult vr = new VoiceResult(temp);
			if(!vr.Name.equals(""))
				result.add(vr);
		}
		return result;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		//echo result by click listener
		VoiceResultAdapterListener.onClick(items.get(which),0);
	}
	
    /**
	 * 
	 * interface for get speach event
	 * 
	 */
	public interface IVoiceResultAdapterListener {
		public abstract void onClick(VoiceResult item, int action);
	}
	
	public void SetOnActionListener(IVoiceResultAdapterListener l) {
		VoiceResultAdapterListener = l;
	}
}
