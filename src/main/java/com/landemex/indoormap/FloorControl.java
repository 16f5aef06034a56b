/*
 * Builds a floor picker: a header row holding a label button, above a scrolling list with one row
 * per floor and optional start and end markers. Tapping the label slides the list in or out.
 * Tapping a floor hides the list and calls changeFloor, which posts a message to a handler; the
 * handler toasts the floor name, highlights the matching row by view id and asks the map's
 * controller to switch floors. setMapView must run before setFloors or setShowImage, since both
 * read the map's floor and the floor list.
 */
package com.landemex.indoormap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FloorControl extends LinearLayout{
	/**
	 * Tracks whether the floor list is shown; the label's click, the floor clicks and
	 * setVisibility keep it in step.
	 */
	private boolean show=true;
	private AnimationSet hideAnimation,showAnimation;//动画集合
	private LinearLayout ll;//垂直布局放置按钮
	private MapView mapView;//mapview
	private TextView tv;//按钮
	private ScrollView sv;//滚动控件
	private boolean isShowImage=false;//是否显示起始图标
	private int startFloor=1,endFloor=2;//起始楼层
	private Bitmap startBitmap,endBitmap;//起始图片
	private Handler handler;
	private List<TextView> floorItems;
	LinearLayout llhead;
	List<FloorInfo> fis;//楼层集合
	/**
	 * 楼层信息类
	 *
	 */
	public class FloorInfo{
		public String floorName;
		public int floorNum;
		public FloorInfo() {
		}
	}
	public FloorControl(Context context) {
		// ll is created before init because initAnimation reads its orientation; a new
		// LinearLayout is horizontal, so this constructor gets the sideways slide.
		super(context);
		ll=new LinearLayout(context);
		init(context);
	}
	public FloorControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Here the orientation comes from attrs, so the animations follow it.
		ll=new LinearLayout(context,attrs);
		init(context);
	}

	/**
	 * 初始化动画与点击事件的处理段
	 * @param context
	 */
	private void init(final Context context) {
		initHandler();
		floorItems=new ArrayList<TextView>();
		//初始化动画
		initAnimation();
		//初始化F1按钮
		initButton(context);
		//初始化滚动控件
		initScrollView(context);
		llhead=new LinearLayout(context);
		llhead.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		llhead.setOrientation(LinearLayout.HORIZONTAL);
		// If the first asset fails, the second is not read, which leaves one or both bitmaps null;
		// setFloors then shows no markers.
		try {
			try (InputStream in = context.getAssets().open("res/mark_start_point2.png")) { startBitmap=BitmapFactory.decodeStream(in); }
			try (InputStream in = context.getAssets().open("res/mark_end_point2.png")) { endBitmap=BitmapFactory.decodeStream(in); }
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 初始化滚动控件
	 * @param context
	 */
	private void initScrollView(Context context) {
		sv=new ScrollView(context);
		sv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
	}
	/**
	 * 初始化动画
	 */
	private void initAnimation() {
		hideAnimation=new AnimationSet(false);
		TranslateAnimation tAnimation=null;
		// Hiding slides the list up by its own height when vertical, or left by its own width
		// otherwise; showing reverses this, and each slide takes 500 ms.
		if(ll.getOrientation()==LinearLayout.VERTICAL)
		tAnimation=new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1);
		else
			tAnimation=new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
		tAnimation.setDuration(500);
		hideAnimation.addAnimation(tAnimation);

		showAnimation=new AnimationSet(false);
		TranslateAnimation tAnimation2;
		if(ll.getOrientation()==LinearLayout.VERTICAL)
		tAnimation2=new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0);
		else
			tAnimation2=new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
		tAnimation2.setDuration(500);
		showAnimation.addAnimation(tAnimation2);
	}
	/**
	 * 初始化F1按钮,处理点击事件
	 * @param context
	 */
	private void initButton(Context context) {
		tv=new TextView(context);
		tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tv.setText("F1");
		tv.setTextColor(Color.RED);
		tv.setTextSize(20);
		try (InputStream in = getContext().getAssets().open("res/icon_ar_popup_normal.9.png")) {
			tv.setBackgroundDrawable(Drawable.createFromStream(in, null));
		} catch (IOException e) {
			e.printStackTrace();
		}
		tv.setPadding(20, 15, 20, 40);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (show) {
					hide();
					show=false;
				}else{
					show();
					show=true;
				}

			}
		});

	}
	
	/**
	 * 设置布局可见根据其值修改show变量</br>
	 * @param visibility View.GONE View.INVISIBLE View.VISIBLE</br>
	 */
	@Override
	public void setVisibility(int visibility) {
		ll.setVisibility(visibility);
		// Keeping show in step makes the next label tap toggle the right way.
		if (visibility==View.VISIBLE) {
			show=true;
		}else {
			show=false;
		}
		super.setVisibility(visibility);
	}
	
	/**
	 *功能:隐藏楼层按钮</br>
	 * 
	 */
	private void hide() {
		ll.startAnimation(hideAnimation);
		ll.setVisibility(View.INVISIBLE);
	}

	/**
	 * 功能:显示楼层按钮</br>
	 * 
	 */
	private void show() {
		ll.setVisibility(View.VISIBLE);
		ll.startAnimation(showAnimation);
	}

	/**
	 * 功能:设置对应地图 <br>
	 *@param mapView
	 * 
	 */
	public void setMapView(MapView mapView) {
		this.mapView=mapView;
		this.mapView.floorControl=this;
		fis=new ArrayList<FloorControl.FloorInfo>();
		// Builds eight floors from F6 down to B2 and skips 0; for example, i=-2 gives "B2".
		for (int i = 6; i >-3; i--) {
			if (i==0) {
				continue;
			}
			FloorInfo fi=new FloorInfo();
			fi.floorName=(i<0)?("B"+(-i)):("F"+i);
			fi.floorNum=i;
			fis.add(fi);
		}
		setFloors(fis);
	}
	/**
	 *功能:初始化Handler</br>
	 * 
	 */
	private void initHandler() {
		// A Handler created with no looper argument binds to the looper of the thread running the
		// constructor, so handleMessage runs on that thread.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// The message's what field carries the floor number, which is matched against the
				// row ids set in setFloors.
				int floorNum=msg.what;
				String floorName=(floorNum<0)?("B"+(-floorNum)):("F"+floorNum);
				Toast.makeText(mapView.getContext(), floorName, Toast.LENGTH_SHORT).show();
				for (TextView te : floorItems) {
					if (te.getId()==floorNum) {
						te.setBackgroundColor(Color.argb(180, 80, 141, 255));
					}else {
						te.setBackgroundColor(Color.argb(180, 255, 255, 255));
					}
				}
				mapView.getController().setFloor(floorNum);
			}
		};
	}
	/**
	 *功能:设置楼层信息</br>
	 * @param floors
	 * 
	 */
	void setFloors(List<FloorInfo> floors) {
		// Every container is emptied first so that ll and tv have no parent when they are added
		// again; Android throws if a view that already has a parent is added.
		ll.removeAllViews();
		sv.removeAllViews();
		llhead.removeAllViews();
		this.removeAllViews();
		tv.setText("F1");
		floorItems.clear();
		// Header images are never made visible; they only reserve space like the markers in each
		// row, so the label stays in line with the floor names.
		if (startFloor==endFloor) {
			if (isShowImage&&startBitmap!=null&&endBitmap!=null) {
				ImageView iv2=new ImageView(getContext());
				ImageView iv1=new ImageView(getContext());
				iv1.setVisibility(View.INVISIBLE);
				iv2.setVisibility(View.INVISIBLE);
				iv1.setImageBitmap(startBitmap);
				iv2.setImageBitmap(endBitmap);
				llhead.addView(iv1);
				llhead.addView(iv2);
			}
			
		}else {
			if (isShowImage&&startBitmap!=null&&endBitmap!=null) {
				ImageView iv=new ImageView(getContext());
				iv.setImageBitmap(startBitmap);
				iv.setVisibility(View.INVISIBLE);
				llhead.addView(iv);
			}
		}
		String fstr=(mapView.getFloor()>0)?"F"+mapView.getFloor():"B"+Math.abs(mapView.getFloor());
		tv.setText(fstr);
		llhead.addView(tv);
		floorItems.clear();
		addView(llhead);
		
		// With no floor list, only the header is shown.
		if(floors==null)
			return;
		
		for(int i=0;i<floors.size();i++){
			final FloorInfo floor =  floors.get(i);
			
			//每层的视图
			LinearLayout row=new LinearLayout(getContext());
			row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			row.setOrientation(LinearLayout.HORIZONTAL);
			// When the start and end floor are the same, both markers show on that floor's row.
			// Otherwise each row gets one marker: the start image on the start floor, the end
			// image on the end floor, and invisible elsewhere.
			if (startFloor==endFloor) {
				if (isShowImage&&startBitmap!=null&&endBitmap!=null) {
					ImageView iv1=new ImageView(getContext());
					ImageView iv2=new ImageView(getContext());
					iv1.setPadding(0, 15, 5, 0);
					iv2.setPadding(0, 15, 5, 0);
					iv1.setVisibility(View.INVISIBLE);
					iv2.setVisibility(View.INVISIBLE);
					iv1.setImageBitmap(startBitmap);
					iv2.setImageBitmap(endBitmap);
					row.addView(iv1);
					row.addView(iv2);
					if (startFloor==floor.floorNum) {
						iv1.setVisibility(View.VISIBLE);
						iv2.setVisibility(View.VISIBLE);
					}
				}
			}else {
				if (isShowImage&&startBitmap!=null&&endBitmap!=null) {
					ImageView iv=new ImageView(getContext());
					iv.setPadding(0, 15, 5, 0);
					iv.setImageBitmap(startBitmap);
					if (startFloor!=floor.floorNum) {
						iv.setVisibility(View.INVISIBLE);
					}
					if (endFloor==floor.floorNum) {
						iv.setImageBitmap(endBitmap);
						iv.setVisibility(View.VISIBLE);
					}
					row.addView(iv);
				}
			}

			//楼层按钮
			TextView floorItem=new TextView(getContext());
			floorItem.setLayoutParams(new LayoutParams(85, 70));
			floorItem.setText(floor.floorName);
			floorItem.setTextColor(Color.BLACK);
			floorItem.setTextSize(20);
			floorItem.setPadding(20, 10, 15, 5);
			// The floor number becomes the view id, which the handler uses to pick the row to
			// highlight.
			floorItem.setId(floor.floorNum);
			floorItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hide();
					show=false;
					changeFloor(floor.floorNum);
				}
			});
			// The current map floor gets the blue highlight and the others get white, both at
			// alpha 180.
			if(mapView.getFloor()==floor.floorNum){
				floorItem.setBackgroundColor(Color.argb(180, 80, 141, 255));
			}else {
				floorItem.setBackgroundColor(Color.argb(180, 255, 255, 255));
			}
			row.addView(floorItem);
			floorItems.add(floorItem);
			
			
			ll.addView(row);
		}
		// The scroll view holding ll is added after llhead, so it follows the header in this
		// layout.
		sv.addView(ll);
		this.addView(sv);
		
	}

	/**
	 *功能:更改地图楼层</br>
	 * @param floorNum
	 * 
	 */
	public void changeFloor(final int floorNum) {
		// The message is sent only for a new floor; when MapController.setFloor calls back here,
		// the floor already matches, so the calls don't loop.
		if (floorNum!=mapView.getFloor()) {
			handler.obtainMessage(floorNum).sendToTarget();
		}
		// Negative floors read "B" plus the absolute value, positive floors read "F" plus the
		// number, and 0 falls back to "F1".
		if (floorNum<0) {
			tv.setText("B"+Math.abs(floorNum));
		}else if (floorNum>0){
			tv.setText("F"+floorNum);
		}else {
			tv.setText("F1");
		}
	}

	/**
	 *功能:设置开始楼层</br>
	 * @param floor
	 * 
	 */
	public void setStartFloor(int floor) {
		// Takes effect only at the next setFloors call, for example through setShowImage.
		this.startFloor=floor;
	}

	/**
	 *功能:设置结束楼层</br>
	 * @param floor
	 * 
	 */
	public void setEndFloor(int floor) {
		this.endFloor=floor;
	}
	public void setShowImage(boolean isShowImage){
		this.isShowImage=isShowImage;
		// Rebuilds the list at once, so fis and mapView must already be set by setMapView.
		setFloors(fis);
	}
}
