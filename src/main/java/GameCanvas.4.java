import java.io.DataInputStream;
import java.io.IOException;

public class GameCanvas {

    /**
     * Drawing target: drawString and drawMenu queue glyphs and primitives on it, and drawMenu
     * reads its cameraX and cameraY to place rows and arrows.
     */
    public static SpriteRenderer canvas;
    /**
     * Input and repaint source: drawMenu reads keyStates[1] and keyStates[6] for scrolling, and
     * refresh repaints through it.
     */
    private static GameCanvas2 state;
    /**
     * drawMenu picks its layout from this value. 26 selects the spaced text layout. 11, 21 and 25
     * drop the row backgrounds and tighten rows to 14 pixels, and those three plus 26 move the
     * arrows 50 pixels lower.
     */
    public static int endReason;
    public int level;
    /**
     * Index of the first menu item displayed.
     */
    private static int firstItem = 0;
    private static String[][][] menuItems;
    private static String[][] menuLabels;

    public static byte hintsEnabled = 1;

    private static final int[] frictionSteps = new int[]{30, 33, 36, 27, 24};
    /**
     * Per-body rows; adjustAngle writes the contact position into columns 1 and 2.
     */
    private static int[][] bodies;
    private static byte[][] cellData;
    private int bonus2;
    public int columns;
    private boolean messageOpen;
    public String[] messageLines;
    /**
     * Glyph widths indexed by character minus 32, so both tables must cover ' ' through 'm';
     * drawString maps every other character to '$' before indexing.
     */
    public byte[] boldWidths;
    public byte[] plainWidths;
    /**
     * Wall rows hold endpoints x1, y1, x2, y2 in columns 0 to 3 and an orientation in column 4 as
     * a multiple of 45, with 0 read as 360. Column 5 holds a flag, and findWallBehind skips the
     * wall when it is 1.
     */
    public static int[][] walls;
    /**
     * Point rows with x and y in columns 0 and 1; findPointIndex matches a position closer than
     * 1920 units to one.
     */
    public static int [][] portals;
    /**
     * Rail segments as x1, y1, x2, y2, probed by findPolygon.
     */
    public static int[][]rails;
    /**
     * The eight 45-degree directions; findPolygon takes the pair that starts at the heading's
     * quadrant.
     */
    public static int[] angleOffsets = {0, 45, 90, 135, 180, 225, 270, 315};
    /**
     * Crossing point written by segmentsIntersect, even when it returns false.
     */
    private static long[] hitPoint = new long[2];
    /**
     * Row k belongs to wall orientation (k+1)*45 and holds two inclusive ranges, max and min in
     * columns 0/1 and 2/3; a heading is tested against a wall only if it falls in one of them. For
     * orientation 45 the ranges are 0..44 and 225..360, and a -1,-1 pair matches no heading of 0
     * or more.
     */
    public static int[][] angleRanges = {{44, 0, 360, 225}, {89, 0, 360, 270}, {134, 0, 360, 315}, {179, 0, -1, -1},
            {224, 45, -1, -1}, {269, 90, -1, -1}, {314, 135, -1, -1}, {359, 180, -1, -1}};
    /**
     * Results of the wall searches: contact distance, contact point, and the index of the wall hit
     * or -1.
     */
    public static int bestDistance;
    public static int hitX;
    public static int hitY;
    public static int hitIndex=-1;
    /**
     * Scratch squared deltas, overwritten by each distance computation.
     */
    public static long dX;
    public static long dY;
    /**
     * Origin offset added by findPolygon and reset to zero by adjustAngle.
     */
    private static long offsX = 0;
    private static long offsY = 0;

    /**
     * Row contactCount receives the wall index, the distance and 1 for a recorded contact.
     */
    private int[][] collisionGrid;
    private int contactCount;
    /**
     * Read as sines of whole degrees 0 to 90 scaled by 10000, so sintable[90 - a] serves as the
     * cosine of a.
     */
    private static short[] sintable;

