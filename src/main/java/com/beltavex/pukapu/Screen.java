/*
 * A single SurfaceView runs a small side-scrolling game on its own thread. Each frame, run() picks
 * a scene handler from iSys[_GAMEMODE]. The handler paints into a 400x240 offscreen bitmap through
 * g, and run() then scales that bitmap onto the view and draws the queued text on top. Scenes
 * change by writing iSys[_GAMEMODE] and resetting iSys[_SCENESTART] to 0, which makes the next
 * handler run its setup first. The game reads touch from Tx/Ty and tilt from acceleration. The ten
 * best scores are packed into scratchpad, which save() writes to a private file and Loop_Init
 * reads back.
 */
package com.beltavex.pukapu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

@SuppressWarnings("deprecation")
class Screen extends SurfaceView implements SurfaceHolder.Callback,Runnable, SensorEventListener {
	/**
	 * General work array, indexed by the underscore constants below, that holds scene mode, frame
	 * speed, scroll offset, score and spawn timer.
	 */
	private int[] iSys = new int[500];
	private int[] KeyFlag = new int[500];
	private int[] KeyFlagOld = new int[500];
	/**
	 * Save image; each high score is a 4-byte big-endian int at the byte offset given by a
	 * SAVE_HISCORE constant.
	 */
	private byte[] scratchpad = new byte[1024];
	private Random r=new Random();
	private long _Time2=0,_Time3;
	private int[] hiscore = new int[15];
	/**
	 * Obstacle x, y and speed in pixels per frame; a y of 240 marks a free slot.
	 */
	private int[] 	tx=new int[32],
					ty=new int[32],
					tz=new int[32];
	/**
	 * Pickup x, y and kind (0 to 2); the kind also serves as the pixel step per frame, and a y of
	 * 240 marks a free slot.
	 */
	private int[] 	scx=new int[5],
					scy=new int[5],
					scz=new int[5];
	/**
	 * Player position in offscreen coordinates and remaining lives.
	 */
	private int		sx,sy,zanki;
	private Context _app;
	private SurfaceHolder holder;
	static Bitmap[] Img=new Bitmap[50];
	private Canvas g;
	private Bitmap offs;
	private Paint paint;
	private volatile Thread mainLoop;
	private int count;

	/**
	 * Replaced by the values array of each accelerometer event, so it holds the last reading as
	 * rounded in onSensorChanged.
	 */
	private float[] acceleration = new float[3];
	public SensorManager sensorManager;
	public Sensor accelerometer;
	
	//キーデータ 0:押されていない時 1:押された瞬間 2:押されている時
	private static final int KEY_FREE = 0;	// 未入力
	private static final int KEY_PUSH = 1;	// 入力
	private static final int KEY_FIRE = 0;	// キー
	@SuppressWarnings("unused")
	private static final int KEY_HOLD = 2;	// 押しっぱなし
	private static final int KEY_SOFT1 = 21;	// 左ソフトキー

	//場面モード
	private static final int
	INIT	= 2,	//初期化
	TITLE	= 1,	//タイトル
	PLAY	= 4,	//ゲーム本編
	GAMEOVER= 6,	//ゲームオーバー
	RANKING	= 8;	//ランキング

	
	//ワーク番号
	private static final int
	_DRAW_W			= 2,
	_DRAW_H			= 3,
	_GAMEMODE		= 4,
	_LOADGRP		= 8,	//画像の読み込み
	_NEXTENEMY		=21,
	_KCFG_MENU		=37,
	_SPEED			=52,
	_SCENESTART		= 7,
	_SCRX			=10,
	_SCORE			=20;
	
	//セーブワーク番号
	private static final int
		SAVE_HISCORE1	=8,
		SAVE_HISCORE2	=12,
		SAVE_HISCORE3	=16,
		SAVE_HISCORE4	=20,
		SAVE_HISCORE5	=24,
		SAVE_HISCORE6	=28,
		SAVE_HISCORE7	=32,
		SAVE_HISCORE8	=36,
		SAVE_HISCORE9	=40,
		SAVE_HISCORE10	=44;
	
