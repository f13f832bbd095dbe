// 物品表 (DataTable, 每行11字段), 第0列为物品ID
final class ItemShop extends DataTable
{
	// 每种物品的默认行数据
	private static int[][] defaults = {
		{0,0,0,0,0,0,0,0,0,0,0},
		{1,1,10,0,5,0,0,0,0,5,20},
		{2,1,25,0,20,0,0,0,0,10,100},
		{3,1,30,0,15,0,0,0,0,20,100},
		{4,1,35,0,25,0,0,0,0,30,150},
		{5,1,50,0,30,0,0,0,0,40,200},
	};

	public final void reset(int capacity)
	{
		// The row width comes from the default rows, giving 11 fields per row.
		this.allocate(capacity, defaults[0].length);
	}

	// 按默认数据添加一行, 表满时返回-1
	public final int addItem(int id) { if (super.rowCount >= super.capacity) return -1; return this.addRow(defaults[id]); }

	public final void removeItem(int id)
	{
		int slot;
		// Column 0 holds the item ID; a negative slot means no matching row, and nothing is
		// removed.
		if ((slot = this.findRowByKey(0, id)) < 0) return;
		this.removeRow(slot);
	}

	/**
	 * Slots are checked against the current rowCount, so indices at or past it are ignored.
	 */
	public final void removeAt(int slot) { if (slot < 0 || slot >= super.rowCount || super.rowCount <= 0 || super.capacity <= 0) return; this.removeRow(slot); }

	// 按宝石7/8/9随机增加该行的数值, 并将第8列加一
	public final void refine(int slot, int gem)
	{
		// Any gem other than 7, 8 or 9 changes no stat, but it still reaches the counter increment
		// below; gem 9 also sets column 6 to 1.
		if (gem == 7)
			this.rows[slot][3] += GameScreen.randomRange(5, 12);
		else if (gem == 8)
			this.rows[slot][5] += GameScreen.randomRange(3, 9);
		else if (gem == 9)
		{
			this.rows[slot][6] = 1;
			this.rows[slot][7] += GameScreen.randomRange(5, 20);
		}
		this.rows[slot][8]++;
	}
}
