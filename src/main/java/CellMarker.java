/**
 * Zeroes a row's field 6, then marks its (field 1, field 2) cell on map layer 3 when below map
 * width and height.
 */
final class CellMarker extends DataTable
{
	public final void markCell(int row, GameScene map)
	{
		if (row >= this.rowCount) return;
		this.rows[row][6] = 0;
		if (this.rows[row][1] >= map.mapWidth || this.rows[row][2] >= map.mapHeight) return;
		// 坐标在地图范围内时标记地图第3层的对应格
		map.tileMap[3][this.rows[row][2]][this.rows[row][1]] = 1;
	}
}
