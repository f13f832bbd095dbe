// 50行×14字段的实体表, 第0行保留不用
// rows[i][0] = 占用标记(1, 或第9/10列非0时为2), [1-2] = 列,行,
// [7-8] = 由列,行换算出的屏幕坐标
final class EntityTable
{
	public int[][] rows;
	EntityTable()
	{
		this.rows = new int[50][14];
	}
	// 找到第一个空行写入数据并在地图第4层登记, 无空行或格子在地图外时返回0
	public final int allocate(GameScene gamescene, int col, int row, int field3, int field4, int field5, int field6, int field9, int field10, int field11, int field12, int field13)
	{
		// The bounds check runs before the row search, so an off-map cell never uses a row; 0
		// doubles as the failure result because row 0 is never handed out.
		if (col < 0 || col >= gamescene.mapWidth || row < 0 || row >= gamescene.mapHeight) return 0;
		for (int i = 1; i < this.rows.length; i++)
		{
			// A row counts as free when its marker is 0 or less, and the search starts at 1, so
			// the lowest cleared row is reused first.
			if (this.rows[i][0] <= 0)
			{
				this.rows[i][0] = 1;
				if (field9 != 0 || field10 != 0)
				{
					this.rows[i][0] = 2;
				}
				this.rows[i][1] = col;
				this.rows[i][2] = row;
				this.rows[i][3] = field3;
				this.rows[i][4] = field4;
				this.rows[i][5] = field5;
				this.rows[i][6] = field6;
				// Screen coordinates are the tile's origin plus halfTile; for example, if
				// tileShift were 4 and halfTile 8, column 3 would give 48 + 8 = 56.
				this.rows[i][7] = (col << GameScene.tileShift) + GameScene.halfTile;
				this.rows[i][8] = (row << GameScene.tileShift) + GameScene.halfTile;
				this.rows[i][9] = field9;
				this.rows[i][10] = field10;
				this.rows[i][11] = field11;
				this.rows[i][12] = field12;
				this.rows[i][13] = field13;
				// Layer 4 of the map stores the row index as a byte; indices stay at 49 or below,
				// so they fit.
				gamescene.tileMap[4][this.rows[i][2]][this.rows[i][1]] = (byte)i;
				return i;
			}
		}
		return 0;
	}
	public final void clearRow(int n)
	{
		// Only the marker is reset; allocate overwrites the other fields when it reuses the row.
		this.rows[n][0] = 0;
	}

	public final void clearAll()
	{
		// Row 0 is skipped here as well, matching allocate.
		for (int i = 1; i < this.rows.length; i++)
		{
			this.rows[i][0] = 0;
		}
	}

}