	private void setColor(Canvas c,int r,int g,int b){
		paint.setColor(Color.rgb(r, g, b));
	}
	private void drawRect(Canvas c,int x,int y,int width,int height){
		paint.setAntiAlias(false);
		paint.setStyle(Paint.Style.STROKE);
		c.drawRect(x,y,x+width,y+height,paint);
		paint.setAntiAlias(true);
	}
	private void fillRect(Canvas c,int x,int y,int width,int height){
		paint.setAntiAlias(false);
		paint.setStyle(Paint.Style.FILL);
		c.drawRect(x, y, x + width,y + height,paint);
		paint.setAntiAlias(true);
	}
	/**
	 * Only queues text: eight black copies offset by one pixel surround a white copy, giving an
	 * outline that reads on any background, and y moves down by 8 so the given y acts as the top.
	 */
	private void PutStr(Canvas g,int x,int y,String s){
		y+=8;
		drawText(g,x+1,y,s,0,0,0);drawText(g,x-1,y,s,0,0,0);
		drawText(g,x,y+1,s,0,0,0);drawText(g,x,y-1,s,0,0,0);
		drawText(g,x+1,y-1,s,0,0,0);drawText(g,x+1,y+1,s,0,0,0);
		drawText(g,x-1,y-1,s,0,0,0);drawText(g,x-1,y+1,s,0,0,0);
		drawText(g,x,y,s,255,255,255);
	}

	private String[] GameStr = new String[400];
	private int[] GameStrX = new int[400];
	private int[] GameStrY = new int[400];
	private int[] GameStrC = new int[400];
	private int GameStrCnt;
	/**
	 * Records the string, position and colour packed as 0xRRGGBB; run() draws the queue after the
	 * bitmap and resets GameStrCnt each frame. Each PutStr call uses nine of the 400 slots.
	 */
	private void drawText(Canvas g,int x,int y,String s,int _r,int _g,int _b) {
		GameStr[GameStrCnt]=s;
		GameStrX[GameStrCnt]=x;
		GameStrY[GameStrCnt]=y;
		GameStrC[GameStrCnt]=_r<<16|_g<<8|_b;
		GameStrCnt++;
	}
	/**
	 * Same outlined text as PutStr, but right-aligned: the measured width is subtracted, so x is
	 * where the text ends.
	 */
	private void PutStrR(Canvas g,int x,int y,String s) {
	    y+=8;
	    x-=(int)paint.measureText(s);
		drawText(g,x+1,y,s,0,0,0);drawText(g,x-1,y,s,0,0,0);
		drawText(g,x,y+1,s,0,0,0);drawText(g,x,y-1,s,0,0,0);
		drawText(g,x+1,y-1,s,0,0,0);drawText(g,x+1,y+1,s,0,0,0);
		drawText(g,x-1,y-1,s,0,0,0);drawText(g,x-1,y+1,s,0,0,0);
		drawText(g,x,y,s,255,255,255);
	}
	
	private void readGrp(int n) {
		Resources res = getResources();
		// Relies on the drawable ids from grp00 onward being consecutive, so n selects the nth
		// sheet.
		Img[n] = BitmapFactory.decodeResource(res,  R.drawable.grp00 + n);
	}
	
	/**
	 * Draws cell p of a sheet cut into sx by sy cells, numbered row by row. Example: sheet width
	 * 256 with sx 8 gives 32 cells per row, so p 515 maps to row 16 (_y 128) and column 3 (_x 24).
	 * Any drawing error is printed and that cell is skipped.
	 */
	private void GrPtn(Canvas g,int n,int sx,int sy,int x,int y,int p) {
	    int _x=p*sx;
		int _y=0;
		try {
			int sizex=Img[n].getWidth();
			if (p>=sizex/sx) {
				_y=p/(sizex/sx)*sy;
				_x=p%(sizex/sx)*sx;
			}
		    Rect src = new Rect(_x,_y,_x+sx,_y+sy);
		    Rect dst = new Rect(x,y,x+sx,y+sy);
		    g.drawBitmap(Img[n], src, dst, null);
		} catch(Exception e) {
			System.out.println( "GrPtnErr:"+n+" "+e.toString() );
		}		
	}