    public void drawString(String text,int x,int y,int flag,int anchor,int font)
    {
        // The start dx and baseline dy come from the anchor. 17 centres the measured width on x,
        // 36 starts at x and 40 ends at x. 36 and 40 also lift y by the line height, 13 for font 1
        // and 11 otherwise, and any other anchor starts at x unchanged.
        int dx,dy=y;
        switch (anchor)
        {
            case 17:
            dx=0;
            for (int i3=0;i3<text.length();i3++)
            {
                char ch2=text.charAt(i3);
                // Measuring skips backslashes and every character from 'a' to 'j'; after a
                // backslash such marks are overlaid on the next character and add no advance when
                // drawn.
                if ((ch2=='\\')||(ch2>=97)&&(ch2<=106))
                {
                continue;
                }
                if ((ch2<' ')||(ch2>'m'))
                {
                    ch2='$';
                }
                if (font==1)
                {
                    dx+=boldWidths[ch2-32];
                }
                else
                {
                    dx+=plainWidths[ch2-32];
                }
            }
            // Halving the width centres the text: width 40 at x 100 starts at 80.
            dx=x-dx/2;
            break;
            case 36:
            dx=x;
            dy-=font==1?13:11;
            break;
            case 40:
            dx=0;
            for (int i4=0;i4<text.length();i4++)
            {
                char ch3=text.charAt(i4);
                if ((ch3=='\\')||(ch3>=97)&&(ch3<=106))
                {
                continue;
                }
                if ((ch3<' ')||(ch3>'m'))
                {
                    ch3='$';
                }
                if (font==1)
                {
                    dx+=boldWidths[ch3-32];
                }
                else
                {
                    dx+=plainWidths[ch3-32];
                }
            }
            dx=x-dx;
            dy-=font==1?13:11;
            break;
            default:
            dx=x;
            break;
        }
        for (int i5=0;i5<text.length();i5++)
        {
            char ch4=text.charAt(i5);
            if ((ch4<' ')||(ch4>'m'))
            {
                ch4='$';
            }
            // i6 is this glyph's y; a mark may shift it, and it is reset before the base character
            // is drawn.
            int i6=dy;
            // a backslash introduces a mark; marks below 'k' are drawn over the following character
            if (ch4=='\\')
            {
            // Precondition: every backslash is followed by a mark, and a mark from 'a' to 'j' by
            // the character it sits on, because both reads index forward without a bounds check.
            i5++;
            ch4=text.charAt(i5);
            if ((ch4<' ')||(ch4>'m'))
            {
                ch4='$';
            }
            char accent=ch4;
                // Marks 'a' to 'i' rise 9 pixels in either font, 'j' drops 5, 'k' and 'l' drop 2,
                // and 'm' keeps the baseline.
                if (ch4<='l')
                {
                    if (ch4<=106)
                    {
                        if (ch4<=105)
                        {
                            if (font==1)
                            {
                                i6 -= 9;
                            }
                            else
                            {
                                i6 -= 9;
                            }
                        }
                        else
                        {
                            i6 += 5;
                        }
                    }
                    else
                    {
                        i6 += 2;
                    }
                }
                // Marks 'a' to 'j' are queued centred over the next character and do not advance
                // dx; with a base width of 6 and a mark width of 4 the mark goes at dx + 1. Marks
                // 'k' to 'm' are drawn as ordinary shifted glyphs instead.
                if (ch4<107)
                {
                    i5++;
                    ch4=text.charAt(i5);
                    if ((ch4<' ')||(ch4>'m'))
                    {
                        ch4='$';
                    }
                    if (font==1)
                    {
                        canvas.queueGlyph(dx+boldWidths[ch4-32]/2-boldWidths[accent-32]/2,i6,accent,flag,font);
                    }
                    else
                    {
                        canvas.queueGlyph(dx+plainWidths[ch4-32]/2-plainWidths[accent-32]/2,i6,accent,flag,font);
                    }
                    i6=dy;
                }
            }
            // The advance uses the same width tables as the measuring loops, so centred and
            // right-aligned text ends where it was measured.
            canvas.queueGlyph(dx,i6,ch4,flag,font);
            if (font==0)
            {
                dx+=plainWidths[ch4-32];
            }
            else
            {
                dx+=boldWidths[ch4-32];
            }
        }
    }

