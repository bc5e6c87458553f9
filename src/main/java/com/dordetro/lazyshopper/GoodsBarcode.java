/*
 * Looks up a scanned barcode in the local goods table first. If it is not there and the format is
 * a retail product code, a background task queries an online shopping search for a product title.
 * Results go out through three empty protected hooks: a local id match, the online title, and a
 * general after-search call. getGoodsBarcode shows the progress dialog that the task later
 * dismisses, so it must run on the UI thread with a context that can show dialogs.
 */
package com.dordetro.lazyshopper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsBarcode {
	private ProgressDialog dialog;
	private Context context;
	public static final String LOG_TAG="GOODS_BARCODE";
	public BarcodeData barcode;
	public String goodsName;
	
	GoodsBarcode(BarcodeData bc, Context ctx) {
		// Copies the two fields into a new BarcodeData instead of keeping the caller's object.
		barcode=new BarcodeData(bc.contents,bc.formatName);
		goodsName="";
		context=ctx;
	}
	
	/**
	 * Reads line by line, adding a newline after each line, and closes the stream in every case;
	 * on a read error it returns what was read so far.
	 */
	private String  convertStreamToString(InputStream is) {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Returns null when the body is empty, which is what getHttp gives on failure, or when the
	 * body is not a JSON object.
	 */
	private JSONObject getHttpJson(String url) {
		JSONObject json=null;
        String te=this.getHttp(url);
        if (!te.equals("")) {
	        try {
				json= new JSONObject( te );
			} catch (JSONException e) {
			}	        
        }
        return json;
	}
	
    /**
     * Connect and read timeouts are both 3000 ms; protocol and I/O errors yield an empty string
     * instead of propagating.
     */
    private String getHttp(String url) {
    	String result="";
    	InputStream instream=null;
    	// защита от таймаута при недоступном интернете
    	HttpParams httpParameters = new BasicHttpParams();
    	// Set the timeout in milliseconds until a connection is established.
    	int timeoutConnection = 3000;
    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    	HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);
    	HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpGet httpget = new HttpGet(url);
    	try {
    		HttpResponse response = httpclient.execute(httpget);
    		HttpEntity entity = response.getEntity();
    		if( entity != null ){
    			instream=entity.getContent();
    			result=convertStreamToString(instream);
    			instream.close();
    		}

        } catch (ClientProtocolException e) {
          	result="";
        } catch (IOException e) {
        	result="";
        } catch (Throwable e) {
        }		
        return result;
    }	
	
	public void getGoodsBarcode(DBHelper dbHelper) {
		// Single quotes are doubled so format and contents stay inside their SQL string literals;
		// a result above zero is taken as the matching goods id.
		long id_goods=Utils.GetIntQueryResult("SELECT _id FROM goods WHERE barcode_type='"+this.barcode.formatName.replace("'", "''")+"' AND barcode='"+this.barcode.contents.replace("'", "''")+"'", dbHelper);
			
		if (id_goods>0) {
			AfterLocalSearch(id_goods);
		}	else	{
			// The format must appear as a substring of this list, so EAN_13 passes while QR_CODE
			// does not; the empty check is needed because any string contains the empty string.
			if (!this.barcode.formatName.equals("") && "UPC_A,UPC_E,EAN_8,EAN_13".contains(this.barcode.formatName) ) {
				if (Utils.isOnline(context)) {
					dialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.txt_barcode_searchonline), true);		
					new getGoogleProduct().execute(this.barcode.contents);
				}	else {
					Utils.ShowToast("No connection for online search!", context); 
				}
			}	
			// Runs right after the task is started, without waiting for it, so it never sees the
			// online result.
			AfterSearch(barcode);
		}
	}
	
	protected void AfterLocalSearch(long id_goods) {
		
	}
	
	protected void AfterOnlineSearch(String result, BarcodeData barcode) {
		
	}
	
	protected void AfterSearch(BarcodeData barcode) {
		
	}
	
	class getGoogleProduct extends  AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			publishProgress();
			String Result="", bc="";
			if( params.length > 0 ) bc= params[0];
			try {
				// The base URL can be replaced through the barcode.search.url system property;
				// only the first item's product title is taken, and a missing items key leaves the
				// result empty.
				JSONObject jsonObj=getHttpJson(System.getProperty("barcode.search.url", "https://www.googleapis.com/shopping/search/v1/public/products")+"?key=YOUR_API_KEY&alt=json&country=US&q="+bc);
				if (jsonObj != null && jsonObj.has("items")) Result=jsonObj.getJSONArray("items").getJSONObject(0).getJSONObject("product").getString("title");
			} catch (JSONException e) {}
			return Result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismisses the dialog shown in getGoodsBarcode before the hook receives the title.
			dialog.dismiss();
			AfterOnlineSearch( result, barcode);
		}			
	}			
}
