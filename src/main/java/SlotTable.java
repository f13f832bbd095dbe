// 20行×9字段的数据表, 第0列为0表示该行空闲
final class SlotTable
{
	public int[][] rows;
	SlotTable()
	{
		this.rows = new int[20][9];
	}
	public final void clearRow(int n)
	{
		// Only field 0 is cleared; the other fields keep their values.
		this.rows[n][0] = 0;
	}
	public final void clearAll()
	{
		// Starts at 1, so row 0 keeps its field 0 value.
		for (int i = 1; i < this.rows.length; i++)
		{
			this.rows[i][0] = 0;
		}
	}

}
