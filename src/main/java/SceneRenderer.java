/*
 * Keeps a wrap-around cache of map tiles and a per-frame queue of draw commands, and composes both
 * into an off-screen buffer. The cache is one tile larger than the view on each side. setCamera
 * clamps the camera, sets the cache's scroll offset and redraws the cache from tileMap through
 * drawTiles, using the tile sheets and their mirrored copies. Queue methods append six-short
 * commands for primitives, frame sprites, PNG images and font characters. renderCommands tiles the
 * cache into the buffer, replays the queue relative to the camera, also handling clip commands,
 * and copies the buffer to the given Graphics. allocate needs spriteInfo, pngCount and spriteCount
 * set first.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//参数组：
// 0:x(坐标)
// 1:y
// 2:宽
// 3:高
// 4:绘制功能(color,line,text等)
// 5:类型

public class SceneRenderer {
	
	//地图单元格（8x8像素）的行列数
	private int viewCols;
	private int viewRows;
	//像素级实际宽度和高度
	private int viewWidth;
	private int viewHeight;
	//地图背景的原始图像
	private Image tileImage;
	private Image canvasBuffer;
	private Graphics tileGraphics;
	private Graphics bufferGraphics;
	
	//地图滚动偏移量
	private int mapOffsetX;
	private int mapOffsetY;
	
	//摄像机位置
	public int cameraX;
	public int cameraY;	
	
	public int phase = 0;
	//精灵图片数组
	public Image[] tileImages;

	
	//精灵总数
	public static int spriteCount;
	
	//存储精灵信息的二维数组
	public byte[][] spriteInfo;
	public byte[][] tileFlags;
	//PNG图片数组
	public Image[] pngImages;
	
	//PNG图片总数
	public static int pngCount;
	
	//存储地图图块数据
	public short[] tileMap;
	
	//地图宽度（以瓦片为单位）
	public int mapWidth;
	
	//地图总高度（以瓦片为单位）
	public int mapHeight;
	
	public int mapPixelWidth;	
	
	public int spriteInfoCount = 0;
	
	public int mapPixelHeight;
	
	//镜像精灵
	public Image[] mirroredImages; 
	//最后一个瓦片列索引
	private int lastTileCol;
	
	//字体图片起始索引
	public int fontImageBase;
	//字符宽度
	public int charWidth;
	//字符高度
	public int charHeight;	
	//帧图片数组
	public Image[][] frameImages;
	//命令队列
	public short[] commandBuffer;
	//命令数量
	public int commandCount;
	GameScreen screen;
	
	//PNG 文件头校验数据
	private static final byte[] pngSignature = {(byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A};
	
	//PNG 透明度块
	private static final byte[] pngHeaderBytes = {0x00, 0x00, 0x00, 0x01, 0x74, 0x52, 0x4E, 0x53, 0x00, 0x40, (byte) 0xE6, (byte) 0xD8, 0x66};
	
	//PNG 文件尾
	private static final byte[] pngTrailerBytes = {0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82};	
		
	
	public SceneRenderer(GameScreen screen) {
		this.screen = screen;
	}
	
	/**
	 * frameImages gets one group sized to spriteInfo, so sprite group 0 is the only one with
	 * images; the 3000-short queue fits 500 six-short commands per frame.
	 */
	public void allocate(){
		frameImages = new Image[1][spriteInfo.length];
		commandBuffer = new short[3000];
		//为PNG图片数组分配存储空间
		this.pngImages = new Image[pngCount];
		//为精灵数组分配存储空间
		this.tileImages = new Image[spriteCount];
		//为镜像图片数组分配存储空间
		this.mirroredImages = new Image[spriteCount];
	}
	
	//设置视图尺寸
	//x表示视图中包含的列数，y表示视图中包含的行数（瓦片单位）
	public void setViewSize(int x, int y) {
		//将传入的列数和行数加2，作为视图实际尺寸
		viewCols = x + 2;
		// The cache is one tile bigger than the view on every side and the buffer is 16 px smaller
		// than the cache; e.g. a 15x20 view gives a 136x176 cache and a 120x160 buffer.
		viewRows = y + 2;
		//计算视图在像素级的实际宽度和高度
		viewWidth = (x + 2) << 3;
		viewHeight = (y + 2) << 3;
		
		tileImage = null;
		canvasBuffer = null;
		tileGraphics = null;
		bufferGraphics = null;
		
		//创建新的地图背景图像
		tileImage = Image.createImage(viewWidth,viewHeight);
		//创建新的缓冲图像
		canvasBuffer = Image.createImage(viewWidth-16, viewHeight-16);
		
		//获取精灵图像和缓冲图像的图形上下文对象
		tileGraphics = tileImage.getGraphics();
		bufferGraphics = canvasBuffer.getGraphics();		
	}
	
	public void createMirroredImages() {
		// 创建镜像图片
		try {			
			// Only two sheets are mirrored because bit 0x10 of a tile value picks sheet 0 or 1;
			// lastTileCol is then the last 8-pixel column index, e.g. 15 for a 128-pixel sheet.
			mirroredImages[0] = null;
			mirroredImages[1] = null;
			mirroredImages[0] = mirrorImage(tileImages[0]);
			mirroredImages[1] = mirrorImage(tileImages[1]);
			//获取镜像图片的宽度	
			lastTileCol = (mirroredImages[0].getWidth() >> 3) - 1;
		} catch (Exception e) {
		}
	}

