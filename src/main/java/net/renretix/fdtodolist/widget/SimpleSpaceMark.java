/*
 * The same hexagonal badge as the other space mark, except that line width is an XML attribute
 * too. setSpaceMarkAttr can change line colour, width and edge space after construction by moving
 * the image's margins and resending every attribute to the frame.
 */
package net.renretix.fdtodolist.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.NetworkImageViewHexagon2;
import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.zaltedor.ggg.R;

public class SimpleSpaceMark extends RelativeLayout {	
	private NetworkImageViewHexagon2 spaceMark;
	private HexagonFrameVertical hexFrame;
	
	//属性	
	private int lineColor=0x88000000;
	/**
	 * Read from XML as a dimension in pixels; without the attribute it stays 1.
	 */
	private int lineWidth=1;					//定义六边形的线宽
	private int pressedMaskColor=0x00ffffff;
	private int selcetedMaskColor=0x00ffffff;
	private int normalMaskColor=0x00ffffff;
	private int hintColor=0x33000000;			//提示小点的颜色
	private int edgeSpace=0;					//mark图的边缘空白空间
		
	public SimpleSpaceMark(Context context) {
		super(context);
		init(context);
	}

	public SimpleSpaceMark(Context context, AttributeSet attrs){
		super(context, attrs);
		//获取属性，判断错误和初始化
		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.SpaceMark);
		// Must come before init, which passes these fields to the children.
		parseAttributes(a);		
		init(context);
	}

	public SimpleSpaceMark(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		//获取属性，判断错误和初始化
		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.SpaceMark);
		parseAttributes(a);		
		init(context);
	}
	
	//按SpaceMark属性的下标读取，未设置时保留默认值
	private void parseAttributes(TypedArray a){
		lineColor=a.getColor(R.styleable.SpaceMark_sm_lineColor, lineColor);
		lineWidth=a.getDimensionPixelSize(R.styleable.SpaceMark_sm_lineWidth, lineWidth);
		pressedMaskColor=a.getColor(R.styleable.SpaceMark_sm_pressedMaskColor, pressedMaskColor);
		selcetedMaskColor=a.getColor(R.styleable.SpaceMark_sm_selectedMaskColor, selcetedMaskColor);
		normalMaskColor=a.getColor(R.styleable.SpaceMark_sm_normalMaskColor, normalMaskColor);
		hintColor=a.getColor(R.styleable.SpaceMark_sm_hintColor, hintColor);
		edgeSpace=a.getDimensionPixelSize(R.styleable.SpaceMark_sm_edgeSpace, edgeSpace);
		a.recycle();
	}
	
	private void init(Context context){
		//六边形
		spaceMark=new NetworkImageViewHexagon2(context);
		spaceMark.setDefaultImageResId(R.drawable.icon_group_mark_default);
		spaceMark.setErrorImageResId(R.drawable.icon_group_mark_default);
		//六边形外框
		hexFrame=new HexagonFrameVertical(context);
		// The frame's drawable state follows this layout's pressed and selected state.
		hexFrame.setDuplicateParentStateEnabled(true);
		hexFrame.setAttrs(lineColor, lineWidth, pressedMaskColor, selcetedMaskColor, normalMaskColor, hintColor);

		//六边形
		RelativeLayout.LayoutParams lpSpaceMark=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Each side is inset by edgeSpace, e.g. 4 px on a 100 px badge leaves 92 px for the image.
		lpSpaceMark.setMargins(edgeSpace, edgeSpace, edgeSpace, edgeSpace);
		
		//六边形外框
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		this.addView(spaceMark, lpSpaceMark);
		// The frame is added after the image so it draws on top.
		this.addView(hexFrame, lp);
	}
	
	/**
	 * The cast holds because init added the image with RelativeLayout.LayoutParams. Setting the
	 * params back requests a layout so the new margins apply, while mask and hint colours keep
	 * their parsed values. E.g. (0x88000000, 3, 2) passes width 3 to the frame and insets the
	 * image by 2 px per side.
	 */
	public void setSpaceMarkAttr(int lineColor, int lineWidth, int edgeSpace){
		this.lineColor=lineColor;
		this.lineWidth=lineWidth;		
		this.edgeSpace=edgeSpace;
		RelativeLayout.LayoutParams lpSpaceMark=(RelativeLayout.LayoutParams)spaceMark.getLayoutParams();
		lpSpaceMark.setMargins(edgeSpace, edgeSpace, edgeSpace, edgeSpace);
		spaceMark.setLayoutParams(lpSpaceMark);
		hexFrame.setAttrs(lineColor, lineWidth, pressedMaskColor, selcetedMaskColor, normalMaskColor, hintColor);
		// Forces a redraw so the frame shows the new line at once.
		hexFrame.invalidate();
	}
	
	public void setSpaceMarkUrl(String url){		
		// Uses the shared ImageLoader from the ImageCacheManager singleton.
		spaceMark.setImageUrl(url, ImageCacheManager.getInstance().getImageLoader());
	}

	public void setSpaceMarkBitmap(Bitmap bmap){
		spaceMark.setImageBitmapHexagon(bmap);
	}
}