	private void drawImage(Canvas g,Bitmap I,int x,int y) {
		Rect src = new Rect(0,0,I.getWidth(),I.getHeight());
		Rect dst = new Rect(x,y,I.getWidth()+x,I.getHeight()+y);
		g.drawBitmap(I, src, dst, null);
	}
	private void drawImage(Canvas g,Bitmap I,int x,int y,int _x,int _y,int sx,int sy) {
	    Rect src = new Rect(_x,_y,_x+sx,_y+sy);
	    Rect dst = new Rect(x,y,x+sx,y+sy);
	    g.drawBitmap(I, src, dst, null);
	}
	private void XCenterString(Canvas g,int y,String s) {
		int x;
		x=offs.getWidth()/2-(int)paint.measureText(s)/2;
		PutStr(g,x,y,s);
	}
	/**
	 * Bitmap font: each character found in st is drawn from sheet 0 starting at cell 512. Other
	 * characters, such as the space, leave an 8-pixel gap.
	 */
	private void XCString(Canvas g,int x,int y,String s) {
		int px=x;
		String st="ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+*/:?=<>";
		for(int c=0;c<s.length();c++){
			if (st.indexOf(s.charAt(c))!=-1) {
				GrPtn(g,0,8,8,px,y,512+st.indexOf(s.charAt(c)));
			}
			px+=8;
		}
	}
	
	private int Rand(int n) {
		return r.nextInt(n);
	}
	
	/**
	 * Stores data big-endian in four bytes starting at pos; get() reverses it.
	 */
	private void set(int pos,int data){
	    scratchpad[pos  ] = (byte)((data>>24)&0xff);
	    scratchpad[pos+1] = (byte)((data>>16)&0xff);
	    scratchpad[pos+2] = (byte)((data>>8)&0xff);
	    scratchpad[pos+3] = (byte)(data&0xff);
	}
	private int get(int pos){
	    int data = 0;
	    data  =((scratchpad[pos  ]&0xff)<<24);
	    data |=((scratchpad[pos+1]&0xff)<<16);
	    data |=((scratchpad[pos+2]&0xff)<< 8);
	    data |=((scratchpad[pos+3]&0xff));
	    return data;
	}
	private void save(){
	    //ローカルのセーブデータ保存
		try{
			FileOutputStream file=getContext().openFileOutput("save_pukapu.bin",Context.MODE_PRIVATE);	  	
			BufferedOutputStream out=new BufferedOutputStream(file);
			out.write(scratchpad);
			out.flush();
			file.close();
		 } catch(IOException e){
		    e.printStackTrace();
		 }
	}
	/**
	 * Carries Score up from slot 9 to slot 0, shifting each beaten or empty slot down one.
	 * Example: [50,40,30,0,…] with Score 35 becomes [50,40,35,30,0,…]. The ten slots are then
	 * copied into scratchpad, but nothing is written to the file until save() runs.
	 */
	private void Hiscore(int Score) {
		if (hiscore[9]<Score||hiscore[9]==0) {
			hiscore[9]=Score;
		}
		if (hiscore[8]<Score||hiscore[8]==0) {
			hiscore[9]=hiscore[8];hiscore[8]=Score;
		}
		if (hiscore[7]<Score||hiscore[7]==0) {
			hiscore[8]=hiscore[7];hiscore[7]=Score;
		}
		if (hiscore[6]<Score||hiscore[6]==0) {
			hiscore[7]=hiscore[6];hiscore[6]=Score;
		}
		if (hiscore[5]<Score||hiscore[5]==0) {
			hiscore[6]=hiscore[5];hiscore[5]=Score;
		}
		if (hiscore[4]<Score||hiscore[4]==0) {
			hiscore[5]=hiscore[4];hiscore[4]=Score;
		}
		if (hiscore[3]<Score||hiscore[3]==0) {
			hiscore[4]=hiscore[3];hiscore[3]=Score;
		}
		if (hiscore[2]<Score||hiscore[2]==0) {
			hiscore[3]=hiscore[2];hiscore[2]=Score;
		}
		if (hiscore[1]<Score||hiscore[1]==0) {
			hiscore[2]=hiscore[1];hiscore[1]=Score;
		}
		if (hiscore[0]<Score||hiscore[0]==0) {
			hiscore[1]=hiscore[0];hiscore[0]=Score;
		}
		set(SAVE_HISCORE1,hiscore[0]);
		set(SAVE_HISCORE2,hiscore[1]);
		set(SAVE_HISCORE3,hiscore[2]);
		set(SAVE_HISCORE4,hiscore[3]);
		set(SAVE_HISCORE5,hiscore[4]);
		set(SAVE_HISCORE6,hiscore[5]);
		set(SAVE_HISCORE7,hiscore[6]);
		set(SAVE_HISCORE8,hiscore[7]);
		set(SAVE_HISCORE9,hiscore[8]);
		set(SAVE_HISCORE10,hiscore[9]);
	}
	
