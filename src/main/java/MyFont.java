/*
 * Renders text from one glyph-sheet image, using a metrics table loaded from a resource. A factory
 * method builds the object, then loads the table (create_cf) and then the image (create_font).
 * Every width, height and draw call depends on cfData, which stays null until then. get_cf turns a
 * character code into a table column. The width methods sum per-glyph advances, and calc_anc turns
 * an anchor into x/y shifts. Each draw call clips the sheet to one glyph rectangle and restores
 * the caller's clip afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MyFont {
    String fontSuffix = "";
    String cfSuffix = "";
    public static final int FACE_MONOSPACE = 32;
    public static final int FACE_PROPORTIONAL = 64;
    public static final int FACE_SYSTEM = 0;
    public static final int SIZE_LARGE = 16;
    public static final int SIZE_MEDIUM = 0;
    public static final int SIZE_SMALL = 8;
    public static final int STYLE_BOLD = 1;
    public static final int STYLE_ITALIC = 2;
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_UNDERLINED = 0;
    int smallRu;
    int smallEn;
    int enStart;
    int ruStart;
    Image font;
    boolean andSmall;
    boolean german;
    int scaleX;
    int scaleY;
    int charCount;
    /**
     * Six rows indexed by glyph column: 0 and 1 are the glyph's x and y in the sheet, 2 its width,
     * 3 its height, 4 an x shift and 5 an upward y shift applied when drawing.
     */
    int cfData[][];

    /**
     * Returns the x and y shifts that move the anchor point to the text's top-left corner.
     * TOP|LEFT gives {0,0}, and BOTTOM|HCENTER for text 40 wide and 12 high gives {-20,-12}. Flags
     * other than BOTTOM, VCENTER, RIGHT and HCENTER add nothing.
     */
    private final int[] calc_anc(String txt, int anc, int offset, int len) 
    {
        int otp[] = new int[2], fw, fh;
        fh = getHeight();
        fw = substringWidth(txt, offset, len);

        if((anc & Graphics.BOTTOM)>0) 
        {
            otp[1] -= fh;
        }
        
        if((anc & Graphics.VCENTER)>0) 
        {
            otp[1] -= fh>>1;
        }
        
        if((anc & Graphics.RIGHT)>0) 
        {
            otp[0] -= fw;
        }
        
        if((anc & Graphics.HCENTER)>0) 
        {
            otp[0] -= fw>>1;
        }
        
        return(otp);
    }
   
    public int charWidth(char ch) 
    {
        // The advance is the glyph width plus scaleX as letter spacing; line breaks are forced to
        // zero after the lookup.
        int otp = scaleX + cfData[2][get_cf(ch)]; 
        if(ch == '\n' || ch == '\r')  otp = 0;
        return(otp);
    }
    
    public int charsWidth(char[] ch, int offset, int length) {
        int otp = 0;
        for(int i = 0; i<length; i++) otp += charWidth(ch[i+offset]);
        return(otp);
    }

    /**
     * Each glyph takes six signed bytes in the resource, so a 762-byte file gives 127 glyphs.
     */
    private final void create_cf() {
        byte mas_load[] = Uni.load_data("/cf"+cfSuffix+".png", 0, -1);
        charCount = mas_load.length/6;
        // More than 135 glyphs means the sheet also carries lowercase blocks, which changes how
        // get_cf maps 0x61–0x7A and 0xE0–0xFF.
        andSmall = charCount > 135;
        cfData = new int[6][charCount+2];
        int nl = 0;
        for(int ny = 0; ny<charCount; ny++) {
            for(int nx = 0; nx<6; nx++) {
                cfData[nx][ny] = mas_load[nl++];
            }
            // Sheet coordinates are kept as unsigned bytes (0–255), while the width, height and
            // shift rows stay signed.
            if(cfData[0][ny]<0) cfData[0][ny] += 256;
            if(cfData[1][ny]<0) cfData[1][ny] += 256;
        }

        if(andSmall) {
            // For 200 glyphs this gives enStart 127, ruStart 158, smallEn 62 and smallRu -34, so
            // get_cf sends 0x61 to 127 and 0xE0 to 158, the first column of each block.
            enStart = charCount-73;
            ruStart = enStart + 31;
            smallEn = enStart - 97 + 32;
            smallRu = ruStart - 224 + 32;
        }
    
    }
    
    private final void create_font() {
        // A missing or unreadable image is swallowed and leaves font null.
        try {
            font = Uni.createImage("/font"+fontSuffix+".png");
        } catch(Exception e0) {}
    }

    /**
     * First moves y from the top of the line to the baseline (getHeight minus scaleY), then shifts
     * it by the anchor, then places the glyph the same way the four-argument version does.
     */
    public final int drawChar(Graphics g, char ch, int xx, int yy, int anc) {
        int x = xx;
        int y = yy + getHeight() - scaleY;
        int len = 1;
        String tx = ""+ch;
        int[] korr = calc_anc(tx, anc, 0, len);
        x += korr[0];
        y += korr[1];
        
        int sc1,sc2,sc3,sc4;
        sc1 = g.getClipX();
        sc2 = g.getClipY();
        sc3 = g.getClipWidth();
        sc4 = g.getClipHeight();

        int nim = get_cf(ch);
        // The glyph's top edge is the baseline minus its y shift and its height; x gets its own
        // shift.
        int ht = cfData[3][nim];
        x += cfData[4][nim];
        y -= cfData[5][nim];
        y -= ht;

        int w = cfData[2][nim];
        int h = cfData[3][nim]; 
        int xc, xy;
        xc = x; xy = y;
        // Intersects the glyph rectangle with the current clip, so the glyph cannot paint outside
        // the caller's area.
        if (xc < sc1) {
            w = w - (sc1 - xc);
            xc = sc1;
        }
        if (xy < sc2) {
            h = h - (sc2 - xy);
            xy = sc2;
        }
        if (xc + w > sc1 + sc3) {
            w = sc1 + sc3 - xc;
        }
        if (xy + h > sc2 + sc4) {
            h = sc2 + sc4 - xy;
        }
        if ((w > 0 && h > 0) && (x >= -w)) {
            // The whole sheet is drawn, offset by the glyph's sheet position, under a clip of just
            // the glyph rectangle, so only that glyph shows.
            g.setClip(xc, xy, w, h);
            g.drawImage(font, x-cfData[0][nim], y-cfData[1][nim], Graphics.TOP|Graphics.LEFT);
        }
        
        // The caller's clip is restored whether or not anything was drawn.
        g.setClip(sc1,sc2,sc3,sc4);
        return(charWidth(ch));
    }

    /**
     * Takes y as the baseline, which is how drawChars and drawSubstring call it, and returns the
     * advance so callers can step x.
     */
    public final int drawChar(Graphics g, char ch, int x, int y) {
        int sc1,sc2,sc3,sc4;
        sc1 = g.getClipX();
        sc2 = g.getClipY();
        sc3 = g.getClipWidth();
        sc4 = g.getClipHeight();
        
        int nim = get_cf(ch);
        int ht = cfData[3][nim];
        x += cfData[4][nim];
        y -= cfData[5][nim];
        y -= ht;
        
        int w = cfData[2][nim];
        int h = cfData[3][nim]; 
        int xc, xy;
        xc = x; xy = y;
        if (xc < sc1) {
            w = w - (sc1 - xc);
            xc = sc1;
        }
        if (xy < sc2) {
            h = h - (sc2 - xy);
            xy = sc2;
        }
        if (xc + w > sc1 + sc3) {
            w = sc1 + sc3 - xc;
        }
        if (xy + h > sc2 + sc4) {
            h = sc2 + sc4 - xy;
        }
        if ((w > 0 && h > 0) && (x >= -w)) {
            g.setClip(xc, xy, w, h);
            g.drawImage(font, x-cfData[0][nim], y-cfData[1][nim], Graphics.TOP|Graphics.LEFT);
        }
        
        g.setClip(sc1,sc2,sc3,sc4);             
        return(charWidth(ch));
    }

    public final void drawChars(Graphics g, char[] txt, int offset, int len, int xx, int yy, int anc) {
        int x = xx;
        int y = yy + getHeight() - scaleY;
        String tx = new String(txt, offset, len);
        // The anchor is measured on a copy of the range, which is why calc_anc gets offset 0.
        int[] korr = calc_anc(tx, anc, 0, len);
        x += korr[0];
        y += korr[1];
        for(int i = offset; i<offset+len; i++) {
            x += drawChar(g, txt[i], x, y);
        }
    }

    public final void drawString(Graphics g, String txt, int xx, int yy, int anc) {
        drawSubstring(g, txt, 0, txt.length(), xx, yy, anc);
    }
    
    public final void drawSubstring(Graphics g, String txt, int offset, int len, int xx, int yy, int anc) {
        int x = xx;
        int y = yy + getHeight() - scaleY;
        int[] korr = calc_anc(txt, anc, offset, len);
        x += korr[0];
        y += korr[1];
        // Each glyph moves x by its charWidth, so the run spans the same width substringWidth
        // reports for the range.
        for(int i = offset; i<offset+len; i++) {
            x += drawChar(g, txt.charAt(i), x, y);            
        }
    }

    public int getBaselinePosition() {
        return(0);
    }

    public MyFont() {
        cfSuffix = "";
        andSmall = false;        
        charCount = 127;
        german = false;
        scaleX=1;
        scaleY=1;
        cfData = null;
        font = null;
    }

    /**
     * Each factory loads '/cf'+suffix+'.png' before '/font'+suffix+'.png', because no metrics call
     * works before create_cf.
     */
    public static MyFont getDefaultFont() {
        MyFont fnt = new MyFont();
        fnt.create_cf();
        fnt.create_font();
        return(fnt);
    }

    /**
     * face, style and size are not read; only the two suffixes choose the resources.
     */
    public static MyFont getFont(int face, int style, int size, String n_fnt, String n_cf) {
        MyFont fnt = new MyFont();
        fnt.fontSuffix = n_fnt;
        fnt.cfSuffix = n_cf;
        fnt.create_cf();
        fnt.create_font();
        return(fnt);
    }

    /**
     * The suffix applies to the image only; the metrics come from '/cf.png'.
     */
    public static MyFont getFont(int face, int style, int size, String n_fnt) {
        MyFont fnt = new MyFont();
        fnt.fontSuffix = n_fnt;
        fnt.create_cf();
        fnt.create_font();
        return(fnt);
    }
    
    public static MyFont getFont(int face, int style, int size) {
        MyFont fnt = new MyFont();
        fnt.create_cf();
        fnt.create_font();
        return(fnt);
    }

    public int getHeight() {
        // Height is the glyph height at the column that 1062 maps to, plus scaleY. 1062 minus
        // 0x350 is 0xD6, which lands on column 86 when the german remap does not apply.
        return(scaleY + cfData[3][get_cf(1062)]);
    }
    
    /**
     * Maps a character to a glyph column in stages: fold high codes down, move each letter band
     * onto its block, subtract 0x20, apply special cases, and send anything out of range to column
     * 0.
     */
    public int get_cf(int ch) {
        int code = ch;
        if (code >= 0xff80) code -= 0xff00;
        // Codes above 0x350 are shifted down, so 0x410 becomes 0xC0 and then follows the 0xC0–0xDF
        // band.
        if (code > 0x0350) code -= 0x0350;
        if (code == 0xa8) code = 0xc5;
        if (code == 0xb8) code = 0xe5;
        int original = code;
        // Without lowercase glyphs, 'a' (0x61) ends at 0x61-0x20-0x20 = 33, the same column as 'A'
        // (0x41-0x20).
        if (code >= 0x61 && code <= 0x7a) {
            if (andSmall) code += smallEn; 
            else code -= 0x20;
        } 
        else if (code >= 0xc0 && code <= 0xdf) code -= 0x60;
        else if (code >= 0xe0 && code <= 0xff) {
            if (andSmall) code += smallRu;
            else code -= 0x80;
        } 
        else if (code >= 0x9a && code <= 0xbf) code -= 0x1a;
        code -= 0x20;
        // These tests use the code after the top folding but before the band mapping, and they
        // override the band result.
        if (original == 0x80 || original == 0x88) code = enStart - 1 + 27;
        if (german && andSmall) {
            switch (original) {
                case 0xc0:
                case 0xc4: code = enStart - 1 + 64; break;
                case 0xc2: code = enStart - 1 + 65; break;
                case 0xce:
                case 0xd6: code = enStart - 1 + 66; break;
                case 0xd3:
                case 0xdc: code = enStart - 1 + 67; break;
                case 0xe0:
                case 0xe4: code = enStart - 1 + 68; break;
                case 0xa7: 
                case 0xe2:
                case 0xdf: code = enStart - 1 + 69; break;
                case 0xee:
                case 0xf6: code = enStart - 1 + 70; break;
                case 0xf3:
                case 0xfc: code = enStart - 1 + 71; break;
            }
        }
        // Out-of-range results fall back to column 0 instead of indexing outside cfData.
        if (code < 0 || code >= charCount) code = 0;
        return(code);
    }

    /**
     * Sets the extra pixels added to every character advance.
     */
    public void setFSX(int s) {
        this.scaleX = s;
    }
    
    /**
     * Sets the extra pixels added to getHeight; draw calls subtract them again when placing the
     * baseline.
     */
    public void setFSY(int s) {
        this.scaleY = s;
    }

    public void setFont(MyFont fnt) {
    
    }
    
    public int stringWidth(String str) {
        int otp = 0;
        for(int i = 0, len = str.length(); i < len; i++) otp += charWidth(str.charAt(i));
        return(otp);
    }
        
    public int substringWidth(String str, int offset, int len) {
        int otp = 0;
        // Stops at the end of the string, so an overlong len is cut short.
        for(int i = offset; i < offset + len && i < str.length(); i++) otp += charWidth(str.charAt(i));
        return(otp);
    }
}