    public void log(String s) {
        System.out.println(s);
    }

    private void drawMenu(String[] array, int select, int centerX, int startY, int startX) {
        // Shows up to select rows of array starting at the static firstItem, which keeps its value
        // across calls. Up and down arrows appear when rows are hidden, and a scroll key moves
        // firstItem by one per call.
        int hideItems=0;
        // A held key counts only when the last key code differs from 50 for up or 56 for down.
        int scrollUp=(state.keyStates[1]&&GameCanvas2.lastKeyCode!=50)?1:0;
        int scrollDown=(state.keyStates[6]&&GameCanvas2.lastKeyCode!=56)?1:0;
        // Row spacing 15, arrow size 5, and an arrow x offset of 88 from cameraX.
        int i7=15;
        int i8=5;
        int i9=88;
        int i6;
        int listY;
        // With more than five rows the list is placed relative to cameraY and the arrows at y 126
        // or 127, alternating with the clock's millisecond parity. Otherwise the arrows sit 5
        // pixels under the last row, so startY 20 with 4 rows gives 85.
        if (select>5)
        {
            // select is capped to the array length so the row count never exceeds the items.
            if (array.length<select)
            {
                select=array.length;
            }
            i6=canvas.cameraY + startY;
            listY=135-i8-4+((int)(System.currentTimeMillis()%2));
        }
        else
        {
            if (array.length<select)
            {
                select=array.length;
            }
            i6 = startY;
            listY = startY + i7 * select + 5;
        }
        if (endReason==26){
            // Spaced layout: a row after an empty string sits 8 pixels lower instead of 15 and is
            // drawn in colour 1. So are the first row when firstItem is 0 and the row at index 35;
            // all other rows use colour 0.
            int prevLength=firstItem==0?0:array[firstItem-1].length();
            int color;
            int i10=(canvas.cameraY + startY);
            int i11=array.length - firstItem>select?select:array.length - firstItem;
            for (int i12=0; i12 < i11; i12++)
            {
                if ((prevLength!=0)&&(firstItem+i12!=35))
                {
                    color=0;
                }
                else
                {
                    color=1;
                }
                i10+=i12==0?0:(prevLength==0?8:i7);
                drawString(array[firstItem+i12], centerX, i10, color, 17, 0);
                prevLength=array[firstItem+i12].length();
            }
        }
        else
        {
            canvas.queuePrimitive(255,0,0,0,0);
            int i13=1;
            if ((endReason==11)||(endReason==25)||(endReason==21))
            {
                i13=0;
                i7=14;
            }
            // Draws at most select rows, fewer when firstItem is near the end of the array.
            int i14=array.length - firstItem>select?select:array.length - firstItem;
            for (int i15=0; i15 < i14; i15++)
            {
                if (hideItems==0)
                {
                    if (i13!=0){
                        // Each row gets a 176 by 13 primitive one pixel above its text, queued
                        // before the text.
                        canvas.queuePrimitive(canvas.cameraX,i6+(i15*i7)-1,176,13,5);
                    }
                    drawString(array[firstItem + i15], centerX, i6+(i15*i7), 0, 17, 0);
                }
            }
        }
        canvas.queuePrimitive(255,255,0,0,0);
        // With exactly five rows the arrows shift up 5 pixels; otherwise they shift right 10.
        int i20=select==5?0:10;
        int i21=select==5?5:0;
        if (endReason==11||endReason==25||endReason==21||endReason==26)
        {
            i21=0;
            i20=0;
            listY+=50;
        }
        // arrow pointing up when there are items above
        if (firstItem> 0) {
            // Each pass queues a horizontal line at listY+i spanning 2i+1 pixels, so the lines
            // widen downward into an upward arrow centred 5 pixels left of offset 88.
            for (int i=i8;i>=0;i--)
            {
                int i22=canvas.cameraX + i9 - i - i8 + i20;
                int i23=canvas.cameraY + listY + i - i21;
                int i24=canvas.cameraX + i9 + i - i8+i20;
                int i25=canvas.cameraY + listY + i - i21;
                canvas.queuePrimitive(i22,i23,i24,i25,1);
            }
        }
        // arrow pointing down when there are items below
        if (firstItem<array.length-select)
        {
            // Here y runs as listY+5-i, so the widest line is on top and the arrow points down,
            // centred 5 pixels right of offset 88.
            for (int i=i8;i >= 0; i--)
            {
                int i26=canvas.cameraX + i9 - i + i8+i20;
                int i27=canvas.cameraY + listY + i8 - i-i21;
                int i28=canvas.cameraX + i9 + i + i8+i20;
                int i29=canvas.cameraY + listY + i8 - i-i21;
                canvas.queuePrimitive(i26,i27,i28,i29,1);
            }
        }
        // Down stops once the last row is visible, that is once firstItem+select reaches the
        // length; up clamps at 0. clearKeys runs after either key is handled.
        if (array.length>select-1)
        {
            if (scrollDown!=0)
            {
                if (firstItem+select<array.length)
                {
                    firstItem++;
                }
            clearKeys();
            }
            if (scrollUp!=0)
            {
                firstItem--;
            if (firstItem<=0)
                {
                    firstItem=0;
                }
            clearKeys();
            }
        }
    }