	/**
	 * Starts in INIT with a 16 ms target frame time; the game thread only begins when the surface
	 * is created.
	 */
	public Screen(Context context,SurfaceView sv) {
		super(context);
		// アプリのインスタンスとして利用できる様に設定
		_app = context;
		// サーフェスホルダーに対するコールバック設定
		holder = getHolder();
		holder.addCallback(this);
		holder.setFixedSize(getWidth(), getHeight());
		//速度の設定
	    iSys[_SPEED] = 16;
	    iSys[_SCENESTART] = 0;
	    iSys[_GAMEMODE] = INIT;
        setFocusableInTouchMode(true);
        requestFocus();

        paint = new Paint();
        paint.setAntiAlias(true);
	    paint.setTextSize(12);

	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing mainLoop ends run() after its current pass, which the join waits for, so no
		// thread draws on the gone surface; surfaceCreated starts a fresh thread and offscreen bitmap.
		Thread loop=mainLoop;
		mainLoop=null;
		try { loop.join();} catch( InterruptedException e ) {}
		save();
	}
	public void surfaceCreated(SurfaceHolder holder) {
		// Fixed logical resolution; all scene drawing uses these 400x240 coordinates, and
		// scalex/scaley stretch them to the view.
		offs = Bitmap.createBitmap(400,240,Bitmap.Config.ARGB_8888);
		g=new Canvas(offs);
		mainLoop=new Thread(this);
		mainLoop.start();	
	}
	
