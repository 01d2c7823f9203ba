/*
 * Provides the shared static toolkit for a MIDP game, all of it working on static fields that its
 * methods share. It packs values into a little-endian byte buffer that is stored as a single
 * RecordStore record, and reads them back off the end of that buffer, so reads must come in the
 * reverse order of the writes. It loads resources as bytes, cp1251 or UTF-16LE text, line arrays
 * or '='-separated tables, and word-wraps text to a pixel width. Interactive screens follow a
 * create, run, dispose order: createVertMenu then vmRun for menus, and listCreate then listRun for
 * scrolling text, with the key handlers setting key, keyP and keyR for the loops to consume.
 * initUniver must run first because the font, screen size and game reference come from it, and
 * uni_start must run before listLoadText calls load_string and sorter through uni.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Uni  {
	
	/**
	 * Frame timestamps in milliseconds, written by timer1 and timer2 to pace the run loops.
	 */
	static long				timerT1,timerT2;
	/**
	 * Instance created by uni_start; listLoadText reaches the instance methods load_string and
	 * sorter through it.
	 */
	public static Uni		uni;
	
	static Game				game=null;
	
	/**
	 * Screen size set by initUniver; every drawing helper restores the clip to this full-screen
	 * rectangle when it finishes.
	 */
	static int width,height;
	/**
	 * Uses the same 48-bit linear congruential step as java.util.Random: multiply, add 11, mask to
	 * 48 bits, then return the top bits of the state. Example: with bits=8 the result is
	 * rndSeed>>>40, a value from 0 to 255.
	 */
	protected static final synchronized int rndNext(int bits) {
		   rndSeed=rndSeed*25214903917L+11&0xffffffffffffL;
		   return (int)(rndSeed>>>48-bits);
		}
	/**
	 * Scrambles the seed the way java.util.Random does: XOR with the multiplier, then keep the low
	 * 48 bits.
	 */
	public static final synchronized void rndSetSeed(long seed){
		rndSeed=(seed^0x5deece66dL)&0xffffffffffffL;
	}
	static long rndSeed;
	/**
	 * Returns null without consuming anything when fewer than size bytes remain. The array is
	 * filled from its last index down because each getFromRms(false) pops from the end of the
	 * buffer, which restores the order getByteArr(boolean[]) wrote. The flag argument only selects
	 * this overload.
	 */
	public static final boolean[] getFromRms(boolean flag, int size)
	{
		if(size>rmsPos) return null;
		boolean[] res=new boolean[size];
		for(int i=size-1;i>=0;i--) res[i]=getFromRms(false);
		return res;
	}

	/**
	 * Pops one byte; any non-zero byte is true. An exhausted buffer yields the default 0, which
	 * reads as false.
	 */
	public static final boolean getFromRms(boolean flag)
	{
		return getFromRms((byte) 0)!=0;
	}


	public static int abs(int n)
	{
		return n>=0?n:-n;
	}
	/**
	 * Frame counter advanced once per listRun frame. drawArrow checks its low four bits, so a
	 * flagged arrow is shifted for the values 9 to 15 of every 16 frames.
	 */
	private static int cArrow=0;
	static int 		curLoad=0;
	static int 		ltd,ltr;
	static int 		lth,ltu,ltl;
	static int 		maxWidthString;
	static int 		aString=0;
	private static final int 	dArrow=2;

	final static byte 	ARR_UP=0,ARR_DOWN=1,ARR_LEFT=2,ARR_RIGHT=3;
	/**
	 * Side length of the drawn arrows and the default size of the scroll thumb; listCreate also
	 * adds it to the right margin.
	 */
	static int			arrSize=7;
	static int	arrColor1=Game.RED;
	static int	arrColor2=Game.YELLOW;
	/**
	 * One-shot shift for the list arrows; listRun sets it to ±2 and drawArrow applies it once to
	 * the arrow pointing the same way, then clears it.
	 */
	static int arrMoveOffset;
	/**
	 * Navigation copies this into deltaArrowOffset, positive when moving down and negative when
	 * moving up.
	 */
	static int valueOffsetArrow=2;
	/**
	 * The image holds three equal frames side by side: left cap, middle tile and right cap. Each
	 * is shown by clipping to cw and offsetting the draw.
	 */
	static void drawBack(Graphics g, Image img, int x, int y, int w){
		// Example: a 30-pixel-wide image gives cw=10; with x=0 and w=50 the left cap covers 0..9,
		// middle tiles start at 10, 20, 30 and 40, and the right cap is redrawn over 40..49.
		if(img==null) return;
		int cw=img.getWidth()/3;
		int ch=img.getHeight();
		g.setClip(x,y,cw,ch);
		g.drawImage(img,x, y,POS_LEFT_TOP);
		// Each middle tile draws the image cw pixels to the left, so that the middle frame falls
		// inside the clip at xx.
		for(int xx=x+cw;xx<x+w; xx+=cw)
			{
				if(xx+cw>=x+w) g.setClip(xx,y,cw-(x+w-xx+cw),ch);
				else g.setClip(xx,y,cw,ch);
				g.drawImage(img,xx-cw, y,POS_LEFT_TOP);
			}
		// The right cap is clipped to the last cw pixels and drawn over any middle tile that
		// reached that area.
		g.setClip(x+w-cw,y,cw,ch);
		// Drawing at x+w-3cw puts the third frame, which starts at 2cw in the image, exactly at
		// x+w-cw.
		g.drawImage(img,x+w-(cw<<1)-cw, y,POS_LEFT_TOP);
		g.setClip(0,0,width,height);
	}
	
	/**
	 * Vertical counterpart of drawBack: the image holds top, middle and bottom frames stacked,
	 * each ch pixels high.
	 */
	static void drawConsoleBack(Graphics g, Image img, int x, int y, int h){
		if(img==null) return;
		// h is raised to at least the image height, so the top and bottom caps always fit without
		// overlapping.
		if(h<img.getHeight()) h=img.getHeight();
		int cw=img.getWidth();
		int ch=img.getHeight()/3;
		g.setClip(x,y,cw,ch);
		g.drawImage(img,x, y,POS_LEFT_TOP);
		for(int yy=y+ch;yy<y+h-ch; yy+=ch)
			{
				// The last middle tile is cut to end at y+h-ch, where the bottom cap begins, so it
				// does not cover the cap.
				if(yy+ch>=y+h-ch) g.setClip(x,yy,cw,ch-(yy+ch-(y+h-ch)));
				else g.setClip(x,yy,cw,ch);
				g.drawImage(img,x, yy-ch,POS_LEFT_TOP);
			}
		g.setClip(x,y+h-ch,cw,ch);
		// Drawing at y+h-3ch puts the third frame at the bottom ch rows, which the clip exposes.
		g.drawImage(img,x, y+h-(ch<<1)-ch,POS_LEFT_TOP);
		g.setClip(0,0,width,height);
	}

	static void drawLoaderBar(Graphics g, Image img, int x, int y, int h, int h_full){
		if(img==null) return;
		int cw=img.getWidth();
		int ch=img.getHeight()/3;
		// H is the unfilled height. Example: h=100 and h_full=30 give H=70, so rows y..y+69 use
		// the middle frame and rows y+70..y+99 use the bottom frame.
		int H=h-h_full;
		// The top frame is drawn as a cap just above y, outside the h rows that the bar covers.
		g.setClip(x,y-ch,cw,ch);
		g.drawImage(img,x, y-ch,POS_LEFT_TOP);
		// the unfilled part uses the middle frame, the filled rest the bottom frame
		for(int yy=y;yy<y+H; yy+=ch)
			{
				if(yy+ch>=y+H) g.setClip(x,yy,cw,ch-(yy+ch-y-H));
				else g.setClip(x,yy,cw,ch);
				g.drawImage(img,x, yy-ch,POS_LEFT_TOP);
			}
		for(int yy=y+H;yy<y+h; yy+=ch)
			{
				if(yy+ch>=y+h) g.setClip(x,yy,cw,ch-(yy+ch-y-h));
				else g.setClip(x,yy,cw,ch);
				// Shifting the image up by 2ch exposes the bottom frame in the clip at yy.
				g.drawImage(img,x, yy-(ch<<1),POS_LEFT_TOP);
			}
		g.setClip(0,0,width,height);
	}

	final static int aFlower=3;

	/**
	 * Drops the list text and the cheat flags; listCreate allocates both again.
	 */
	public static void disposeList()
	{
	listStr=null;     
	listCheat=null;   
	}
	/**
	 * Save buffer. During writing rmsPos is the count of bytes written; after loadRms it is the
	 * count still unread, and every getFromRms pops from that position backwards.
	 */
	static byte[] rms;
	static int rmsPos=0;
	/**
	 * Applies a rolling XOR key that starts at the low byte of sor and rises by one per byte,
	 * wrapping 255 to 0. Example: sor=0x1FE uses keys 0xFE, 0xFF, 0x00 and so on.
	 */
	private static final byte[] deXor(byte[] m, int sor){
		int len=m.length;
		sor&=0xff;
		for(int n=0; n<len; n++) {
			m[n]^=sor; 
			sor=sor<0xff?sor+1:0;
			}
		return m;
}
	public static final boolean addToRms(byte[] value)
	{
	// rms must already exist from createRms or loadRms. When value does not fit, nothing is
	// written and false is returned.
	if(rms.length-rmsPos<value.length) return false;
	for(int i=0, cur=rmsPos; i<value.length; i++, cur++) rms[cur]=value[i];
	rmsPos+=value.length;
	return true;
	} 
	/**
	 * Allocates a fresh zeroed buffer and resets the write position. A negative size throws
	 * NegativeArraySizeException, which is caught here and gives false.
	 */
	public static final boolean createRms(int size)
	{
	try
		{
		// The old buffer is released before the new one is allocated.
		rms=null;
		rms=new byte[size];
		rmsPos=0;
		return true;
		}
	catch(Exception ex)
		{
		return false;
		}
	}
	public static final void disposeRms()
	{
	rms=null;
	rmsPos=0;
	}
	/**
	 * Keeps the store at a single record. If one already exists, the store is deleted and
	 * recreated so the new data is again record 1, the id loadRms reads. The whole rms.length is
	 * written, including any bytes past rmsPos.
	 */
	public static final boolean saveRms(String rmsName){
		if(rms==null) return false;
		RecordStore rs=null;
		boolean res=false;
		try {
			rs = RecordStore.openRecordStore(rmsName, true);
			if (rs.getNumRecords()==1){
				rs.closeRecordStore();
				if (RecordStore.listRecordStores() != null){
					RecordStore.deleteRecordStore(rmsName);
				}
				rs = RecordStore.openRecordStore(rmsName, true);
			}
			rs.addRecord(rms,0,rms.length);
			rs.closeRecordStore();
			res=true;
		} catch (Exception ex) {
			// rs can still be null when openRecordStore itself failed; the inner catch absorbs
			// that.
			try { rs.closeRecordStore(); } catch (Exception e) {}
			rs=null;
		}
		rs=null;
		return res;
	}

	/**
	 * Opens or creates the store and reads record 1 into a new buffer of size bytes. rmsPos is
	 * then set to the full length, ready for popping. With no record, rms stays null and false is
	 * returned. On any failure, such as a record larger than size, the store is overwritten with a
	 * zeroed buffer of size bytes and rms is left null.
	 */
	public static final boolean loadRms(String rmsName, int size){
		RecordStore rs=null;
		boolean res=false;
		rms=null;
		try {
			rs = RecordStore.openRecordStore(rmsName, true);
			if (rs.getNumRecords()==1){
				createRms(size);
				rs.getRecord(1,rms,0);
				// rms is null here only if createRms failed.
				rmsPos=rms==null?0:rms.length;
				res=true;
			}
			
			rs.closeRecordStore();
		} catch (Exception ex) {
			try { rs.closeRecordStore(); } catch (Exception e) {}
			createRms(size);
			saveRms(rmsName);
			disposeRms();
		}
		rs=null;
		return res;
	}
	/**
	 * The getByteArr overloads produce the little-endian layouts that the matching getFromRms
	 * overloads decode.
	 */
	public static final byte[] getByteArr(byte value)
	{
		byte res[]={value};
		return res;
	}
	/**
	 * Uses the platform default encoding and stores no length, so the reader must know the byte
	 * count and use getFromRms(byte, int).
	 */
	public static byte[] getByteArr(String text)
	{
		return text.getBytes();
	}
	public static final byte[] getByteArr(boolean value)
	{
		byte res[]={(byte)(value?1:0)};
		return res;
	}
	/**
	 * Stores the value as two little-endian bytes; negatives are first mapped to 0..65535 by
	 * adding 0x10000. Example: -2 becomes 65534, giving b1=255 and b0=254.
	 */
	public static final byte[] getByteArr(short value)
	{
		long usi=value>=0?value:0x10000+value;
		int b1=(int)(usi/0x100);
		int b0=(int)(usi-b1*0x100);
		byte res[]={(byte)b0, (byte)b1};
		return res;
	}
	/**
	 * Same two-byte layout as the short version, so only values in -32768..32767 come back
	 * unchanged through getFromRms(int).
	 */
	public static final byte[] getByteArr(int value)
	{
		long usi=value>=0?value:0x10000+value;
		int b1=(int)(usi/0x100);
		int b0=(int)(usi-b1*0x100);
		byte res[]={(byte)b0, (byte)b1};
		return res;
	}
	/**
	 * Splits the value into four little-endian bytes by division. Non-negative values below 2^32
	 * round-trip through getFromRms(long). Example: 0x01020304 gives {4,3,2,1}.
	 */
	public static final byte[] getByteArr(long value)
	{
		long b3=(int)(value/0x1000000L);
		value-=b3*0x1000000L;
		long b2=(int)(value/0x10000L);
		value-=b2*0x10000L;
		long b1=(int)(value/0x100L);
		long b0=(int)(value-b1*0x100L);
		byte res[]={(byte)b0, (byte)b1, (byte)b2, (byte)b3};
		return res;
	}
	public static final byte[] getByteArr(boolean[] value)
	{
		byte res[]=new byte[value.length];
		for(int i=0; i<value.length; i++)
			{
			res[i]=(byte)(value[i]?1:0);
			}
		return res;
	}
	/**
	 * Elements are written in index order; getFromRms(short, int) pops them back from the last
	 * index to the first.
	 */
	public static final byte[] getByteArr(short[] value)
	{
		byte res[]=new byte[value.length<<1];
		for(int i=0, cur=0; i<value.length; i++, cur+=2)
			{
			byte b[]=getByteArr(value[i]);
			res[cur]=b[0];
			res[cur+1]=b[1];
			}
		return res;
	}
	public static final byte[] getByteArr(int[] value)
	{
		byte res[]=new byte[value.length<<1];
		for(int i=0, cur=0; i<value.length; i++, cur+=2)
			{
			byte b[]=getByteArr(value[i]);
			res[cur]=b[0];
			res[cur+1]=b[1];
			}
		return res;
	}
	/**
	 * Four bytes per element, in the layout of getByteArr(long).
	 */
	public static final byte[] getByteArr(long[] value)
	{
		byte res[]=new byte[value.length<<2];
		for(int i=0, cur=0; i<value.length; i++, cur+=4)
			{
			byte b[]=getByteArr(value[i]);
			res[cur]=b[0];
			res[cur+1]=b[1];
			res[cur+2]=b[2];
			res[cur+3]=b[3];
			}
		return res;
	}
	/**
	 * Maps a negative 16-bit value to its unsigned form. Example: -1 gives 65535.
	 */
	public static final long asm(int value)
	{
		return value>=0?value:0x10000+value;
	}
	public static final int asm(byte value)
	{
		return value&0xff;
	}
	/**
	 * Pops the last byte. flag is returned as the default once the buffer is empty.
	 */
	public static final byte getFromRms(byte flag)
	{
		if(rmsPos==0) return flag;
		rmsPos--;
		return rms[rmsPos];
	}   
	/**
	 * Copies the last size bytes as one block in their stored order, so no per-element reversal is
	 * needed. Returns null when fewer than size bytes remain.
	 */
	public static final byte[] getFromRms(byte flag, int size)
	{
		if(size>rmsPos) return null;
		byte[] res=new byte[size];
		for(int i=rmsPos-size, cur=0; cur<size; i++, cur++) res[cur]=rms[i];
		rmsPos-=size;
		return res;
	}
	/**
	 * Pops two bytes, low byte at the lower index. flag is the default when fewer than two bytes
	 * remain.
	 */
	public static final short getFromRms(short flag)
	{
		if(rmsPos<2) return flag;
		rmsPos-=2;
		short res=(short)(asm(rms[rmsPos])+256*asm(rms[rmsPos+1]));
		if(res>32767) res-=65536;
		return res;
	}
	public static final short[] getFromRms(short flag, int size)
	{
		if(size*2>rmsPos) return null;
		short[] res=new short[size];
		for(int i=size-1;i>=0;i--) res[i]=getFromRms((short)0);
		return res;
	}
	public static final int getFromRms(int flag)
	{
		if(rmsPos<2) return flag;
		rmsPos-=2;
		int res=asm(rms[rmsPos])+256*asm(rms[rmsPos+1]);
		// Maps 32768..65535 back to negatives. Example: bytes {0xFE,0xFF} give 65534, which
		// becomes -2.
		if(res>32767) res-=65536;
		return res;
	}
	public static final int[] getFromRms(int flag, int size)
	{
		if(size*2>rmsPos) return null;
		int[] res=new int[size];
		for(int i=size-1;i>=0;i--) res[i]=getFromRms(0);
		return res;
	}
	/**
	 * Pops four bytes as an unsigned 32-bit value from 0 to 2^32-1; flag is the default when fewer
	 * than four remain.
	 */
	public static final long getFromRms(long flag)
	{
		if(rmsPos<4) return flag;
		rmsPos-=4;
		long res=asm(rms[rmsPos])+256*asm(rms[rmsPos+1])+65536*asm(rms[rmsPos+2])+16777216L*asm(rms[rmsPos+3]);
		return res;
	}
	public static long[] getFromRms(long flag, int size)
	{
		if(size*4>rmsPos) return null;
		long[] res=new long[size];
		for(int i=size-1;i>=0;i--) res[i]=getFromRms(0L);
		return res;
	}

	/**
	 * Wrapped lines of the current list; index 0 is the title painted by listWindowPaint.
	 */
	static String[] listStr;
	static String listFileName;
	
	/**
	 * Anchor combinations for Graphics.drawImage and MyFont.drawString.
	 */
	static final int POS_LEFT_TOP=Graphics.LEFT|Graphics.TOP;
	static final int POS_HCENTER_TOP=Graphics.HCENTER|Graphics.TOP;
	static final int POS_RIGHT_TOP=Graphics.RIGHT|Graphics.TOP;
	static final int POS_LEFT_VCENTER=Graphics.LEFT|Graphics.VCENTER;
	static final int POS_HCENTER_VCENTER=Graphics.HCENTER|Graphics.VCENTER;
	static final int POS_RIGHT_VCENTER=Graphics.RIGHT|Graphics.VCENTER;
	static final int POS_LEFT_BOTTOM=Graphics.LEFT|Graphics.BOTTOM;
	static final int POS_HCENTER_BOTTOM=Graphics.HCENTER|Graphics.BOTTOM;
	static final int POS_RIGHT_BOTTOM=Graphics.RIGHT|Graphics.BOTTOM;
	/**
	 * Set by vmInitItems when a menu has more entries than fit on the screen.
	 */
	static boolean bMenuWithArrow;
	static boolean bListScroll;
	/**
	 * Bounds in pixels for the list scroll offset, set by listSetStartTextDY.
	 */
	static int lstMinTextY;
	static int lstMaxTextY;
	static int scrollY;
	static int scrollX;
	static int scrollH;
	static int scrollW;
	static int scrollWinH;
	static int scrollCurY;
	static int listTextH;
	static boolean listAutoMove;
	static int listWinW;
	static int listWinX;
	static int listWinY;
	static int listWinH;
	
	static int listLineAmounts;
	/**
	 * Scroll offset in 24.8 fixed point (pixels<<8); getFloat and getReal convert to and from
	 * pixels.
	 */
	static int listTextOffsetY;
	/**
	 * In 24.8 units, a maximum manual speed of 5 pixels per frame, added in steps of 1 pixel per
	 * frame; the automatic speed defaults to 1 pixel per frame.
	 */
	static final int listMaxUserSpeed=1280;
	static final int listUserSpeedDelta=256;
	static int listAutoSpeed=256;
	static int listUserSpeed;
	static int listX;
	static int listY;
	static int listW;
	static int listH;
	static boolean listNoTitle;
	static boolean listFromFile;
	/**
	 * A cheat sequence is abandoned when more than 4*KEY_DELAY = 1000 ms pass between its key
	 * presses.
	 */
	static final int KEY_DELAY=250;
	static long listLastPress;
	/**
	 * Cheat input state: 0 idle, 1 after '#', 10 to 13 after a digit that selects
	 * listCheat[listCh-10].
	 */
	static byte listCh;

	static boolean listSetDelay;
	static boolean[] listCheat;	
	
	static int		deltaScrAndLine;
	/**
	 * Loader layout values computed by createLoader from the height of splash2 and the step count.
	 */
	static int		flowerX,flowerY,flowerDX,flowerDY,flowerDeltaX,flowerConstrX,flowerWH;
	static int 		startDeltaScrLine;	
	static int   	deltaBetwScrollAndEnd=2;
	
	static final byte A_FONTS=1;
	static MyFont[] fnt;
	
	/**
	 * Draws the start prompt: splash or a red fill, two text lines meeting at three quarters of
	 * the screen height, a backing strip from emImg[2], and emImg[3] split into its left and right
	 * halves in the bottom corners.
	 */
	public static void paintActivateSound(Graphics g){
		int y,dy,w,ch,cw;
		if(Game.splashImg!=null) g.drawImage(Game.splashImg,width>>1,height,POS_HCENTER_BOTTOM);
		else{
			g.setClip(0,0,width,height);
			g.setColor(Game.RED);
			g.fillRect(0,0,width,height);
		}
		if(Game.splashFgImg!=null) g.drawImage(Game.splashFgImg,width>>1,height-fnt[0].getHeight(),POS_HCENTER_BOTTOM);
		y=height-(height>>2);
		if(Game.emImg[2]!=null){
			dy=Game.emImg[2].getHeight()>>2;
			w=fnt[0].stringWidth(Game.str[0][0])+10;
			// The strip is 10 pixels wider than the first line and is centred on the screen.
			drawBack(g, Game.emImg[2], (width-w)>>1, y-(dy<<1), w);
		}
		else dy=fnt[0].getHeight()>>1;
		fnt[0].drawString(g, Game.str[0][0], width>>1, y,POS_HCENTER_BOTTOM);
		fnt[0].drawString(g, Game.str[0][1], width>>1, y,POS_HCENTER_TOP);
		if(Game.emImg[3]!=null){
			cw=Game.emImg[3].getWidth()>>1;
			ch=Game.emImg[3].getHeight();
			g.setClip(0, height-ch, cw,ch);
			g.drawImage(Game.emImg[3],0,height,POS_LEFT_BOTTOM);
			// The right half is shown by right-aligning the whole image and clipping to its last
			// cw pixels.
			g.setClip(width-cw, height-ch, cw,ch);
			g.drawImage(Game.emImg[3],width,height,POS_RIGHT_BOTTOM);
		}
		
	}
	/**
	 * A missing resource makes dataPng null; the NullPointerException on its length falls into the
	 * catch, so null is returned.
	 */
	static final Image createImage(String fileName){
		byte[] dataPng=load_data(fileName,0,-1);
		try {return Image.createImage(dataPng,0,dataPng.length);}
		catch(Exception e) {return null;}
	}

	/**
	 * vmTime is the next time vmRun advances the button and arrow frames; vmBackX and vmBackY are
	 * the scroll offsets of vmSplash1.
	 */
	static long		vmTime;
	static int			vmBackX,vmBackY;
	static int 		vmWSoft1,vmWSoft2;
	/**
	 * Skips pos1 bytes one at a time, then reads up to razmer bytes. razmer of 0 or less means the
	 * whole resource, measured by getFileSize, which reads the stream a second time. If the stream
	 * ends early, the rest of the array stays zero. Returns null for a missing or empty resource.
	 */
	public static final byte[] load_data(String name_file, int pos1, int razmer){
		byte[] a = null;
		try{
			InputStream is = game.getClass().getResourceAsStream(name_file);
			if(is==null) return null;
			if(razmer <= 0) razmer= getFileSize(name_file);
			if(razmer > 0){
				a = new byte[razmer];
				for(int i=0; i<pos1; i++) is.read();
				for(int i=0; i < razmer; i++){
					int data=is.read();
					if(data<0) break;
					else a[i] = (byte)data;
				}
			}
			else a = null;
			is.close();
		}
		catch(Exception e){}
		return a;
	}
	public static final String[] loadString(String fileName, int maxLen){
		byte[] data=load_data(fileName,0,maxLen);
		if(data==null) return null;
		char[] dataCh=new char[data.length];
		int li;
		// cp1251 letters to unicode
		for(int i=dataCh.length-1; i>=0; i--){
			li=asm(data[i]);
			// Bytes 0xC0 to 0xFF become U+0410 to U+044F, the cp1251 Cyrillic letters. Example:
			// 0xC0 becomes U+0410. All other bytes are kept as their own code points.
			dataCh[i]=(char)(li>=0xc0 && li<=0xff?li+0x350:li);
		}
		String[] res=null;
		if(dataCh!=null){
			int dataLength=dataCh.length;
			int rowCount=0;
			// Lines are counted by '\r', so text after the last '\r' is dropped.
			for(int i=0; i<dataLength; i++) if(dataCh[i]=='\r') rowCount++;
			res=new String[rowCount];
			rowCount=0;
			// lines end with \r\n
			for(int i=0, start=0; i<dataLength; i++){
				if(dataCh[i]=='\r'){
					res[rowCount++]=new String(dataCh,start,i-start);
					start=i+2;
				}
			}
		}
		return res;
	}
	/**
	 * Each line becomes a row of fields split at '='. Empty fields stay null. Example: "a==b\r\n"
	 * gives {"a", null, "b"}.
	 */
	public static final String[][] loadStringMatrix(String fileName, int maxLen){
		byte[] data=load_data(fileName,0,maxLen);
		if(data==null) return null;
		char[] dataCh=new char[data.length];
		int li;
		for(int i=0; i<dataCh.length; i++){
			li=asm(data[i]);
			dataCh[i]=(char)(li>=0xc0 && li<=0xff?li+0x350:li);
		}
		String[][] res=null;
		if(dataCh!=null){
			int dataLength=dataCh.length;
			int rowCount=0;
			int i;
			for(i=0; i<dataLength; i++) if(dataCh[i]=='\r') rowCount++;
			res=new String[rowCount][];
			int cur=0;
			// each line holds fields separated by '='
			for(int row=0; cur<dataLength && row<rowCount; row++, cur+=2){
				int colCount=1;
				for(i=cur; i<dataLength && dataCh[i]!='\r'; i++) if(dataCh[i]=='=') colCount++;
				String[] r=new String[colCount];
				i=cur;
				int j=0;
				for(; cur<dataLength && dataCh[cur]!='\r'; cur++){
					if(dataCh[cur]=='='){
						if(i!=cur) r[j]=new String(dataCh,i,cur-i);
						i=cur+1;
						j++;
					}
				}
				if(i!=cur) r[j]=new String(dataCh,i,cur-i);
				res[row]=r;
			}
		}
		return res;
	}
	/**
	 * Only the two anchors handled below place the box; any other anc leaves x and y at 0. The box
	 * is padded on every side by the width of "a".
	 */
	public static void paintWait(Graphics g, int anc){
		int x=0;
		int y=0;
		String s=Game.str[0][8];
		int w=fnt[0].stringWidth(s);
		int h=fnt[0].getHeight();
		int delta=fnt[0].stringWidth("a");
		switch(anc){
			case Graphics.HCENTER|Graphics.BOTTOM:
				x=width>>1; 
				y=height-fnt[0].getHeight();
				break;
			case Graphics.VCENTER|Graphics.HCENTER:
				x=width>>1; 
				y=(height>>1)+(fnt[0].getHeight()>>1);
				break;
		}
		game.fillWindow(g,x-(w>>1)-delta,y-h-delta,w+(delta<<1),h+(delta<<1),0);
		fnt[0].drawString(g, s,x, y, Graphics.HCENTER|Graphics.BOTTOM);
	}
	public static void paintVertMenu(Graphics g){
        int yy,hh;
        byte ii,itemCount;
		if(vm==null) return;
		g.setClip(0,0,width,height);
		if(vmSplash!=null) g.drawImage(vmSplash, width>>1, height, Graphics.BOTTOM|Graphics.HCENTER);
		else if(!vmConsole){
			g.setColor(Game.WHITE);
			g.fillRect(0,0,width,height);
		}
		if(vmConsole){
			if(Game.menuImg!=null && Game.menuImg[5]!=null){
				// Since - binds tighter than >>, this is (width-imageWidth)>>1, which centres the
				// strip horizontally.
				drawConsoleBack(g,Game.menuImg[5],width-Game.menuImg[5].getWidth()>>1,vmYTop,vmH);
			}
		}
		else 
		if(Game.menuImg!=null){
			if(Game.menuImg[0]!=null) g.drawImage(Game.menuImg[0],0,0,POS_LEFT_TOP);
			if(Game.menuImg[1]!=null) g.drawImage(Game.menuImg[1],width>>1,height>>1,POS_HCENTER_VCENTER);
			if(Game.menuImg[2]!=null) g.drawImage(Game.menuImg[2],width,height,POS_RIGHT_BOTTOM);
		}
		// vmDYI counts the slide steps left; each paint moves vmDY by vmDDY, and the last step
		// resets the offset and ends the repaint request.
		if(vmDYI>0){
			vmDYI--;
			vmDY+=vmDDY;
			if(vmDYI==0) {vmDY=0; vmRepaint=false;}
		}
		hh=vmItemH+vmItemDY;
		yy=vmY;
		itemCount=vmItemCount;
		ii=vmFirstItem;
		// While the whole list slides, one extra row is drawn and rows are offset by vmDY; when
		// the slide goes down the screen (vmDDY>0) the extra row comes from above the first
		// visible item.
		if(vmDYI!=0 && vmMoveAll) {
			itemCount++; 
			yy-=vmDY; 
			if(vmDDY>0) {ii--; yy-=hh;}
		}
		if(vmConsole) deltaArrowOffset=0;
		// Paints the visible rows from vmFirstItem and highlights the row that equals vmItem.
		for(int i=0; i<itemCount; i++, ii++, yy+=hh) vmPaintItem(g, vmX, yy, vmW, ii, ii==vmItem);
		
	}
	/**
	 * Keys are ignored while a slide is still running. keyP=false marks that the loop has not yet
	 * consumed this key.
	 */
	public static void vmKeyPressed(int keyCode){
		if(vmDYI!=0) return;
		key=keyCode;
		keyP=false;
	}

	/**
	 * Loader state: ldrIndex of ldrCount steps done, with ldrPaint the filled height in pixels out
	 * of ldrH.
	 */
	static int lastLoad,ldrCount,ldrIndex,ldrX,ldrY,ldrW,ldrH,ldrPaintOld,ldrPaint,ldrH2;
	static boolean ldrFirstPaint;
	static Image ldrGrad,ldrSplash1,ldrSplash2,ldrSplash3;
	static String ldrString;
	static int ldrDX,ldrDY,ldrColBack;

	static int				deltaArrowOffset;
	static int				curOffsetArrow;
	static int 		vmItemDY,vmDY,vmDDY,vmDYC,vmDYI;
	static int 		vmX,vmY,vmW,vmW2,vmH,vmColPass,vmColBack,vmYTop;
	static byte 	vmIndex,vmItem;
	static Image 	vmSplash, vmSplash1, vmSplashStr;
	static byte 	vmItemCount,vmItemCount1,vmFirstItem, vmTitleIdx;
	static boolean 	vmFirstPaint, vmRepaint, vmMoveAll, vmRepaintItem, vmConsole;
	/**
	 * Menu table. A menu row holds [1] the title string, [2] the item count, [3] the saved
	 * selection and [4..] the entry ids. An entry row holds [0] its type. Type 1: [1] string, [2]
	 * enabled. Type 2 toggle: [1] option count, [2] current option, [3] enabled, [4+k] string of
	 * option k. Type 3 submenu: [1] string, [2] target menu, [3] enabled. Ids at or past vm.length
	 * are numbered items.
	 */
	static byte[][] vm;
	static int[] vmBtn;
	static byte vmBtnIdx, vmArrIdx;
	static int vmItemH;
	static int 		vmTextX=5,vmTextY,vmTextW,vmTextH;
	static int		menuGradW;
	static String[] vmStr;
	static int[] vmBack;
	static byte[][] vmcc;
	/**
	 * Stores the layout, opens menu 0 at its saved selection and sizes the visible rows through
	 * vmInitItems.
	 */
	public static void createVertMenu(byte[][] imenu, String[] ims, int x, int y, int w, int h, int itemH, int itemDY,
			int iColPass, int iColBack, Image splash, Image splash1, Image splashStr, int[] btn, boolean console)
	{
		int dh;
		vmTextY=2;
		vm=imenu;
		vmStr=ims;
		vmSplash=splash;
		vmSplash1=splash1;
		vmSplashStr=splashStr;
		vmBtn=btn;
		vmArrIdx=vmBtnIdx=0;
		vmX=x;
		vmY=vmYTop=y;
		vmW=w;
		vmW2=w>>1;
		vmH=h;
		vmItemH=itemH;
		vmItemDY=itemDY;
		vmTextW=vmW-2*vmTextX;
		vmTextH=itemH;
		vmIndex=0;
		vmItem=vm[vmIndex][3];
		vmConsole=console;
		vmColPass=iColPass;
		vmColBack=iColBack;
		vmFirstPaint=vmRepaint=true;
		// Vertically centres the text baseline within the row height.
		vmTextY=(vmItemH+fnt[0].getHeight())>>1;
		menuGradW=vmW>>2;
		vmInitItems();
		vmWSoft1=fnt[0].stringWidth(vmStr[0])+6;
		vmWSoft2=fnt[0].stringWidth(vmStr[1])+6;
		dh=itemH+itemDY;
		vmDYC=1;
		vmDYI=vmDY=0;
		vmMoveAll=false;
		// vmDDY is the slide step per frame: the row pitch divided by vmDYC, which is 1 here, so
		// one row per frame.
		vmDDY=dh/vmDYC;
		// A row pitch of 0 would give a step of 0; the step is forced to 1 instead.
		if(vmDDY==0) {vmDDY=1; vmDYC=dh;}
	}
	/**
	 * Setting vm to null makes paintVertMenu return at once.
	 */
	public static void disposeVertMenu()
	{
		vmH=vmW=0;
		vm=null;
		vmStr=null;
		vmSplashStr=vmSplash1=vmSplash=null;
		vmBtn=null;
		vmBack=null;
		vmcc=null;
	}
	/**
	 * Requests a repaint only for entries with a real string index, not for numbered items.
	 */
	public static void vmActiveItem(){if(vmStringIndex(vmItem)>=0) vmRepaintItem=true;}
	/**
	 * Returns the string index to show for a visible row, or a negative number for numbered
	 * entries. Example: with vm.length=20, id 22 gives -3, painted as vmStr[15]+" 3". Entry types
	 * other than 1 to 3 give -1.
	 */
	public static byte vmStringIndex(byte mItem)
	{
		byte cur=vm[vmIndex][mItem+4];
		byte idx=-1;
		// entries past the menu table are shown as a numbered item
		if(vm.length<=cur) return (byte)-(cur-vm.length+1);
		switch(vm[cur][0])
		{
		case 1: idx=vm[cur][1]; break;
		// A toggle shows the string of its current option.
		case 2: idx=vm[cur][vm[cur][2]+4]; break;
		case 3: idx=vm[cur][1]; break;
		}
		return idx;
	}
	/**
	 * Returns the item count stored in row vm_index.
	 */
	public static byte vmListIndex(int vm_index)
	{
		return vm[vm_index][2];
	}
	static int deltaBorder=3;
	/**
	 * Counts the rows that fit in vmH, where n rows take n*vmItemH+(n-1)*vmItemDY pixels, capped
	 * by the item count. Example: vmH=100, itemH=20, itemDY=5 fits 4 rows (95 pixels), and the
	 * block is then offset by (100-95)>>1=2.
	 */
	public static void vmInitItems(){
		vmTitleIdx=vm[vmIndex][1];
		vmItemCount1=0;
		vmFirstItem=0;
		for(int hh=-vmItemDY, dh=vmItemH+vmItemDY, itemCount=vm[vmIndex][2], i=0, vmHH=vmH; hh+dh<=vmHH && i<itemCount; hh+=dh, i++, vmItemCount1++);
		vmItemCount=vmItemCount1;
		vmY=vmYTop+((vmH-(vmItemCount1*(vmItemH+vmItemDY)-vmItemDY))>>1);
		// Scrolls the window so that the selected item is the last visible row.
		if(vmItem>=vmItemCount) vmFirstItem=(byte)(vmItem-vmItemCount+1);
		int current=vm[vmIndex][2];
		if(current>vmItemCount) {bMenuWithArrow=true;}
		else {	bMenuWithArrow=false;}
	}
	/**
	 * Disabled entries get vmColPass: type 1 reads its flag from [2], types 2 and 3 from [3].
	 */
	public static int vmItemColor(byte item)
	{
	byte cur=vm[vmIndex][item+4];
	int res=vmColBack;
	switch(vm[cur][0])
		{
		case 1: 
			if(vm[cur][2]==0) res=vmColPass; 
			break;
		case 2:
		case 3: 
			if(vm[cur][3]==0) res=vmColPass; 
			break;
		}
	return res;
	}
	/**
	 * The backing tile is menuImg[4] when active and menuImg[3] otherwise. The text is always
	 * centred on vmX+vmW2, whatever x is passed.
	 */
	public static void vmPaintItem(Graphics g, int x, int y, int w, byte item, boolean active)
	{
		int tx,ty,clipX,clipY,clipW,clipH;
		byte idx;
		g.setClip(0,0,width,height);
		idx=vmStringIndex(item);
		tx=x+vmTextX;
		ty=y+vmTextY;
		clipX=g.getClipX();
		clipY=g.getClipY();
		clipW=g.getClipWidth();
		clipH=g.getClipHeight();
		if(active){
			drawBack(g,Game.menuImg[4], x,y,w);
		}
		else {
			drawBack(g,Game.menuImg[3], x,y,w);
		}
		if(idx>=0) fnt[0].drawString(g, vmStr[idx], vmX+vmW2, y+(vmTextH>>1), Graphics.HCENTER|Graphics.VCENTER);
		else{
			fnt[0].drawString(g, vmStr[15]+" "+(-idx), vmX+vmW2, y+(vmTextH>>1), Graphics.HCENTER|Graphics.VCENTER);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
	static boolean wait;
	/**
	 * Last key code delivered by a key handler; 0 means no pending key.
	 */
	static int key;
	static boolean keyP,keyR;
	static long keyTimer;
	/**
	 * This loops until a choice. It returns the id of an enabled type-1 entry or of an id at or
	 * past vm.length, and -1 on back in console mode. UP/LEFT move up, DOWN/RIGHT move down,
	 * FIRE/SOFT_KEY1 select and SOFT_KEY2 goes back.
	 */
	public static byte vmRun()
	{
byte cur;
	vmYI=0;
	// vmDYI=1 makes the first paint a single step that settles the layout.
	vmDYI=1;
	vmRepaint=true;
	vmActiveItem();
	while(true)
		{	
        // timer1 starts the frame; timer2(70) at the bottom holds each frame to at least 70 ms
        // plus 7 ms.
        timer1();
		switch(key)
		{
		case Game.SOFT_KEY2:
		case Canvas.KEY_POUND:
		case Canvas.KEY_NUM0:
			key=0;
			if(vmConsole) return -1;
			// back toggles between the main menu and menu 16
			if(vmIndex==0) vmIndex=16;
			else vmIndex=0;
			// The newly opened menu resumes at its saved selection.
			vmItem=vm[vmIndex][3];
			vmInitItems();
			vmActiveItem();
			vmDYI=1;
			vmRepaint=true;
			break;
		case Game.SOFT_KEY1:
		case Game.FIRE:
		case Canvas.KEY_STAR:
		case Canvas.KEY_NUM5:
			key=0;
			// Remembers the selection so that returning to this menu restores it.
			vm[vmIndex][3]=vmItem;
			cur=vm[vmIndex][vmItem+4];
			if(vm.length<=cur) return cur;
			switch(vm[cur][0])
			{
				case 1:
					 if(vm[cur][2]!=0) return cur;	 
					 break;
				case 2: 
						if(vm[cur][3]==0) break;
						// Cycles through the options. Example: with 3 options the index goes 0, 1,
						// 2, 0.
						if(vm[cur][2]<vm[cur][1]-1) vm[cur][2]++;
						else vm[cur][2]=0;
						// Entry 8 in the game menu or entry 1 in console mode is the sound switch;
						// option 0 turns sound on.
						if((cur==8 && Game.menu)||(cur==1 && Game.console)){
							if(vm[cur][2]==0){
								Game.sound=true;
								Game.soundm(Game.kvo_zv, true);
							}
							else {
								Game.sound=false;
								game.soundStop();
							}
						}
						// Entry 9 in the game menu switches vibration, option 0 on, and settings
						// are saved right away.
						if(cur==9 && Game.menu){
							if(vm[cur][2]==0){
								Game.vibro=true;
									Snd2.vibro();
								}
							else{
								Game.vibro=false;
							}
							game.gameSave((byte)0);
						}
					 break;
				case 3:
					  if(vm[cur][3]==0) break;
		        	  // A submenu forgets its selection when left; menu 0 keeps its own.
		        	  if(vmIndex>0) vm[vmIndex][3]=0;
					  vmIndex=vm[cur][2];
					  // The target menu's saved selection is restored when it is above 0 or when
					  // the target is menu 0; otherwise it starts at 0.
					  if(vmIndex==0 || vm[vmIndex][3]>0) vmItem=vm[vmIndex][3];
					  else {vm[vmIndex][3]=0; vmItem=0;}
		    	   	  vmInitItems();
					  break; 
			}
			vmActiveItem();
			vmDYI=1;
			vmRepaint=true;
			break;
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM8:
		case Game.RIGHT:
		case Game.DOWN:
            deltaArrowOffset=valueOffsetArrow;
			vmItem++;
			// Moving down past the last item wraps to the top without a slide.
			if(vmItem>=vm[vmIndex][2]) {vmItem=0; vmFirstItem=0; vmDYI=1;}
			else {
					vmDYI=vmDYC;
					vmDDY=Math.abs(vmDDY); 
	   			    // The rows start one pitch below their place and slide up.
	   			    vmDY=-(vmItemH+vmItemDY); 
					// When the selection moves below the window, the window shifts down one row
					// and the whole list slides.
					if(vmItem-vmFirstItem>=vmItemCount) {
							vmMoveAll=true;
							vmFirstItem++;
					}
					else vmMoveAll=false;
		    }
			vmActiveItem();
			vmRepaint=true;
			key=0;
			break;
		case Game.LEFT:
		case Game.UP:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM4:
            deltaArrowOffset=-valueOffsetArrow;
			vmItem--;
			if(vmItem<0) {
						  // Wrapping up to the last item places the window so that it ends on that
						  // item, never starting below 0.
						  vmItem=(byte)(vm[vmIndex][2]-1);
						  vmFirstItem=(byte)(vmItem-vmItemCount+1);
						  if(vmFirstItem<0) vmFirstItem=0;
						  vmDYI=1;
			}
			else {
					vmDYI=vmDYC;
					vmDDY=-Math.abs(vmDDY);
					vmDY=vmItemH+vmItemDY;
					if(vmItem<vmFirstItem) {
							vmMoveAll=true;
							vmFirstItem--;
					}
					else vmMoveAll=false;
			}
			vmActiveItem();
			vmRepaint=true;
			key=0;
			break;
		}
		// Every 50 ms the button frame index cycles and the arrow frame toggles between 0 and 1.
		if(vmTime<=System.currentTimeMillis()){
			vmBtnIdx++;
			if(vmBtnIdx>=vmBtn.length) vmBtnIdx=0;
			vmTime=System.currentTimeMillis()+50;
			vmArrIdx=(byte)(1-vmArrIdx);
			
		}
		
		// The background offsets advance one pixel per frame and wrap at the image size.
		if(vmSplash1!=null){
			vmBackX++;
			if(vmBackX>=vmSplash1.getWidth()) vmBackX=0;
			vmBackY++;
			if(vmBackY>=vmSplash1.getHeight()) vmBackY=0;
		}
		game.screen();
		timer2(70);
		}
	}
	static int vmYI;
	
	/**
	 * If the loop already saw the key (keyP true) it is cleared now; otherwise keyR defers
	 * clearing until the loop has handled it.
	 */
	public static void vmKeyReleased(int keyCode){
		if(keyP) key=0;
		else keyR=true;
	}

	private static void drawArrow(Graphics g, int type, int x, int y, int color1, int color2, boolean f)
	{
	int deltaX=0;
	int deltaY=0;
	int deltaX2=0;
	int deltaY2=0;
	if(f && (cArrow&0xf)>8)
		switch(type)
		{
		case ARR_DOWN: y+=dArrow; break;
		case ARR_UP: y-=dArrow; break;
		case ARR_LEFT: x-=dArrow; break;
		case ARR_RIGHT: x+=dArrow; break;
		}
	// The one-shot offset applies only to the arrow pointing the same way and is cleared once it
	// is used.
	if(arrMoveOffset!=0 && ((arrMoveOffset<0 && type==ARR_UP) || (arrMoveOffset>0 && type==ARR_DOWN)))
		{
		y+=arrMoveOffset;
		arrMoveOffset=0;
		}
	g.setClip(0,0,width,height);
	if(Game.emImg!=null && Game.emImg[0]!=null){
		int cw=Game.emImg[0].getWidth();
		int ch=Game.emImg[0].getHeight()>>1;
		switch(type)
		{
		case ARR_UP: g.setClip(x-(cw>>1),y-ch,cw,ch); g.drawImage(Game.emImg[0],x-(cw>>1),y-ch,POS_LEFT_TOP); break;
		// Drawing the image at y-ch with the clip below y exposes its lower half, the down arrow.
		case ARR_DOWN: g.setClip(x-(cw>>1),y,cw,ch); g.drawImage(Game.emImg[0],x-(cw>>1),y-ch,POS_LEFT_TOP); break;
		}
			
		return;
				
	}
		for(int ii=arrSize; ii>0; ii-=2)
			{
			switch(type)
				{
				case ARR_UP: deltaX=-(ii>>1); deltaX2=-deltaX; deltaY=deltaY2=-((arrSize-ii)>>1); break;
				case ARR_DOWN: deltaX=-(ii>>1); deltaX2=-deltaX; deltaY=deltaY2=(arrSize-ii)>>1; break;
				case ARR_LEFT: deltaX=deltaX2=-((arrSize-ii)>>1); deltaY=-(ii>>1); deltaY2=-deltaY; break;
				case ARR_RIGHT: deltaX=deltaX2=(arrSize-ii)>>1; deltaY=-(ii>>1); deltaY2=-deltaY; break;
				}
			g.setColor(color1);
			g.drawLine(x+deltaX, y+deltaY, x+deltaX2, y+deltaY2);
			// The base line gets no second colour.
			if(ii==arrSize) continue;
			switch(type)
				{
				case ARR_UP:
				case ARR_DOWN:
					if(deltaX==0) return;
					deltaX++; deltaX2--;
					break;
				case ARR_LEFT:
				case ARR_RIGHT: 
					if(deltaY==0) return;
					deltaY++; deltaY2--;
					break;
				}
			g.setColor(color2);
			g.drawLine(x+deltaX, y+deltaY, x+deltaX2, y+deltaY2);
			}
	}
	/**
	 * Draws one vertical line per column, coloured by getColor with count=height and pos=x, so
	 * columns past height mirror back toward col1. The width and height parameters hide the fields
	 * of the same names.
	 */
	public static void doGradient(Graphics g, int[] col1, int[] col2, int width, int height)
	{
		int[] rgb;
		for(int x=0; x<width; x++)
		{
			rgb=getColor(col1, col2, height, x);
			g.setColor(rgb[0], rgb[1], rgb[2]);
			g.drawLine(x, 0, x, height);
		}
	}

	/**
	 * Interpolates linearly per channel and clamps to 0..255. Positions past count mirror back.
	 * Example: s=0, e=200, count=100, pos=150 gives pos=50 and the value 100.
	 */
	public static int[] getColor(int[] s, int[] e, int count, int pos)
	{
		if(pos>count) pos=2*count-pos;
		int[] res=new int[3];
		for(int i=0; i<3; i++)
		{
			res[i]=s[i]+((e[i]-s[i])*pos)/count;
			if(res[i]<0) res[i]=0;
			if(res[i]>255) res[i]=255;
		}
		return res;
	}
	public static void createFonts()
	{
	fnt=new MyFont[A_FONTS];
	for(int i=0;i<A_FONTS; i++) 
		{
			fnt[i]=MyFont.getFont(0, 0, 0, Integer.toString(i), Integer.toString(i));
			// Screens 176 or more pixels wide get setFSY(2); narrower ones get 1.
			if(width>=176) fnt[i].setFSY(2);
			else 	  	   fnt[i].setFSY(1);
			
		}
	}
	/**
	 * The font argument is not read; the fonts come from createFonts.
	 */
	public static void initUniver(Game igame, int width_, int height_, Font font)
	{
	game=igame; 
	width=width_; height=height_;
	createFonts();
	rndSetSeed(System.currentTimeMillis());
	}
/**
 * Margins: left ltl is one font height; right ltr adds arrSize for the scroll column when
 * scrolling; the top ltu is 2 plus two font heights plus the header image; the bottom is 2.
 * Example: font 12, arrSize 7, no header gives a text window at x+12, y+26, w-31 wide.
 */
public static void listCreate(String file_name, int file_len,
							  int x, int y, int w, int h, boolean isScroll,
							  boolean noTitle_, boolean auto_, int autoSpeed_, boolean fromFile)
{
listFileName=file_name;
ltl=fnt[0].getHeight();
ltr=isScroll?ltl+arrSize:ltl;
ltu=2+fnt[0].getHeight()+fnt[0].getHeight();
if(Game.htImg!=null) {ltu+=Game.htImg.getHeight();}
ltd=2;
listX=x;
listY=y;
listW=w;
listH=h;
listWinX=x+ltl;
listWinY=listY+ltu;
listWinW=w-ltl-ltr;
listWinH=listH-(listWinY-listY)-ltd;
listNoTitle=noTitle_;
listAutoMove=auto_;
listAutoSpeed=autoSpeed_;
listFromFile=fromFile;
// The window width must be set before loading, since wrapping uses it, and listTextH from loading
// feeds listSetStartTextDY.
listLoadText(file_name, listFromFile);
listSetStartTextDY(listAutoMove);
bListScroll=isScroll;
if(bListScroll){
	scrollH=arrSize;
	scrollW=arrSize;
	if(Game.emImg!=null && Game.emImg[1]!=null){
		scrollH=Game.emImg[1].getHeight();
		scrollW=Game.emImg[1].getWidth();
	}
	// The thumb is centred in the right margin column, and its track runs between the two arrows.
	scrollX=listX+listW-ltr+(arrSize>>1)-(scrollW>>1);
	scrollY=listWinY+arrSize;
	scrollWinH=listWinH-(arrSize<<1);
}
listCheat=new boolean[4];
}
private static void listSetStartTextDY(boolean mode)
{
	if(mode)
		{
		lstMinTextY=0;
		lstMaxTextY=listWinH+listTextH;
		}
	else
		{
		lstMinTextY=listWinH;
		lstMaxTextY=listWinH+listTextH-fnt[0].getHeight();
		}
	listTextOffsetY=getFloat(lstMinTextY);
}
static int getFloat(int value)
{
	// Negative values are shifted as magnitudes, so getReal rounds toward zero. Example:
	// getReal(-300) is -1, whereas -300>>8 would be -2.
	return value>=0?value<<8:-(-value<<8);
}
static int getReal(int value)
{
	return value>=0?value>>8:-(-value>>8);
}
public static void listWindowPaint(Graphics g)
{
	g.setClip(listX,listY,listW,listH);
	g.setColor(Game.BLACK);
	g.fillRect(listX,listY,listW,listH);
	if(Game.menuImg[0]!=null) g.drawImage(Game.menuImg[0],0,0,POS_LEFT_TOP);
	if(Game.htImg!=null) g.drawImage(Game.htImg,width>>1,0,POS_HCENTER_TOP);
	// The title sits just above the text window, anchored at its bottom.
	fnt[0].drawString(g, listStr[0], width>>1, ltu-fnt[0].getHeight(), POS_HCENTER_BOTTOM);
}
public static void listPaint(Graphics g)
{
	listWindowPaint(g);
	drawArrow(g, ARR_UP, listX+listW-ltr+(arrSize>>1), listWinY+arrSize, arrColor1, arrColor2, false);
	drawArrow(g, ARR_DOWN, listX+listW-ltr+(arrSize>>1), listWinY+listWinH-arrSize, arrColor1, arrColor2, false);
	if(bListScroll){
		if(Game.emImg!=null && Game.emImg[1]!=null) {
			g.setClip(0,0,width,height);g.drawImage(Game.emImg[1], scrollX,scrollCurY,POS_LEFT_TOP);
		}
		else{
			g.setColor(Game.RED);
			g.fillRect(scrollX,scrollCurY,arrSize,arrSize);
		}
	}
	// Example: a window at y 30 that is 150 high, with an offset of 100 pixels, puts the first
	// line at 80.
	int x=listWinX, y=listWinY+listWinH-(listTextOffsetY>>8), first, last, maxy=listWinY+listWinH, xx,anc;
	// line 0 is the title
	first=1;
	last=listLineAmounts;
	g.setClip(listWinX,listWinY,listWinW,listWinH);
	for(int i=first; i<last; i++, y+=(fnt[0].getHeight()+fnt[0].scaleY))
		{
		// Lines more than a font height above the window or below its bottom are skipped.
		if(y<listWinY-fnt[0].getHeight() || y>maxy){ continue;}
		if(listStr[i]==null) continue;
		xx=x;
		anc=Graphics.LEFT|Graphics.TOP;
		// The about screen centres each line instead of left-aligning it.
		if(Game.bAbout){xx=listWinX+(listWinW>>1); anc=Graphics.HCENTER|Graphics.TOP;}
			fnt[0].drawString(g, listStr[i], xx, y, anc);
		
		}
}
/**
 * Returns the key code read on the frame that ended the loop.
 */
public static int listRun()
{
	int keyReturn=0;
	long ntime=43;
	boolean listCycle=true;
	int preNext,prePrev,autoSpeed,next,prev;
	key=0;
	game.screen();
	while(listCycle)
	{
		cArrow++;
		scrollCurY=scrollY;
		if(lstMaxTextY-lstMinTextY!=0)
			scrollCurY+=(getReal(listTextOffsetY)-lstMinTextY)*(scrollWinH-scrollH)/(lstMaxTextY-lstMinTextY);
		timer1();
		keyReturn=key;
		switch(key)
		{
		case Game.SOFT_KEY2:
		case Game.SOFT_KEY1:
		case Game.FIRE:
		case Canvas.KEY_POUND:
		case Canvas.KEY_NUM5:
			key=0;
			listCycle=false;
			break;
		case Game.RIGHT:
		// Left and right are consumed with no effect.
		case Canvas.KEY_NUM6:
			key=0;
			break;
		case Game.LEFT:
		case Canvas.KEY_NUM4:
			key=0;
			break;
		case Game.DOWN:
		case Canvas.KEY_NUM8:
			arrMoveOffset=2;
			listUserSpeed+=listUserSpeedDelta;
			// Each frame a held key adds 1 pixel per frame of speed, up to 5.
			if(listUserSpeed>listMaxUserSpeed) listUserSpeed=listMaxUserSpeed;
			break;
		case Game.UP:
		case Canvas.KEY_NUM2:
			arrMoveOffset=-2;
			listUserSpeed-=listUserSpeedDelta;
			// The upward limit also covers listAutoSpeed, so holding up can fully reverse auto
			// scrolling.
			if(listUserSpeed<-listMaxUserSpeed-listAutoSpeed) listUserSpeed=-listMaxUserSpeed-listAutoSpeed;
			break;
		}
		// keyP marks the key as consumed; if it was already released, keyR clears it now.
		keyP=true;
		if(keyR) {key=0; keyR=false;}
		game.screen();
		preNext=lstMaxTextY;
		prePrev=lstMinTextY;
		// auto scrolling starts over at the ends, manual scrolling stops there
		if(listAutoMove) {autoSpeed=listAutoSpeed; next=0; prev=0;}
		else {autoSpeed=0; next=preNext; prev=prePrev;}
		listTextOffsetY+=autoSpeed+listUserSpeed;
		if(getReal(listTextOffsetY)>preNext) listTextOffsetY=getFloat(next);
		if(getReal(listTextOffsetY)<prePrev) listTextOffsetY=getFloat(prev);
		// Manual speed decays by half a pixel per frame; values in multiples of 128 land exactly
		// on zero.
		if(listUserSpeed!=0) {
			if(listUserSpeed<0) listUserSpeed+=128;
			else listUserSpeed-=128;
		}
		timer2(ntime);
	}
	return keyReturn;
}
/**
 * File text is read through uni.load_string. Inline text without a title gets a blank first line,
 * because slot 0 is always used as the title.
 */
public static void listLoadText(String text, boolean bFile)
{
	listStr=null;
	if(bFile) text=uni.load_string(text);
	else {
		if(listNoTitle) text=" \r\n"+text;
	}
	listStr=uni.sorter(text, fnt[0], listWinW, true);
	listLineAmounts=listStr.length;
	// Example: 10 lines, font 12, scaleY 2 gives 10*14-2 = 138.
	listTextH=listLineAmounts*(fnt[0].scaleY+fnt[0].getHeight())-fnt[0].scaleY;
}
/**
 * The cheat sequence is '#', a digit 2, 7, 8 or 9, then 5, each within a second of the last, which
 * sets listCheat[0..3]. '#' and the digit are consumed, but the final 5 stays in key and also ends
 * listRun.
 */
public static void listKeyPressed(int key)
{
	Uni.key=key;
	Uni.keyP=false;

	// cheat input: # then 2/7/8/9 then 5
	long time = System.currentTimeMillis();
	if (time-listLastPress>KEY_DELAY*4) listCh = 0;
	
	if (listCh==0 && key==Canvas.KEY_POUND)
	{
		listLastPress = time;
		listCh = 1;
		Uni.key = 0;
	}
	else
	if (listCh==1)
	{
		listLastPress = time;
		switch(key)
		{
		case Canvas.KEY_NUM2:
			listCh = 10;
			Uni.key = 0;
			break;
		case Canvas.KEY_NUM7:
			listCh = 11;
			Uni.key = 0;
			break;
		case Canvas.KEY_NUM8:
			listCh = 12;
			Uni.key = 0;
			break;
		case Canvas.KEY_NUM9:
			listCh = 13;
			Uni.key = 0;
			break;
		default:
			listCh = 0;
			break;
		}
	}
	else
	if (listCh>=10 && key==Canvas.KEY_NUM5)
	{
		listCheat[listCh-10] = true;
		listCh = 0;
	}
}
public static void listKeyReleased(int key)
{
if(Uni.keyP) Uni.key=0;
else Uni.keyR=true;
}
/**
 * With no steps but a string, only a black screen with the string is shown. Each paint sleeps 50
 * ms.
 */
public static void paintLoader(Graphics g){
	if(ldrCount==0 && ldrString!=null){
		g.setColor(Game.BLACK);
		g.setClip(0,0,width,height);
		g.fillRect(0,0,width,height);
		fnt[0].drawString(g, ldrString, width>>1, height-(fnt[0].getHeight()<<1), Graphics.HCENTER|Graphics.TOP);
		return;
	}
	
	if(ldrFirstPaint){
		g.setColor(Game.WHITE);
		g.fillRect(0,0,width,height);
		if(Game.loadImg[0]!=null) g.drawImage(Game.loadImg[0],0,0,POS_LEFT_TOP);
		if(Game.loadImg[1]!=null) g.drawImage(Game.loadImg[1],(width>>1)-ldrDX,ldrY+ldrH+ldrDY,Graphics.LEFT|Graphics.BOTTOM);
		fnt[0].drawString(g, ldrString, width>>1, ldrY>>1, Graphics.HCENTER|Graphics.VCENTER);
		fnt[0].drawString(g, Game.str[0][4]+" "+Game.level, width>>1, (ldrY>>1)-fnt[0].getHeight(), Graphics.HCENTER|Graphics.VCENTER);
	}
	drawLoaderBar(g,Game.loadImg[2], ldrX,ldrY,ldrH,ldrPaint);
	try{Thread.sleep(50);} catch(Exception ex){}
}
/**
 * Example: ldrCount 10, ldrH 100 and ldrIndex 3 give ldrPaint 30 filled pixels. Does nothing when
 * no loader is active.
 */
public static void loader(int delta){
	if(ldrCount==0) return;
	ldrIndex+=delta;
	if(ldrIndex>ldrCount) ldrIndex=ldrCount;
	ldrPaint=ldrIndex*ldrH/ldrCount;
	game.screen();
}
public static void createLoader(int count, int bcol,
								int x, int y, int w, int h,
								Image splash1, Image splash2, Image splash3, String str){
	lastLoad=-1;
	curLoad=0;
	ldrCount=count;
	ldrPaintOld=ldrPaint=ldrIndex=0;
	ldrString=str;
	ldrColBack=bcol;
	// ldrDX and ldrDY are chosen by height tier; they place loadImg[1] and shorten the bar.
	if(height>=300){
		ldrDX=69;
		ldrDY=87;
	}
	else if(height>=200){
		ldrDX=53;
		ldrDY=68;
	}
	else {
		ldrDX=37;
		ldrDY=48;
	}
	if(Game.loadImg[2]!=null)
		ldrW=Game.loadImg[2].getWidth();
	else
		ldrW=10;
	ldrX=width>>1;
	// Example: height 320 gives ldrH=160, ldrY=320-160-20=140, and then ldrH=160-87=73.
	ldrH=height-(height>>1);
	ldrY=height-ldrH-(height>>4);
	ldrH-=ldrDY;
	ldrH2=ldrH>>1;
	ldrSplash1=splash1;
	ldrSplash2=splash2;
	ldrSplash3=splash3;
	
	ldrFirstPaint=true;
	try
	{
	// A null splash2 throws here, and 5 is used instead.
	flowerWH = splash2.getHeight();    
	}
	catch(Exception e)
	{
	flowerWH = 5;
	} 
	startDeltaScrLine = flowerWH;  
	deltaScrAndLine = startDeltaScrLine;
	if(ldrCount>0) flowerDeltaX = (width-(deltaScrAndLine<<1))/ldrCount;
	else flowerDeltaX = 0;
	deltaScrAndLine = (width-(flowerDeltaX*ldrCount))>>1;
	ldrPaint=0;
	flowerY=height-flowerWH-flowerDeltaX;

}
/**
 * ldrCount=0 turns loader into a no-op.
 */
public static void disposeLoader(){
	ldrString=null;
	ldrGrad=null;
	ldrSplash2=null;
	ldrSplash1=null;
	
	
	ldrIndex=ldrCount=0;
	ldrFirstPaint=true;
	
}
public static final void uni_start()
{
uni=new Uni();	
}
public static final void uni_end()
{
uni=null;	
}

/**
 * Starting key for deXorI on XOR-encoded text resources.
 */
static int xor_start=100;
/**
 * Loads the whole resource. Either signature makes it XOR-decode every byte, signature included. A
 * leading byte 95 skips a two-byte header, and FF FE hands the data to to_unicode. Otherwise bytes
 * up to the first zero become chars, cp and control bytes below 0x0a become spaces, and 0xC0 to
 * 0xFF map to U+0410 to U+044F. Returns null for a missing or empty resource.
 */
public	final String load_string(String name_file, char cp){
	int lode=getFileSize(name_file);
	// An empty string is returned if building the String fails.
	String rezult=new String();
	byte[] mas_load = load_data(name_file,0,lode);
	
	
		if(mas_load!=null && mas_load.length>0){
				int a,t_c,t_d,len,len2;
				// both signatures mark an xor-encoded file
				if(mas_load.length>1 && mas_load[0]==';' && mas_load[1]=='C')
				   mas_load=deXorI(mas_load,xor_start);
				else if(mas_load.length>1 && mas_load[0]==(byte)155 && mas_load[1]==(byte)155)
				   mas_load=deXorI(mas_load,xor_start);
				int dva=0;
				if((mas_load.length>=1) && (mas_load[0]==95)) dva=2;
				if((mas_load.length>=2) && (mas_load[0]==-1) && (mas_load[1]==-2))
					{
					return to_unicode(mas_load);
					}
				 	t_c=dva;
				 	t_d=0;
				 char ch[];
				 len=mas_load.length-dva;len2=len+dva;
				 for(a=dva; a<len2; a+=1){
				  if(mas_load[a]==0){ 
				   len=a-dva;
				   lode=a;
				   break;
				  }
				 }  
				 ch=new char[len];
				 for(a=0; a<len; a+=1)
					{
					t_d=mas_load[a+dva];
					if(t_d<0) t_d=256+t_d;
					ch[a]=(char)t_d;
					}
					for(; t_c<lode; t_c+=1){
						t_d=mas_load[t_c];
						if(t_d<0) t_d=256+t_d;
						if(t_d==0) break;
						// With the default cp of ' ', this replacement changes nothing.
						if(t_d==cp) ch[t_c-dva]=' ';
						if(t_d<0x0a) ch[t_c-dva]=' ';
						if(t_d>=0xc0 && t_d<=0xff) { t_d+=0x350; ch[t_c-dva]=(char)t_d; }
					}
					mas_load=null; try { rezult = new String(ch); } catch(Exception ex) {}
						
			return rezult;
		}
		else{
			return null;
		}
}
public final String load_string(String name_file){return load_string(name_file,' ');}
/**
 * Reads UTF-16LE units until a 0x0000 pair. Example: bytes FF FE 41 00 42 00 00 00 give "AB".
 */
public final String to_unicode(byte[] mas_load){
	int sta=0;
	// skip the UTF-16LE byte order mark
	if(mas_load.length>=2 && mas_load[0]==-1 && mas_load[1]==-2) sta=2;
	int len=0;
	for(int i=sta; i<mas_load.length && (mas_load[i]!=0 || (i+1<mas_load.length && mas_load[i+1]!=0)); i+=2) len++;
	char[] ch=new char[len];
	int d1,d2;
	for(int c=0, i=sta; c<len; c++){
		d1=mas_load[i];
		if(d1<0) d1+=256;
		i++;
		d2=mas_load[i];
		if(d2<0) d2+=256;
		i++;
		ch[c]=(char)(d2*256+d1);
	}
	return new String(ch);
}
/**
 * XORs each byte with a key that rises by one and wraps 255 to 0. Running it again with the same
 * start restores the data.
 */
public static final byte[] deXorI(byte[] inp, int xor){
	int len=inp.length;
	for(int n=0; n<len; n++) {
		inp[n]^=(byte)xor;
		xor++;
		if(xor>255) xor=0;
		}
	return inp;
}
/**
 * Counts bytes by reading the whole stream. Starting at -1 leaves the final end-of-stream read
 * uncounted, so an empty resource gives 0; a missing one gives -1.
 */
public static final int getFileSize(String name_file){
	int size=-1;
	int data=0;
	try{
		InputStream is = game.getClass().getResourceAsStream(name_file);
		if(is ==null) return -1;
		while(data!=-1){
			data=is.read();
			size+=1;
		}
		is.close();
		is=null;
	}
	catch(Exception e){
		size= -1;
	}
	return size;
}
 
/**
 * Wraps s into lines no wider than txt_w, breaking after the last space or cutting an over-long
 * word. With width_en false each char counts 5 pixels and lines break only at line breaks. "\r\n"
 * and "\n\r" each count as one break, while "\n\n" is two. The end of s acts as a final break, so
 * "ab\n" yields "ab" and "".
 */
final String[] sorter(String s, MyFont font, int txt_w, boolean width_en, boolean clr_spc){
	String[] text=null;
	// There is at most one line per character, and one for the end of s, so this buffer never overflows.
	String[] buf = new String[s.length()+1];
	char ch[]={'\0'};
	int kvo_str=0;
	int wm=0;
	int ww=0;
	int w=0;
	int sim = 0;
	int ksim = 0;
	int n_str = 0;
	int str_s=0;
	int str_e=0;
	int str_s_e=0;
   int cho=0;
	int i = 0;
	while (i<s.length()+1)
		{
		if(i>=s.length())  ch[0] = '\n';
		else ch[0] = s.charAt(i); 
		sim = ch[0];
		
		if(width_en) wm=font.charWidth(ch[0]);
		else wm=5;
			
		if((ch[0]!='\n') && (ch[0]!='\r'))
				{
					// w is the width of the current line and ww the width since the last space,
					// which carries over to the next line.
					w+=wm;
					ww+=wm;
				}
		switch (sim) 
				{
					case '\n': 
						str_e=i;
						// Forcing w past txt_w makes the break branch run.
						w=txt_w +1;
						ww=0;
						if(i<s.length()){ 
							if(++i<s.length())
							{
								cho=ch[0];
								ch[0]=s.charAt(i);
					      		if((ch[0]=='\n' || ch[0]=='\r')){
					      			if(ch[0] != cho)i++;
					      		}
							}
							
							str_s_e=i;i--;
						}
						else str_s_e=s.length();
						ch[0]='\n';
						break;
					case '\r': 
						str_e=i;
						w=txt_w +1;
						ww=0;
						if(i<s.length()){ 
							if(++i<s.length())
							{
								cho=ch[0];
								ch[0]=s.charAt(i);
					      		if((ch[0]=='\n' || ch[0]=='\r')){
					      			if(ch[0] != cho)i++;
					      		}
							}
							
							str_s_e=i;i--;
						}
						else str_s_e=s.length();
						ch[0]='\n';
						break;
					case ' ': 
						str_e=i+1;
						ww=0;
						break; 
					}
				if((w>txt_w && width_en) || (ch[0]=='\n'))
				   {
					 // a word longer than the line is cut
					 if(str_e==str_s && ksim>0)
		     	   		{ 
		     	   			// ksim counts the chars already on this line, so the cut falls just
		     	   			// before the current char, and ww is re-measured for the part that
		     	   			// moves down.
		     	   			str_e=str_s+ksim; ww=0;
		     	   			if(i<s.length() && i+1>str_e){
		     	   				ww=font.stringWidth(s.substring(str_e,i+1));
		     	   			}
		     	   		}
		     		 if(str_e>str_s)  buf[n_str] = s.substring(str_s,str_e);
		     		else buf[n_str]="";
					str_s=str_e;
					// Steps the next line's start past the line-break chars.
					if(str_s<str_s_e) str_s=str_s_e;
					str_e=str_s;
					w = ww; 
					ksim = i-str_e+1;
					// Trailing spaces are trimmed only when clr_spc is true.
					if(clr_spc && buf[n_str]!=null && buf[n_str].length()>0)
						while(buf[n_str].length()>0 &&
							  buf[n_str].charAt(buf[n_str].length()-1)==' ')
							buf[n_str] = buf[n_str].substring(0,(buf[n_str].length()-1));
					n_str++;
				 }
				else
					ksim++; 
				i++;
		}
	kvo_str=n_str;
	s=null;
	text=new String[kvo_str];
	System.arraycopy(buf,0,text,0,kvo_str);
	return text;
}
final String[] sorter(String s, MyFont font, int txt_w, boolean width_en){return sorter(s,  font, txt_w, width_en,true);}

/**
 * Same wrapping as above, with inline tags. Neither '<' nor '>' nor the text between them adds
 * width. An f or F tag followed by hex switches to font_m[n] for the widths that follow, and l, L,
 * u and U tags add the width taken from wh_tspr. Trailing spaces are always trimmed.
 */
final String[] sorter(String s, MyFont[] font_m, int txt_w, boolean width_en,
		   					 	short [][] cc, short [][] cu_)
{
	String[] text=null;
	String[] buf = new String[s.length()+1];
	char ch[]={'\0'};
	int kvo_str=0;
	int fnt=0;
	int wm=0;
	int ww=0;
	int w=0;
	int sim = 0;
	int ksim = 0;
	int n_str = 0;
	int str_s=0;
	int str_e=0;
	int str_s_e=0;
	int st_hyp=0;
	MyFont font;
	boolean hyper=false;
	int num_h=0,hm=0;
	font=font_m[fnt];
	int i = 0;int cho;
	while (i<s.length()+1)
		{
		if(i>=s.length())  ch[0] = '\n';
		else ch[0] = s.charAt(i); 
		sim = ch[0];
		wm=font.charWidth(ch[0]);
		// text between '<' and '>' is a tag, not printed
		if(ch[0]=='<' && !hyper){hyper=true; st_hyp=i+1;}
		// A '/' or '|' at the start of a line takes no width.
		if(i==str_s) if(ch[0]=='/' || ch[0]=='|'){wm=0;}
		if((ch[0]!='\n') && (ch[0]!='\r') && (!hyper))
				{
					w+=wm;
					ww+=wm;
				}
					
		if(ch[0]=='>' && hyper){
				    hyper=false;
				    String hyp=(s.substring(st_hyp,i));
				    
				    // The number after the tag letter is parsed as hex by numer.
				    num_h=numer(hyp.substring(1,hyp.length()));
				    
				    wm=wh_tspr(hyp,num_h,2);
					hm=wh_tspr(hyp,num_h,3);
					if((hyp.charAt(0)=='f')||(hyp.charAt(0)=='F'))
					{
						if( num_h<font_m.length )
						{
						if(font_m[num_h]!=null) font=font_m[num_h];
						}
						
					}
					w+=wm;
					ww+=wm;
				}		
		switch (sim) 
				{
					case '\n': 
						str_e=i;
						w=txt_w +1;
						ww=0;
						if(i<s.length()){ 
							if(++i<s.length()){
								cho=ch[0]; ch[0]=s.charAt(i);
							    
							    if((ch[0]=='\n' || ch[0]=='\r')){
							      	if(ch[0] != cho)i++;
							     }
							    
							}
							str_s_e=i;
							
							i--;
						}
						else str_s_e=s.length();
						ch[0]='\n';
						break;
					case '\r': 
						str_e=i;
						w=txt_w +1;
						ww=0;
						if(i<s.length()){ 
							if(++i<s.length()){
								cho=ch[0]; ch[0]=s.charAt(i);
							    
							    if((ch[0]=='\n' || ch[0]=='\r')){
							      	if(ch[0] != cho)i++;
							     }
							}
							str_s_e=i;i--;
						}
						else str_s_e=s.length();
						ch[0]='\n';
						break;
					case ' ': 
						str_e=i+1;
						ww=0;
						break; 
					}
				if((w>txt_w && width_en) || (ch[0]=='\n'))
				   {
					 if(str_e==str_s && ksim>0)
		     	   		{ 
		     	   			str_e=str_s+ksim; ww=0;
		     	   		}
		     		 if(str_e>str_s)  buf[n_str] = s.substring(str_s,str_e);
		     		else buf[n_str]="";
					str_s=str_e;
					if(str_s<str_s_e) str_s=str_s_e;
					str_e=str_s;
					w = ww; 
					ksim = i-str_e+1;
					if(buf[n_str]!=null && buf[n_str].length()>0)
						while(buf[n_str].length()>0 &&
							  buf[n_str].charAt(buf[n_str].length()-1)==' ')
							buf[n_str] = buf[n_str].substring(0,(buf[n_str].length()-1));
					n_str++;
					// a tall inline image takes an extra empty line
					if (hm>font.getHeight()+1) {hm=0; buf[n_str]=""; n_str++;}
				 }
				else
					ksim++; 
				i++;
		}
	kvo_str=n_str;
	s=null;
	text=new String[kvo_str];
	System.arraycopy(buf,0,text,0,kvo_str);
	return text;
}

	public static void timer1() { timerT1 = System.currentTimeMillis(); }
	/**
	 * Example: ntime 70 with 30 ms of work sleeps 40 ms, then always 7 more.
	 */
	public static void timer2(long ntime)
	{
		// elapsed  time
		timerT2 = System.currentTimeMillis();
		if (timerT2-timerT1 < ntime) 
			try { Thread.sleep(ntime - timerT2 + timerT1); }
			catch(Exception e) {}
			
		try { Thread.sleep(7); }
		catch(Exception e) {}
		// The next frame is measured from the time taken before the sleeps.
		timerT1 = timerT2;
	} 
/**
 * Builds a hex value from the characters before the first ':', line break or end, skipping
 * characters that are not hex digits. Example: "1A:5" gives 26, and "x1" gives 1.
 */
static final int numer(String s){
	 int dig_hex=0;
	 int koc=0; 
 	 int i=-1;
 	 char ch;
	// hex digits up to ':' or line end
	do{
	 i+=1;
	 if(koc<1) {
	 	if (i<s.length())
	 		ch = s.charAt(i); 
		else
			return dig_hex;
		} 
	else 
		return dig_hex;
	if(ch>='0' && ch<='9') dig_hex = (dig_hex<<4)+(ch-'0');
	if(ch>='A' && ch<='F') dig_hex = (dig_hex<<4)+(ch-'A'+10);
	if(ch>='a' && ch<='f') dig_hex = (dig_hex<<4)+(ch-'a'+10);
	if(ch==':' || ch=='\n' || ch=='\r') koc+=1;
	}
	while(true);
}
/**
 * Copies four values: row n_spr when z is true, otherwise column n_spr across the first four rows.
 * With a null table it returns zeros; after an index failure it keeps whatever was already copied.
 */
static final int[] koorrd_con(int n_spr, short[][] con, boolean z){
	int[] otp=new int[4];
	try{
		if(con!=null){
			if(z){
				for(int i=0; i<otp.length; i++) otp[i]=con[n_spr][i];
				return otp;
			}
			for(int i=0; i<otp.length; i++) otp[i]=con[i][n_spr];
			return otp;
		}
	}
	catch(Exception e){}
	return otp;
}
/**
 * Returns element nc of koorrd_con's result, using a row lookup for u and U tags and a column
 * lookup for l and L; any other tag, or any failure, gives 0.
 */
static final int wh_tspr(String hyp, int num, int nc){
	int w=0;
	try{
		char ch=hyp.charAt(0);
		if(ch=='l' || ch=='u' || ch=='L' || ch=='U'){
			short[][] t=null;
			w=koorrd_con(num, t, ch=='u' || ch=='U')[nc];
		}
	}
	catch(Exception e){}
	return w;
}
	}
