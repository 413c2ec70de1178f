/*
 * Shows an interstitial ad image over an Activity, either inline by adding itself to the window's
 * decor view or inside a focusable PopupWindow. The constructor posts a LoadTask on
 * AdView.handler, which fills adBitmap and clickTracker. If a show request came in before the
 * bitmap was ready, the task messages the main-thread handler, which repeats the request if it is
 * under 2 seconds old. Both show paths build the same layout of image, ad icon and close button,
 * and send clicks through clickTracker with touch coordinates recorded in dispatchTouchEvent.
 * Closing through close, dismiss or the back key clears the bitmap and posts loadTask again, so
 * the next ad is fetched in advance; release cancels pending loads and recycles the bitmap.
 */
package com.fenvezo.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.fenvezo.sdk.AdView;
import com.fenvezo.sdk.util.AdLog;
import com.fenvezo.sdk.util.AdRequestBuilder;
import com.fenvezo.sdk.util.AdUtil;
import com.fenvezo.sdk.util.LogQueue;
import com.fenvezo.sdk.util.RequestLogWriter;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The view is its own content root: both show paths add the ad container and the close button as
 * children of this RelativeLayout.
 */
public class AdInterstitialView extends RelativeLayout{
	String slotId;
	AdView adView;
	Bitmap adBitmap;
	
	/**
	 * Computed by calculateSize, which LoadTask calls after each download.
	 */
	int popupWidth = 0; 
	int popupHeight = 0; 
	/**
	 * Set by LoadTask at the start of each fetch.
	 */
	long requestTime;
	/**
	 * Coordinates within this view, captured on ACTION_DOWN and ACTION_UP and sent with each
	 * click.
	 */
	double downX;double downY;double upX;double upY;
	
	/**
	 * Set when a show is requested before the bitmap exists; LoadTask checks it after downloading
	 * to trigger the handler. It is cleared by close, by dismiss, and when the handler finds the
	 * request stale.
	 */
	boolean showOnReady = false;
	/**
	 * Once true, further show calls with displayAtOnce only refresh lastShowTime instead of
	 * building a second layout.
	 */
	boolean shown = false;
	public boolean popupMode = false;	
	long lastShowTime = 0;
	ImageView adImageView = null;
	PopupWindow popupWindow = null;	
	int displayMode = 0; //1 竖屏  2 横屏
	AdClickData clickTracker = new AdClickData();
	/**
	 * LoadTask sets this with getAndSet so that a second post during a fetch returns at once; the
	 * background thread clears it when it finishes.
	 */
	AtomicBoolean loading = new AtomicBoolean(false);
	static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Posted 5 seconds after the log writer thread starts. It stops the writer only when both log
	 * queues are empty; otherwise it removes any pending copy of itself and checks again 5 seconds
	 * later.
	 */
	Runnable cleanupTask = new Runnable() {
		@Override
		public void run() {
			if(RequestLogWriter.getInstance(adView.getContext()).isQueueEmpty()&&LogQueue.getInstance().isEmpty()){
				RequestLogWriter.getInstance(adView.getContext()).stop();
				AdLog.warn("AdKit write runable has removed now!!");
			}else{
				AdView.handler.removeCallbacks(this);
				AdView.handler.postDelayed(this, 5000);
			}
		}
	};
	