//左上角是(0,0),Clip:裁剪
	private void drawTiles(int x, int y, int w, int h, int layer) {
		//获取x 轴上地图的实际列数
		int tileDisplayCols = (mapOffsetX >> 3) % viewCols;
		//获取y 轴上地图的实际列数
		int tileDisplayRows = (mapOffsetY >> 3) % viewRows;
		//计算像素坐标和瓦片坐标的偏移量
		int mapTileDisplayCols = (mapOffsetX & 7) * viewRows >> 3;
		int mapTileDisplayRows = (mapOffsetY & 7) * viewCols >> 3;
		// The start values give the map tile held at cache column or row 0 before wrapping; with
		// mapOffsetX 200 and 17 cache columns, map column 25 sits at cache column 8 and the start
		// is 17.
		int mapTileColStart = (mapOffsetX >> 3) - tileDisplayCols;
		int mapTileRowStart = (mapOffsetY >> 3) - tileDisplayRows;
		//当前绘制位置和尺寸
		int currentX, currentY, currentWidth, currentHeight;			
		int currentTileCol, currentTileRow, tileIndex;
		int tileValue;
		currentY = y;
		// Works in pieces that never cross an 8-pixel cell edge and wraps back to 0 at the cache
		// edge; starting at y 13, the first strip is 3 pixels high.
		for (; h > 0; h -= currentHeight) {								// 根据高度循环
			//更新当前高度
			currentHeight = 8 - (currentY & 7);				
			if (currentHeight > h)
				currentHeight = h;
			
			currentX = x;
			for (int remainingWidth = w; remainingWidth > 0; remainingWidth -= currentWidth) {	// 根据宽度循环
				currentWidth = 8 - (currentX & 7);				
				if (currentWidth > remainingWidth)
					currentWidth = remainingWidth;
				//瓦片索引
				currentTileCol = mapTileColStart + (currentX >> 3);				
				currentTileRow = mapTileRowStart + (currentY >> 3);				
				//环绕调整列索引
				if (((currentX >> 3) < tileDisplayCols) || (((currentX >> 3) == tileDisplayCols) && ((currentY >> 3) < mapTileDisplayCols)))	
					currentTileCol += viewCols;
				//环绕调整行索引
				if (((currentY >> 3) < tileDisplayRows) || (((currentY >> 3) == tileDisplayRows) && ((currentX >> 3) < mapTileDisplayRows)))	
					currentTileRow += viewRows;
				// Cells left of the wrap column hold tiles one cache width further on: in the
				// example above, cache column 3 gets 17 + 3 + 17 = 37.
				tileIndex = currentTileCol + currentTileRow * mapWidth;
				//读取瓦片数据
				tileValue = tileMap[tileIndex];
				
				// With a nonzero layer, a cell is skipped when its value equals the entry that
				// layer places further on in tileMap.
				if ((layer != 0) && (tileValue == tileMap[tileIndex + layer]))	{
					
				} else {
					//瓦片裁剪尺寸
					tileGraphics.setClip(currentX, currentY, currentWidth, currentHeight);
					// Tile value bits: 0x10 picks the sheet, 0xf its 8-pixel column, 0x1e0 its row
					// ((v & 0x1e0) >> 2 equals row * 8), and 0x8000 the mirrored sheet, read at
					// column lastTileCol minus c. For example, 0x23 draws sheet 0, column 3, row
					// 1, with the sheet shifted so that this cell fills the clip.
					if ((tileValue & 0x8000) == 0) {	
						// 未翻转
						tileGraphics.drawImage(tileImages[(tileValue & 0x10) >> 4], (currentX & 0xFFFFFFF8) - ((tileValue & 0xf) << 3), (currentY & 0xFFFFFFF8) - ((tileValue & 0x1e0) >> 2),  20);
					} else {	
						tileGraphics.drawImage(mirroredImages[(tileValue & 0x10) >> 4], (currentX & 0xFFFFFFF8) - ((lastTileCol) - (tileValue & 0xf) << 3), (currentY & 0xFFFFFFF8) - ((tileValue & 0x1e0) >> 2),  20);
					}
				}
				currentX += currentWidth;
				//边界调整
				if (currentX >= viewWidth)
					currentX -= viewWidth;					
			}
			currentY += currentHeight;	
			if (currentY < viewHeight)
				continue;
			currentY -= viewHeight;					
		}
		return;
	}

	

	//对偏移量进行裁剪
	private int clamp(int x, int lower, int upper) {
		if (x < lower) {
			return lower;
		}
		if  (x > upper) {
			return upper;
		}
		return x;	
	}	
	
	//根据索引加载 PNG 图片
	public void loadPng(int index) {
		try {	//加载指定图片
			//判断是否为空
			if (this.pngImages[index] == null) {	
				// Each index is loaded once from /index.png and reused until freeImage clears it;
				// a failed load is only printed and leaves the slot null.
				this.pngImages[index] = Image.createImage(new StringBuffer().append("/").append(index).append(".png").toString());
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("in createPNG ").append(e).toString());
		}
	}

	/**
	 * 释放指定位置的PNG图片的资源
	 *
	 * @param index 图片索引
	 */
	public void freeImage(int index) {	
		this.pngImages[index] = null;
	}
	
	//设置摄像机位置
	public void setCamera(int x, int y) {	
		//对x和y进行裁剪,确保不超出地图
		cameraX = (short) this.clamp(x, 0, this.mapWidth * 8 - viewWidth + 16);
		cameraY = (short) this.clamp(y, 0, this.mapHeight * 8 - viewHeight + 16);
		mapOffsetX = (short) this.clamp(x - 8, 0, this.mapWidth * 8 - viewWidth);
		mapOffsetY = (short) this.clamp(y - 8, 0, this.mapHeight * 8 - viewHeight);
		drawTiles(0, 0, viewWidth, viewHeight, 0);
	}	
		
	/**
	 * 从 sprPng 资源加载帧图片
	 *
	 * @param startFrame 起始索引
	 * @param endFrame 结束索引
	 */
	public void loadFrames(int startFrame, int endFrame) {
		DataInputStream tmpIn = null;
	

		try {	
			// The resource starts with an int per frame. The entry for startFrame tells how many
			// further bytes to skip to reach that frame. From there, each frame up to endFrame
			// inclusive is an int length followed by that many PNG bytes.
			tmpIn = new DataInputStream(getClass().getResourceAsStream("sprPng" ));
			tmpIn.skipBytes(startFrame * 4);	
			tmpIn.skipBytes(tmpIn.readInt());	
			
			for (int i = startFrame; i <= endFrame; i++) {	
				byte tmpData[] = new byte[tmpIn.readInt()];

				tmpIn.readFully(tmpData);	
				frameImages[0][i] = Image.createImage(tmpData, 0, tmpData.length);
				GameScreen.loadProgress++;
				screen.repaint();
				screen.serviceRepaints();
			}
			tmpIn.close();
			tmpIn = null;

		} catch (Exception e) {
			System.out.println(new StringBuffer().append("in loadFrames ").append(e).toString());
			try {
				if (tmpIn != null) {
					tmpIn.close();
				}
			} catch (Exception ex) {
			}
		}
	}


	/**
	 * Type 0 command: command picks the shape in renderCommands, and a, b carry its size, end
	 * point or colour. Like every queue method it writes six shorts, so values beyond the short
	 * range wrap.
	 */
	public synchronized void queuePrimitive(int worldX, int worldY,int a, int b,int command) {
		commandBuffer[commandCount++] = (short) worldX;
		commandBuffer[commandCount++] = (short) worldY;
		commandBuffer[commandCount++] = (short) a;
		commandBuffer[commandCount++] = (short) b;
		commandBuffer[commandCount++] = (short) command;
		commandBuffer[commandCount++] = 0;
	}

	/**
	 * 将帧图片绘制命令放入命令缓冲区
	 *
	 * @param worldX 世界坐标 x
	 * @param worldY 世界坐标 y
	 * @param frame 帧图片索引
	 * @param group 帧图片组索引
	 * @param id 未使用
	 */
	public synchronized void queueSprite(int worldX,int worldY,int frame,int group,int id) {
		commandBuffer[commandCount++] = (short) worldX;
		commandBuffer[commandCount++] = (short) worldY;
		commandBuffer[commandCount++] = (short) frame;
		commandBuffer[commandCount++] = (short) group;
		commandBuffer[commandCount++] = (short) id;
		commandBuffer[commandCount++] = 1;
	}
	
	/**
	 * 将PNG图片绘制命令放入命令缓冲区
	 *
	 * @param worldX 世界坐标 x
	 * @param worldY 世界坐标 y
	 * @param image PNG图片索引
	 * @param unused 未使用
	 * @param anchor 锚点
	 */
	public synchronized void queuePng(int worldX, int worldY,int image, int unused,int anchor) {
		commandBuffer[commandCount++] = (short)worldX;
		commandBuffer[commandCount++] = (short) worldY;
		commandBuffer[commandCount++] = (short) image;
		commandBuffer[commandCount++] = (short) unused;
		commandBuffer[commandCount++] = (short) anchor;
		commandBuffer[commandCount++] = 2;
	}

	/**
	 * 将字符绘制命令放入命令缓冲区
	 * @param worldX 世界坐标 x
	 * @param worldY 世界坐标 y
	 * @param chr 字符
	 * @param font 为0时使用第一张字体图片，否则使用第二张
	 * @param unused 未使用
	 */
	public synchronized void queueText(int worldX, int worldY, int chr, int font, int unused) {
		commandBuffer[commandCount++] = (short) worldX;
		commandBuffer[commandCount++] = (short) worldY;
		commandBuffer[commandCount++] = (short) chr;
		commandBuffer[commandCount++] = (short) font;
		commandBuffer[commandCount++] = (short) unused;
		commandBuffer[commandCount++] = 4;
	}
	
	public synchronized void clearCommands() {
		commandCount = 0;
	}
	
	public synchronized void renderCommands(Graphics g, int x, int y) {
		
		if (canvasBuffer == null) {
			return;
		}
		//背景
		for (int i = -cameraY % viewHeight; i < viewHeight - 16; i += viewHeight) {
			for (int j = -cameraX % viewWidth; j < viewWidth - 16; j += viewWidth) {
				bufferGraphics.drawImage(tileImage, j, i, Graphics.LEFT | Graphics.TOP);
			}
		}	
		
		int clipState = 0;
		int clipX = 0;
		int clipY = 0;
		int clipW = 0;
		int clipH = 0;
		
		for (int tmpCount = 0; tmpCount < commandCount;) {
			//每条命令6个参数
			short worldX = commandBuffer[tmpCount++];
			short worldY = commandBuffer[tmpCount++];
			short a = commandBuffer[tmpCount++];
			short b = commandBuffer[tmpCount++];
			short command = commandBuffer[tmpCount++];
			short type = commandBuffer[tmpCount++];
			
	
			// Case 0 takes worldY, a and b as red, green and blue, and case 9 takes worldX as the
			// stroke style. Cases 10 and 11 fill 16 or 12 px pie slices, with a as start angle and
			// b as arc angle.
			if (type == 0) {
				switch (command) {
				case  0:
					bufferGraphics.setColor(worldY, a, b);
					break;
				
				case 1:	
					bufferGraphics.drawLine(worldX - cameraX, worldY - cameraY, a - cameraX, b - cameraY);
					break;
				
				case 2:
					bufferGraphics.drawArc(worldX - cameraX - (a >> 1), worldY - cameraY - (b >> 1), a, b, 0, 360);
					break;					//绘制圆
				case 3:
					bufferGraphics.fillArc(worldX - cameraX - (a >> 1), worldY - cameraY - (b >> 1), a, b, 0, 360);
					break;					//填充圆
					
				case 4:
					bufferGraphics.drawRect(worldX - cameraX, worldY - cameraY, a, b);
					break;
					
				case 5:
					bufferGraphics.fillRect(worldX - cameraX, worldY - cameraY, a, b);
					break;
					
				case 6:
					bufferGraphics.drawRoundRect(worldX - cameraX, worldY - cameraY, a, b, 5, 5);
					break;
					
				case 7:
					bufferGraphics.fillRoundRect(worldX - cameraX, worldY - cameraY, a, b, 5, 5);
					break;		
					
				case 9:
					bufferGraphics.setStrokeStyle(worldX);
					break;
					
				case 10:
					bufferGraphics.fillArc(worldX - cameraX - 8, worldY - cameraY - 8, 16, 16, a, b);
					break;
					
				case 11:
					bufferGraphics.fillArc(worldX - cameraX - 6, worldY - cameraY - 6, 12, 12, a, b);
					break;
					
				default:
					break;
				}
	
			} else if (type == 1) {
				// Bytes 2 and 3 of the frame's spriteInfo entry are subtracted, so they give the
				// draw origin within the frame.
				byte[] info = spriteInfo[a];
				bufferGraphics.drawImage(frameImages[b][a], worldX - cameraX - info[2], worldY - cameraY - info[3], 20);
			} else if (type == 2) {
				bufferGraphics.drawImage(pngImages[a], worldX - cameraX, worldY - cameraY, command);
			} else if (type == 3) {
				//setClip设置剪辑
				if ((command == 0) || (command == 1)) {
					// Clip commands 0 and 1 save the current clip and set a new one. After 0 the
					// saved clip returns once the next command has run. After 1 it stays until a
					// command 2, which restores it at the end of its own step.
					if (command == 0) clipState = 1;
					clipX = bufferGraphics.getClipX();
					clipY = bufferGraphics.getClipY();
					clipW = bufferGraphics.getClipWidth();
					clipH = bufferGraphics.getClipHeight();
					bufferGraphics.setClip(worldX - cameraX, worldY - cameraY, a, b);
				} else if (command == 2) {
					clipState = 2;
				}
			} else if (type == 4) {
				// Lower case folds to upper, and characters index a 13-wide grid starting at
				// space. For example, 'A' is cell 33, column 7, row 2, so the sheet is shifted 7
				// widths left and 2 heights up inside a one-character clip.
				char chr = Character.toUpperCase((char)a);
				bufferGraphics.setClip(worldX - cameraX, worldY - cameraY, charWidth, charHeight);
				
				// b 选择使用哪一张字体图片
				if (b == 0) {
					bufferGraphics.drawImage(pngImages[fontImageBase], worldX - ((chr - 32) % 13) * charWidth - cameraX,	worldY - ((chr - 32) / 13) * charHeight - cameraY, 20);
				} else {
					bufferGraphics.drawImage(pngImages[fontImageBase + 1], worldX - ((chr - 32) % 13) * charWidth - cameraX,worldY - ((chr - 32) / 13) * charHeight - cameraY, 20);
				}	
				bufferGraphics.setClip(0, 0, viewWidth, viewHeight);
			}
			
			if (clipState == 1) {
				clipState = 2;
				continue;
			} else if (clipState == 2) {
				bufferGraphics.setClip(clipX, clipY, clipW, clipH);
				clipState = 0;
				continue;
			}
		}
		g.drawImage(canvasBuffer, x, y, Graphics.LEFT | Graphics.TOP);	
	}
													 
	
	Image mirrorImage(Image imag) {
		Image mirrorImage = null;
		// A failure is swallowed, returning null or a partly drawn image.
		try{
			Image tmpImage = Image.createImage(1, imag.getHeight());
			Graphics g = tmpImage.getGraphics();
			mirrorImage = Image.createImage(imag.getWidth(), imag.getHeight());
			Graphics mirror = mirrorImage.getGraphics();
			// Each pass copies source column i to column w-1-i through the one-pixel tmpImage, and
			// column w-1-i to column i through a one-column clip; a 16-px image runs i from 0 to
			// 8.
			for (int i = 0; i < imag.getWidth() / 2 + 1 ;i++) {
				
				g.drawImage(imag, -i, 0,  20);
				
				mirror.setClip(i, 0, 1, imag.getHeight());
				mirror.drawImage(imag, 1 + 2 * i - imag.getWidth(), 0,  20);
				
				mirror.setClip((imag.getWidth() - i) - 1, 0, 1, imag.getHeight());
				mirror.drawImage(tmpImage, (imag.getWidth() - i) - 1, 0,  20);		
			}
			tmpImage = null;
		} catch (Exception e) {
		}
		return mirrorImage;
	}		
}
