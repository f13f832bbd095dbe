/*
 * Loads one sprite resource into short arrays: an optional header and version check, then a flags
 * byte, then bounding boxes, shapes and frames read in that fixed order from a single
 * DataInputStream. Each shape and frame becomes a self-describing short array whose first entries
 * hold its own length and counts, followed by the raw values. The constructor runs load once, so
 * every field is filled or left partly filled by the time it returns. Any read or format error is
 * caught and printed, and the object keeps whatever was read before the failure.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// 精灵数据类，从资源文件加载
// 以"sprite"结尾的文件带文件头标识和版本号; 之后依次为:
// 标志位 + 包围盒数组 + 形状数组 + 帧数组
final class SpriteData
{
	private String path;
	short[][] frames;
	int frameCount;
	short[][] shapes;
	private int shapeCount;
	short[][] boxes;
	private int boxCount;
	Image	  image;
	private boolean compressed; // 置位时不读取包围盒数组

	SpriteData(Image img, String path)
	{
		this.image = img;
		this.load(path);
	}

	private void load(String path)
	{
		this.path = path;
		int spriteFile = 0;
		if (path.endsWith("sprite"))
			spriteFile = 1;
		try
		{
			// The resource is read from the classpath using the stored path as given.
			InputStream is = this.path.getClass().getResourceAsStream(this.path);
			DataInputStream dis = new DataInputStream(is);
			// sprite文件: 校验4字节文件头标识和1字节版本号
			if (spriteFile == 1 && dis.readInt() != 1397772888)
				throw new Exception("invalid SpriteX format\n");

			if (spriteFile == 1 && dis.readByte() != 34) // version 0x22
				throw new Exception("version no matching\n");

			byte flags;
			if (((flags = dis.readByte()) & 0x1) != 1) // bit0 必须为1
				throw new Exception("byte sequence error\n");

			if ((flags & 0x2) != 0) // bit1
				this.compressed = true;

			// The box count is read even in compressed mode so the stream stays aligned; boxes
			// then stays null.
			this.boxCount = dis.readInt();
			// 若非压缩模式，读取包围盒数组
			if (!this.compressed)
			{
				this.boxes = new short[this.boxCount][4];
				for (int i = 0; i < this.boxCount; ++i)
				{
					this.boxes[i][0] = dis.readShort();
					this.boxes[i][1] = dis.readShort();
					this.boxes[i][2] = dis.readShort();
					this.boxes[i][3] = dis.readShort();
				}
			}

			this.shapeCount = dis.readInt();
			this.shapes = new short[this.shapeCount][];
			for (int k = 0; k < this.shapeCount; ++k)
			{
				int shapeCellCount = dis.readInt();
				int polyCount = dis.readInt();
				int pixelCount = dis.readInt();
				// Length is an 8-short header, then 4 shorts per cell, 4 per polygon and 2 per
				// pixel; for example, 2 cells, 1 polygon and 3 pixels give 8 + 8 + 4 + 6 = 26.
				int polyEntryCount = 8 + (shapeCellCount << 2) + (polyCount << 2) + (pixelCount << 1);
				this.shapes[k] = new short[polyEntryCount];
				// Storing the length and the three counts in entries 0–3 lets the sections be
				// located from the array alone; all four are cast to short.
				this.shapes[k][0] = (short)polyEntryCount;
				this.shapes[k][1] = (short)shapeCellCount;
				this.shapes[k][2] = (short)polyCount;
				this.shapes[k][3] = (short)pixelCount;
				this.shapes[k][4] = dis.readShort();
				this.shapes[k][5] = dis.readShort();
				this.shapes[k][6] = dis.readShort();
				this.shapes[k][7] = dis.readShort();
				// The sections are filled in file order (cells, polygons, pixels), with idx
				// carried across all three.
				int idx = 8;
				for (int j = 0; j < shapeCellCount; ++j)
				{
					this.shapes[k][idx + 0] = dis.readShort();
					this.shapes[k][idx + 1] = dis.readShort();
					this.shapes[k][idx + 2] = dis.readShort();
					this.shapes[k][idx + 3] = dis.readShort();
					idx += 4;
				}
				for (int j = 0; j < polyCount; ++j)
				{
					this.shapes[k][idx + 0] = dis.readShort();
					this.shapes[k][idx + 1] = dis.readShort();
					this.shapes[k][idx + 2] = dis.readShort();
					this.shapes[k][idx + 3] = dis.readShort();
					idx += 4;
				}
				for (int j = 0; j < pixelCount; ++j)
				{
					this.shapes[k][idx + 0] = dis.readShort();
					this.shapes[k][idx + 1] = dis.readShort();
					idx += 2;
				}
			}

			this.frameCount = dis.readInt();
			this.frames = new short[this.frameCount][];
			for (int k = 0; k < this.frameCount; ++k)
			{
				int nRawCells = dis.readInt();
				byte flags2 = dis.readByte();
				int cmdCount;
				// flags2 == 1: 每项占2个short, 第二个值除以100
				// 否则: 每项占1个short
				if (flags2 == 1)
					cmdCount = 4 + (nRawCells << 1);
				else
					cmdCount = 4 + nRawCells;

				// Frame layout: [0] length, [1] entry count, [2] flags2, [3] an int read and cast
				// to short, then the entries; 5 entries with flags2 == 1 give 4 + 10 = 14 shorts.
				frames[k] = new short[cmdCount];
				frames[k][0] = (short)cmdCount;
				frames[k][1] = (short)nRawCells;
				frames[k][2] = (short)flags2;
				frames[k][3] = (short)dis.readInt();
				int idx = 4;
				if (flags2 == 1)
				{
					for (int j = 0; j < nRawCells; ++j)
					{
						frames[k][idx] = dis.readShort();
						// Integer division truncates toward zero, so 250 becomes 2 and -150
						// becomes -1.
						frames[k][idx + 1] = (short)(dis.readShort() / 100);
						idx += 2;
					}
				}
				else
				{
					for (int j = 0; j < nRawCells; ++j)
					{
						frames[k][idx] = dis.readShort();
						++idx;
					}
				}
			}
			// The stream is closed only on the success path; the format exceptions above skip it.
			is.close();
		}
		catch (Exception e)
		{
			// Errors are printed and not rethrown, so the constructor always returns.
			e.printStackTrace();
		}
	}

}
