/*
 * Shows the frames held in StaticClass.bitmapInfos, keyed "0" to "size-1", and lets the user scrub
 * through them with a horizontal drag. The touch listener moves currIndex, and doChange posts a
 * message so the handler draws that frame and the counter. The ok button copies every frame's
 * cache file into a fresh folder on a background thread and then opens ListActivity. The upload
 * button opens CloudActivity, or LoginActivity when not logged in. The intent extras type and flag
 * decide which of these buttons stay visible.
 */
package cn.wellevex.camera3d;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.BitmapClass;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class PreviewActivity extends BaseActivity
{
	String tag="PreviewActivity";
	ImageView btn_cancel,btn_ok;
	ImageView img_preview;
	TextView txt_count;
	TextView btn_upload;
	String[] files;
	
	/**
	 * Index into bitmapInfos; the drag code wraps it so it stays within 0 to size-1.
	 */
	int currIndex=0;
	/**
	 * Stays false until onCreate has finished setting up, so touches that come earlier are
	 * swallowed.
	 */
	boolean isImgReady=false;
	/**
	 * Position where the drag started, and the latest position while the finger moves.
	 */
	float e1x=0,e1y=0,e2x=0,e2y=0;
	/**
	 * Drag offset at which the last frame step happened, kept apart for drags to the right and to
	 * the left; cleared on down and up.
	 */
	float oldLeft=0,oldRight=0;
	
	String SAVE_PATH="";
	int screenWidth=0,screenHeight=0;
	String type="";
	String flag="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		
		mContext=PreviewActivity.this;
		settingHelper=new SettingHelper(mContext);
		
		try
		{
			Intent intent=getIntent();
			type=intent.getStringExtra("type");
			flag=intent.getStringExtra("flag");
			// A missing or empty type is treated as "0", which hides the upload button further
			// down.
			if(type==null||type.equalsIgnoreCase(""))
			{
				type="0";
			}
			
			Display display=getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics=new DisplayMetrics();
			display.getMetrics(metrics);
			screenWidth=metrics.widthPixels;
			screenHeight=metrics.heightPixels;
			
			// The path ends in a slash, so the task folders built later are appended straight onto
			// it.
			SAVE_PATH=mContext.getExternalFilesDir("files").getAbsolutePath()+"/";
			File file=new File(SAVE_PATH);
			if (!file.exists()) 
			{
				file.mkdirs();
			}
			
			img_preview=(ImageView)findViewById(R.id.img_preview);
			img_preview.setOnTouchListener(new View.OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					// While not ready the event is consumed and currIndex is left alone.
					if(!isImgReady)
					{
						return true;
					}
					
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							e1x=event.getX();
							e1y=event.getY();
							oldLeft=0;
							oldRight=0;
							break;
						case MotionEvent.ACTION_MOVE:
							e2x=event.getX();
							e2y=event.getY();
							// every 8px of horizontal drag steps one frame forward or back
							float movedX=e2x-e1x,movedY=e2y-e1y;
							// Example: dragging right, movedX 9 passes 0+8, so the frame steps
							// forward and oldRight becomes 9. At 18 it passes 17 and steps again.
							// Moving back to 9 is below 18-8, so it steps back, and the frame
							// follows each change of direction within one drag.
							if(movedX>0)
							{
								if(movedX>oldRight+8)
								{
									oldRight=movedX;
									currIndex++;
									// Only one step is taken per move, so subtracting size always
									// brings an index of size back to 0.
									if(currIndex>=StaticClass.bitmapInfos.size())
									{
										currIndex-=StaticClass.bitmapInfos.size();
									}
								}
								else if(movedX<oldRight-8)
								{
									oldRight=movedX;
									currIndex--;
									if(currIndex<0)
									{
										currIndex=StaticClass.bitmapInfos.size()-1;
									}
								}
							}
							else if(movedX<0)
							{
								// This mirrors the right-hand case: movedX -9 is below 0-8, so the
								// frame steps back, and the index wraps from -1 to the last frame.
								if(movedX<oldLeft-8)
								{
									oldLeft=movedX;
									currIndex--;
									if(currIndex<0)
									{
										currIndex=StaticClass.bitmapInfos.size()-1;
									}
								}
								else if(movedX>oldLeft+8)
								{
									oldLeft=movedX;
									currIndex++;
									if(currIndex>=StaticClass.bitmapInfos.size())
									{
										currIndex-=StaticClass.bitmapInfos.size();
									}
								}
							}
							// Runs on every move, even when no step was taken; the handler then
							// just redraws the same frame.
							doChange();
							break;
						case MotionEvent.ACTION_UP:
							e1x=0;
							e1y=0;
							e2x=0;
							e2y=0;
							oldLeft=0;
							oldRight=0;
							break;
					}
					return false;
				}
			});
			
			btn_cancel=(ImageView)findViewById(R.id.btn_cancel);
			btn_cancel.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					try
					{
						MessageBox("取消保存");
						finish();
					}
					catch (Exception e)
					{
						Logs.addLog(tag,e);
					}
				}
			});
			btn_ok=(ImageView)findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					try
					{
						// The user must be logged in and a VIP member before any copying starts.
						if(!StaticClass.checkLogin())
						{
							MessageBox("未登录");
							return;
						}
						if(!StaticClass.checkVip())
						{
							MessageBox("需要开通会员");
							return;
						}
						
						showDialog(mContext,"正在处理");
						new Thread()
						{
							public void run() 
							{
								try
								{
									// A random UUID names a fresh folder, so each save gets its
									// own directory.
									String taskID=UUID.randomUUID().toString();
									String taskPath=SAVE_PATH+"/"+taskID+"/";
									File file=new File(taskPath);
									if (!file.exists())
									{
										file.mkdirs();
									}
									// Relies on the keys running without gaps from "0" to
									// "size-1"; frame i is copied to i.jpg.
									for(int i=0;i<StaticClass.bitmapInfos.size();i++)
									{
										String path=StaticClass.bitmapInfos.get(String.valueOf(i)).cachePath;
										String filePath=taskPath+String.valueOf(i)+".jpg";
										// The first failed copy aborts the loop. Files already
										// copied stay in the task folder.
										if(!copyFile(path,filePath))
										{
											throw new IOException("复制失败:"+path);
										}
									}
									
									dismissDialog();
									Intent intent=new Intent(mContext, ListActivity.class);
									startActivity(intent);
									finish();
								}
								catch (Exception e)
								{
									Logs.addLog(tag,e);
									dismissDialog();
									MessageBox("保存失败");
								}
							}
						}.start();
					}
					catch (Exception e)
					{
						Logs.addLog(tag,e);
					}
				}
			});
			
			txt_count=(TextView)findViewById(R.id.txt_count);
			
			// Scales the preview to full screen width while keeping the first frame's aspect
			// ratio. For example, width 1080 with a 1600x1200 bitmap gives 1080*1200/1600 = 810.
			// Multiplying first keeps integer division from losing precision.
			if(StaticClass.bitmapInfos.size()>0)
			{
				Bitmap bmp=StaticClass.bitmapInfos.get(String.valueOf(0)).bitmapCache;
				int h=screenWidth*bmp.getHeight()/bmp.getWidth();
				ViewGroup.LayoutParams lp=img_preview.getLayoutParams();
				lp.height=h;
				img_preview.setLayoutParams(lp);
			}
			
			btn_upload=(TextView)findViewById(R.id.btn_upload);
			btn_upload.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					try
					{
						Intent intent;
						// Both branches close this screen after starting the next one.
						if(!StaticClass.checkLogin())
						{
							intent=new Intent(mContext, LoginActivity.class);
						}
						else
						{
							intent=new Intent(mContext, CloudActivity.class);
							intent.putExtra("flag",flag);
						}
						startActivity(intent);
						finish();
					}
					catch (Exception e)
					{
						Logs.addLog(tag,e);
					}
				}
			});
			
			// Type "1" hides cancel and ok. Any value other than "0" or "1" leaves every button
			// visible.
			switch (type)
			{
				case "0":
					btn_upload.setVisibility(View.GONE);
					break;
				case "1":
					btn_cancel.setVisibility(View.GONE);
					btn_ok.setVisibility(View.GONE);
					break;
			}
			
			// An empty flag hides upload regardless of type, because CloudActivity is handed this
			// flag.
			if(flag==null||flag.equalsIgnoreCase(""))
			{
				btn_upload.setVisibility(View.GONE);
			}
			
			// Enables touch, then shows frame 0 through the handler.
			isImgReady=true;
			doChange();
		}
		catch (Exception e)
		{
			Logs.addLog(tag,e);
		}
	}
	
	/**
	 * Returns true only when src exists and was read to the end. It returns false when src is
	 * missing or any exception is thrown.
	 */
	private boolean copyFile(String src,String dst)
	{
		try
		{
			InputStream in=null;
			FileOutputStream out=null;
			File f=new File(src);
			if (f.exists())
			{
				File f2=new File(dst);
				if (!f2.exists())
				{
					f2.createNewFile();
				}
				in=new FileInputStream(src);
				out=new FileOutputStream(dst);

				// Copies in chunks of 1444 bytes; bytesum is the running total printed after each
				// chunk.
				byte[] buf=new byte[1444];
				int bytesum=0;
				int byteread=0;
				while ((byteread=in.read(buf))!=-1) 
				{
					bytesum+=byteread;
					System.out.println(bytesum);
					out.write(buf,0,byteread);
				}
				in.close();
				out.close();
				return true;
			}
		}
		catch (Exception e)
		{
			Logs.addLog(tag,e);
		}
		return false;
	}
	
	/**
	 * Built during the activity's construction, so handleMessage runs on that thread's looper and
	 * can touch the views.
	 */
	Handler handler=new Handler()
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			try
			{
				switch(msg.what)
				{
					case 0:
						if(StaticClass.bitmapInfos.size()==0)
						{
							MessageBox("无数据");
							return;
						}
						BitmapClass bitmapClass=StaticClass.bitmapInfos.get(String.valueOf(currIndex));
						img_preview.setImageBitmap(bitmapClass.bitmapCache);
						// The counter is one-based: index 2 of 5 frames shows "3/5".
						txt_count.setText((currIndex+1)+"/"+StaticClass.bitmapInfos.size());
						break;
					case 1:
						if(StaticClass.bitmapInfos.size()==0)
						{
							MessageBox("无数据");
							return;
						}
						img_preview.setImageBitmap(StaticClass.bitmapInfos.get("0").bitmapCache);
						break;
				}
			}
			catch (Exception e)
			{
				Logs.addLog(tag,e);
			}
		}
	};
	/**
	 * Posts the redraw instead of drawing here, so the touch listener never sets the image
	 * directly.
	 */
	private void doChange()
	{
		Message msg=new Message();
		msg.what=0;
		handler.sendMessage(msg);
	}
}