    private String[] loadTexts(int i){
        // The TEXT resource begins with one 3-byte entry per group: a signed count byte and a
        // short offset. Group i's entry is at byte 3i, and its offset is skipped from just after
        // the entry, so group 2 reads bytes 6 to 8 and skips from byte 9. That many modified-UTF
        // strings follow.
        String[] sArr = null;
        try{
            DataInputStream o = new DataInputStream(getClass().getResourceAsStream("TEXT"));
            o.skipBytes(i * 3);
            byte readByte = o.readByte();
            short readShort = o.readShort();
            sArr = new String[readByte];
            o.skipBytes(readShort);
            for (int i3 = 0; i3 < readByte; i3++) {
                sArr[i3] = o.readUTF();
            }
            o.close();
            o = null;
            System.gc();
            // Any exception returns null, or returns the array with its unread slots null if the
            // loop fails partway. A count byte above 127 reads as negative, and the method then
            // returns null.
            Thread.sleep(25L);
        }catch(Exception e){}return sArr;
    }

    private static short[] readShorts(DataInputStream in,int i)
    throws IOException{short[]sArr=new short[i];for(int i2=0;i2<i;i2++){sArr[i2]=in.readShort();}return sArr;
    }

    private short[] loadShorts(String filename,int i)
    {
        short[] sArr=null;
        // Reads the first i shorts of the named resource; an IOException returns null.
        try{DataInputStream in;in=new DataInputStream(getClass().getResourceAsStream(filename));
            sArr=readShorts(in,i);in.close();in=null;}
        catch(IOException e){}return sArr;
    }

    private void refresh(){
        state.repaint();state.serviceRepaints();
    }

    public final int projectAxis(long d1,int d2,int d3)
    {
        try {
        // Divides d1 by the cosine of the angle d2 in degrees, with signs set per quadrant, giving
        // the length along d2 whose x part is d1. The result is capped at d3, and anything above
        // 7680 becomes 7168. For d1 5000 at 60 degrees, sintable[30] is about 5000, so the result
        // is 10000, and it ends as 7168 when d3 allows it.
        int i=0;
            // The cosine is zero at 90 and 270, so d1 is moved 32 toward zero instead; a d1 of 0
            // becomes 32.
            if (d2==90||d2==270)
        {
        i=(int)(d1>0?d1-32:d1+32);
            }
            else
            {
                if (d2<=90)
                {
                i=(int)(10000*d1/sintable[90-d2]);
                }
                else if (d2<=180)
                {
                i=(int)(-10000*d1/sintable[d2-90]);
                }
                else if (d2<=270)
                {
                i=(int)(-10000*d1/(sintable[270-d2]));
                }
                else if (d2<=360)
                {
                i=(int)(10000*d1/sintable[d2-270]);
                }
            }
            // Only upward caps exist, so negative results pass through, and any exception yields
            // 0.
            if ((i>d3))
            {
                i=d3;
            }
            if (i>7680)
            {
                i=7168;
            }
            return i;
        }catch(Exception ex){return 0;}
    }

