//物品数量表 (DataTable, 每行6字段)
//rows[i][0] = 种类ID, [4] = 数量
final class ToolShop extends DataTable
{
	// 每种物品的默认行数据
	private static int[][] defaults = {
		{0,0,0,0,0,0},
		{1,1,1,100,0,60},
		{2,1,2,100,0,60},
		{3,1,1,30,0,20},
		{4,1,2,30,0,20},
		{5,1,1,10,0,10},
		{6,1,2,10,0,10},
		{7,0,0,0,0,600},
		{8,0,0,0,0,600},
		{9,3,0,0,0,2000},
		{10,3,0,0,0,2000},
		{11,3,0,0,0,2000},
		{12,3,0,0,0,999},
		{13,3,0,0,0,999},
		{14,3,0,0,0,999},
	};

	public final void reset(int capacity)
	{
		// Each row gets 6 fields, the width of the default rows.
		this.allocate(capacity, defaults[0].length);
	}

	// 该种类不存在时按默认数据添加一行(表满返回-1), 再给数量加上count
	public final int grant(int itemTypeID, int count)
	{
		int slot;
		if ((slot = this.findRowByKey(0, itemTypeID)) < 0)
		{
			if (super.rowCount >= super.capacity) return -1;
			slot = this.addRow(defaults[itemTypeID]);
		}
		// Every default row has 0 in column 4, so a newly added type ends up with exactly count;
		// for example, grant(3, 5) on a missing type leaves 5.
		this.addToValue(slot, 4, count);
		return slot;
	}

	public final void consume(int type, int count)
	{
		int row;
		if ((row = this.findRowByKey(0, type)) < 0) return;
		int[] after = this.getRow(row);
		// A quantity of 5 with count 3 leaves 2; a count of 5 or more removes the whole row.
		if (after[4] > count)
			this.addToValue(row, 4, -count);
		else
			this.removeRow(row);
	}

	public final int amountOf(int type)
	{
		// Returns 0 when no row has the type; otherwise the first matching row's column 4 is
		// returned.
		int count = 0;
		for (int i = 0; i < this.rows.length; i++)
		{
			if (this.rows[i][0] == type)
			{
				count = this.rows[i][4];
				break;
			}
		}
		return count;
	}

	public final void reduce(int type, int count)
	{
		// type is used directly as a row index here, not looked up through column 0; a row with a
		// non-positive ID or quantity is left as is.
		if (this.rows[type][0] <= 0 || this.rows[type][4] <= 0) return;
		if (this.rows[type][4] > count) { this.rows[type][4] -= count; return; }
		this.removeRow(type);
	}
}
