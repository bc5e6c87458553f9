package com.dordetro.lazyshopper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoiceResult {
	String Name;
	Float Quantity;
	
	public VoiceResult(){
		Name = "";
		Quantity = 0f;
	}
	
	public VoiceResult(String sText){
		parceResult(sText);
	}
	
	public void parceResult(String sLine){
		Quantity = 0f;
		
		// The decimal mark is a dot or a comma, so "2,5" reads as 2.5. A match that fails to parse
		// leaves Quantity at 0.
		Pattern pat = Pattern.compile("[-]?[0-9]+([.,][0-9]+)?");
		Matcher matcher = pat.matcher(sLine);
		if (matcher.find()) {
			String qStr = matcher.group();
			try {
				Quantity = Float.parseFloat(qStr.replace(",", "."));
			} catch (Exception de) {
				Quantity = 0f;
			}

			sLine = sLine.replaceFirst(Pattern.quote(qStr), "");
		}
		// Name is whatever text remains after the first number is removed.
		Name = Utils.UpperFirstLetter(sLine.trim());
	}
}