	/**
	 * Runs on the main thread when LoadTask reports a ready bitmap. A deferred show is honoured
	 * only within 2000 ms of the request: a request at t=0 with the bitmap ready at 1500 ms is
	 * shown, while at 2500 ms showOnReady is cleared and the ad waits for the next show call.
	 * popupMode picks the path, because showPopup sets it before checking for a bitmap.
	 */
	Handler handler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if((System.currentTimeMillis()-lastShowTime)<2000){
				if(!popupMode){
					showInline(true);
				}else{
					showPopup(true);
				}
			}else{
				showOnReady = false;
			}
		};
	};
	
	/**
	 * A single shared instance, so release can cancel it with removeCallbacks.
	 */
	Runnable loadTask = new LoadTask(this);

	
	int orientation=-1;
	
	/**
	 * Set while the popup is dismissed for a rotation rebuild so the dismiss listener skips its
	 * full cleanup.
	 */
	private boolean dismissing = false;
	
	/**
	 * Mirrors the window visibility reported to onWindowVisibilityChanged and is returned by
	 * getVisibility; it is INVISIBLE until the first report.
	 */
	int visibility = View.INVISIBLE;
	
	/**
	 * Fits the bitmap's aspect ratio into three quarters of the screen and shrinks the result by
	 * 10% at a time until it fits. Portrait example: a 1080x1920 screen and a 600x1200 bitmap give
	 * 810x1620; the height limit is 1440, so one step gives 729x1458 and a second gives 656x1312.
	 * Orientations other than portrait and landscape leave the previous sizes.
	 */
	void calculateSize(Context context,Bitmap src){
		int orientation = context.getResources().getConfiguration().orientation;		
		int width = adBitmap.getWidth();
		int height = adBitmap.getHeight();
		int scrWidth = AdRequestBuilder.getDisplayMetrics(context).widthPixels;
		int scrHeight = AdRequestBuilder.getDisplayMetrics(context).heightPixels;
		
		if(orientation==Configuration.ORIENTATION_PORTRAIT){			
			popupWidth = (int)(0.75*scrWidth);			
			popupHeight = (int)(0.75*scrWidth*height/width);				
			while(popupHeight>(int)(0.75*scrHeight)){
				popupWidth = (int)(0.9*popupWidth);
				popupHeight = (int)(0.9*popupHeight);
			}
		}else if(orientation==Configuration.ORIENTATION_LANDSCAPE){
			// The longer display side is used as width and the shorter as height, whichever way
			// the metrics report them.
			int tempWidth = (scrWidth>scrHeight)?scrWidth:scrHeight;	
			int tempHeight = (scrWidth<scrHeight)?scrWidth:scrHeight;
			
			popupHeight = (int)(0.75*tempHeight);
			popupWidth = (int)(0.75*tempHeight*width/height);
			
			while(popupWidth>(int)(0.75*tempWidth)){
				popupHeight = (int)(0.9*popupHeight);
				popupWidth = (int)(0.9*popupWidth);
			}
		}
	}

	/**
	 * Fetching starts at once; nothing appears until showPopup or showInline is called.
	 */
	public AdInterstitialView(Activity activity,AdView adView,String slotId) {
		super(activity);
		this.slotId = slotId;		
		this.adView = adView;
		this.showOnReady = false;		
		AdView.handler.post(loadTask);
	}
	
	/**
	 * displayAtOnce is true for a caller's request and false for an internal rebuild after
	 * rotation, which skips the shown check, onAdShow and impression reporting.
	 */
	public void showPopup(boolean displayAtOnce){
		if(displayAtOnce){
			if(shown){
				lastShowTime = System.currentTimeMillis();
				return;				
			}else{
				showOnReady = true;
				lastShowTime = System.currentTimeMillis();	
			}
			
		}
		popupMode = true;
		if(adBitmap!=null){
			AdLog.debug("bitmap != null");
			shown = true;
			Context context = getContext();
			setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
			setBackgroundColor(Color.TRANSPARENT); 	
			adImageView = new ImageView(context);
			adImageView.setImageBitmap(adBitmap);
			ImageView closeImg = new ImageView(context);
			Bitmap closeBitmap = AdUtil.loadResBitmap("lp_close_btn.png");		
			OnClickListener clickListener = new OnClickListener() {
				public void onClick(View v) {
					try {
						adView.getListener().onAdClick();
						AdUtil.handleActionUrl(getContext(), clickTracker.getClickData(),getAbsoluteCoord(),getRelativeCoord(),false);
					} catch (Exception e) {						
						AdLog.error(e);
					}
				}
			};
			adImageView.setOnClickListener(clickListener);

						
			// Only caller requests count as shows, so a rotation rebuild does not report a second
			// impression.
			if(displayAtOnce){
				adView.getListener().onAdShow();
			}
			if(displayAtOnce){
				clickTracker.reportImpressions(getContext());
			}
			
			RelativeLayout.LayoutParams params = null;
			// Integer arithmetic runs left to right. Portrait example: a 1080 px wide screen and a
			// 600x400 bitmap give 1080*3/4=810 wide and 810*400/600=540 high. In landscape the
			// image is half the screen height tall, with its width set from the aspect ratio.
			if(AdUtil.isPortrait(adView.getContext())){								
				params=new RelativeLayout.LayoutParams(
				AdRequestBuilder.getDisplayMetrics(context).widthPixels * 3/4,
				AdRequestBuilder.getDisplayMetrics(context).widthPixels * 3/4 * adBitmap.getHeight()/adBitmap.getWidth());
				displayMode = 1;					
			}else{
				displayMode = 2;
				params=new RelativeLayout.LayoutParams(
				AdRequestBuilder.getDisplayMetrics(context).heightPixels * 1/2 *adBitmap.getWidth()/adBitmap.getHeight(),
				AdRequestBuilder.getDisplayMetrics(context).heightPixels * 1/2);					
			}
			params.addRule(RelativeLayout.CENTER_IN_PARENT,  RelativeLayout.TRUE);
			// The 30 dp top margin equals the close button's size.
			params.topMargin = (int) (30 * AdRequestBuilder.getDisplayMetrics(context).density);			
			
			RelativeLayout rllayout=new RelativeLayout(context);
			RelativeLayout.LayoutParams rllayoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			// The container needs an id for the close button's RIGHT_OF rule; View.generateViewId
			// exists only from API 17, so older versions use AdUtil.nextId.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
				rllayout.setId(AdUtil.nextId());
			}else{
				rllayout.setId(View.generateViewId());
			}
			
			rllayout.addView(adImageView, rllayoutParams);
			Bitmap adIconBitmap = AdUtil.loadResBitmap("adicon.png");			
			ImageView adIconImg = new ImageView(context);
			adIconImg.setImageBitmap(adIconBitmap);
			
			// The ad icon is drawn at two thirds of its bitmap size taken as dp, in the
			// container's bottom-right corner.
			int width = AdRequestBuilder.dipToPx(context, (float)(adIconBitmap.getWidth()/1.5));
			int height = AdRequestBuilder.dipToPx(context, (float)(adIconBitmap.getHeight()/1.5));
			LayoutParams aParams = new LayoutParams(width,height);
			
			aParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			aParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adIconImg.setLayoutParams(aParams);
			
			rllayout.addView(adIconImg, aParams);
			addView(rllayout, params);
			
			
			AdLog.debug("Interstial.addAdImage");			
			closeImg.setImageBitmap(closeBitmap);
			RelativeLayout.LayoutParams closeParams=new RelativeLayout.LayoutParams((int)(30 * AdRequestBuilder.getDisplayMetrics(context).density),(int)(30 * AdRequestBuilder.getDisplayMetrics(context).density));
			closeParams.addRule(RelativeLayout.RIGHT_OF, rllayout.getId());
			addView(closeImg, closeParams);
			AdLog.debug("Interstial.closeImage");
			
			OnClickListener closeListener = new OnClickListener() {
				public void onClick(View v) {
					// Passing false makes dismiss close the popup itself; the popup's dismiss
					// listener then calls dismiss(true), and that call fires onAdDismissed.
					dismiss(false);
				}			
			};
			closeImg.setOnClickListener(closeListener);			
			
			ViewGroup parent = (ViewGroup) ((Activity)context).getWindow().getDecorView();
			popupWindow = new PopupWindow(this,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true);
			popupWindow.setTouchable(true);
			popupWindow.setFocusable(true);
			
			popupWindow.setBackgroundDrawable(new ColorDrawable());
			popupWindow.setOutsideTouchable(true);
			// Dismissals the popup makes itself, such as the back key, go through full cleanup
			// here, except while a rotation rebuild has set dismissing.
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {				
				@Override
				public void onDismiss() {
					if(!dismissing)
						dismiss(true);					
				}
			});
			// Consumes ACTION_OUTSIDE events before the popup's own handling, so outside taps do
			// not close it.
			popupWindow.setTouchInterceptor(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
						return true;
					}
					return false;
				}
			});
			setTouchModal(popupWindow,false);
			popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
			// Cleared after the rebuild so later dismissals get full cleanup again.
			dismissing = false;			
		}else{
			AdLog.debug("bitmap == null");
			// With no bitmap, a fetch starts only if none is running; showOnReady, set above for
			// caller requests, makes the finished fetch retry the show.
			if(!loading.get()){
				AdView.handler.post(loadTask);
			}
		}						
	}
	
	/**
	 * Calls the non-public PopupWindow.setTouchModal by reflection; false makes the popup
	 * non-touch-modal, so touches outside it go to the window below. Any failure, such as the
	 * method being absent, only prints a stack trace.
	 */
	public static void setTouchModal(PopupWindow window, boolean touchModal) 
	{      
		if (null == window) {
			return;   	
		}

		try {        
			Method method = PopupWindow.class.getDeclaredMethod("setTouchModal",boolean.class);     
			method.setAccessible(true);        
			method.invoke(window, touchModal);    
		} catch (Exception e) {     
			e.printStackTrace();     
		}  
	}
		
	/**
	 * Builds the same layout as showPopup, except that the landscape image takes three quarters of
	 * the screen height, and attaches this view to the Activity's decor view. Returns true when
	 * displayed or already shown, and false while the bitmap is still loading.
	 */
	public boolean showInline(boolean displayAtOnce){		
	    
		if(displayAtOnce){
			if(shown){
				lastShowTime = System.currentTimeMillis();
				return true;				
			}else{
				showOnReady = true;
				lastShowTime = System.currentTimeMillis();	
			}
			
		}
		if(adBitmap!=null){
			AdLog.debug("bitmap != null");
			shown = true;
			Context context = getContext();
			adImageView = new ImageView(context);
			adImageView.setImageBitmap(adBitmap);
			
			OnClickListener clickListener = new OnClickListener() {
				public void onClick(View v) {
					try {
						adView.getListener().onAdClick();
						AdUtil.handleActionUrl(getContext(), clickTracker.getClickData(),getAbsoluteCoord(),getRelativeCoord(),false);
					} catch (Exception e) {						
						AdLog.error(e);
					}
				}
			};
			adImageView.setOnClickListener(clickListener);
			
			if(displayAtOnce){
				adView.getListener().onAdShow();
			}
			if(displayAtOnce){
				clickTracker.reportImpressions(getContext());
			}
			
			RelativeLayout.LayoutParams params = null; 
			if(AdUtil.isPortrait(adView.getContext())){				
				params=new RelativeLayout.LayoutParams(
				AdRequestBuilder.getDisplayMetrics(context).widthPixels * 3/4,
				AdRequestBuilder.getDisplayMetrics(context).widthPixels * 3/4 * adBitmap.getHeight()/adBitmap.getWidth());
							
			}else{
				params=new RelativeLayout.LayoutParams(
				AdRequestBuilder.getDisplayMetrics(context).heightPixels * 3/4 *adBitmap.getWidth()/adBitmap.getHeight(),
				AdRequestBuilder.getDisplayMetrics(context).heightPixels * 3/4);					
			}
			params.addRule(RelativeLayout.CENTER_IN_PARENT,  RelativeLayout.TRUE);
			params.topMargin = (int) (30 * AdRequestBuilder.getDisplayMetrics(context).density);			
			
			RelativeLayout rllayout=new RelativeLayout(context);
			RelativeLayout.LayoutParams rllayoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
				rllayout.setId(AdUtil.nextId());
			}else{
				rllayout.setId(View.generateViewId());
			}
			
			rllayout.addView(adImageView, rllayoutParams);
			
			Bitmap adIconBitmap = AdUtil.loadResBitmap("adicon.png");			
			ImageView adIconImg = new ImageView(context);
			adIconImg.setImageBitmap(adIconBitmap);
			
			int width = AdRequestBuilder.dipToPx(context, (float)(adIconBitmap.getWidth()/1.5));
			int height = AdRequestBuilder.dipToPx(context, (float)(adIconBitmap.getHeight()/1.5));
			LayoutParams aParams = new LayoutParams(width,height);
			
			aParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			aParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adIconImg.setLayoutParams(aParams);
			
			rllayout.addView(adIconImg, aParams);
			addView(rllayout, params);
			AdLog.debug("Interstial.addAdImage");
			
			ImageView closeImg = new ImageView(context);
			Bitmap closeBitmap = AdUtil.loadResBitmap("lp_close_btn.png");
			closeImg.setImageBitmap(closeBitmap);
			
			RelativeLayout.LayoutParams closeParams=new RelativeLayout.LayoutParams((int)(30 * AdRequestBuilder.getDisplayMetrics(context).density),(int)(30 * AdRequestBuilder.getDisplayMetrics(context).density));
			closeParams.addRule(RelativeLayout.RIGHT_OF, rllayout.getId());
			addView(closeImg, closeParams);
			AdLog.debug("Interstial.closeImage");
			
			OnClickListener closeListener = new OnClickListener() {
				public void onClick(View v) {
					// The inline view is closed with close(), since no popup is involved.
					close();
				}			
			};
			closeImg.setOnClickListener(closeListener);
			
			ViewGroup parent = (ViewGroup) ((Activity)context).getWindow().getDecorView();
			
			FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			frameLayoutParams.gravity = Gravity.CENTER;

			// Focusable in touch mode so the view can hold focus and receive the back key.
			setFocusable(true);
			setFocusableInTouchMode(true);
			// An Activity's decor view is a FrameLayout, hence FrameLayout params with centre
			// gravity.
			parent.addView(this,frameLayoutParams);
			return true;
		}else{
			AdLog.debug("bitmap == null");
			if(!loading.get()){
				AdView.handler.post(loadTask);
			}
			return false;
		}	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			close();				
			AdLog.debug("click back key on normal show");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * fromPopup is true when called from the popup's own dismiss listener: the popup is then not
	 * dismissed again, and onAdDismissed is fired from here. Either way the bitmap is dropped and
	 * loadTask is posted to fetch the next ad; exceptions are only logged.
	 */
	public void dismiss(boolean fromPopup){
		try {
			if(this.getParent()!=null){
				ViewGroup parent = (ViewGroup) this.getParent();
				removeAllViews();
				parent.removeView(this);
			}else{
				removeAllViews();
			}
			
			if(popupWindow!=null&&!fromPopup)popupWindow.dismiss();			
			adBitmap = null;
			showOnReady = false;
			AdView.handler.post(loadTask);
			if(fromPopup)adView.getListener().onAdDismissed();
			shown = false;
			popupMode = false;
			
			
		} catch (Exception e) {
			AdLog.error(e);
		}
	}	
	
	/**
	 * Inline close path. If the view has no parent, the remove call throws and the catch logs it,
	 * so the reload and the onAdDismissed callback are skipped.
	 */
	public void close(){
		try {			
			ViewGroup parent = (ViewGroup) this.getParent();
			removeAllViews();
			parent.removeView(this);
			adBitmap = null;
			showOnReady = false;
			AdView.handler.post(loadTask);
			adView.getListener().onAdDismissed();
			shown = false;
			AdLog.debug("Interstial.onClosed");
		} catch (Exception e) {
			AdLog.error(e);
		}
	}
		
	/**
	 * Returns the last down and up points as truncated integer strings in JSON, or an empty string
	 * if building the JSON fails.
	 */
	public String getAbsoluteCoord() {
		String coord = "";
		JSONObject obj = new JSONObject();
		try {
			obj.put("down_x", String.valueOf((int)downX));
			obj.put("down_y", String.valueOf((int)downY));
			obj.put("up_x", String.valueOf((int)upX));
			obj.put("up_y", String.valueOf((int)upY));
			coord = obj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		AdLog.debug("Adview绝对点击位置为："+coord);
		return coord;
	}

	/**
	 * Scales each coordinate to a 0 to 1000 range of the view's size: a downX of 200 in an 800 px
	 * wide view becomes 250.
	 */
	public String getRelativeCoord() {
		String coord = "";
		JSONObject obj = new JSONObject();
		try {			
			double width = this.getWidth();
			double height = this.getHeight();
			AdLog.debug("Interstial ad width= "+width +" height= "+height);
			obj.put("down_x", String.valueOf((int)(downX*(1000/width))));
			obj.put("down_y", String.valueOf((int)(downY*(1000/height))));
			obj.put("up_x", String.valueOf((int)(upX*(1000/width))));
			obj.put("up_y", String.valueOf((int)(upY*(1000/height))));
			coord = obj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		AdLog.debug("Adview相对点击位置为："+coord);
		return coord;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Consumes the back key here, before children or onKeyDown see it.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			try {
				close();					
			} catch (Exception e) {
				e.printStackTrace();
			}
			AdLog.debug("remove ad back key!!!");
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			AdLog.debug("chapin ad down X= " + downX + "    down Y = " + downY+"---------down X = "+ev.getX()+" down Y = "+ev.getY());
			break;
		case MotionEvent.ACTION_UP:
			upX = ev.getX();
			upY = ev.getY();
			AdLog.debug("chapin ad up X= " + upX + "    up Y = " + upY+"---------up X = "+ev.getX()+" up Y = "+ev.getY());
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		orientation = newConfig.orientation;
		
		// rebuild the shown ad for the new screen size
        if (adImageView!=null && adImageView.getVisibility() == View.VISIBLE){            
        	if(!popupMode){
        		ViewGroup parent = (ViewGroup) this.getParent();
    			removeAllViews();
    			parent.removeView(this);
    			showInline(false);
        	}else{
        		// Marks the dismissal as internal so the popup's dismiss listener does not clear
        		// the ad.
        		dismissing = true;
        		if(popupWindow!=null)popupWindow.dismiss();
        		removeAllViews();
        		showPopup(false);
        	}    
        }
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		this.visibility = visibility;
	}
	
	/**
	 * Reports the window's visibility instead of this view's own visibility flag.
	 */
	@Override
	public int getVisibility() {
		return this.visibility;
	}
	
	/**
	 * Final teardown: removeCallbacks drops only a load that is still queued; a fetch already
	 * running on its background thread still finishes.
	 */
	public void release(){
		if(popupWindow!=null)popupWindow.dismiss();
		AdView.handler.removeCallbacks(loadTask);
		try {
			ViewGroup parent = (ViewGroup) this.getParent();
			if(parent!=null){
				removeAllViews();
				parent.removeView(this);
			}		
		} catch (Exception e) {
			AdLog.error(e);
		}
		if(adBitmap!=null&&!adBitmap.isRecycled()){
			adBitmap.recycle();
			adBitmap = null;
		}
		
	}
	
}