    // angle in degrees of the vector (x, y), found by binary search over the sine table
    public final int angleOf(long x, long y) {
        int i;
        // Large vectors are scaled down by 256 before squaring, which leaves the direction
        // unchanged.
        if ((Math.abs(x) + Math.abs(y)) > 30000) {
            x >>= 8;
            y >>= 8;
        }
        // Axis cases, with positive y giving 270 and the zero vector giving 90.
        if (x == 0) {
            return y > 0 ? 270 : 90;
        } else if (y == 0) {
            return x > 0 ? 0 : 180;
        } else {
            long sqrt = sqrt((x * x) + (y * y));
            long abs = Math.abs(x);
            // The search covers 0 to 89 degrees from the x axis, with mid = (lo+hi-1)/2. If |x|
            // exceeds r·cos(mid) the angle lies below mid, and if |x| is at most r·cos(mid+1) it
            // lies above; otherwise the result is mid+1.
            int i2 = 0;
            int i3 = 90;
            while (i3 > i2) {
                int i4 = (i2 + i3) - 1;
                i = i4 / 2;
                if (abs > ((sqrt * sintable[90 - i]) / 10000)) {
                    i3 = i;
                } else if (abs <= ((sqrt * sintable[(90 - i) - 1]) / 10000) && i != 0) {
                    i2 = i + 1;
                } else {
                    i++;
                    i2 = i;
                    // The quadrant mapping is 360-i for x and y both non-negative, 180-i for both
                    // non-positive, 180+i for x ≤ 0 with y ≥ 0, and i for x ≥ 0 with y ≤ 0.
                    if (x >= 0 && y >= 0) {
                        return 360 - i;
                    }
                    if (x <= 0 && y <= 0) {
                        return 180 - i;
                    }
                    if (x <= 0 && y >= 0) {
                        return 180 + i;
                    }
                    if (x >= 0 && y <= 0) {
                        return i;
                    }
                }
            }
            // 370 lies outside 0..359 and signals that the search ended without a match.
            return 370;
        }
    }

    private int findPointIndex(int it,int id){
        try{
            // Returns the first point closer than 1920, else -1, and also -1 on any exception. dX
            // and dY are left holding squared deltas.
            for (int i = 0; i < portals.length; i++) {
                int x = portals[i][0];
                int y = portals[i][1];
                dX = (it - x);
                dY = (id - y);
                dX *= dX;
                dY *= dY;
                long distance = sqrt(dX + dY);
                if (distance < 1920) {
                    return i;
                }
            }
            return -1;
        }catch(Exception ex){return -1;}
    }

    private int findPolygon(int oX,int oY,int angle){
        try{
            for (int i4 = 0; i4 < rails.length; i4++) {
                // b is twice the heading's quadrant: 100 degrees gives quadrant 1 and probes
                // angleOffsets 2 and 3, which are 90 and 135. A negative angle gives a negative
                // index, and the method returns -1 through the catch.
                byte b = (byte) (((angle % 360) / 90) << 1);
                long x = rails[i4][0];
                long y = rails[i4][1];
                long x2 = rails[i4][2];
                long y2 = rails[i4][3];
                for (byte b2 = b; b2 < b + 2; b2++) {
                    // Each probe runs 1536 units from the offset origin; the cos and sin results
                    // are scaled down by 10000. The first rail crossed by any probe is returned.
                    long xFrom = oX + offsX;
                    long yFrom = oY + offsY;
                    int xOffset = cos(angleOffsets[b2]) * 1536 / 10000;
                    int yOffset = sin(angleOffsets[b2]) * 1536 / 10000;
                    if (segmentsIntersect(x, y, x2, y2, xFrom, yFrom, (oX + offsX) + xOffset, (oY + offsY) + yOffset)) {
                        return i4;
                    }
                }
                // The last probe follows the heading itself, from the unshifted origin to the
                // offset origin plus 1536 along the heading.
                int xOffset = cos(angle) * 1536 / 10000;
                int yOffset = sin(angle) * 1536 / 10000;
                if (segmentsIntersect(x, y, x2, y2, oX, oY, (oX + offsX) + xOffset, (oY + offsY) + yOffset)) {
                    return i4;
                }
            }
            return -1;
        }catch(Exception ex){return -1;}
    }