	//ゲームスクリーン比率
	private float scalex,scaley;
	// フォーカスを取得した際の処理
	public void onWindowFocusChanged(boolean hasFocus) {
		// 上手くいけばスマホの画面解像度が取れるらしい
		super.onWindowFocusChanged(hasFocus);
		// Scale factors are only computed here; until the window first gains focus they are 0.
		// Touch tests multiply logical coordinates by them to compare with screen pixels.
		if (hasFocus) {
			iSys[_DRAW_W] = getWidth();
			iSys[_DRAW_H] = getHeight(); // 高さ
			scaley=(float)iSys[_DRAW_H]/240;
			scalex=(float)iSys[_DRAW_W]/400;
		}
	}
	private int Tx,Ty;
	/**
	 * Tx/Ty are screen pixels, set on press and reset to -1 on release; moves are ignored, so a
	 * drag keeps its starting point.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Tx=(int)event.getX();Ty=(int)event.getY();
			break;
		case MotionEvent.ACTION_UP:
			Tx=-1;Ty=-1;
			break;
		}
		return true;
	}

	/**
	 * Frame loop: it runs the scene, composites the frame, then sleeps for whatever remains of
	 * iSys[_SPEED].
	 */
	public void run() {
		while (mainLoop!=null) {
			long t1 = System.currentTimeMillis();
			try {
				Canvas canvas = holder.lockCanvas();

				// 場面モードごとの処理を呼び出す
				GameStrCnt=0; // 文字表示用カウンタ
				switch( iSys[_GAMEMODE] ) {
				case TITLE:
					Loop_Title();
					break;
				case INIT:
					Loop_Init();
					break;
				case PLAY:
					Loop_Game();
					break;
				case GAMEOVER:
					Loop_Game();
					break;
				case RANKING:
					Loop_Ranking();
					break;
				}

				// scale(1,1) multiplies by one and leaves the earlier scale in effect, so the
				// queued text is drawn in the same 400x240 coordinates as the bitmap.
				canvas.scale(scalex,scaley);
				canvas.drawBitmap(offs, 0, 0, null);
				canvas.scale(1, 1);
				for( int c=0;c<GameStrCnt;c++ ){
					setColor(canvas,(GameStrC[c]>>16)&0xff,(GameStrC[c]>>8)&0xff,GameStrC[c]&0xff);
					canvas.drawText(GameStr[c],GameStrX[c],GameStrY[c], paint);
				}

				// キーフラグの複製
				for( int c=0;c<500;c++ ) KeyFlagOld[c] = KeyFlag[c];
				holder.unlockCanvasAndPost(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// コントロール
			long t3 = System.currentTimeMillis();
			// Example: a 6 ms frame with speed 16 sleeps 10 ms; frames slower than the target do
			// not sleep.
			if( iSys[_SPEED] > t3-t1 ) {
				try { Thread.sleep( iSys[_SPEED]-(t3-t1) );} catch( Exception e ) {}
			}
		}
	}
	
	/**
	 * Loads one sheet per frame so the progress bar advances. With fill width ((n-1)*17)&0xff, n 8
	 * gives 119, inside the 123-wide frame. After sheet 8 it reads the save file and moves to the
	 * title.
	 */
	private void Loop_Init() {
		setColor(g, 0, 0, 0);
		fillRect(g,0,0,240,240);
		setColor(g, 255, 255, 255);
		drawRect(g,138,134,123,23);
		setColor(g, 255, 255, 0);
		if(	iSys[_LOADGRP]>0 ) {
			fillRect(g,140,136,((iSys[_LOADGRP]-1)*17)&0xff,20);
		}
		String LoadStr=getResources().getString(R.string.now_loading);
		XCenterString(g,112,LoadStr);
		if( iSys[_SCENESTART] == 0 ) {
			readGrp(iSys[_LOADGRP]);
			iSys[_LOADGRP]++;
			if( iSys[_LOADGRP] > 8 ) {
				try {
					FileInputStream file=getContext().openFileInput("save_pukapu.bin");
					BufferedInputStream in=new BufferedInputStream(file);
					// If the file is missing, the exception is printed and scratchpad stays all
					// zero, so every score reads as 0.
					in.read(scratchpad);
					in.close();
					System.gc();
					file.close();
				} catch(Exception e) {
					e.printStackTrace();	
				}
				// Reads 15 ints from byte offsets 8 through 64; only the first ten offsets are
				// written by Hiscore.
				for(int c=0;c<15;c++){
					hiscore[c]=get(4*c+SAVE_HISCORE1);
				}
				iSys[_GAMEMODE] = TITLE;
				iSys[_SCENESTART] = 0;
			}
		}
	}
	/**
	 * Ranking screen: twelve 20-pixel sky bands, the scrolling ground, and rank and score columns
	 * right-aligned 60 pixels either side of centre.
	 */
	private void Loop_Ranking() {
		for(int c=0;c<12;c++) {
			setColor(g, 255-c*2, 255-c*10, 255);
			fillRect(g, 0, c*20, getWidth(), 20);
		}
		// Three 240-wide copies at 0, 240 and 480, minus an offset of 0 to 238, cover the full
		// 400-pixel width for any offset.
		drawImage(g, Img[0], 0-iSys[_SCRX], 168, 0, 56, 240, 72);
		drawImage(g, Img[0], 240-iSys[_SCRX], 168, 0, 56, 240, 72);
		drawImage(g, Img[0], 480-iSys[_SCRX], 168, 0, 56, 240, 72);
		XCenterString(g,16,"RANKING");
		for(int c=0;c<10;c++) {
			PutStrR(g,offs.getWidth()/2-60,c*16+40,""+(c+1));
			PutStrR(g,offs.getWidth()/2+60,c*16+40,""+hiscore[c]);
		}
		drawImage(g, Img[0], 0, 216, 72, 144, 72, 24);
		iSys[_SCRX]+=2;if (iSys[_SCRX]>=240) iSys[_SCRX]=0;
		// The bottom-left button area is checked in logical units scaled to screen pixels; it
		// returns to the title and clears the touch.
		if(Tx<60*scalex&&Ty>224*scaley) {
			iSys[_GAMEMODE] = TITLE;
			iSys[_SCENESTART] = 0;
			Tx=-1;Ty=-1;	
		}
	}
	private void Loop_Title() {
		// Runs once per title visit; it clears any touch left over from the previous scene.
		if( iSys[_SCENESTART] == 0 ) {
		    Tx=-1;Ty=-1;
			iSys[_KCFG_MENU] = 0;
			iSys[_SCENESTART] = 1;
		}
		for(int c=0;c<12;c++) {
			setColor(g, 255-c*2, 255-c*10, 255);
			fillRect(g, 0, c*20, getWidth(), 20);
		}
		drawImage(g, Img[0], 0-iSys[_SCRX], 168, 0, 56, 240, 72);
		drawImage(g, Img[0], 240-iSys[_SCRX], 168, 0, 56, 240, 72);
		drawImage(g, Img[0], 480-iSys[_SCRX], 168, 0, 56, 240, 72);

		drawImage(g, Img[1], offs.getWidth()/2-120, 16);
		drawImage(g, Img[0], offs.getWidth()/2-60, 128, 0, 168, 120, 24);
		drawImage(g, Img[0], offs.getWidth()/2-60, 168, 120, 168, 120, 24);
		// Horizontal bounds are screen pixels around the view's centre, while vertical bounds are
		// logical rows scaled by scaley.
		if(Tx>getWidth()/2-80&&Tx<getWidth()/2+80&&Ty>128*scaley&&Ty<152*scaley) {
			iSys[_GAMEMODE] = PLAY;
			iSys[_SCENESTART] = 0;
			Tx=-1;Ty=-1;	
			
		} else if(Tx>getWidth()/2-80&&Tx<getWidth()/2+80&&Ty>168*scaley&&Ty<192*scaley) {
			iSys[_GAMEMODE] = RANKING;
		} else if(Tx<60*scalex&&Ty>224*scaley) {
			// Opens a web page in another app; any failure, including a context that is not an
			// Activity, is ignored.
			try {
				Intent i = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse("http://games.example/game/jm.php"));
				Activity activity=(Activity)getContext();
				activity.startActivity(i);
			} catch( Exception e ) {}
			Tx=-1;Ty=-1;
		}
		iSys[_SCRX]+=2;if (iSys[_SCRX]>=240) iSys[_SCRX]=0;
	}
	/**
	 * Serves both PLAY and GAMEOVER; the score display and bottom-left exit at the end run in
	 * both.
	 */
	private void Loop_Game() {
		if (iSys[_GAMEMODE]==PLAY) {
			if( iSys[_SCENESTART] == 0 ) {
				//初期化
				setColor(g,0,0,0);
				for(int c=0;c<20;c++) ty[c] = 240;
				for(int c=0;c<5;c++) scy[c] = 240;
				zanki=3;
				iSys[_SCORE]=0;
				sx=0;sy=112;
				iSys[_NEXTENEMY] = 0;
				_Time2 = System.currentTimeMillis();
				System.currentTimeMillis();
				iSys[_SCENESTART] = 1;
			}
			for(int c=0;c<12;c++) {
				setColor(g, 255-c*2, 255-c*10, 255);
				fillRect(g, 0, c*20, getWidth(), 20);
			}
			drawImage(g, Img[0], 0-iSys[_SCRX], 168, 0, 56, 240, 72);
			drawImage(g, Img[0], 240-iSys[_SCRX], 168, 0, 56, 240, 72);
			drawImage(g, Img[0], 480-iSys[_SCRX], 168, 0, 56, 240, 72);
			iSys[_NEXTENEMY]++;
			for(int c=0;c<15;c++) {
				// A free slot spawns with a 1-in-20 chance per frame, but only after more than 7
				// frames since the last spawn. Resetting the counter stops further spawns in the
				// same pass. New obstacles get y 0–175 and speed 2–5.
				if( Rand(20)==0 && ty[c] == 240 && iSys[_NEXTENEMY] > 7) {
					tx[c] = offs.getWidth();
					ty[c] = Rand(176);
					tz[c] = Rand(4) + 2;
					iSys[_NEXTENEMY] = 0;
				}
			}
			for(int c=0;c<5;c++) {
				// Pickups have no spacing limit; a free slot fills with a 1-in-20 chance each
				// frame.
				if( Rand(20)==0 && scy[c] == 240) {
					scx[c] = offs.getWidth();
					scy[c] = Rand(176);
					scz[c] = Rand(3);
				}
			}
			for(int c=0;c<15;c++) {
				if(ty[c] != 240){
					// Overlap of inset boxes: the player spans x 8–24 and y 10–24 of its cell, and
					// the obstacle spans 4–28 on both axes.
					if( sy+24>=ty[c]+4 && sy+10<=ty[c]+28 &&
						sx+24>=tx[c]+4 && sx+ 8<=tx[c]+28 ){
						// A hit clears every obstacle and moves the pickups off screen before the
						// player is reset to the left edge.
						for(int y=0;y<15;y++) {
							tx[y] = -32;
							ty[y] = 240;
						}
						for(int y=0;y<5;y++) {
							scx[y] = -32;
							scy[y] = -32;
						}
						sx=0;sy=112;
						zanki--;
						if (zanki==0) {
							Hiscore(iSys[_SCORE]);
							iSys[_GAMEMODE]=GAMEOVER;
							return;
						}
						// Ends the obstacle pass for this frame, since every slot was just
						// cleared.
						break;
					} else {
						tx[c]-=tz[c];
						if(tx[c]<-32) {
							tx[c] = getWidth();
							ty[c] = 240;
							// Each obstacle that scrolls past the left edge scores 10.
							iSys[_SCORE]+=10;
						}
					}
				}
			}
			for(int c=0;c<5;c++) {
				if(scy[c] != 240){
					if( sy+32-4>=scy[c] && sy+16-10<=scy[c]+24 &&
						sx+32-4>=scx[c] && sx     +4<=scx[c]+24 ){
						// Kinds 0, 1 and 2 are worth 10, 50 and 100.
						if (scz[c]==0) iSys[_SCORE]+=10;
						if (scz[c]==1) iSys[_SCORE]+=50;
						if (scz[c]==2) iSys[_SCORE]+=100;
						scx[c] = getWidth();
						scy[c] = 240;
					} else {
						scx[c]-=scz[c];
						if(scx[c]<-16) {
							scx[c] = getWidth();
							scy[c] = 240;
						}
					}
				}
			}
			// Tilt steering: each axis moves up to 4 pixels per frame, one more per 0.25 beyond
			// the dead zone. acceleration[0] rests in a 3.5–4.5 band, so the device is held
			// tilted. Example: acceleration[1] 1.1 gives sx+3. x clamps to 0–208 and y to 0–176.
			if(sensorManager!=null) {
				if (acceleration[1]<-0.5f) { sx--; if (acceleration[1]<-0.75f) {sx--;if (acceleration[1]<-1.0f) {sx--; if (acceleration[1]<-1.25f) sx--;}}
				if (sx<0) sx=0;}
				if (acceleration[1]>0.5f) { sx++; if (acceleration[1]>0.75f) {sx++;if (acceleration[1]>1.0f) {sx++; if (acceleration[1]>1.25f) sx++;}}
				if (sx>208) sx=208;}
				if (acceleration[0]<3.5f) { sy--; if (acceleration[0]<3.25f) {sy--;if (acceleration[0]<3.0f) {sy--; if (acceleration[0]<2.75f) sy--;}}
				if (sy<0) sy=0;}
				if (acceleration[0]>4.5f) { sy++; if (acceleration[0]>4.75f) {sy++;if (acceleration[0]>5.0f) {sy++; if (acceleration[0]>5.25f) sy++;}}
				if (sy>(240-32*2)) sy=(240-32*2);}
			}

			// count below 10 picks the first animation cell, otherwise the second: cells 2/3 for
			// obstacles and 0/1 for the player.
			for(int c=0;c<20;c++) {
				if(ty[c] != 240) {
					if(count<10) {
						GrPtn(g,0,32,32,tx[c],ty[c],2);
					} else {
						GrPtn(g,0,32,32,tx[c],ty[c],3);
					}
				}
			}
			for(int c=0;c<5;c++) {
				if(scy[c] != 240) {
					GrPtn(g,0,24,24,scx[c],scy[c],17+scz[c]);
				}
			}
			// Life icons are drawn right to left, 24 pixels apart, from x 368.
			for(int c=0;c<zanki;c++) {
				GrPtn(g,0,32,32,368-c*24,208,0);
			}
			if(count<10) {
				GrPtn(g,0,32,32,sx,sy,0);
			} else {
				GrPtn(g,0,32,32,sx,sy,1);
			}

			setColor(g,0x40,0x40,0x40);
			_Time3= System.currentTimeMillis();
			if (_Time3-_Time2 >= 1000) {
				_Time2=_Time3;
			}
			// count cycles 0 to 20, so each animation cell stays up for about ten frames.
			count++;
			if (count>20) count=0;
		} else if(iSys[_GAMEMODE]==GAMEOVER) {
			for(int c=0;c<12;c++) {
				setColor(g, 255-c*2, 255-c*10, 255);
				fillRect(g, 0, c*20, getWidth(), 20);
			}
			drawImage(g, Img[0], 0-iSys[_SCRX], 168, 0, 56, 240, 72);
			drawImage(g, Img[0], 240-iSys[_SCRX], 168, 0, 56, 240, 72);
			drawImage(g, Img[0], 480-iSys[_SCRX], 168, 0, 56, 240, 72);
			// Nine 8-pixel characters are 72 wide, so subtracting 36 centres the text.
			XCString(g,offs.getWidth()/2-9*4,120,"GAME OVER");
		    if (GetKey(KEY_FIRE)==KEY_PUSH||(Tx>0&&Ty>0)) {
			  iSys[_GAMEMODE]=TITLE;iSys[_SCENESTART] = 0;
			}
		}
		iSys[_SCRX]+=2;if (iSys[_SCRX]>=240) iSys[_SCRX]=0;
		XCString(g,104,0,"SCORE");
		// The score is zero-padded to six digits; scores of one million or more print nothing.
		if (iSys[_SCORE]<10)          XCString(g,104,8,"00000"+iSys[_SCORE]);
		else if (iSys[_SCORE]<100)    XCString(g,104,8,"0000"+iSys[_SCORE]);
		else if (iSys[_SCORE]<1000)   XCString(g,104,8,"000"+iSys[_SCORE]);
		else if (iSys[_SCORE]<10000)  XCString(g,104,8,"00"+iSys[_SCORE]);
		else if (iSys[_SCORE]<100000) XCString(g,104,8,"0"+iSys[_SCORE]);
		else if (iSys[_SCORE]<1000000)XCString(g,104,8,""+iSys[_SCORE]);
		drawImage(g, Img[0], 0, 216, 72, 144, 72, 24);
		// Returning to the title with SCENESTART 0 makes the next PLAY run its setup again.
		if(Tx<60*scalex&&Ty>208*scaley) {
			iSys[_SCENESTART] = 0;
			iSys[_GAMEMODE] = TITLE;
		}

	}

	/**
	 * Returns KEY_PUSH only on the frame a key becomes pressed, KEY_HOLD while it stays pressed,
	 * and KEY_FREE otherwise.
	 */
	private int GetKey(int Key) {
	    if(KeyFlag[Key] == KEY_PUSH && KeyFlagOld[Key] != KEY_PUSH) {
	    	return   KEY_PUSH;
	    } else if(KeyFlag[Key] == KEY_PUSH && KeyFlagOld[Key] == KEY_PUSH) {
	    	return KEY_HOLD;
	    } else {
	    	return KEY_FREE;
	    }
	}

	/**
	 * Truncates each axis toward zero to one decimal: 4.37 becomes 4.3 and -0.58 becomes -0.5. The
	 * event's array is then kept as the current reading.
	 */
	public void onSensorChanged(SensorEvent event) {
		for(int i=0;i<3;i++) {
			int w=(int)(10*event.values[i]);
			event.values[i]=w/10f;
	    }
	    if (event.sensor == accelerometer) {
		      acceleration = event.values;
		}
	    invalidate();
	}
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	/**
	 * Back on the title saves and closes the Activity. In play or ranking it returns to the title
	 * and consumes the key. Any other case falls through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode!=KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
		if(iSys[_GAMEMODE]==TITLE) { save(); ((Activity) _app).finish(); }
		if(iSys[_GAMEMODE]==PLAY) { iSys[_SCENESTART] = 0;iSys[_GAMEMODE] = TITLE; return true; }
		else if(iSys[_GAMEMODE]==RANKING) { iSys[_SCENESTART] = 0;iSys[_GAMEMODE] = TITLE; return true; }
		return super.onKeyDown(keyCode, event);
	}

}