    // intersection of two segments; the crossing point is left in hitPoint
    private boolean segmentsIntersect(long ua,long ub,long uc,long ud,long x1, long y1, long x2, long y2){
        // Solves the two infinite lines in determinant form, the first through (ua,ub)-(uc,ud) and
        // the second through (x1,y1)-(x2,y2). A zero denominator, meaning parallel lines, is
        // replaced by ua; if that is also zero the division throws and false is returned.
        long i = 0;
        try {
            i = ((ua - uc) * (y1 - y2)) - ((ub - ud) * (x1 - x2));
            if (i == 0) {
                i = ua;
            }
            long j = (ua * ud) - (uc * ub);
            long j2 = (x1 * y2) - (x2 * y1);
            hitPoint[0] = ((j * (x1 - x2)) - ((ua - uc) * j2)) / i;
            hitPoint[1] = ((j * (y1 - y2)) - (j2 * (ub - ud))) / i;
            boolean z = false;
            boolean z2 = false;
            boolean z3 = false;
            boolean z4 = false;
            // (x1-p)(p-x2) ≥ 0 holds exactly when p lies between x1 and x2 inclusive, and the
            // point must pass this on both axes for both segments. For x1 0, x2 10 and p 4 the
            // product is 4·6, which passes.
            if ((x1 - hitPoint[0]) * (hitPoint[0] - x2) >= 0) {
                z = true;
            }
            if ((y1 - hitPoint[1]) * (hitPoint[1] - y2) >= 0) {
                z2 = true;
            }
            if ((ua - hitPoint[0]) * (hitPoint[0] - uc) >= 0) {
                z3 = true;
            }
            if ((ub - hitPoint[1]) * (hitPoint[1] - ud) >= 0) {
                z4 = true;
            }
            if (z && z2 && z3 && z4) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    private void findWallHit(int it,int id,int angle,long ox,long oy,int po){
        try {
            // 56320 is the no-hit distance. px2 and py2 extend the move by po along the heading,
            // so each probe reaches po beyond the travel.
            bestDistance = 56320;
            int px2 = cos(angle) * po / 10000;
            int py2 = sin(angle) * po / 10000;
            for (int i4 = 0; i4 < walls.length; i4++) {
                hitIndex = -1;
                int angleWall = walls[i4][4];
                if (angleWall == 0) {
                    angleWall = 360;
                }
                // The orientation maps to a row index: 45 gives 0, and 360 (or 0) gives 7.
                int idx = (angleWall / 45) - 1;
                if (angle <= angleRanges[idx][0] && angle >= angleRanges[idx][1] || angle <= angleRanges[idx][2] && angle >= angleRanges[idx][3]) {
                    long ua = walls[i4][0];
                    long ub = walls[i4][1];
                    long uc = walls[i4][2];
                    long ud = walls[i4][3];
                    int go;
                    int sideAngle;
                    // moveTable's row decides whether the side at angle-90 or at angle+90 is
                    // probed first; the other side follows, then the centre.
                    if (angle <= moveTable[idx][0] && angle >= moveTable[idx][1] || angle <= moveTable[idx][2] && angle >= moveTable[idx][3]) {
                        go = -90;
                        sideAngle = angle - 90;
                    } else {
                        go = 90;
                        sideAngle = angle + 90;
                    }
                    // try both sides of the body, then its centre
                    for (int i2 = 0; i2 < 3; i2++) {
                        hitIndex = -1;
                        if (sideAngle < 0) {
                            sideAngle += 360;
                        }
                        long xOffset;
                        long yOffset;
                        if (i2 == 2) {
                            xOffset = 0;
                            yOffset = 0;
                        } else {
                            xOffset = cos(sideAngle) * po / 10000;
                            yOffset = sin(sideAngle) * po / 10000;
                        }
                        if (segmentsIntersect(ua, ub, uc, ud, it + xOffset, id + yOffset, it + ox + xOffset + px2, id + oy + yOffset + py2)) {
                            // Subtracting the extension and the side offset turns the crossing
                            // into the centre position at which the body's edge touches the wall.
                            int contactX = (int) (hitPoint[0] - px2 - xOffset);
                            int contactY = (int) (hitPoint[1] - py2 - yOffset);
                            dX = (contactX - it);
                            dY = (contactY - id);
                            dX *= dX;
                            dY *= dY;
                            int i6 = sqrt(dX + dY);
                            hitX = contactX;
                            hitY = contactY;
                            bestDistance = i6;
                            collisionGrid[contactCount][0] = i4;
                            collisionGrid[contactCount][1] = i6;
                            collisionGrid[contactCount][2] = 1;
                            hitIndex = i4;
                        }
                        // The first probe that hits ends the probes for this wall. Each hit
                        // overwrites the shared results and writes to the current contactCount row
                        // without advancing it.
                        if (hitIndex != -1) {
                            break;
                        }
                        if (go == -90) {
                            sideAngle = angle + 90;
                        } else {
                            sideAngle = angle - 90;
                        }
                    }
                }
            }
        }catch (Exception ex) {

        }
    }

    private void findWallBehind(int x,int y,int angle,long ox,long oy){
        try {
            bestDistance = 56320;
            // Works like findWallHit but uses a single centre probe reaching 1536 beyond the move,
            // skips walls flagged 1 in column 5, and stores a contact only when it is nearer than
            // any earlier one.
            for (int i = 0; i < walls.length; ++i) {
                if (walls[i][5] != 1) {
                    hitIndex = -1;
                int angleWall = walls[i][4];
                    if (angleWall == 0) {
                        angleWall = 360;
                    }
            int idx = (angleWall / 45)-1;
                    if ((angle <= angleRanges[idx][0] && angle >= angleRanges[idx][1]) || (angle <= angleRanges[idx][2] && angle >= angleRanges[idx][3])) {
                        long ua = walls[i][0];
                        long ub = walls[i][1];
                        long uc = walls[i][2];
                        long ud = walls[i][3];
                        int xOffset = cos(angle) * 1536 / 10000;
                        int yOffset = sin(angle) * 1536 / 10000;
                        hitIndex = -1;
                        if (segmentsIntersect(ua, ub, uc, ud, x, y, ((x + ox) + xOffset), ((y + oy) + yOffset))) {
                            // The contact backs off the 1536 extension from the crossing point.
                            int contactX = (int) (hitPoint[0] - xOffset);
                            int contactY = (int) (hitPoint[1] - yOffset);
                            dX = (contactX - x);
                            dY = (contactY - y);
                            dX *= dX;
                            dY *= dY;
                            int hyp = sqrt(dX + dY);
                            if (bestDistance > hyp) {
                                hitX = contactX;
                                hitY = contactY;
                                bestDistance = hyp;
                                collisionGrid[contactCount][0] = i;
                                collisionGrid[contactCount][1] = hyp;
                                collisionGrid[contactCount][2] = 1;
                            }
                            hitIndex = i;
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    // stores the hit point for the body and returns the angle reflected off the wall
    private int adjustAngle(int i,int bodyIdx,int wallIdx){
        try {
            // On exception the incoming heading is returned unchanged.
            bodies[bodyIdx][1] = hitX;
            bodies[bodyIdx][2] = hitY;
            offsX = 0;
            offsY = 0;
            // With normal n = wall+90, the result is (n+180 + n - heading) mod 360, the heading
            // mirrored across the wall line. For wall 0 and heading 45 the normal is 90 and the
            // difference 45, giving (270+45)%360 = 315; for wall 90 and heading 10 the result is
            // 170.
            int i7 = (walls[wallIdx][4] + 90) % 360;
            int i8 = i7 - i;
            int i10 = (((i7 + 180) % 360) + i8) % 360;
            if (i10 < 0) {
                i10 += 360;
            }
            i = i10;
        }catch (Exception ex) {

        }return i;
    }
}
